/*
 * Runs the gesture-creation activity end to end. A stroke drawn on its overlay opens a chooser
 * list, and the chosen item leads to an app grid, a shortcut picker, a text field or an event
 * list; the result is saved under a coded name in the geshome gesture library in filesDir. Tests
 * read that library back through names and read the info banner's text. Helpers tap by position on
 * the latest dialog, so each step acts on the dialog the step before it opened.
 */
package g.app.gl.al.activity

import android.app.Activity
import android.content.Intent
import android.content.pm.IPinItemRequest
import android.content.pm.LauncherApps
import android.content.pm.PackageManager
import android.content.pm.ShortcutInfo
import android.gesture.Gesture
import android.gesture.GestureLibraries
import android.gesture.GesturePoint
import android.gesture.GestureStroke
import android.os.Bundle
import android.os.Looper
import android.os.Process
import android.view.MotionEvent
import android.view.View
import android.widget.AdapterView
import android.widget.EditText
import android.widget.TextView
import app.gl.dialog.AppDetail
import app.gl.dialog.AppSettings
import app.gl.dialog.R
import app.gl.dialog.TestLauncher
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import java.io.File
import java.nio.file.Files
import java.time.Duration

@RunWith(RobolectricTestRunner::class)
class CreateNewGestureTest {
    private lateinit var act: CreateNewGesture

    @Before
    fun setUp() {
        TestLauncher.reset()
        // An empty hidden list and one Mail app give the app grid a single known entry.
        AppSettings.hiddenPackages = ArrayList()
        AppSettings.userHandles[null] = Process.myUserHandle()
        AppSettings.allApps = arrayListOf(AppDetail().apply { packageName = "com.example.mail"; className = "com.example.mail.Main"; label = "Mail" })
    }

    private fun start() {
        act = Robolectric.buildActivity(CreateNewGesture::class.java).setup().get()
    }

    /** A horizontal stroke drawn on the overlay; it reports the gesture after its fade-out. */
    private fun draw() {
        val overlay = act.findViewById<View>(R.id.addgestureGestureOverlayView)
        // Four events at x 20, 100, 180 and 260 along y 60, 20 ms apart, make one horizontal
        // stroke.
        listOf(MotionEvent.ACTION_DOWN, MotionEvent.ACTION_MOVE, MotionEvent.ACTION_MOVE, MotionEvent.ACTION_UP).forEachIndexed { i, a ->
            overlay.dispatchTouchEvent(MotionEvent.obtain(0, i * 20L, a, 20f + i * 80, 60f, 0))
        }
        // One second covers the overlay's fade-out, after which the gesture is reported.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1))
    }

    /**
     * Clicks position i with no view and an id of 0.
     */
    private fun tap(list: Int, i: Int) = ShadowDialog.getLatestDialog().findViewById<AdapterView<*>>(list).performItemClick(null, i, 0)
    /**
     * Each index taps the list dialog open at that moment, so choose(4, 3, 1) walks three nested
     * lists.
     */
    private fun choose(vararg items: Int) = items.forEach { tap(R.id.list_dialog_listview, it) }
    /**
     * Loads the file afresh on each call; a set is returned, so duplicate names show once.
     */
    private fun names() = GestureLibraries.fromFile(File(act.filesDir, "geshome")).run { load(); gestureEntries.toSet() }
    private fun banner() = act.findViewById<View>(R.id.gesture_host).findViewById<TextView>(R.id.info_alert_msg).text.toString()

    @Test
    fun drawnGestureSavesTheAppPickedFromTheChooser() {
        start()
        draw()
        choose(0)
        tap(R.id.widget_prev_img_gridView, 0)
        // An app gesture is named by the app's label, package and class.
        assertEquals(setOf(" /OnApp?!/ Mail[!na]com.example.mail[!cln]com.example.mail.Main"), names())
        assertEquals(act.getString(R.string.saved_gesture), banner())
    }

