/*
 * Puts the app's global settings, caches, receiver flag and database back to a fresh state between
 * tests, can rerun the application's onCreate as a cold start, and registers fake launchable apps
 * with Robolectric's package manager and LauncherApps shadows. Tests call reset in setUp before
 * they touch AppSettings or the database. newProcess builds on reset.
 */
package app.gl.dialog

import android.content.ComponentName
import android.content.Context
import android.content.pm.ActivityInfo
import android.content.pm.ApplicationInfo
import android.content.pm.IncrementalStatesInfo
import android.content.pm.LauncherActivityInfo
import android.content.pm.LauncherActivityInfoInternal
import android.content.pm.LauncherApps
import android.database.sqlite.SQLiteOpenHelper
import android.graphics.Bitmap
import android.os.Process
import android.os.UserHandle
import androidx.preference.PreferenceManager
import org.robolectric.RuntimeEnvironment
import database.AppDatabase
import layout.HomeLayoutStore
import org.robolectric.Shadows.shadowOf
import org.robolectric.util.ReflectionHelpers
import org.robolectric.util.ReflectionHelpers.ClassParameter
import java.io.ByteArrayOutputStream

/**
 * Test support: puts the process-wide launcher state back to a fresh install, as a new process
 * would have it, and installs launchable apps.
 */
object TestLauncher {
    val context: Context
        get() = RuntimeEnvironment.getApplication()

    fun reset() {
        // Reassigned so that each test starts with the application's own preferences and the
        // system LauncherApps.
        AppSettings.prefs = PreferenceManager.getDefaultSharedPreferences(context)
        AppSettings.launcherApps = context.getSystemService(LauncherApps::class.java)
        AppSettings.userHandles.clear()
        AppSettings.cachedIcons.clear()
        AppSettings.folderBitmap = null
        AppSettings.openFolderId = null
        AppSettings.appChangeHandler = null
        AppSettings.allApps = ArrayList()
        AppSettings.hiddenPackages = null
        AppSettings.layoutMode = false
        AppCache.apps.clear()
        AppCache.folders.clear()
        AppCache.badges.clear()
        HomeLayoutStore.items.clear()
        // Private fields are set by reflection; setting registered to false lets the receivers
        // register again.
        ReflectionHelpers.setStaticField(ReceiverRegistry::class.java, "registered", false)
        // Closes any open helper, then clears it along with the user count, so the next db() opens
        // a new connection.
        ReflectionHelpers.getField<SQLiteOpenHelper?>(AppDatabase, "helper")?.close()
        ReflectionHelpers.setField(AppDatabase, "helper", null)
        ReflectionHelpers.setField(AppDatabase, "users", 0)
    }

    /** A new process of the app: nothing set yet but what the application's onCreate sets. */
    fun newProcess() {
        reset()
        // reset assigns these fields, so they are set to null here to let onCreate fill them as on
        // a cold start.
        for (field in listOf("sp", "launcherApps")) ReflectionHelpers.setStaticField(AppSettings::class.java, field, null)
        (context as AUGApplication).onCreate()
    }

    /** Opens the database for a test's own rows; the test's owner of it closes nothing. */
    fun db() = AppDatabase.apply { open(context) }.getDatabase()

    fun installApp(pkg: String, cls: String, label: String, user: UserHandle = Process.myUserHandle()): LauncherActivityInfo {
        val app = ApplicationInfo()
        app.packageName = pkg
        app.targetSdkVersion = 34
        app.nonLocalizedLabel = label
        val activity = ActivityInfo()
        activity.packageName = pkg
        activity.name = cls
        activity.nonLocalizedLabel = label
        activity.applicationInfo = app
        activity.exported = true
        // Only an activity of this profile goes into the package manager; other profiles are known
        // only through LauncherApps.
        if (user == Process.myUserHandle()) shadowOf(context.packageManager).addOrUpdateActivity(activity)
        // Built by reflection around an internal record whose incremental state is not loading,
        // with progress 1.
        val info = ReflectionHelpers.callConstructor(LauncherActivityInfo::class.java,
            ClassParameter.from(Context::class.java, context),
            ClassParameter.from(LauncherActivityInfoInternal::class.java,
                LauncherActivityInfoInternal(activity, IncrementalStatesInfo(false, 1f, 0), user)))
        // Registered for the given user, so LauncherApps lists it for that profile.
        shadowOf(context.getSystemService(LauncherApps::class.java)).addActivity(user, info)
        return info
    }

    fun component(pkg: String, cls: String) = ComponentName(pkg, cls)

    /** A stored icon as the app keeps it: a PNG blob. */
    fun png(): ByteArray {
        val out = ByteArrayOutputStream()
        // A blank 8 by 8 bitmap, so decoding it gives an icon 8 pixels wide.
        Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out)
        return out.toByteArray()
    }
}
