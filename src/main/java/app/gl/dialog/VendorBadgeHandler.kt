package app.gl.dialog

import android.content.Intent

/**
 * Reads the launcher's own notification count broadcasts; the REMOVED one clears the count.
 */
class VendorBadgeHandler {
    fun handle(intent: Intent) {
        val packageName = intent.getStringExtra("packageName") ?: return
        val count = if (intent.action == "g.app.gl.al.NOTIFICATION_COUNT_REMOVED") 0 else intent.getIntExtra("count", 0)
        AppSettings.appChangeHandler?.onBadgeCount(packageName, count)
    }
}
