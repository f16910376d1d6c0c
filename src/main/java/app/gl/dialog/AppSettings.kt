/*
 * Holds the process-wide launcher state: preferences, the LauncherApps service, the user handles
 * of each profile, the loaded app lists and the marker strings compared elsewhere. Apps in other
 * profiles are keyed as "#<userId>$<package>". Helpers here build, split and parse those keys, and
 * the launch and app-info methods turn the userId back into a UserHandle through userHandles.
 * initPrefs must run before anything reads sp or launcherApps. The broadcast receivers and the
 * LauncherApps callback forward package and screen events to appChangeHandler whenever one is set.
 */
package app.gl.dialog

import android.content.BroadcastReceiver
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.content.SharedPreferences
import android.content.pm.LauncherApps
import android.content.pm.PackageManager
import android.graphics.Bitmap
import android.graphics.ColorMatrixColorFilter
import android.graphics.drawable.Drawable
import android.os.Build
import android.os.Process
import android.os.UserHandle
import android.os.UserManager
import android.view.View
import android.widget.ImageView

import androidx.preference.PreferenceManager

import model.ItemInfo

import tasks.BackupTask
import tasks.IconPackTask

object AppSettings {
    /**
     * Lets Java callers write AppSettings.instance; it is the object itself, not a separate copy.
     */
    @JvmField
    val instance: AppSettings = this

    /**
     * Mutable holder pairing a title, a drawable and a checked flag; cachedIcons and recentHistory
     * keep lists of these.
     */
    class CachedIcon {
        var title: String? = null
        var icon: Drawable? = null
        var isChecked = false
    }

    // Replaces the icon with a fresh copy and draws it desaturated and partly transparent
    private fun applyGrayscale(view: ImageView) {
        // Mutating and then building a new drawable from its constant state gives the view its own
        // drawable instance. If the drawable or its constant state is null, the view is cleared
        // instead.
        view.setImageDrawable(
            view.drawable
                ?.mutate()
                ?.constantState
                ?.newDrawable()
        )
        // Each of R, G and B becomes 0.33 × (R+G+B), which gives gray, and alpha is scaled by 0.7.
        // For example, opaque red (255,0,0,255) becomes about (84,84,84,179).
        view.colorFilter = ColorMatrixColorFilter(
            floatArrayOf(
                0.33f, 0.33f, 0.33f, 0f, 0f,
                0.33f, 0.33f, 0.33f, 0f, 0f,
                0.33f, 0.33f, 0.33f, 0f, 0f,
                0f, 0f, 0f, 0.7f, 0f
            )
        )
    }

    /**
     * A null view is a no-op. Enabled apps are left untouched, so a filter already on the view is
     * not cleared here.
     */
    fun grayIfDisabled(view: ImageView?, app: AppDetail) {
        if (view == null) return
        if (app.isDisabled) applyGrayscale(view)
    }

    fun grayIfDisabledItem(view: ImageView?, item: ItemInfo) {
        if (view == null) return
        if (item.isDisabled) applyGrayscale(view)
    }


    /**
     * The preference defaults to true when it was never stored; sp must already be set by
     * initPrefs.
     */
    fun isAnimationEnabled(): Boolean {
        val prefs = sp
        return prefs.getBoolean("ANIMATION", true)
    }

    fun isPackageEnabled(packageName: String, user: UserHandle): Boolean {
        return launcherApps.isPackageEnabled(packageName, user)
    }

    /**
     * On API 26 and later, a NameNotFoundException from getApplicationInfo means the package is
     * absent. Older versions count the package as installed only if it lists at least one
     * launchable activity for that user.
     */
    fun isPackageInstalled(packageName: String, user: UserHandle): Boolean {
        if (Build.VERSION.SDK_INT >= 26) {
            return try {
                launcherApps.getApplicationInfo(packageName, 0, user) != null
            } catch (e: PackageManager.NameNotFoundException) {
                false
            }
        }
        return launcherApps.getActivityList(packageName, user).isNotEmpty()
    }

