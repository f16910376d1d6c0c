/*
 * Checks where shortcut sources come from: PackageLoader's lists of shortcut config activities,
 * per profile and per package, and the WidgetPickerDialog grid built from them. Apps are
 * registered with Robolectric's package manager and LauncherApps shadows through TestLauncher.
 * Entries from the work profile carry a "#10$" prefix and user id 10.
 */
package app.gl.dialog

import android.app.Activity
import android.content.Intent
import android.content.pm.LauncherApps
import android.content.pm.ResolveInfo
import android.os.Process
import android.os.UserHandle
import android.widget.GridView
import android.widget.TextView
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog

@RunWith(RobolectricTestRunner::class)
class ShortcutSourcesTest {
    private val me = Process.myUserHandle()
    private val work = UserHandle.of(10)

    @Before
    fun setUp() {
        TestLauncher.reset()
        // The null key maps to this profile; the work-profile tests add key 10 as well.
        AppSettings.userHandles[null] = me
    }

    /** A shortcut config activity of [pkg] for [user], as LauncherApps lists it. */
    private fun shortcut(pkg: String, user: UserHandle = me, targetSdk: Int = 34) {
        // The label equals the package name, so the picker's labels sort as package names.
        val info = TestLauncher.installApp(pkg, "$pkg.CreateShortcut", pkg, user)
        info.applicationInfo.targetSdkVersion = targetSdk
        shadowOf(TestLauncher.context.getSystemService(LauncherApps::class.java)).addShortcutConfigActivity(user, info)
    }

    private fun key(w: WidgetInfo) = w.componentName!!.packageName + "/" + w.componentName!!.className

    @Test
    fun packageLoaderListsShortcutActivitiesPerProfile() {
        AppSettings.userHandles[10L] = work
        shortcut("com.example.notes", targetSdk = 25)
        shortcut("com.example.mail", work)
        shortcut("com.example.old", work, 25)
        val items = PackageLoader.INSTANCE.loadShortcutItems(TestLauncher.context.packageManager)
        // In this profile the notes app, targeting SDK 25, is listed. In the work profile the old
        // SDK-25 app is left out, and the mail entry gets the "#10$" prefix.
        assertEquals(listOf("com.example.notes/com.example.notes.CreateShortcut", "#10\$com.example.mail/com.example.mail.CreateShortcut"),
            items.map { key(it) })
        assertNotNull(items[1].icon)
        assertNotNull(items[1].activityInfo)
        // The work entry comes with an icon and activity info, but disabled.
        assertFalse(items[1].isEnabled)
    }

    @Test
    fun packageLoaderListsEachPackageOnce() {
        val pm = shadowOf(TestLauncher.context.packageManager)
        for (cls in listOf("A", "B")) pm.addResolveInfoForIntent(Intent(Intent.ACTION_CREATE_SHORTCUT), ResolveInfo().apply {
            activityInfo = android.content.pm.ActivityInfo().apply { packageName = "com.example.notes"; name = cls }
        })
        // Two activities of one package give a single entry.
        assertEquals(listOf("com.example.notes"), PackageLoader.INSTANCE.loadActivityEntries(TestLauncher.context.packageManager).map { it.packageName })

        shortcut("com.example.mail", work)
        shortcut("com.example.mail", work)
        shortcut("com.example.old", work, 25)
        // A duplicate registration and an SDK-25 app leave one work entry, tagged with user 10.
        val entries = PackageLoader.INSTANCE.loadUserShortcutEntries(work, 10)
        assertEquals(listOf("#10\$com.example.mail"), entries.map { it.packageName })
        assertEquals(10L, entries[0].userId)
    }

    private fun picker(): Pair<GridView, MutableList<String>> {
        val picked = ArrayList<String>()
        val activity = Robolectric.buildActivity(Activity::class.java).setup().get()
        WidgetPickerDialog(activity, object : WidgetPickerDialog.PickListener {
            // Records the tapped item's key together with the target string given to the dialog.
            override fun onWidgetPicked(widgetInfo: WidgetInfo?, target: String?) { picked += key(widgetInfo!!) + " " + target }
        }, "shortcut_key")
        return ShadowDialog.getLatestDialog().findViewById<GridView>(R.id.widget_prev_img_gridView) to picked
    }

    private fun labels(grid: GridView) = (0 until grid.adapter.count).map {
        grid.adapter.getView(it, null, grid).findViewById<TextView>(R.id.wtxtview).text.toString() }

    @Test
    fun shortcutPickerListsByLabelDropsHiddenAndHandsOnTheTapped() {
        for (pkg in listOf("com.example.zeta", "com.example.Beta", "com.example.alpha", "com.example.hidden")) shortcut(pkg)
        AppSettings.hiddenPackages = mutableListOf("com.example.hidden")
        val (grid, picked) = picker()
        // The hidden package is dropped, and labels are sorted ignoring case, so Beta falls
        // between alpha and zeta.
        assertEquals(listOf("com.example.alpha", "com.example.Beta", "com.example.zeta"), labels(grid))
        // Position 1 is Beta. The pick carries the dialog's target and closes the dialog.
        grid.performItemClick(null, 1, 1)
        assertEquals(listOf("com.example.Beta/com.example.Beta.CreateShortcut shortcut_key"), picked)
        assertFalse(ShadowDialog.getLatestDialog().isShowing)
    }

    @Test
    fun shortcutPickerKeepsHiddenOnlyInLayoutMode() {
        shortcut("com.example.hidden")
        AppSettings.hiddenPackages = mutableListOf("com.example.hidden")
        assertEquals(listOf<String>(), labels(picker().first))
        // Layout mode shows hidden packages as well.
        AppSettings.layoutMode = true
        assertEquals(listOf("com.example.hidden"), labels(picker().first))
    }
}
