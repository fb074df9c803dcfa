package receiver

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import app.getlux.com.sakuracat.app.HikariVpnService
import kotlin.concurrent.thread

/**
 * Reports the default interface to libbox again when the screen comes on, so the engine wakes on
 * the current network; at most once per [intervalSeconds], counted from the last network change.
 */
class ScreenReceiver(private val intervalSeconds: Int, private val service: HikariVpnService) : BroadcastReceiver() {

    override fun onReceive(context: Context, intent: Intent) {
        if (HikariVpnService.state != "Started") return
        val listener = service.interfaceListener ?: return
        val now = System.currentTimeMillis()
        if (now - service.lastNetworkChangeTime < intervalSeconds * 1000L) return
        service.lastNetworkChangeTime = now
        // notifyCurrentInterfaceSync may sleep while the interface comes up.
        thread { service.notifyCurrentInterfaceSync(listener) }
    }
}