    @Test
    fun opensFromItsLauncherEntryAsTheFirstScreenOfItsProcess() {
        // newProcess clears the static settings, so the activity has to work from what onCreate
        // sets.
        TestLauncher.newProcess()
        TestLauncher.installApp("com.example.notes", "com.example.notes.Main", "Notes")
        TestLauncher.db().execSQL("INSERT INTO folder (id, name) VALUES (9, 'Games')")
        val ctx = TestLauncher.context
        val main = Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage(ctx.packageName)
        // Finds the activity's own launcher entry by class name; single fails if there is none or
        // more than one.
        val entry = ctx.packageManager.queryIntentActivities(main, 0).single { it.activityInfo.name == CreateNewGesture::class.java.name }
        act = Robolectric.buildActivity(CreateNewGesture::class.java, main.setClassName(ctx, entry.activityInfo.name)).setup().get()
        draw()
        choose(0)
        val grid = ShadowDialog.getLatestDialog().findViewById<AdapterView<*>>(R.id.widget_prev_img_gridView)
        val items = (0 until grid.count).map { grid.getItemAtPosition(it) as AppDetail }
        // The folder from the folder table comes before the installed app.
        assertEquals(listOf("9" to "Games", "com.example.notes" to "com.example.notes.Main"), items.map { it.key to if (it.isFolder) it.label else it.className })
        tap(R.id.widget_prev_img_gridView, 1)
        assertEquals(setOf(" /OnApp?!/ ${items[1].label}[!na]com.example.notes[!cln]com.example.notes.Main"), names())
        assertEquals(act.getString(R.string.saved_gesture), banner())
    }

    @Test
    fun serviceAndShortcutsSaveTheirCodes() {
        val dial = TestLauncher.installApp("com.example.dial", "com.example.dial.Pick", "Dial")
        // Makes the dial app a shortcut config activity for this profile.
        shadowOf(TestLauncher.context.getSystemService(LauncherApps::class.java)).addShortcutConfigActivity(Process.myUserHandle(), dial)
        start()
        draw()
        choose(1)
        // Chooser item 1 picks Mail from the grid, saved with the /OnAUG?!/ code and its fields in
        // package, class, label order.
        tap(R.id.widget_prev_img_gridView, 0)
        val target = Intent(Intent.ACTION_DIAL)
        val legacy = Intent().putExtra(Intent.EXTRA_SHORTCUT_INTENT, target).putExtra(Intent.EXTRA_SHORTCUT_NAME, "Call")
        // Stands in for the system's side of a pinned-shortcut request.
        val pin = LauncherApps.PinItemRequest(object : IPinItemRequest.Stub() {
            override fun isValid() = true
            override fun accept(options: Bundle?) = true
            override fun getShortcutInfo() = ShortcutInfo.Builder(act, "mom").setShortLabel("Mom").build()
            override fun getAppWidgetProviderInfo() = null
            override fun getExtras() = null
        }, LauncherApps.PinItemRequest.REQUEST_TYPE_SHORTCUT)
        // The config activity returns legacy extras on the first pass and a pin request on the
        // second.
        for (data in listOf(legacy, Intent().putExtra(LauncherApps.EXTRA_PIN_ITEM_REQUEST, pin))) {
            draw()
            choose(2)
            tap(R.id.widget_prev_img_gridView, 0)
            // Picking the dial app starts its config activity for a result.
            val request = shadowOf(act).nextStartedActivityForResult
            assertEquals("com.example.dial.Pick", request.intent.component!!.className)
            shadowOf(act).receiveResult(request.intent, Activity.RESULT_OK, data)
        }
        assertEquals(setOf("/OnAUG?!/com.example.mail[!na]com.example.mail.Main[!cln]Mail",
            "/OnShortcut?!Call[!na]com.example.dial[!cln]" + target.toUri(0),
            "/OnShortcut?!Mom[!na]com.example.dial[!cln]" + AppSettings.deepShortcutPrefix + "mom"), names())
    }