    /**
     * For example, ("com.x", 10) gives "#10$com.x". A null userId returns the package unchanged,
     * which is the form used for the current user.
     */
    fun withUserPrefix(pkg: String, userId: Long?): String {
        return if (userId != null) {
            String.format(userKeyFormat, userId, pkg)
        } else pkg
    }

    /**
     * Builds an SQL LIKE fragment that matches every key of one profile; for example, userId 10
     * gives "LIKE '#10$%'".
     */
    fun buildLikeClause(userId: Long): String {
        val prefix = buildUserPrefix(userId)
        return "LIKE '" + prefix + "%'"
    }

    fun buildUserPrefix(userId: Long): String {
        return "#" + userId + "$"
    }

    /**
     * Returns null for keys without the '#' prefix. parseLong throws if the text between '#' and
     * '$' is not a number.
     */
    fun parseUserId(key: String): Long? {
        val parts: List<String?> = splitPackageKey(key)
        return if (parts[0] != null) java.lang.Long.parseLong(parts[0]) else null
    }

    // Keys of apps in other profiles look like "#<userId>$<package>"; returns [userId, package]
    fun splitPackageKey(key: String): List<String?> {
        // An empty key throws here. A '#' key with no '$' gets -1 as the separator, so substring
        // throws.
        if (key[0] == '#') {
            val separator = key.indexOf('$')
            return listOf(
                key.substring(1, separator),
                key.substring(separator + 1)
            )
        }
        return listOf(null, key)
    }

    /**
     * Performs a linear scan. It returns null when allApps is null or when no work-profile app has
     * the key.
     */
    fun findWorkApp(key: String): AppDetail? {
        return allApps?.firstOrNull { it.isWorkProfile && it.key == key }
    }

    /**
     * The map also holds the current user under whatever id registerUser received, so more than
     * one entry means at least two profiles are registered.
     */
    fun hasMultipleUsers(): Boolean {
        return userHandles.size > 1
    }

    fun initPrefs(context: Context) {
        // Only the first call initializes, and later contexts are ignored. AUGApplication makes it
        // first in every process, so both are set before any component reads them.
        if (::sp.isInitialized) return
        sp = PreferenceManager.getDefaultSharedPreferences(context)
        launcherApps = context.getSystemService(Context.LAUNCHER_APPS_SERVICE) as LauncherApps
    }

    /**
     * Only non-null ids change quietProfile. A profile in quiet mode, or one still locked, sets
     * the flag, and the last such call decides its value. Registering the same id again replaces
     * its handle.
     */
    fun registerUser(userId: Long?, userHandle: UserHandle, userManager: UserManager) {
        if (userId != null) {
            quietProfile = isInQuietMode(userManager, userHandle) || !isUserUnlocked(userManager, userHandle)
        }
        userHandles.put(userId, userHandle)
    }

    /**
     * Before API 24, and on a SecurityException, the profile is reported as not quiet.
     */
    fun isInQuietMode(userManager: UserManager, userHandle: UserHandle): Boolean {
        return try {
            if (Build.VERSION.SDK_INT >= 24) {
                userManager.isQuietModeEnabled(userHandle)
            } else {
                false
            }
        } catch (e: SecurityException) {
            false
        }
    }

    /**
     * Before API 24 the profile counts as unlocked. A SecurityException counts as locked, so
     * registerUser then marks the profile quiet.
     */
    fun isUserUnlocked(userManager: UserManager, userHandle: UserHandle): Boolean {
        return try {
            if (Build.VERSION.SDK_INT >= 24) {
                userManager.isUserUnlocked(userHandle)
            } else true
        } catch (e: SecurityException) {
            false
        }
    }

