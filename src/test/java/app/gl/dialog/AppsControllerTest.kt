/*
 * Checks that removing a package clears it everywhere the launcher keeps it: the hide, lockedapps,
 * swipe, home and folder tables, the preferences, the AppCache lists and the saved gesture file.
 * The removal broadcast is handed straight to the manifest's receiver with a pending result.
 * Gesture cleanup finishes on another thread, so the file is polled. Further tests cover a removal
 * that runs first in a fresh process, and removals ignored for the launcher's own package or while
 * pendingPackage is set.
 */
package app.gl.dialog

import android.content.BroadcastReceiver
import android.content.Intent
import android.gesture.Gesture
import android.gesture.GestureLibraries
import android.gesture.GesturePoint
import android.gesture.GestureStroke
import android.net.Uri
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import g.app.gl.al.activity.HomeActivity
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadow.api.Shadow
import org.robolectric.shadows.ShadowBroadcastPendingResult
import java.io.File
import java.util.concurrent.TimeUnit

@RunWith(RobolectricTestRunner::class)
class AppsControllerTest {
    private val ctx get() = TestLauncher.context
    private val file get() = File(ctx.filesDir, "geshome")
    private val db get() = TestLauncher.db()

    @Before
    fun setUp() {
        TestLauncher.reset()
        // Swipe 'left' names folder 1. Removing com.x empties folder 1, which in turn empties
        // folder 2.
        for (sql in listOf("INSERT INTO hide VALUES ('com.x'), ('com.y')", "INSERT INTO lockedapps VALUES ('com.x')",
                "INSERT INTO swipe VALUES ('up', 'com.x'), ('down', 'com.y'), ('left', '1')",
                "INSERT INTO drag_drop_table (pname, cname, pageid) VALUES ('com.x', 'com.x.Main', '0'), ('com.y', 'com.y.Main', '0')",
                // folder 1 holds only com.x, folder 2 only folder 1, folder 3 keeps com.y
                "INSERT INTO folderapps VALUES (1, 'com.x'), (2, '1'), (3, 'com.x'), (3, 'com.y')",
                "INSERT INTO folder VALUES (1, 'Games'), (2, 'Outer'), (3, 'Tools')")) db.execSQL(sql)
        // The caches mirror the tables, because the receiver clears both.
        AppCache.apps.addAll(listOf("com.x", "com.y").map { AppDetail().apply { packageName = it } })
        AppCache.folders.putAll(mapOf("1" to "Games", "2" to "Outer", "3" to "Tools"))
    }

    @After
    fun tearDown() {
        // pendingPackage is shared state. Clearing it keeps one test's pending removal from
        // blocking later ones.
        AppSettings.pendingPackage = null
    }

    private fun saveGestures(vararg names: String) {
        val library = GestureLibraries.fromFile(file)
        // Every gesture gets the same two-point stroke, because only the names matter here.
        val gesture = Gesture().apply { addStroke(GestureStroke(arrayListOf(GesturePoint(0f, 0f, 0), GesturePoint(9f, 9f, 1)))) }
        names.forEach { library.addGesture(it, gesture) }
        assertTrue(library.save())
    }

    private fun gestureNames() = GestureLibraries.fromFile(file).run { load(); gestureEntries.toSet() }

    /** Polls the file, which the cleanup thread rewrites, for up to five seconds. */
    private fun awaitGestures(expected: Set<String>) {
        val end = System.currentTimeMillis() + 5000
        while (gestureNames() != expected && System.currentTimeMillis() < end) Thread.sleep(20)
        assertEquals(expected, gestureNames())
    }

    /**
     * Delivers the broadcast as the system does: to the receiver the manifest names for it, with a
     * pending result, then waits for the result that goAsync hands to the background task.
     * (Robolectric's own sendBroadcast drops manifest filters' data schemes.)
     */
    private fun remove(pkg: String) {
        val intent = Intent(Intent.ACTION_PACKAGE_FULLY_REMOVED, Uri.parse("package:$pkg"))
        val info = ctx.packageManager.queryBroadcastReceivers(intent, 0).single().activityInfo
        val receiver = Class.forName(info.name).getDeclaredConstructor().newInstance() as BroadcastReceiver
        val result = BroadcastReceiver.PendingResult(0, null, null, BroadcastReceiver.PendingResult.TYPE_UNREGISTERED, false, false, null, 0, 0)
        receiver.setPendingResult(result)
        receiver.onReceive(ctx, intent)
        // A null pendingResult means goAsync took it, so the test blocks for up to five seconds on
        // its future.
        if (receiver.pendingResult == null) Shadow.extract<ShadowBroadcastPendingResult>(result).future.get(5, TimeUnit.SECONDS)
    }

