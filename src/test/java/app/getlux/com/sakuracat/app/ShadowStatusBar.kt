/*
 * Plays the phone's status bar, which Robolectric leaves silent: it keeps the tiles that asked to
 * be refreshed.
 */
package app.getlux.com.sakuracat.app

import android.app.StatusBarManager
import android.content.ComponentName
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.shadows.ShadowStatusBarManager

@Implements(StatusBarManager::class)
class ShadowStatusBar : ShadowStatusBarManager() {
    companion object {
        val tileRefreshes = mutableListOf<ComponentName>()
    }

    @Implementation
    fun requestTileServiceListeningState(component: ComponentName) {
        synchronized(tileRefreshes) { tileRefreshes.add(component) }
    }
}
