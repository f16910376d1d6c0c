package app.gl.dialog

import android.content.Context
import android.content.Intent
import android.os.Process
import android.os.UserHandle
import android.os.UserManager
import g.app.gl.al.activity.HomeActivity

/**
 * Takes the app and profile events AppSettings receives and keeps the home screen current: the
 * installed apps are reloaded and the home page redrawn, so a removed app's items go.
 */
class FolderManager(private val home: HomeActivity) {
    fun onScreenOn() {
        home.refreshGrid()
    }

    fun handlePackageEvent(packageName: String?, user: UserHandle?, action: String) {
        home.runOnUiThread { home.reloadApps() }
    }

    fun handlePackagesEvent(packageNames: Array<String>?, user: UserHandle?, replacing: Boolean, action: String) {
        home.runOnUiThread { home.reloadApps() }
    }

    /**
     * An added or newly available profile is registered, a removed one dropped; either way the
     * apps are reloaded for the profiles that remain.
     */
    fun onUserBroadcast(intent: Intent) {
        val user = intent.getParcelableExtra<UserHandle>(Intent.EXTRA_USER) ?: return
        if (user == Process.myUserHandle()) return
        val userManager = home.getSystemService(Context.USER_SERVICE) as UserManager
        val userId = userManager.getSerialNumberForUser(user)
        if (intent.action == Intent.ACTION_MANAGED_PROFILE_REMOVED) {
            AppSettings.removeUserProfile(userId)
        } else {
            AppSettings.registerUser(userId, user, userManager)
        }
        home.reloadApps()
    }

    fun onBadgeCount(key: String, count: Int) {
        synchronized(AppCache) {
            if (count > 0) AppCache.badges[key] = count else AppCache.badges.remove(key)
        }
        home.runOnUiThread { home.refreshGrid() }
    }

    /**
     * Reads the renamed drawer folder's name into AppCache from the folder table, which holds it
     * as typed (name has its quotes doubled), and redraws the page, which labels the folder with it.
     */
    fun updateFolder(id: String?, tag: String, icon: ByteArray?, name: String, reload: Boolean) {
        home.reloadDrawerItems()
        home.refreshGrid()
    }
}