    private fun column(sql: String) = db.rawQuery(sql, null).use { c -> List(c.count) { c.moveToNext(); c.getString(0) } }

    @Test
    fun removedPackageIsClearedEverywhere() {
        val prefs = AppSettings.prefs
        // The 'up' swipe and the icon pack both point at com.x, so both must fall back to 'None'
        // and the default pack.
        prefs.edit().putString("up", "com.x").putString("upcna", "Main").putBoolean("ICONPACK", true)
            .putString("ICONPACKPACKAGE", "com.x").putString("ICONPACKPACKAGELABEL", "X Icons").commit()
        // An app gesture, a gesture on folder 1 (left empty) and a shortcut go; the tagged one is renamed.
        saveGestures("/OnShortcut?!Mail[!na]com.x[!cln]!sh!!inbox", "ma / open/com.x[!cln]Mail",
            " /OnApp?!/ X[!na]com.x[!cln]com.x.Main", " /OnApp?!/ Games[!na]1[!cln]" + AppSettings.folderClassName,
            " /OnApp?!/ Y[!na]com.y[!cln]com.y.Main", "/OnShortcut?!Call[!na]com.y[!cln]!sh!!dial")

        remove("com.x")

        assertEquals(listOf("com.y"), column("SELECT name FROM hide"))
        assertEquals(listOf<String>(), column("SELECT name FROM lockedapps"))
        assertEquals(listOf("down"), column("SELECT name FROM swipe"))
        assertEquals(listOf("com.y"), column("SELECT pname FROM drag_drop_table"))
        // Folder 3 survives with com.y alone. Folders 1 and 2 go because each was left empty.
        assertEquals(listOf("3:com.y"), column("SELECT id || ':' || pname FROM folderapps"))
        assertEquals(listOf("3"), column("SELECT id FROM folder"))
        assertEquals(listOf("None", "None"), listOf(prefs.getString("up", null), prefs.getString("upcna", null)))
        assertEquals(false, prefs.getBoolean("ICONPACK", true))
        assertEquals(AppSettings.defaultIconPack, prefs.getString("ICONPACKPACKAGE", null))
        assertEquals("Default", prefs.getString("ICONPACKPACKAGELABEL", null))
        assertEquals(listOf("com.y"), AppCache.apps.map { it.packageName })
        assertEquals(listOf("3"), AppCache.folders.keys.toList())
        // Besides the com.y entries, only the tagged gesture remains, cut to 'ma'.
        awaitGestures(setOf("ma", " /OnApp?!/ Y[!na]com.y[!cln]com.y.Main", "/OnShortcut?!Call[!na]com.y[!cln]!sh!!dial"))
    }

    @Test
    fun homeStartsWhenARemovalRanFirstInTheProcess() {
        // The test passes if the home still sets up after a removal ran in a fresh process.
        TestLauncher.newProcess()
        remove("com.x")
        // The home reads LauncherApps as it starts.
        Robolectric.buildActivity(HomeActivity::class.java).setup()
    }

    @Test
    fun ignoresItsOwnPackageAndRemovalsWhileOneIsPending() {
        db.execSQL("INSERT INTO hide VALUES (?)", arrayOf(ctx.packageName))
        // com.x is ignored while another package is pending, and the launcher's own package is
        // always ignored. So hide keeps all three rows and the cache keeps both apps.
        AppSettings.pendingPackage = "com.z"
        remove("com.x")
        AppSettings.pendingPackage = null
        remove(ctx.packageName)
        assertEquals(listOf("com.x", "com.y", ctx.packageName), column("SELECT name FROM hide"))
        assertEquals(2, AppCache.apps.size)
    }
}
