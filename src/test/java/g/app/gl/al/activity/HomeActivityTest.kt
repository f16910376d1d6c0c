package g.app.gl.al.activity

import android.content.Intent
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import app.gl.dialog.AppSettings
import app.gl.dialog.TestLauncher
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class HomeActivityTest {
    @Before
    fun setUp() = TestLauncher.reset()

    private fun texts(view: View): List<String> =
        if (view is ViewGroup) (0 until view.childCount).flatMap { texts(view.getChildAt(it)) }
        else if (view is TextView) listOf(view.text.toString()) else emptyList()

    @Test
    fun startsFromTheLauncherIntentAndShowsTheHomePage() {
        TestLauncher.installApp("com.example.mail", "com.example.mail.Main", "Mail")
        val db = TestLauncher.db()
        db.execSQL("INSERT INTO drag_drop_table (pname, cname, label, pageid, x, y) VALUES ('com.example.mail', 'com.example.mail.Main', 'Mail', '0', 0, 0)")
        db.execSQL("INSERT INTO drag_drop_table (pname, cname, label, pageid, x, y) VALUES ('-1', ?, 'Work', '0', 1, 0)", arrayOf(AppSettings.folderClassName))
        db.execSQL("INSERT INTO drag_drop_table (pname, cname, label, pageid, x) VALUES ('com.example.mail', 'com.example.mail.Main', 'Mail', '-1', 0)")
        db.execSQL("INSERT INTO drag_drop_table (pname, cname, label, pageid, x, y, icon) VALUES ('com.example.mail', ?, 'Inbox', '0', 2, 0, ?)",
            arrayOf<Any>(AppSettings.iconPackPrefix + "intent:#Intent;end", TestLauncher.png()))
        db.execSQL("INSERT INTO drag_drop_table (pname, cname, label, pageid, x, y) VALUES ('com.example.gone', 'com.example.gone.Main', 'Gone', '0', 3, 0)")
        val launch = Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_HOME).setPackage(TestLauncher.context.packageName)
        val resolved = TestLauncher.context.packageManager.resolveActivity(launch, 0)!!
        assertEquals(HomeActivity::class.java.name, resolved.activityInfo.name)

        val home = Robolectric.buildActivity(HomeActivity::class.java, launch).setup().get()
        val shown = texts(home.window.decorView)
        println("Home screen shows: $shown")
        assertEquals(listOf("Mail", "Work", "Inbox"), shown)
        assertEquals(StartHelper::class.java.name, shadowOf(home).nextStartedActivity.component!!.className)
    }
}
