package app.getlux.com.sakuracat.app

import android.app.Activity
import android.content.Intent
import android.net.VpnService
import android.os.Bundle

/**
 * Launcher activity, also opened from the notification: asks for VPN consent when needed, then
 * starts the VPN if it is stopped.
 */
class MainActivity : Activity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val consent = VpnService.prepare(this)
        if (consent != null) {
            startActivityForResult(consent, 0)
        } else {
            onActivityResult(0, RESULT_OK, null)
        }
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        if (resultCode == RESULT_OK && HikariVpnService.state == "Stopped") {
            startForegroundService(Intent(this, HikariVpnService::class.java).setAction("app.getlux.test.VPN_START"))
        }
    }
}