    @Test
    fun searchKeyRefusesEmptyAndSeparatorKeys() {
        start()
        draw()
        choose(3)
        val dialog = ShadowDialog.getLatestDialog()
        val field = dialog.findViewById<EditText>(R.id.name_input_field)
        // Empty text, and text holding ?! or " / ", are refused with an error on the field while
        // the dialog stays open.
        for ((key, error) in listOf("" to R.string.search_key_cant_be_empty, "a?!b" to R.string.search_key_cant_be_used, "a / b" to R.string.search_key_cant_be_used)) {
            field.setText(key)
            dialog.findViewById<View>(R.id.name_input_ok).performClick()
            assertEquals(act.getString(error), field.error)
            assertTrue(dialog.isShowing)
        }
        field.setText("maps")
        dialog.findViewById<View>(R.id.name_input_ok).performClick()
        // A search key is saved under its own text.
        assertEquals(setOf("maps"), names())
    }

    @Test
    fun eventsSaveAtOnceExceptBluetoothAndTorchNeedsAFlash() {
        val pm = shadowOf(TestLauncher.context.packageManager)
        pm.setSystemFeature(PackageManager.FEATURE_CAMERA_FLASH, true)
        start()
        // Event items 0, 1, 2 and 4 save with no further choice; item 3 needs one more.
        for (i in listOf(0, 1, 2, 4)) {
            draw()
            choose(4, i)
        }
        draw()
        choose(4, 3, 1)
        // For example, wifi/toggle becomes /EvnT?!/wifi/EvnTAct?!/toggle/Evntend!/.
        assertEquals(setOf("wifi/toggle", "hotspot/toggle", "data/on", "torch/toggle", "bluetooth/off")
            .map { "/EvnT?!/" + it.replace("/", "/EvnTAct?!/") + "/Evntend!/" }.toSet(), names())
        pm.setSystemFeature(PackageManager.FEATURE_CAMERA_FLASH, false)
        draw()
        choose(4)
        // Without a camera flash the list has one item fewer, 4 instead of 5.
        assertEquals(4, ShadowDialog.getLatestDialog().findViewById<AdapterView<*>>(R.id.list_dialog_listview).count)
    }

    @Test
    fun aStrokeBeyondTheHundredthGestureIsRefused() {
        val stored = GestureLibraries.fromFile(File(TestLauncher.context.filesDir, "geshome"))
        val gesture = Gesture().apply { addStroke(GestureStroke(arrayListOf(GesturePoint(0f, 0f, 0), GesturePoint(90f, 5f, 9)))) }
        // Stores 99 gestures, one under a and 98 under b. Saving k makes 100, so the next stroke
        // is refused.
        repeat(99) { stored.addGesture(if (it == 0) "a" else "b", gesture) }
        stored.save()
        start()
        draw()
        choose(3)
        ShadowDialog.getLatestDialog().findViewById<EditText>(R.id.name_input_field).setText("k")
        ShadowDialog.getLatestDialog().findViewById<View>(R.id.name_input_ok).performClick()
        // Counted before drawing, to show that the refused stroke opens no dialog.
        val shown = ShadowDialog.getShownDialogs().size
        draw()
        assertEquals(act.getString(R.string.you_cant_add_morethan_100_gestures), banner())
        assertEquals(shown, ShadowDialog.getShownDialogs().size)
    }

    @Test
    fun unavailableStorageShowsTheFreeMemoryMessage() {
        start()
        draw()
        // No full disk can be made here: the files folder becomes a dangling link, which reports 0 bytes free.
        val files = act.filesDir.toPath()
        Files.delete(files)
        Files.createSymbolicLink(files, files.resolveSibling("gone"))
        // Item 0 saves at once, so the save runs against the unusable folder.
        choose(4, 0)
        assertEquals(act.getString(R.string.free_memory_and_try_again), banner())
    }

    @Test
    fun backFinishesWithTheExitTransition() {
        // With animation on, finishing sets the from_bottom and exit_to_top pair; with it off,
        // both are 0.
        for ((animate, transition) in listOf(true to listOf(R.anim.from_bottom, R.anim.exit_to_top), false to listOf(0, 0))) {
            AppSettings.prefs.edit().putBoolean("ANIMATION", animate).commit()
            start()
            act.onBackPressed()
            assertTrue(act.isFinishing)
            assertEquals(transition, shadowOf(act).run { listOf(pendingTransitionEnterAnimationResourceId, pendingTransitionExitAnimationResourceId) })
        }
    }
}
