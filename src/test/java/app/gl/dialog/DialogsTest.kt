/*
 * Drives each of the app's dialogs inside Robolectric and checks what they show and what they
 * report back. Each test opens a dialog on a plain activity, or on a CreateNewGesture host for the
 * info banner, and reads it back through ShadowDialog's latest dialog, so a check always looks at
 * the most recently shown one. Listener callbacks append strings to the calls list, and the
 * assertions compare that list in order. The main looper is paused, so idle advances virtual time
 * to run posted dismissals and timers.
 */
package app.gl.dialog

import android.app.Activity
import android.app.Dialog
import android.content.Intent
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.ImageView
import android.widget.ListView
import android.widget.RelativeLayout
import android.widget.TextView
import g.app.gl.al.activity.CreateNewGesture
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast
import android.os.Looper
import java.time.Duration

@RunWith(RobolectricTestRunner::class)
class DialogsTest {
    private lateinit var activity: Activity
    /**
     * JUnit makes a new instance for each test, so this list starts empty in every test.
     */
    private val calls = ArrayList<String>()

    @Before
    fun setUp() {
        // Runs first because the forgot helper's database and AppSettings.prefs rely on the state
        // it puts back.
        TestLauncher.reset()
        activity = Robolectric.buildActivity(Activity::class.java).setup().get()
    }