    /**
     * Answers with a label, not a boolean. It returns "true" only when free space in the files dir
     * is strictly greater than bytes. With bytes = 1048576 and 500000 free, it returns "false".
     * Any exception gives "notmounted".
     */
    fun freeSpaceLabel(context: Context, bytes: Int): String {
        return try {
            val freeSpace = context.filesDir.freeSpace
            if (freeSpace > bytes.toLong()) "true" else "false"
        } catch (ignored: Exception) {
            "notmounted"
        }
    }

    /**
     * An unknown or null id falls back to the user of the calling process.
     */
    fun userHandleOf(userId: Long?): UserHandle {
        val handle = userHandles[userId]
        return handle ?: Process.myUserHandle()
    }

    fun launchActivity(componentName: ComponentName, userId: Long?) {
        launcherApps.startMainActivity(
            componentName,
            userHandleOf(userId),
            null, null
        )
    }

    /**
     * A key without '#' is launched as a package in the current user. A "#10$com.x" key with
     * activity "com.x.Main" launches com.x in user 10. A non-numeric id makes toLong throw.
     */
    fun launchFromKey(key: String, activity: String) {
        if (key[0] != '#') {
            launchActivity(ComponentName(key, activity), null)

        } else {
            val sep = key.indexOf('$')
            if (sep != -1) {
                val userId = key.substring(1, sep).toLong()
                val pkg = key.substring(sep + 1)
                launchForUser(pkg, activity, userId)
                return
            }
            // Reached only for a '#' key with no '$': the whole key is then passed as the package
            // name.
            launchActivity(ComponentName(key, activity), null)
        }

    }

    fun launchForUser(packageName: String, componentName: String, userId: Long?) {
        launchActivity(ComponentName(packageName, componentName), userId)
    }

    /**
     * The !! operators throw if the app has no package or class name.
     */
    fun openAppDetails(app: AppDetail) {
        val packageName = app.packageName!!
        val componentName = app.className!!
        openAppInfo(packageName, componentName, app.userId)
    }

    fun openAppInfo(packageName: String, componentName: String, userId: Long?) {
        launcherApps.startAppDetailsActivity(
            ComponentName(packageName, componentName),
            userHandleOf(userId),
            null, null
        )
    }

    /**
     * Works the same way as openAppDetails, but reads its package, class and user from a drag
     * item.
     */
    fun openDragItemInfo(item: ItemInfo) {
        val packageName = item.packageName!!
        val componentName = item.className!!
        openAppInfo(packageName, componentName, item.userId)
    }

    /**
     * Rebuilds USER_PROFILES from the remaining keys in registration order. For example, if 10 and
     * 11 remain, it stores "10,11". apply writes the value asynchronously.
     */
    fun removeUserProfile(userId: Long) {
        userHandles.remove(userId)
        val sb = StringBuilder()
        for (entry in userHandles.entries) {
            if (sb.isNotEmpty()) {
                sb.append(",")
            }
            sb.append(entry.key)
        }
        val prefs = sp
        prefs.edit().putString("USER_PROFILES", sb.toString()).apply()
    }

    /**
     * Both this member and the extension below compile to parseKey(String) on the JVM, so the
     * JvmName keeps their signatures apart.
     */
    @JvmName("parseKeyOf")
    fun parseKey(key: String): AppProfile = key.parseKey()

    /**
     * Unlike splitPackageKey, a '#' key with no '$' does not throw here. The whole string becomes
     * the package, with a null user. For example, "#10$com.x" gives AppProfile("com.x", 10).
     */
    fun String.parseKey(): AppProfile {
        if (this[0] == '#') {
            val sep = indexOf('$')
            if (sep != -1) {
                val userId = substring(1, sep).toLong()
                val pkg = substring(sep + 1)
                return AppProfile(pkg, userId)
            }
        }
        return AppProfile(this, null)
    }

