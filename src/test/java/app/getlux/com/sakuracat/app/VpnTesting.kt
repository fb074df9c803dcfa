/*
 * What the tests share: a fresh process state, the service as the system creates it, and a wait
 * for startVpn, which runs off the main thread.
 */
package app.getlux.com.sakuracat.app

import android.content.Intent
import android.os.Looper
import java.io.File
import java.security.SecureRandom
import javax.crypto.Cipher
import javax.crypto.SecretKeyFactory
import javax.crypto.spec.IvParameterSpec
import javax.crypto.spec.PBEKeySpec
import javax.crypto.spec.SecretKeySpec
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowVpnService

val sampleConfig = File("stubs/sample-config.json").readText()
const val START = "app.getlux.test.VPN_START"

fun tunConfig(tun: String) = """{"inbounds": [{"type": "tun", $tun}]}"""

/** The process as it is before a start, VPN consent given. */
fun resetProcess() {
    HikariVpnService.state = "Stopped"
    HikariVpnService.configJson = ""
    HikariVpnService.restartCount = 0
    HikariVpnService.lastStartTime = 0
    ShadowVpnServiceBuilder.config = null
    ShadowVpnServiceBuilder.tun = null
    ShadowStatusBar.tileRefreshes.clear()
    ShadowVpnService.setPrepareResult(null)
}

fun newService(): HikariVpnService = Robolectric.buildService(HikariVpnService::class.java).create().get()

/** Runs the main looper until startVpn has ended in Started (tile refreshed) or stopped the service. */
fun awaitStartVpn(service: HikariVpnService) {
    val deadline = System.currentTimeMillis() + 10_000
    while (!shadowOf(service).isStoppedBySelf &&
            !(HikariVpnService.state == "Started" && ShadowStatusBar.tileRefreshes.isNotEmpty())) {
        check(System.currentTimeMillis() < deadline) { "startVpn did not end" }
        shadowOf(Looper.getMainLooper()).idle()
        Thread.sleep(5)
    }
    shadowOf(Looper.getMainLooper()).idle()
}

fun startedService(config: String = sampleConfig): HikariVpnService {
    HikariVpnService.configJson = config
    return newService().apply {
        onStartCommand(Intent(START), 0, 1)
        awaitStartVpn(this)
    }
}

fun notificationText(service: HikariVpnService): String? =
    shadowOf(service).lastForegroundNotification?.extras?.getCharSequence("android.text")?.toString()

/** Encrypts as the app stores a config, with the JDK alone. */
fun encrypt(text: String, password: String): String {
    val salt = ByteArray(16).also { SecureRandom().nextBytes(it) }
    val iv = ByteArray(16).also { SecureRandom().nextBytes(it) }
    val key = SecretKeyFactory.getInstance("PBKDF2WithHmacSHA256")
        .generateSecret(PBEKeySpec(password.toCharArray(), salt, 10000, 256)).encoded
    val cipher = Cipher.getInstance("AES/CBC/PKCS5Padding")
    cipher.init(Cipher.ENCRYPT_MODE, SecretKeySpec(key, "AES"), IvParameterSpec(iv))
    return java.util.Base64.getEncoder().encodeToString(salt + iv + cipher.doFinal(text.toByteArray()))
}
