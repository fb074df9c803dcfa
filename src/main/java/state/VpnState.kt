package state

import android.util.Log
import app.getlux.com.sakuracat.app.HikariVpnService

/**
 * Sets the VPN state that the service, the tile, the receiver and the main activity all read.
 */
fun updateVpnState(state: String) {
    Log.i("HikariVPN", "VPN state: ${HikariVpnService.state} -> $state")
    HikariVpnService.state = state
}
