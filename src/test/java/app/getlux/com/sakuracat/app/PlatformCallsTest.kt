/*
 * Robolectric tests of the platform calls libbox makes back into HikariVpnService: opening the tun
 * from the engine's tun options, naming a connection's owning packages, and listing network
 * interfaces. The tun checks read the VpnConfig that ShadowVpnServiceBuilder captures at
 * establish(). routes() renders each route by its destination and tags throw routes as excluded.
 */
package app.getlux.com.sakuracat.app

import android.net.ConnectivityManager
import android.net.LinkProperties
import android.net.NetworkCapabilities
import android.net.RouteInfo
import io.nekohasekai.libbox.StringIterator
import java.net.InetAddress
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class PlatformCallsTest {
    private val app = RuntimeEnvironment.getApplication()

    @Before
    fun setUp() = resetProcess()

    /**
     * Drains a libbox StringIterator, which can be read only once.
     */
    private fun StringIterator.toList() = buildList { while (hasNext()) add(next()) }

    private fun routes() = ShadowVpnServiceBuilder.config!!.routes.map {
        // An excluded range shows up as a throw route, so the tag tells it apart from an included
        // route.
        it.destination.toString() + if (it.type == RouteInfo.RTN_THROW) " excluded" else ""
    }

    @Test
    fun openTunBuildsTheTunFromTheEngineOptions() {
        // With the sample config, the tun gets these addresses, a DNS server, two default routes
        // and one excluded range. The app's own package is kept out of the tunnel, and the session
        // is named after the package.
        startedService().stopVpn()
        val tun = ShadowVpnServiceBuilder.config!!
        assertEquals(listOf("172.19.0.1/30", "fdfe:dcba:9876:0:0:0:0:1/126"), tun.addresses.map { it.toString() })
        assertEquals(listOf("172.19.0.2"), tun.dnsServers)
        assertEquals(listOf("0.0.0.0/0", "0:0:0:0:0:0:0:0/0", "192.168.0.0/16 excluded"), routes())
        assertEquals(listOf(app.packageName), tun.disallowedApplications)
        assertEquals(app.packageName, tun.session)

        resetProcess()
        startedService(tunConfig(""""address": ["10.8.0.1/24"], "mtu": 1400, "auto_route": true,
            "route_address": ["10.0.0.0/8", "fd00::/8"]""")).stopVpn()
        // Only the listed route_address ranges are routed. IPv6 destinations print in full form,
        // so fd00::/8 reads as fd00:0:0:0:0:0:0:0/8.
        assertEquals(listOf("10.0.0.0/8", "fd00:0:0:0:0:0:0:0/8"), routes())
        assertEquals(1400, ShadowVpnServiceBuilder.config!!.mtu)

        // without auto_route the tun gets its addresses alone
        resetProcess()
        startedService(tunConfig(""""address": ["10.8.0.1/24"]""")).stopVpn()
        val plain = ShadowVpnServiceBuilder.config!!
        assertEquals(listOf("10.8.0.1/24"), plain.addresses.map { it.toString() })
        // Without auto_route the tun gets no routes, no DNS servers and no disallowed apps, so
        // even the app's own package is not excluded.
        assertTrue(plain.routes.isEmpty() && plain.dnsServers.isNullOrEmpty() && plain.disallowedApplications.isNullOrEmpty())
    }

    @Test
    fun connectionOwnerNamesTheUidsPackages() {
        // The owner comes back with uid 0, as the assertions show, so the packages are registered
        // under that uid; the first of them becomes userName.
        shadowOf(app.packageManager).setPackagesForUid(0, "com.example.browser", "com.example.shared")
        val owner = newService().findConnectionOwner(6, "10.8.0.2", 40000, "192.0.2.1", 443)
        assertEquals(0, owner.userId)
        assertEquals("com.example.browser", owner.userName)
        assertEquals(listOf("com.example.browser", "com.example.shared"), owner.androidPackageNames.toList())
    }

    @Test
    fun interfacesCarryTypeAddressesAndDns() {
        val cm = app.getSystemService(ConnectivityManager::class.java)!!
        val network = cm.activeNetwork!!
        shadowOf(cm).setLinkProperties(network, LinkProperties().apply {
            interfaceName = "lo"
            addDnsServer(InetAddress.getByName("127.0.0.53"))
        })
        shadowOf(cm).setNetworkCapabilities(network,
            NetworkCapabilities.Builder().addTransportType(NetworkCapabilities.TRANSPORT_ETHERNET).build())

        // Only the active network is listed. Its link properties give the name and DNS servers,
        // and its transport gives the type.
        val interfaces = newService().interfaces
        val lo = interfaces.next()
        assertFalse(interfaces.hasNext())
        assertEquals("lo", lo.name)
        // Ethernet transport is reported as type 2.
        assertEquals(2, lo.type)
        assertTrue(lo.addresses.toList().contains("127.0.0.1/8"))
        assertEquals(listOf("127.0.0.53"), lo.dnsServer.toList())
    }
}