    lateinit var AUG_L_REPO: ScreenProvider
    lateinit var sp: SharedPreferences
    /**
     * Alias for sp; reading it before initPrefs throws UninitializedPropertyAccessException.
     */
    var prefs: SharedPreferences
        get() = sp
        set(value) { sp = value }
    lateinit var launcherApps: LauncherApps
    var exportListeners: SharedPreferences.OnSharedPreferenceChangeListener? = null
    var appChangeHandler: FolderManager? = null
    var backupHandler: BackupTask.Callback? = null
    var iconPackHandler: IconPackTask.Callback? = null
    var pinnedApps: List<AppDetail?>? = null
    var appsByPackage: Map<String?, AppDetail>? = null
    var favoriteApps: List<AppDetail?>? = null
    var recentApps: List<AppDetail?>? = null
    var widgetHost: IconPackLoader? = null
    var searchResults: List<AppDetail?>? = null
    var iconSize: Int = 0
    /** Id of the open folder. */
    var openFolderId: String? = null
    var folderBitmap: Bitmap? = null
    var hiddenPackages: MutableList<String>? = null
    var excludedPackages: MutableList<String?>? = null
    /**
     * Starts as an empty list, so lookups made before loading find nothing rather than failing.
     */
    var allApps: List<AppDetail>? = ArrayList()
    var packageList: List<String>? = ArrayList()
    val cachedIcons: MutableList<CachedIcon> = ArrayList()
    var drawerColumns: Int = 0
    var currentPage: Int = 0
    var homePageCount: Int = 1
    var maxRecentCount: Int = 15
    val historyLimit: Int = 10
    var pendingPackage: String? = null
    var layoutMode: Boolean = false
    /** A view of the home screen, whose context outlives a single dialog. */
    lateinit var contextHolder: View
    /**
     * Written only by registerUser; other code can read it but not set it.
     */
    var quietProfile: Boolean = false
        private set
    /**
     * LinkedHashMap keeps insertion order, which fixes the order removeUserProfile saves. A null
     * key is allowed.
     */
    val userHandles: MutableMap<Long?, UserHandle> = LinkedHashMap()
    val CHOOSER_PACKAGE: String = "g.app.gl.al"
    val defaultIconPack: String = CHOOSER_PACKAGE
    /**
     * Used by withUserPrefix, with the userId filling the first slot and the package the second.
     */
    private const val userKeyFormat = "#%s$%s"
    var loaded: Boolean = false
    var defaultTab: Int = 1
    val recentHistory: MutableList<CachedIcon> = ArrayList()
    val recentLimit = 10
    val FOLDER_CHOOSER_PACKAGE: String = "g.glauncher.folder"
    val folderClassName: String = FOLDER_CHOOSER_PACKAGE
    val CONTACT_CHOOSER_PACKAGE: String = "g.gl.contactsearch"
    val contactNotInstalled = 4
    val maxFolderPreviews = 4
    val NONE_CHOOSE_CLASS: String = "None"
    val SEPARATOR_CHOOSE_CLASS: String = "!"
    val DOCK_CHOOSE_CLASS: String = "+"
    val SHORTCUT_CHOOSE_PREFIX: String = "!sh!"
    val SHORTCUT_CHOOSE_SUFFIX: String = "!sh!!"
    /**
     * These aliases compare equal to the shortcut marker strings. Because the prefix is also the
     * start of the suffix, a startsWith check on the prefix matches both.
     */
    val iconPackPrefix: String = SHORTCUT_CHOOSE_PREFIX
    val deepShortcutPrefix: String = SHORTCUT_CHOOSE_SUFFIX
    private const val EMPTY_PLACE: String = "!!"
    val DOCK_PLACE: String = "++"
    val EMPTY_HOLDER: String = "+++"
    val TAB_DRAWER: String = "[!]"
    val drawerTag: String = TAB_DRAWER
    val FLAG_DRAWER: String = "DRAWER"
    val FLAG_HOME: String = "HOME"
    val FLAG_SHOW: String = "second"
    val PLUS: String = "+"
    val ICON_SIZE = 68

