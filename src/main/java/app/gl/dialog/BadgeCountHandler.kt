package app.gl.dialog

import android.content.Intent

/**
 * Reads the standard badge broadcast: the app's package and its count.
 */
class BadgeCountHandler {
    fun handle(intent: Intent) {
        val packageName = intent.getStringExtra("badge_count_package_name") ?: return
        AppSettings.appChangeHandler?.onBadgeCount(packageName, intent.getIntExtra("badge_count", 0))
    }
}
