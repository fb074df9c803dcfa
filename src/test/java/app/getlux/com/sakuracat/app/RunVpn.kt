/*
 * Starts the app under Robolectric, doing the phone's part and no more (see README.md):
 * mvn -q test -Dtest=RunVpn -Dsurefire.failIfNoSpecifiedTests=false -Dconfig=stubs/sample-config.json
 */
package app.getlux.com.sakuracat.app

import android.net.ConnectivityManager
import android.net.LinkProperties
import android.os.Looper
import java.io.File
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLog
import org.robolectric.shadows.ShadowVpnService

/**
 * Has no assertions. It starts the VPN as a user would, prints the state, notification text and
 * tun settings, then revokes and prints the final state.
 */
@RunWith(RobolectricTestRunner::class)
class RunVpn {
    @Test
    fun run() {
        ShadowLog.stream = System.out
        val app = RuntimeEnvironment.getApplication()
        // The user has given VPN consent; the active network is this machine's loopback.
        ShadowVpnService.setPrepareResult(null)
        val cm = app.getSystemService(ConnectivityManager::class.java)!!
        shadowOf(cm).setLinkProperties(cm.activeNetwork, LinkProperties().apply { interfaceName = "lo" })

        // The config path comes from -Dconfig, with the sample config as the fallback.
        HikariVpnService.configJson = File(System.getProperty("config", "stubs/sample-config.json")).readText()
        // With consent given, the activity sends the start intent, and the next line hands that
        // intent to a service built the way the system does.
        Robolectric.buildActivity(MainActivity::class.java).setup()
        val start = shadowOf(app).nextStartedService
        val service = Robolectric.buildService(HikariVpnService::class.java, start).create().startCommand(0, 1).get()
        awaitStartVpn(service)
        println("state: ${HikariVpnService.state}")
        println("notification: ${notificationText(service)}")
        println("tun: ${ShadowVpnServiceBuilder.config}")

        service.onRevoke()
        // Idling runs whatever work the revoke queued, so the state printed next is the one after
        // the teardown.
        shadowOf(Looper.getMainLooper()).idle()
        println("state after revoke: ${HikariVpnService.state}")
    }
}