    /**
     * Acts only on SCREEN_ON; other actions, and a missing appChangeHandler, do nothing.
     */
    val screenReceiver: BroadcastReceiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context, intent: Intent) {
            if (intent.action == null) return
            if (intent.action == "android.intent.action.SCREEN_ON") {
                if (appChangeHandler != null) appChangeHandler!!.onScreenOn()
            }
        }
    }

    /**
     * A new handler is made for each broadcast. Every non-null action other than
     * BADGE_COUNT_UPDATE goes to VendorBadgeHandler.
     */
    val badgeReceiver: BroadcastReceiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context, intent: Intent) {
            if (intent.action == null) return
            if (intent.action == "android.intent.action.BADGE_COUNT_UPDATE") {
                BadgeCountHandler().handle(intent)
            } else {
                VendorBadgeHandler().handle(intent)
            }
        }
    }

    /**
     * Each callback passes a matching intent action string, so FolderManager can treat these
     * callbacks like broadcasts. Exceptions are logged, not thrown back to LauncherApps.
     */
    val packageCallback: LauncherApps.Callback = object : LauncherApps.Callback() {
        override fun onPackageRemoved(packageName: String?, user: UserHandle?) {
            try {
                if (appChangeHandler != null) appChangeHandler!!.handlePackageEvent(
                    packageName, user,
                    "android.intent.action.PACKAGE_FULLY_REMOVED"
                )
            } catch (e: Exception) {
                ErrorLogger.log(e)
            }
        }

        override fun onPackageAdded(packageName: String?, user: UserHandle?) {
            try {
                if (appChangeHandler != null) appChangeHandler!!.handlePackageEvent(
                    packageName,
                    user,
                    "android.intent.action.PACKAGE_ADDED"
                )
            } catch (e: Exception) {
                ErrorLogger.log(e)
            }
        }

        override fun onPackageChanged(packageName: String?, user: UserHandle?) {
            try {
                if (appChangeHandler != null) appChangeHandler!!.handlePackageEvent(
                    packageName,
                    user,
                    "android.intent.action.PACKAGE_CHANGED"
                )
            } catch (e: Exception) {
                ErrorLogger.log(e)
            }
        }

        // The replacing flag is passed through unchanged, so the handler can tell a package being
        // updated from one coming or going.
        override fun onPackagesAvailable(
            packageNames: Array<String>?,
            user: UserHandle?,
            replacing: Boolean
        ) {
            try {
                if (appChangeHandler != null) appChangeHandler!!.handlePackagesEvent(
                    packageNames, user, replacing,
                    "android.intent.action.EXTERNAL_APPLICATIONS_AVAILABLE"
                )
            } catch (e: Exception) {
                ErrorLogger.log(e)
            }
        }

        override fun onPackagesUnavailable(
            packageNames: Array<String>?,
            user: UserHandle?,
            replacing: Boolean
        ) {
            try {
                if (appChangeHandler != null) appChangeHandler!!.handlePackagesEvent(
                    packageNames, user, replacing,
                    "android.intent.action.EXTERNAL_APPLICATIONS_UNAVAILABLE"
                )
            } catch (e: Exception) {
                ErrorLogger.log(e)
            }
        }

        // Suspension and unsuspension events are received but ignored.
        override fun onPackagesSuspended(packageNames: Array<String>?, user: UserHandle?) {
        }

        override fun onPackagesUnsuspended(packageNames: Array<String>?, user: UserHandle?) {
        }
    }

    /**
     * Gives the whole intent to the handler. Unlike packageCallback, it drops exceptions without
     * logging them.
     */
    val packageReceiver: BroadcastReceiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context, intent: Intent) {
            try {
                if (appChangeHandler != null) appChangeHandler!!.onUserBroadcast(intent)
            } catch (e: Exception) {
            }
        }
    }
}
