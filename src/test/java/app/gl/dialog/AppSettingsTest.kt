/*
 * Exercises AppSettings under Robolectric, with TestLauncher reset before each test. One test
 * drives a running HomeActivity through badge, notification, screen-on, package-added and profile
 * events and reads its texts back. The others cover the '#serial$package' key format, sending
 * launches to a key's profile, profile registration and quiet mode, and graying of disabled icons.
 * Each broadcast is followed by idling the main looper, so work the receivers post has run before
 * the assertions.
 */
package app.gl.dialog

import android.content.Intent
import android.content.pm.ApplicationInfo
import android.content.pm.LauncherApps
import android.content.pm.UserInfo
import android.graphics.ColorMatrixColorFilter
import android.graphics.drawable.ColorDrawable
import android.os.Looper
import android.os.UserHandle
import android.os.UserManager
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import g.app.gl.al.activity.HomeActivity
import model.ItemInfo
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowUserManager

@RunWith(RobolectricTestRunner::class)
class AppSettingsTest {
    /**
     * Getters, so each use sees the context of the current TestLauncher state.
     */
    private val ctx get() = TestLauncher.context
    private val userManager get() = ctx.getSystemService(UserManager::class.java)

    @Before
    fun setUp() = TestLauncher.reset()

    /**
     * Collects TextView texts depth-first in child order, so the compared lists follow view order.
     */
    private fun texts(view: View): List<String> =
        if (view is ViewGroup) (0 until view.childCount).flatMap { texts(view.getChildAt(it)) }
        else if (view is TextView) listOf(view.text.toString()) else emptyList()

    private fun send(intent: Intent) {
        ctx.sendBroadcast(intent)
        shadowOf(Looper.getMainLooper()).idle()
    }

    @Test
    fun receiversReachTheRunningHome() {
        TestLauncher.installApp("com.x", "com.x.Main", "Mail")
        val db = TestLauncher.db()
        db.execSQL("INSERT INTO drag_drop_table (pname, cname, label, pageid) VALUES ('com.x', 'com.x.Main', 'Mail', '0')")
        val home = Robolectric.buildActivity(HomeActivity::class.java).setup().get()
        val shown = { texts(home.window.decorView) }

        // A badge of 3 shows as a text after the label. Removing the notification count takes it
        // away again.
        send(Intent("android.intent.action.BADGE_COUNT_UPDATE").putExtra("badge_count_package_name", "com.x").putExtra("badge_count", 3))
        assertEquals(listOf("Mail", "3"), shown())
        send(Intent("g.app.gl.al.NOTIFICATION_COUNT").putExtra("packageName", "com.x").putExtra("count", 5))
        assertEquals(5, AppCache.badges["com.x"])
        send(Intent("g.app.gl.al.NOTIFICATION_COUNT_REMOVED").putExtra("packageName", "com.x"))
        assertEquals(listOf("Mail"), shown())

        // This row is written straight to the database and shows only after SCREEN_ON, so that
        // broadcast makes the home reload its items.
        db.execSQL("INSERT INTO drag_drop_table (pname, cname, label, pageid, x) VALUES ('com.x', 'com.x.Main', 'Mail 2', '0', 1)")
        send(Intent(Intent.ACTION_SCREEN_ON))
        assertEquals(listOf("Mail", "Mail 2"), shown())

        TestLauncher.installApp("com.y", "com.y.Main", "Notes")
        // Package-added comes through the shadowed LauncherApps callback, not a broadcast, so the
        // looper is idled by hand.
        shadowOf(AppSettings.launcherApps).notifyPackageAdded("com.y")
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals(listOf("com.x", "com.y"), AppCache.apps.map { it.packageName })

        val work = UserHandle.of(10)
        // The shadow's serial is the key userHandles uses: the added broadcast stores the handle
        // under it, and the removed broadcast drops it.
        val serial = shadowOf(userManager).addUserProfile(work)
        send(Intent(Intent.ACTION_MANAGED_PROFILE_ADDED).putExtra(Intent.EXTRA_USER, work))
        assertEquals(work, AppSettings.userHandles[serial])
        send(Intent(Intent.ACTION_MANAGED_PROFILE_REMOVED).putExtra(Intent.EXTRA_USER, work))
        assertFalse(serial in AppSettings.userHandles)
    }

