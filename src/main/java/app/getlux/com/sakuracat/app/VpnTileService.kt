/*
 * Shows the VPN in a quick settings tile. When the tile starts listening it reads
 * HikariVpnService's shared state string, and a click either sends the start action or stops the
 * running instance.
 */
package app.getlux.com.sakuracat.app

import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.service.quicksettings.Tile
import android.service.quicksettings.TileService

/**
 * Quick settings tile: active while the VPN runs; a click starts or stops it.
 */
class VpnTileService : TileService() {

    companion object {
        /**
         * Asks the system to bind the tile again so that onStartListening re-reads the current
         * state.
         */
        fun requestRefresh(context: Context) {
            TileService.requestListeningState(context, ComponentName(context, VpnTileService::class.java))
        }
    }

    override fun onStartListening() {
        val tile = qsTile ?: return
        tile.state = if (HikariVpnService.state == "Started") Tile.STATE_ACTIVE else Tile.STATE_INACTIVE
        tile.updateTile()
    }

    override fun onClick() {
        if (HikariVpnService.state == "Stopped") {
            startForegroundService(Intent(this, HikariVpnService::class.java).setAction("app.getlux.test.VPN_START"))
        } else {
            // Any state other than Stopped lands here, Starting included; if no instance is live,
            // the click does nothing.
            HikariVpnService.instance?.stopVpn()
        }
    }
}
