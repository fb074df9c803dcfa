/*
 * Robolectric tests for the parts around the VPN service: the default-network callback, the screen
 * receiver's throttle, the quick settings tile and the launcher activity's consent flow. Each test
 * starts from resetProcess and drives the service through the helpers shared by the tests. Results
 * are read from static state, the shadows and the HikariVPN log tag. Interface reports arrive on
 * other threads, so awaitInterfaceReport polls the log instead of asserting at once.
 */
package app.getlux.com.sakuracat.app

import android.app.Activity
import android.content.Intent
import android.net.ConnectivityManager
import android.net.LinkProperties
import android.net.NetworkCapabilities
import android.os.Looper
import android.service.quicksettings.Tile
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLog
import org.robolectric.shadows.ShadowNetwork
import org.robolectric.shadows.ShadowVpnService

@RunWith(RobolectricTestRunner::class)
class AppPartsTest {
    private val app = RuntimeEnvironment.getApplication()
    private val cm = app.getSystemService(ConnectivityManager::class.java)!!

    @Before
    fun setUp() = resetProcess()

    /**
     * Runs queued main-thread work, such as broadcast deliveries, before the next assertion.
     */
    private fun idle() = shadowOf(Looper.getMainLooper()).idle()

    /** Waits for libbox's interface monitor to be told of a default interface. */
    private fun awaitInterfaceReport() {
        val deadline = System.currentTimeMillis() + 5_000
        // Matches the debug message that libbox's interface monitor writes with the interface
        // name; every network in these tests is named lo.
        while (ShadowLog.getLogsForTag("HikariVPN").none { it.msg.startsWith("default interface: lo") }) {
            check(System.currentTimeMillis() < deadline) { "no interface reported" }
            Thread.sleep(5)
        }
    }

    @Test
    fun defaultNetworkFollowsTheBestNetwork() {
        val service = startedService()
        ShadowLog.clear()
        val wifi = ShadowNetwork.newInstance(7)
        // The interface name set here is the one the report must carry before awaitInterfaceReport
        // returns.
        shadowOf(cm).setLinkProperties(wifi, LinkProperties().apply { interfaceName = "lo" })
        val caps = NetworkCapabilities.Builder().addTransportType(NetworkCapabilities.TRANSPORT_WIFI)
        for (capability in listOf(12, 13, 14, 15, 28, 37)) caps.addCapability(capability)
        // Publishing the capabilities is what makes the network available to the service's
        // callback. The assertions show that onAvailable set it as the default and stamped the
        // change time.
        shadowOf(cm).setNetworkCapabilities(wifi, caps.build())
        idle()
        assertEquals(wifi, service.defaultNetwork)
        assertTrue(service.lastNetworkChangeTime > 0)
        awaitInterfaceReport()

        // A lost network that is not the current default is ignored, so the default stays wifi.
        service.networkCallback!!.onLost(ShadowNetwork.newInstance(8))
        assertEquals(wifi, service.defaultNetwork)
        service.networkCallback!!.onLost(wifi)
        assertNull(service.defaultNetwork)
    }

    @Test
    fun screenOnReportsTheInterfaceAtMostEveryTwoSeconds() {
        shadowOf(cm).setLinkProperties(cm.activeNetwork, LinkProperties().apply { interfaceName = "lo" })
        val service = startedService()
        ShadowLog.clear()
        app.sendBroadcast(Intent(Intent.ACTION_SCREEN_ON))
        idle()
        awaitInterfaceReport()
        val stamp = service.lastNetworkChangeTime
        assertTrue(stamp > 0)

        // A second screen event right after the first falls inside the interval, so the stamp must
        // not move.
        app.sendBroadcast(Intent(Intent.ACTION_USER_PRESENT))
        idle()
        assertEquals(stamp, service.lastNetworkChangeTime)

        // With the stamp moved back by the full interval, a report would be allowed again. But the
        // state is no longer Started, so the receiver returns before touching the stamp.
        service.lastNetworkChangeTime = stamp - 2_000
        HikariVpnService.state = "Starting"
        app.sendBroadcast(Intent(Intent.ACTION_USER_PRESENT))
        idle()
        assertEquals(stamp - 2_000, service.lastNetworkChangeTime)
    }

    @Test
    fun tileShowsAndTogglesTheVpn() {
        val tile = Robolectric.buildService(VpnTileService::class.java).create().get()
        tile.onStartListening()
        assertEquals(Tile.STATE_INACTIVE, tile.qsTile.state)

        HikariVpnService.configJson = sampleConfig
        // While Stopped, a click only sends the start intent. The test hands that intent to a
        // fresh service itself.
        tile.onClick()
        val start = shadowOf(app).nextStartedService
        assertEquals(START, start.action)
        newService().apply { onStartCommand(start, 0, 1); awaitStartVpn(this) }
        tile.onStartListening()
        assertEquals(Tile.STATE_ACTIVE, tile.qsTile.state)

        // A second click while Started stops the running instance. The state reads Stopped without
        // idling, so the stop takes effect within the click.
        tile.onClick()
        assertEquals("Stopped", HikariVpnService.state)
    }

    @Test
    fun mainActivityAsksConsentThenStarts() {
        val consent = Intent("android.net.vpn.CONSENT")
        // A non-null prepare result means consent is missing, so the activity must launch the
        // consent screen and start nothing yet.
        ShadowVpnService.setPrepareResult(consent)
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        assertEquals(consent, shadowOf(activity).nextStartedActivityForResult.intent)
        assertNull(shadowOf(app).peekNextStartedService())

        // A cancelled consent starts nothing; only RESULT_OK sends the start action.
        shadowOf(activity).receiveResult(consent, Activity.RESULT_CANCELED, null)
        assertNull(shadowOf(app).peekNextStartedService())
        shadowOf(activity).receiveResult(consent, Activity.RESULT_OK, null)
        assertEquals(START, shadowOf(app).nextStartedService.action)

        // the notification opens it
        val tap = shadowOf(startedService().buildNotification("已连接").contentIntent).savedIntent
        // Tapping the notification opens MainActivity, which repeats the consent check and starts
        // the VPN if it is stopped.
        assertEquals(MainActivity::class.java.name, tap.component!!.className)
    }
}
