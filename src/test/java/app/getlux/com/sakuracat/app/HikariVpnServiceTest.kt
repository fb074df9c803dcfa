/*
 * Robolectric tests of HikariVpnService's life cycle, driven through onStartCommand. They cover a
 * user start, restarts that read the saved config, the restart limit, config decryption,
 * notification reposting, revocation and refused configs. Each test resets the shared static
 * state, creates the service the way the system does, and waits with awaitStartVpn. That wait ends
 * when the background start reaches Started or the service stops itself. Assertions then read the
 * static state, the shadows and the VpnConfig the builder captured.
 */
package app.getlux.com.sakuracat.app

import android.app.Service
import android.content.Intent
import android.net.ConnectivityManager
import io.nekohasekai.libbox.Libbox
import java.io.File
import java.net.InetAddress
import java.net.ServerSocket
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class HikariVpnServiceTest {
    private val app = RuntimeEnvironment.getApplication()
    private val cm get() = app.getSystemService(ConnectivityManager::class.java)!!

    @Before
    fun setUp() = resetProcess()

    @Test
    fun userStartConnectsThroughTheEngine() {
        HikariVpnService.configJson = sampleConfig
        val service = newService()
        // A user start returns START_STICKY at once and shows "正在连接…" before the background start
        // ends; "已连接" only appears once it reaches Started.
        assertEquals(Service.START_STICKY, service.onStartCommand(Intent(START), 0, 1))
        assertEquals("正在连接…", notificationText(service))

        awaitStartVpn(service)
        assertEquals("Started", HikariVpnService.state)
        assertEquals("已连接", notificationText(service))
        assertNotNull(Libbox.setupOptions)
        assertNotNull(service.networkCallback)
        assertNotNull(service.commandServer)
        assertNotNull(service.tunDescriptor)
        // 9000 is the MTU the sample config yields in the tun the builder established.
        assertEquals(9000, ShadowVpnServiceBuilder.config!!.mtu)
    }

    @Test
    fun restartReadsTheSavedConfig() {
        val files = app.filesDir.apply { mkdirs() }
        val saved = File(files, "last_config.json")
        val keyFile = File(files, "config_key")
        // Each case saves the config one way, and the restart uses a null intent, the way the
        // system restarts a sticky service. The service must recover the config whether it was
        // encrypted with the key in config_key, encrypted with the package name when that file is
        // absent, or stored as plain text.
        val cases = listOf(
            "encrypted with config_key" to { keyFile.writeText("k3y"); saved.writeText(encrypt(sampleConfig, "k3y")) },
            "encrypted with the package name" to { keyFile.delete(); saved.writeText(encrypt(sampleConfig, app.packageName)) },
            "plain text" to { saved.writeText(sampleConfig) },
            "no config" to { saved.delete() },
        )
        for ((case, save) in cases) {
            // The reset clears configJson, so each restart has to read the saved file rather than
            // the previous case's config.
            resetProcess()
            save()
            val service = newService()
            service.onStartCommand(null, 0, 1)
            awaitStartVpn(service)
            // With no saved file, the restart has nothing to run and must end in Stopped.
            assertEquals(case, if (case == "no config") "Stopped" else "Started", HikariVpnService.state)
            service.stopVpn()
        }
    }

    @Test
    fun restartLimitGivesUpOnTheFourthRapidStart() {
        HikariVpnService.configJson = "{}" // refused by the engine, so each start ends at once
        // Three null-intent restarts in quick succession are allowed, and each one is counted.
        repeat(3) {
            val service = newService()
            assertEquals(Service.START_STICKY, service.onStartCommand(null, 0, 1))
            awaitStartVpn(service)
        }
        // VPN_START is not counted
        newService().apply { onStartCommand(Intent(START), 0, 1); awaitStartVpn(this) }
        val fourth = newService()
        // The fourth rapid restart is refused. The service returns START_NOT_STICKY, stops itself
        // and resets the count to 0.
        assertEquals(Service.START_NOT_STICKY, fourth.onStartCommand(null, 0, 1))
        assertTrue(shadowOf(fourth).isStoppedBySelf)
        assertEquals(0, HikariVpnService.restartCount)

        // a 30 s gap starts the count afresh
        HikariVpnService.restartCount = 2
        HikariVpnService.lastStartTime = System.currentTimeMillis() - 30_000
        val late = newService()
        assertEquals(Service.START_STICKY, late.onStartCommand(null, 0, 1))
        // The count already reads 0 when onStartCommand returns, so the gap check resets it before
        // the background start begins.
        assertEquals(0, HikariVpnService.restartCount)
        awaitStartVpn(late)
    }

    @Test
    fun decryptConfigReadsSaltIvAndCiphertext() {
        // A round trip in the layout encrypt uses: Base64 of 16 salt bytes, 16 IV bytes and the
        // AES-CBC ciphertext, with the key derived by PBKDF2.
        assertEquals(sampleConfig, HikariVpnService.decryptConfig(encrypt(sampleConfig, "pw"), "pw"))
        val header = android.util.Base64.encodeToString(ByteArray(32), android.util.Base64.DEFAULT)
        // 32 bytes hold only a salt and an IV with no ciphertext, and decryptConfig must reject
        // them with IllegalArgumentException.
        assertThrows(IllegalArgumentException::class.java) { HikariVpnService.decryptConfig(header, "pw") }
    }

    @Test
    fun dismissedNotificationReturnsOnlyWhileActive() {
        val repost = Intent("app.getlux.test.VPN_REPOST_NOTIFICATION")
        val service = startedService()
        // While the VPN is active, the repost action keeps the service sticky and shows the
        // connected text again.
        assertEquals(Service.START_STICKY, service.onStartCommand(repost, 0, 2))
        assertEquals("已连接", notificationText(service))

        service.stopVpn()
        val idle = newService()
        // With nothing running, the same action stops the new service and asks the system not to
        // restart it.
        assertEquals(Service.START_NOT_STICKY, idle.onStartCommand(repost, 0, 1))
        assertTrue(shadowOf(idle).isStoppedBySelf)
    }

    @Test
    fun revokeStopsEverythingOnce() {
        val service = startedService()
        val tun = service.tunDescriptor!!
        // This count is taken before the revoke because the teardown must add exactly one tile
        // refresh.
        val refreshes = ShadowStatusBar.tileRefreshes.size
        // A revoke must undo each part of the start: the network callback, the receivers, the tun,
        // the command server, the interface listener and the foreground notification.
        service.onRevoke()

        assertEquals("Stopped", HikariVpnService.state)
        assertTrue(shadowOf(cm).networkCallbacks.isEmpty())
        assertTrue(shadowOf(app).registeredReceivers.isEmpty())
        assertTrue(!tun.fileDescriptor.valid())
        assertNull(service.commandServer)
        assertNull(service.interfaceListener)
        assertEquals(refreshes + 1, ShadowStatusBar.tileRefreshes.size)
        assertTrue(shadowOf(service).isForegroundStopped)

        // libbox's serviceStop and onDestroy after that do nothing more
        service.serviceStop()
        service.onDestroy()
        // No second refresh shows that the teardown ran only once.
        assertEquals(refreshes + 1, ShadowStatusBar.tileRefreshes.size)
    }

    @Test
    fun refusedConfigIsRolledBack() {
        // The engine throws on a config without a tun inbound before any tun opens. The start is
        // rolled back, the network callback is unregistered and the service stops itself.
        val service = startedService("""{"inbounds": [{"type": "mixed", "listen_port": 2080}]}""")
        assertEquals("Stopped", HikariVpnService.state)
        assertNull(service.networkCallback)
        assertTrue(shadowOf(cm).networkCallbacks.isEmpty())
        assertTrue(shadowOf(service).isStoppedBySelf)

        // a port another program holds fails the engine after it has opened the tun
        ServerSocket(0, 50, InetAddress.getLoopbackAddress()).use { taken ->
            resetProcess()
            // The tun inbound opens the tun first, and binding the mixed inbound to the held port
            // then fails. The descriptor the builder handed out must be closed and cleared from
            // the service.
            val failed = startedService("""{"inbounds": [{"type": "tun", "address": ["172.19.0.1/30"]},
                {"type": "mixed", "listen": "${taken.inetAddress.hostAddress}", "listen_port": ${taken.localPort}}]}""")
            assertEquals("Stopped", HikariVpnService.state)
            assertTrue(!ShadowVpnServiceBuilder.tun!!.fileDescriptor.valid())
            assertNull(failed.tunDescriptor)
        }
    }
}
