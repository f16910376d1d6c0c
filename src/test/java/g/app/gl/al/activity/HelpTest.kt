/*
 * Robolectric tests that drive the Help and StartHelper activities and check which string-array
 * list and which video each help step shows. Each test builds an activity, reads the rows of its
 * ListView through the adapter, and compares the row texts with string arrays loaded from
 * resources. Tests move between steps by clicking the button whose label matches a string
 * resource. TestLauncher.reset runs before every test, so no preference or state set by one test
 * reaches the next.
 */
package g.app.gl.al.activity

import android.app.Activity
import android.content.Intent
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.ImageView
import android.widget.ListView
import android.widget.TextView
import android.widget.VideoView
import androidx.preference.PreferenceManager
import app.gl.dialog.R
import app.gl.dialog.TestLauncher
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import java.time.Duration

@RunWith(RobolectricTestRunner::class)
class HelpTest {
    @Before
    fun setUp() = TestLauncher.reset()

    /**
     * Builds Help with the "which" extra and runs it through setup, so each call returns a fresh,
     * resumed instance.
     */
    private fun help(which: Int) = Robolectric.buildActivity(Help::class.java,
        Intent(TestLauncher.context, Help::class.java).putExtra("which", which)).setup().get()

    private fun list(a: Activity) = a.findViewById<ListView>(R.id.help_list_view)
    /**
     * Asks the adapter to build row i with no recycled view, so the row is inflated as the list
     * would show it even when it is off screen.
     */
    private fun row(a: Activity, i: Int) = list(a).adapter.getView(i, null, list(a))
    /**
     * Reads the textView of every adapter row in order, giving a list that can be compared with a
     * string array.
     */
    private fun texts(a: Activity) = (0 until list(a).adapter.count).map {
        row(a, it).findViewById<TextView>(R.id.textView).text.toString() }
    private fun array(id: Int) = TestLauncher.context.resources.getStringArray(id).toList()
    /**
     * Returns the URI that Robolectric's VideoView shadow recorded when the activity set the
     * video.
     */
    private fun video(a: Activity) = shadowOf(a.findViewById<VideoView>(R.id.video)).videoURIString

    /** Presses the layout button whose text is [label], as a tap would. */
    private fun press(a: Activity, label: Int) {
        // Depth-first search from the given view for the first Button whose text equals the label
        // string; it yields null when no button matches, and the !! below then fails the test.
        fun find(v: View): View? = if (v is Button && v.text == a.getString(label)) v
            else (v as? ViewGroup)?.let { g -> (0 until g.childCount).firstNotNullOfOrNull { find(g.getChildAt(it)) } }
        // performClick returns true only when a click listener ran, so the assert also checks that
        // the button is wired.
        assertTrue(find(a.window.decorView)!!.performClick())
    }

    @Test
    fun helpOpensAtItsVideoStepAndNextMovesOn() {
        val help = help(0)
        // The step's video is compared by its full resource URI string.
        assertEquals("android.resource://app.gl.dialog/2131820544", video(help))
        assertEquals(array(R.array.open_app_drawer_help), texts(help))
        press(help, R.string.next)
        assertEquals("android.resource://app.gl.dialog/2131820547", video(help))
        assertEquals(array(R.array.how_to_use_gestue_help), texts(help))
    }

    @Test
    fun helpWhichAboveThreeShiftsAndOpensTheBasicsAtTheHighlightedRow() {
        // A which of 4 shows the home menu list; the basics page opened with 6 has no video view
        // at all.
        assertEquals(array(R.array.home_menu_help), texts(help(4)))
        val help = help(6)
        assertNull(help.findViewById<View>(R.id.video))
        assertEquals(array(R.array.basics_help), texts(help))
        assertEquals(R.mipmap.basic_ges_new, shadowOf(row(help, 0).findViewById<ImageView>(R.id.imageView).drawable).createdFromResId)
        assertEquals(View.VISIBLE, row(help, 0).findViewById<View>(R.id.imageView1).visibility)
        val highlighted = row(help, 4)
        val other = row(help, 5)
        // Advances the main looper by 200 ms so that a posted highlight animation can start; row 5
        // is checked as well, to show that only row 4 gets one.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200))
        assertEquals(1, shadowOf(highlighted).animations.size)
        assertEquals(0, shadowOf(other).animations.size)
    }

    @Test
    fun welcomeMarksCompletedAndSkipCloses() {
        val start = Robolectric.buildActivity(StartHelper::class.java).setup().get()
        // Setting up StartHelper is enough on its own to store the completed flag in the default
        // shared preferences.
        assertTrue(PreferenceManager.getDefaultSharedPreferences(start).getBoolean("STARTHELPERCOMPLETED", false))
        press(start, R.string.skip)
        assertTrue(start.isFinishing)
    }

    @Test
    fun tutorialWalksTheVideoStepsAndEndsOnTheBasicsWithTheTrialNotice() {
        val start = Robolectric.buildActivity(StartHelper::class.java).setup().get()
        // goTutorial switches StartHelper into the tutorial steps in place, so later texts are
        // read from the same activity.
        assertTrue(start.findViewById<View>(R.id.goTutorial).performClick())
        val steps = listOf(R.array.open_app_drawer_help, R.array.how_to_use_gestue_help, R.array.contact_search_help, R.array.home_menu_help)
        // Each step must show its array before Next moves on; after the last Next the basics page
        // is shown.
        for (step in steps) {
            assertEquals(array(step), texts(start))
            press(start, R.string.next)
        }
        // The final page puts the trial notice row before the basics rows.
        assertEquals(listOf(start.getString(R.string.notify_trial)) + array(R.array.basics_help), texts(start))
    }
}