    @Test
    fun userKeysCarryTheProfileBeforeThePackage() {
        // A null serial leaves the bare package. '#com.x' has no '$', so parseKey keeps it whole
        // as the package with a null user.
        assertEquals("#10\$com.x", AppSettings.withUserPrefix("com.x", 10))
        assertEquals("com.x", AppSettings.withUserPrefix("com.x", null))
        assertEquals(listOf("10", "com.x"), AppSettings.splitPackageKey("#10\$com.x"))
        assertEquals(listOf(null, "com.x"), AppSettings.splitPackageKey("com.x"))
        assertEquals(10L, AppSettings.parseUserId("#10\$com.x"))
        assertNull(AppSettings.parseUserId("com.x"))
        AppSettings.parseKey("#10\$com.x").run { assertEquals("com.x" to 10L, packageName to userId) }
        AppSettings.parseKey("#com.x").run { assertEquals("#com.x" to null, packageName to userId) }
        val db = TestLauncher.db()
        db.execSQL("INSERT INTO hide VALUES ('#10\$com.x'), ('#100\$com.x'), ('com.x')")
        // The clause for 10 must match only '#10$com.x'. It must not match '#100$com.x', whose
        // serial merely starts with 10, or the unprefixed key.
        val clause = "SELECT name FROM hide WHERE name " + AppSettings.buildLikeClause(10)
        assertEquals("#10\$com.x", db.rawQuery(clause, null).use { it.moveToNext(); assertEquals(1, it.count); it.getString(0) })
    }

    @Test
    @Config(shadows = [RecordingLauncherApps::class])
    fun launchesAndAppInfoGoToTheKeysProfile() {
        // started is shared across tests, so it is cleared first.
        RecordingLauncherApps.started.clear()
        AppSettings.registerUser(10, UserHandle.of(10), userManager)
        AppSettings.launchFromKey("#10\$com.x", "com.x.Main")
        AppSettings.launchFromKey("com.y", "com.y.Main")
        // Serial 11 was never registered, so it starts as user 0, just as the unprefixed key
        // 'com.y' does.
        AppSettings.launchForUser("com.z", "com.z.Main", 11)
        AppSettings.openAppDetails(AppDetail().apply { packageName = "com.x"; className = "com.x.Main"; userId = 10 })
        AppSettings.openDragItemInfo(ItemInfo().apply { packageName = "com.y"; className = "com.y.Main" })
        assertEquals(listOf("main com.x/.Main 10", "main com.y/.Main 0", "main com.z/.Main 0", "info com.x/.Main 10", "info com.y/.Main 0"),
            RecordingLauncherApps.started)
    }

    @Test
    fun profilesAreRegisteredRemovedAndTheirQuietModeAndAppsAreSeen() {
        // Profile 10 is quiet, 12 is running unlocked and 14 is never added. Registering 12 after
        // 10 turns quietProfile off again.
        shadowOf(userManager).addProfile(0, 10, "Work", UserInfo.FLAG_MANAGED_PROFILE or UserInfo.FLAG_QUIET_MODE)
        shadowOf(userManager).addProfile(0, 12, "Other", UserInfo.FLAG_MANAGED_PROFILE)
        shadowOf(userManager).setUserState(UserHandle.of(12), ShadowUserManager.UserState.STATE_RUNNING_UNLOCKED)
        AppSettings.registerUser(10, UserHandle.of(10), userManager)
        assertTrue(AppSettings.quietProfile)
        AppSettings.registerUser(14, UserHandle.of(14), userManager)
        AppSettings.registerUser(12, UserHandle.of(12), userManager)
        assertFalse(AppSettings.quietProfile)
        AppSettings.removeUserProfile(14)
        // Once 14 is removed, the preference holds the remaining serials comma-joined in
        // registration order.
        assertEquals("10,12", AppSettings.prefs.getString("USER_PROFILES", null))
        assertEquals(listOf(10L, 12L), AppSettings.userHandles.keys.toList())
        shadowOf(AppSettings.launcherApps).addApplicationInfo(UserHandle.of(10), "com.x", ApplicationInfo())
        // The app exists only for profile 10, so the check has to ask about that user.
        assertTrue(AppSettings.isPackageInstalled("com.x", UserHandle.of(10)))
        assertFalse(AppSettings.isPackageInstalled("com.x", UserHandle.of(12)))
    }

    @Test
    fun freeSpaceAndGrayingOfDisabledIcons() {
        assertEquals("true", AppSettings.freeSpaceLabel(ctx, 1))
        val view = ImageView(ctx).apply { setImageDrawable(ColorDrawable(0xFFFF0000.toInt())) }
        // An enabled AppDetail leaves the filter null. Only a disabled one gets a
        // ColorMatrixColorFilter.
        AppSettings.grayIfDisabled(view, AppDetail())
        assertNull(view.colorFilter)
        AppSettings.grayIfDisabled(view, AppDetail().apply { isDisabled = true })
        assertTrue(view.colorFilter is ColorMatrixColorFilter)
    }
}
