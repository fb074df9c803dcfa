package vpn

import android.net.ConnectivityManager
import android.net.Network
import app.getlux.com.sakuracat.app.HikariVpnService

/**
 * Follows the best non-VPN internet network: it becomes the service's default and the VPN's
 * underlying network, and libbox is told its interface.
 */
class DefaultNetworkCallback(private val service: HikariVpnService) : ConnectivityManager.NetworkCallback() {

    override fun onAvailable(network: Network) {
        service.defaultNetwork = network
        service.setUnderlyingNetworks(arrayOf(network))
        service.lastNetworkChangeTime = System.currentTimeMillis()
        service.interfaceListener?.let { service.notifyCurrentInterfaceSync(it) }
    }

    override fun onLost(network: Network) {
        // Only the loss of the current default matters; a better network has already replaced it
        // otherwise.
        if (network != service.defaultNetwork) return
        service.defaultNetwork = null
        service.setUnderlyingNetworks(null)
    }
}