    /**
     * These helpers act on the latest shown dialog, so once a second dialog opens they no longer
     * see the first.
     */
    private fun dialog(): Dialog = ShadowDialog.getLatestDialog()
    private fun text(id: Int) = dialog().findViewById<TextView>(id).text.toString()
    /**
     * performClick returns true only when a click listener is set, so this also fails on a button
     * with no handler.
     */
    private fun click(id: Int) = assertTrue(dialog().findViewById<View>(id).performClick())
    private fun str(id: Int) = activity.getString(id)
    /**
     * Advances the paused main looper by ms virtual milliseconds and runs everything posted up to
     * then; idle(0) runs only what is already due.
     */
    private fun idle(ms: Long) = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms))

    /**
     * Seeds the question table, with no row when qn is null, and a stored answer of Rex, then
     * opens a new dialog whose listener records cancelled or answered.
     */
    private fun forgot(qn: Int?, custom: String?): ForgotPasswordDialog {
        val db = TestLauncher.db()
        db.execSQL("DELETE FROM forgot")
        if (qn != null) db.execSQL("INSERT INTO forgot (qn, custom) VALUES (?, ?)", arrayOf(qn, custom))
        db.execSQL("DELETE FROM forgotans")
        db.execSQL("INSERT INTO forgotans (ans) VALUES ('Rex')")
        return ForgotPasswordDialog(activity, object : ForgotPasswordDialog.ForgotPasswordListener {
            override fun onCancelled() { calls += "cancelled" }
            override fun onAnswered() { calls += "answered" }
        })
    }

    @Test
    fun forgotPasswordShowsTheCustomQuestionAndTakesTheRightAnswer() {
        forgot(4, "Name of your first pet")
        // A custom question is shown with " ?" appended.
        assertEquals("Name of your first pet ?", text(R.id.forgot_custom_qn_hint))
        // The spaces around Rex don't stop the match.
        dialog().findViewById<TextView>(R.id.forgot_ans).text = " Rex "
        click(R.id.forgot_ok)
        // The result is reported through posted work, so it appears in calls only after the looper
        // runs.
        idle(0)
        assertEquals(listOf("answered"), calls)
        assertFalse(dialog().isShowing)
    }

    @Test
    fun forgotPasswordQuestionByNumberOrDefault() {
        forgot(2, null)
        assertEquals(str(R.string.your_fav_food), text(R.id.forgot_custom_qn_hint))
        // Text that already ends in a question mark is shown unchanged, with no " ?" added.
        forgot(4, "Where were you born?")
        assertEquals("Where were you born?", text(R.id.forgot_custom_qn_hint))
        // With no stored row, the favourite colour question is shown.
        forgot(null, null)
        assertEquals(str(R.string.what_is_your_fav_clr), text(R.id.forgot_custom_qn_hint))
    }

    @Test
    fun forgotPasswordWrongAnswerClearsAndHintsThenCancelReports() {
        forgot(0, null)
        val answer = dialog().findViewById<TextView>(R.id.forgot_ans)
        // Lower-case rex fails against the stored Rex, so the comparison is case sensitive.
        answer.text = "rex"
        click(R.id.forgot_ok)
        assertEquals("", answer.text.toString())
        assertEquals(str(R.string.forgot_wrong_ans), answer.hint.toString())
        // A wrong answer keeps the dialog open and reports nothing; only cancel ends it.
        assertTrue(dialog().isShowing)
        assertTrue(calls.isEmpty())
        click(R.id.forgot_cancel)
        idle(0)
        assertEquals(listOf("cancelled"), calls)
    }

    @Test
    fun infoBannerShowsOverTheHostAndHides2sAfterTheLastMessage() {
        // The banner is added to the gesture_host layout, which CreateNewGesture provides.
        val host = Robolectric.buildActivity(CreateNewGesture::class.java).setup().get()
        val root = host.findViewById<RelativeLayout>(R.id.gesture_host)
        val banner = host.layoutInflater.inflate(R.layout.info_alert_dialog, null, false) as ViewGroup
        val info = InfoBanner(host, root, banner)
        info.showText("First")
        assertEquals(root, banner.parent)
        // At 1500 ms, before the first message's 2 s timer ends, a second message restarts the
        // countdown.
        idle(1500)
        info.showText("Saved")
        assertEquals("Saved", banner.findViewById<TextView>(R.id.info_alert_msg).text.toString())
        // At 1500 + 1999 = 3499 ms the banner is still attached, although the first timer would
        // have ended at 2000 ms, so the second message reset it.
        idle(1999)
        assertEquals(root, banner.parent)
        // At 3500 ms, exactly 2 s after "Saved", the banner is removed from its parent.
        idle(1)
        assertNull(banner.parent)
    }

    @Test
    fun licencesListFourAndATappedRowOpensItsPage() {
        LicenceDialog(activity)
        val list = dialog().findViewById<ListView>(R.id.multiple_list_dialog_listview)
        // Rows are built straight from the adapter, so their text can be read without a layout
        // pass.
        val rows = (0 until list.adapter.count).map { list.adapter.getView(it, null, list) }
        assertEquals(listOf(R.string.android_support_library, R.string.colorpicker, R.string.pattern_lock_view, R.string.icons).map { str(it) },
            rows.map { it.findViewById<TextView>(R.id.open_source_title).text.toString() })
        assertEquals(str(R.string.color_picker_lic), rows[1].findViewById<TextView>(R.id.open_source_licence).text.toString())
        // Row 1 is the colour picker's licence. Tapping it opens the project page in a viewer that
        // is not kept in history.
        list.performItemClick(rows[1], 1, 1)
        val opened = shadowOf(activity).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, opened.action)
        assertEquals("https://github.com/yukuku/ambilwarna", opened.dataString)
        // Only the NO_HISTORY bit is compared, so other flags on the intent don't matter.
        assertEquals(Intent.FLAG_ACTIVITY_NO_HISTORY, opened.flags and Intent.FLAG_ACTIVITY_NO_HISTORY)
    }

    @Test
    fun licenceRowWithNoBrowserToasts() {
        // With activity checking on, starting an intent that nothing resolves throws, as on a
        // device with no browser.
        shadowOf(activity.application).checkActivities(true)
        LicenceDialog(activity)
        val list = dialog().findViewById<ListView>(R.id.multiple_list_dialog_listview)
        // No view is passed, so the dialog's item listener works from the position alone.
        list.performItemClick(null, 3, 3)
        assertEquals(str(R.string.there_r_no_apps_for_access_internet), ShadowToast.getTextOfLatestToast())
    }

    /**
     * Opens a message box with the launcher icon, the given message and an OK button. Its action
     * reports the message text, and a timeout of 0 is the default.
     */
    private fun message(msgId: Int, timeout: Int = 0) = MessageDialog(activity, R.drawable.aug_launcher, msgId, R.string.alert_dia_name_ok,
        object : MessageDialog.ActionListener {
            override fun onAction(msgId: Int) { calls += activity.getString(msgId) }
        }, null, timeout)

    @Test
    fun messageBoxShowsIconMessageButtonAndReportsTheButtonOnce() {
        message(R.string.sorry, 5)
        val img = dialog().findViewById<ImageView>(R.id.message_box_img)
        // createdFromResId shows that the image came from the icon resource passed in.
        assertEquals(R.drawable.aug_launcher, shadowOf(img.drawable).createdFromResId)
        assertNull(img.colorFilter)
        assertEquals(str(R.string.sorry), text(R.id.message_box_msg))
        assertEquals(str(R.string.alert_dia_name_ok), text(R.id.message_box_btn))
        click(R.id.message_box_btn)
        // 6000 ms passes the timeout of 5 after the click, yet calls holds a single entry, so the
        // timeout doesn't report again once the button has closed the dialog.
        idle(6000)
        assertEquals(listOf(str(R.string.sorry)), calls)
        assertFalse(dialog().isShowing)
    }

    @Test
    fun messageBoxTintsWarningsAndErrorsAndTimesOutOnce() {
        // This dialog has no timeout and never reports, which is why calls later holds only the
        // backup error.
        message(R.string.free_trial_ends)
        assertNotNull(dialog().findViewById<ImageView>(R.id.message_box_img).colorFilter)
        assertEquals(View.VISIBLE, dialog().findViewById<View>(R.id.msg_box_augl_host).visibility)
        // Warning and error icons are both tinted; the two differ only in whether
        // msg_box_augl_host is shown.
        message(R.string.bkup_error, 2)
        assertNotNull(dialog().findViewById<ImageView>(R.id.message_box_img).colorFilter)
        assertEquals(View.GONE, dialog().findViewById<View>(R.id.msg_box_augl_host).visibility)
        // At 1999 ms the timeout of 2 has not fired; by 6999 ms it has fired, and only once.
        idle(1999)
        assertTrue(calls.isEmpty())
        idle(5000)
        assertEquals(listOf(str(R.string.bkup_error)), calls)
        assertFalse(dialog().isShowing)
    }

    @Test
    fun proUpgradeOpensTheStoreListingAndMarksNothingPaid() {
        // Snapshot of every preference, used to prove that upgrading changes no stored setting.
        val prefs = AppSettings.prefs.all
        ProUpgradeDialog(activity)
        assertEquals(str(R.string.aug_l_pro), text(R.id.yes_no_alert_title))
        assertEquals(str(R.string.upgrade), text(R.id.yes_no_alert_ok))
        click(R.id.yes_no_alert_ok)
        assertFalse(dialog().isShowing)
        val opened = shadowOf(activity).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, opened.action)
        // The first attempt is the store's app link for the package id.
        assertEquals("market://details?id=g.app.augl.auglpro", opened.dataString)
        assertEquals(prefs, AppSettings.prefs.all)
    }

    @Test
    fun proUpgradeFallsBackToTheWebPageAndCancelOnlyCloses() {
        // Only the web listing resolves. With activity checking on, the app link fails and the
        // dialog falls back to this intent.
        val web = Intent(Intent.ACTION_VIEW, android.net.Uri.parse("http://play.google.com/store/apps/details?id=g.app.augl.auglpro"))
        shadowOf(activity.packageManager).addResolveInfoForIntent(web, android.content.pm.ResolveInfo().apply {
            activityInfo = android.content.pm.ActivityInfo().apply { packageName = "com.example.browser"; name = "Browser" }
        })
        shadowOf(activity.application).checkActivities(true)
        ProUpgradeDialog(activity)
        click(R.id.yes_no_alert_ok)
        assertEquals(web.dataString, shadowOf(activity).nextStartedActivity.dataString)
        val prefs = AppSettings.prefs.all
        // A second, fresh dialog for the cancel check.
        ProUpgradeDialog(activity)
        click(R.id.yes_no_alert_cancel)
        assertFalse(dialog().isShowing)
        // Cancel starts no activity.
        assertNull(shadowOf(activity).nextStartedActivity)
        assertEquals(prefs, AppSettings.prefs.all)
    }

    /**
     * Records each result as "ok which", e.g. "true accessibility".
     */
    private val listener = object : YesNoDialog.YesNoListener {
        override fun onResult(dialog: YesNoDialog, ok: Boolean, which: String) { calls += "$ok $which" }
    }

    @Test
    fun yesNoShowsMessageAndReportsOkWithTheKey() {
        YesNoDialog(activity, listener, "Turn on the service", "Accessibility", "accessibility").show()
        assertEquals("Accessibility", text(R.id.yes_no_alert_title))
        assertEquals("Turn on the service", text(R.id.yes_no_alert_msg))
        // The accessibility key labels OK as enable.
        assertEquals(str(R.string.enable), text(R.id.yes_no_alert_ok))
        click(R.id.yes_no_alert_ok)
        assertEquals(listOf("true accessibility"), calls)
        assertFalse(dialog().isShowing)
    }

    @Test
    fun yesNoButtonLabelsByKey() {
        // Expected OK and cancel labels for each key; a null cancel label means the cancel button
        // is not visible.
        val expected = mapOf(
            "widget_picker" to listOf(R.string.got_it, null), "admin_approve" to listOf(R.string.activate, R.string.alert_dia_name_cancel),
            "make_password" to listOf(R.string.set_password, R.string.alert_dia_name_cancel), "set_passwords" to listOf(R.string.set_password, R.string.exit),
            "free_trial" to listOf(R.string.goto_gesture_list, R.string.alert_dia_name_cancel), "no_draw_overlay" to listOf(R.string.give_permission, R.string.exit),
            "other" to listOf(R.string.give_permission, R.string.alert_dia_name_cancel))
        for ((key, labels) in expected) {
            YesNoDialog(activity, listener, "m", "t", key).show()
            val cancel = dialog().findViewById<Button>(R.id.yes_no_alert_cancel)
            // The key is the assertion message, so a failure names the dialog kind.
            assertEquals(key, labels.map { it?.let { id -> str(id) } },
                listOf(text(R.id.yes_no_alert_ok), if (cancel.visibility == View.VISIBLE) cancel.text.toString() else null))
        }
    }

    @Test
    fun yesNoOtherFormsTakeColoursFromPrefsAndReportCancelWithTheKey() {
        // A stored title colour, which the constructors that take prefs read.
        AppSettings.prefs.edit().putInt("DALERTTITLECLR", 0xFF00FF00.toInt()).commit()
        YesNoDialog(activity, listener, "Title", "Message", "clear", AppSettings.prefs).show()
        assertEquals("Title", text(R.id.yes_no_alert_title))
        assertEquals("Message", text(R.id.yes_no_alert_msg))
        assertEquals(0xFF00FF00.toInt(), dialog().findViewById<TextView>(R.id.yes_no_alert_title).currentTextColor)
        click(R.id.yes_no_alert_cancel)
        YesNoDialog(activity, listener, "unread", AppSettings.prefs).show()
        // The OK text colour is compared with a fixed value; nothing stored in this test sets it.
        assertEquals(0xFF1198E6.toInt(), dialog().findViewById<TextView>(R.id.yes_no_alert_ok).currentTextColor)
        click(R.id.yes_no_alert_ok)
        // Cancel reports false with its key, and OK reports true.
        assertEquals(listOf("false clear", "true unread"), calls)
    }
}
