/*
 * Handles a tile click by launching the app's own launch intent with the connect-from-tile extra
 * set and collapsing the shade. It does nothing when the package has no launch intent.
 */
package tech.branolix.relyvpn_kit

import android.app.PendingIntent
import android.content.Intent
import android.os.Build
import android.service.quicksettings.TileService

/** Quick-settings tile: a click opens the app, which connects from the cached config (EXTRA_CONNECT_FROM_TILE). */
class RelyVpnTileService : TileService() {
    override fun onClick() {
        val intent = packageManager.getLaunchIntentForPackage(packageName) ?: return
        intent.putExtra(RelyVpnKitPlugin.EXTRA_CONNECT_FROM_TILE, true)
        // Android 14 起只能用 PendingIntent 从磁贴启动 Activity
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.UPSIDE_DOWN_CAKE) {
            // FLAG_IMMUTABLE fixes the intent; FLAG_UPDATE_CURRENT makes an existing PendingIntent
            // with request code 0 take this intent's extras.
            startActivityAndCollapse(
                PendingIntent.getActivity(this, 0, intent, PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT)
            )
        } else {
            @Suppress("DEPRECATION")
            startActivityAndCollapse(intent)
        }
    }
}
