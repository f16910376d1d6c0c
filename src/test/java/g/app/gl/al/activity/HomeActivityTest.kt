/*
 * Robolectric tests for HomeActivity: how the home page is built from drag_drop_table rows, how
 * long-press popups hide, remove, pad, resize and inspect items and widgets, how the widget picker
 * places widgets and shortcuts, and how folders are renamed. setUp resets TestLauncher, installs
 * com.example.mail and marks the start helper as completed, so most tests begin with one installed
 * app and no tutorial. Tests insert rows straight into the database, start or refresh the
 * activity, and then read results from the view tree and from SQL. In that tree the page is the
 * host's child 0, and popups are added after it as children 1 and 2. RecordingLauncherApps is
 * shadowed in, so launcher calls are written to its started list.
 */
package g.app.gl.al.activity

import android.app.Activity
import android.appwidget.AppWidgetHostView
import android.appwidget.AppWidgetManager
import android.appwidget.AppWidgetProviderInfo
import android.content.ComponentName
import android.content.Intent
import android.content.pm.ActivityInfo
import android.content.pm.LauncherApps
import android.content.pm.PackageManager
import android.content.pm.ResolveInfo
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.GridView
import android.widget.RemoteViews
import android.widget.TextView
import app.gl.dialog.AUGApplication
import app.gl.dialog.AppCache
import app.gl.dialog.AppDetail
import app.gl.dialog.AppSettings
import app.gl.dialog.R
import app.gl.dialog.RecordingLauncherApps
import app.gl.dialog.TestLauncher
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
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowLooper

@RunWith(RobolectricTestRunner::class)
@Config(shadows = [RecordingLauncherApps::class])
class HomeActivityTest {
    /**
     * Fetches the shadowed AppWidgetManager on every access; tests use it to add bound widgets and
     * installed providers.
     */
    private val widgetManager get() = shadowOf(AppWidgetManager.getInstance(TestLauncher.context))

    @Before
    fun setUp() {
        TestLauncher.reset()
        TestLauncher.installApp("com.example.mail", "com.example.mail.Main", "Mail")
        // commit writes synchronously, so the flag is stored before any activity under test reads
        // it.
        AppSettings.prefs.edit().putBoolean("STARTHELPERCOMPLETED", true).commit()
    }

    /**
     * Collects the text of TextViews depth-first in child order; only each TextView's own
     * visibility is checked, not its parents', and EditTexts count as TextViews.
     */
    private fun texts(view: View): List<String> =
        if (view is ViewGroup) (0 until view.childCount).flatMap { texts(view.getChildAt(it)) }
        else if (view is TextView && view.visibility == View.VISIBLE) listOf(view.text.toString()) else emptyList()

    private fun start(): HomeActivity = Robolectric.buildActivity(HomeActivity::class.java).setup().get()

    /**
     * Binds the varargs to the ? placeholders in order.
     */
    private fun row(sql: String, vararg args: Any) = TestLauncher.db().execSQL(sql, args)

    /**
     * Returns column 0 of each row as a string, in cursor order, and closes the cursor through
     * use.
     */
    private fun column(sql: String) = TestLauncher.db().rawQuery(sql, null).use { c -> List(c.count) { c.moveToNext(); c.getString(0) } }

    /**
     * The first child of the content frame is the home layout, which holds the page at index 0 and
     * any open popups after it.
     */
    private fun host(home: Activity) = (home.findViewById<ViewGroup>(android.R.id.content)).getChildAt(0) as ViewGroup

    private fun page(home: Activity) = host(home).getChildAt(0) as ViewGroup

    /**
     * Registers a bound widget with id 7 for pkg's Clock provider and inserts a matching 2x1 row
     * at page 0, cell (0,0); refreshGrid rebuilds the page, so child 0 is then the widget view.
     */
    private fun widget(home: HomeActivity, pkg: String): View {
        val info = AppWidgetProviderInfo()
        info.provider = ComponentName(pkg, "$pkg.Clock")
        widgetManager.addBoundWidget(7, info)
        row("INSERT INTO drag_drop_table (pname, cname, label, pageid, x, y, spanx, spany, widgetid) VALUES (?, ?, 'Clock', '0', 0, 0, 2, 1, 7)", pkg, "$pkg.Clock")
        home.refreshGrid()
        return page(home).getChildAt(0)
    }

    @Test
    fun startsFromTheLauncherIntentAndShowsTheHomePage() {
        AppSettings.prefs.edit().putBoolean("STARTHELPERCOMPLETED", false).commit()
        row("INSERT INTO drag_drop_table (pname, cname, label, pageid, x, y) VALUES ('com.example.mail', 'com.example.mail.Main', 'Mail', '0', 0, 0)")
        row("INSERT INTO drag_drop_table (pname, cname, label, pageid, x, y) VALUES ('-1', ?, 'Work', '0', 1, 0)", AppSettings.folderClassName)
        row("INSERT INTO drag_drop_table (pname, cname, label, pageid, x) VALUES ('com.example.mail', 'com.example.mail.Main', 'Mail', '-1', 0)")
        // An icon-pack shortcut row with a stored PNG icon; it appears on the page under its
        // label, Inbox.
        row("INSERT INTO drag_drop_table (pname, cname, label, pageid, x, y, icon) VALUES ('com.example.mail', ?, 'Inbox', '0', 2, 0, ?)",
            AppSettings.iconPackPrefix + "intent:#Intent;end", TestLauncher.png())
        row("INSERT INTO drag_drop_table (pname, cname, label, pageid, x, y) VALUES ('com.example.gone', 'com.example.gone.Main', 'Gone', '0', 3, 0)")
        // com.example.gone is not installed, so its item is not shown.
        val launch = Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_HOME).setPackage(TestLauncher.context.packageName)
        // Confirms that a HOME intent limited to this package resolves to HomeActivity.
        assertEquals(HomeActivity::class.java.name, TestLauncher.context.packageManager.resolveActivity(launch, 0)!!.activityInfo.name)

        val home = Robolectric.buildActivity(HomeActivity::class.java, launch).setup().get()
        val shown = texts(home.window.decorView)
        println("Home screen shows: $shown")
        // Mail inside the folder is not on the page, and the uninstalled app is left out, which
        // leaves three labels in cell order.
        assertEquals(listOf("Mail", "Work", "Inbox"), shown)
        assertEquals(StartHelper::class.java.name, shadowOf(home).nextStartedActivity.component!!.className)
        // allApps holds only the installed app, not the packages named in table rows.
        assertEquals(listOf("com.example.mail"), AppSettings.allApps!!.map { it.packageName })
    }

    @Test
    fun longPressOnAnItemOpensTheDragOptionsThatApply() {
        row("INSERT INTO drag_drop_table (pname, cname, label, pageid, x, y) VALUES ('com.example.mail', 'com.example.mail.Main', 'Mail', '0', 0, 0)")
        val home = start()
        // Long-pressing the item adds the drag-options popup as the host's second child.
        page(home).getChildAt(0).performLongClick()
        val popup = host(home).getChildAt(1)
        // An item in the top row has no room above it: the popup opens below, with the top pointer.
        assertEquals(View.VISIBLE, popup.findViewById<View>(R.id.drag_n_drop_option_top_pointer).visibility)
        assertEquals(View.GONE, popup.findViewById<View>(R.id.folder_drag).visibility)
        assertEquals(View.VISIBLE, popup.findViewById<View>(R.id.drag_n_drop_option_remove).visibility)
        // isFolderFull stays true while this popup is open and turns false once back closes it.
        assertTrue(home.isFolderFull)

        home.onBackPressed()
        // The looper is idled for one second so that work posted by back has finished before the
        // host's children are counted.
        ShadowLooper.idleMainLooper(1, java.util.concurrent.TimeUnit.SECONDS)
        assertEquals(1, host(home).childCount)
        assertFalse(home.isFolderFull)

        // Hide: the picker, which listed Mail for its shortcut activity, leaves it out.
        shadowOf(home.packageManager).addResolveInfoForIntent(Intent(Intent.ACTION_CREATE_SHORTCUT),
            ResolveInfo().apply { activityInfo = ActivityInfo().apply { packageName = "com.example.mail"; name = "New" } })
        // Opens the widget picker by long-pressing empty page space, closes it with back, then
        // reads each entry's key from the grid adapter, which still holds its items.
        fun pickerKeys(): List<String?> {
            page(home).performLongClick()
            val grid = host(home).getChildAt(1).findViewById<GridView>(R.id.widget_prev_img_gridView)
            home.onBackPressed()
            return (0 until grid.adapter.count).map { (grid.adapter.getItem(it) as AppDetail).key }
        }
        assertTrue("com.example.mail" in pickerKeys())
        page(home).getChildAt(0).performLongClick()
        // hide_drag closes the popup and records the package in the hide table, which removes it
        // from the shortcut picker.
        host(home).getChildAt(1).findViewById<View>(R.id.hide_drag).performClick()
        assertEquals(1, host(home).childCount)
        assertEquals(listOf("com.example.mail"), column("SELECT name FROM hide"))
        assertFalse("com.example.mail" in pickerKeys())

        // Remove, inside a home folder and on the page.
        TestLauncher.installApp("com.example.notes", "com.example.notes.Main", "Notes")
        // reloadApps picks up the newly installed Notes so that it can appear inside the folder.
        home.reloadApps()
        row("INSERT INTO drag_drop_table (pname, cname, label, pageid, x, y) VALUES ('-1', ?, 'Work', '0', 1, 0)", AppSettings.folderClassName)
        row("INSERT INTO drag_drop_table (pname, cname, label, pageid, x) VALUES ('com.example.mail', 'com.example.mail.Main', 'Mail', '-1', 0), ('com.example.notes', 'com.example.notes.Main', 'Notes', '-1', 1)")
        home.refreshGrid()
        // Clicking the folder at page child 1 opens it as host child 1; that view's child 1 holds
        // the folder items, and its first child is Mail.
        page(home).getChildAt(1).performClick()
        ((host(home).getChildAt(1) as ViewGroup).getChildAt(1) as ViewGroup).getChildAt(0).performLongClick()
        // With the folder open, the options popup sits above it at host index 2.
        host(home).getChildAt(2).findViewById<View>(R.id.drag_n_drop_option_remove).performClick()
        // The open folder lists its title, Work, and then the remaining Notes.
        assertEquals(listOf("Work", "Notes"), texts(host(home).getChildAt(1)))
        assertEquals(listOf("com.example.notes"), column("SELECT pname FROM drag_drop_table WHERE pageid='-1'"))
        home.onBackPressed()
        page(home).getChildAt(0).performLongClick()
        host(home).getChildAt(1).findViewById<View>(R.id.drag_n_drop_option_remove).performClick()
        assertEquals(listOf("Work"), texts(page(home)))
        // Only the folder row and the Notes entry inside it remain, so both remove actions deleted
        // their rows from drag_drop_table.
        assertEquals(listOf("-1", "com.example.notes"), column("SELECT pname FROM drag_drop_table"))
    }

    @Test
    fun widgetPopupRemovesPadsAndResizesTheWidget() {
        val home = start()
        // The padding action closes the popup and gives the widget view left padding.
        widget(home, "com.example.clock").performLongClick()
        val popup = host(home).getChildAt(1)
        popup.findViewById<View>(R.id.padding_widget).performClick()
        assertEquals(1, host(home).childCount)
        assertTrue(page(home).getChildAt(0).paddingLeft > 0)

        page(home).getChildAt(0).performLongClick()
        // resize_widget sets isEditing and opens a list dialog of sizes; picking one ends editing
        // and stores the new spans.
        host(home).getChildAt(1).findViewById<View>(R.id.resize_widget).performClick()
        assertTrue(home.isEditing)
        val sizes = ShadowDialog.getLatestDialog().findViewById<android.widget.ListView>(R.id.list_dialog_listview)
        // Sizes are listed as "columns x rows" strings, so picking "4 x 2" stores spanx 4 and
        // spany 2.
        val fourByTwo = (0 until sizes.adapter.count).first { sizes.adapter.getItem(it) == "4 x 2" }
        sizes.performItemClick(null, fourByTwo, 0)
        assertFalse(home.isEditing)
        TestLauncher.db().rawQuery("SELECT spanx, spany FROM drag_drop_table", null).use {
            it.moveToNext()
            assertEquals(listOf(4, 2), listOf(it.getInt(0), it.getInt(1)))
        }

        page(home).getChildAt(0).performLongClick()
        // The list is cleared so that only the info call is recorded; the entry holds the provider
        // component in short form.
        RecordingLauncherApps.started.clear()
        host(home).getChildAt(1).findViewById<View>(R.id.info_widget).performClick()
        assertEquals(listOf("info com.example.clock/.Clock 0"), RecordingLauncherApps.started)
        page(home).getChildAt(0).performLongClick()
        host(home).getChildAt(1).findViewById<View>(R.id.remove_widget).performClick()
        // Removal finishes through posted work, so the looper is idled before the page and the
        // table are checked for emptiness.
        ShadowLooper.idleMainLooper()
        assertEquals(0, page(home).childCount)
        assertEquals(0, TestLauncher.db().rawQuery("SELECT * FROM drag_drop_table", null).use { it.count })
    }

    @Test
    fun ownWidgetsGetNoInfoEntry() {
        val home = start()
        widget(home, TestLauncher.context.packageName).performLongClick()
        // When the widget's provider is in this app's own package, the info entry is gone.
        assertEquals(View.GONE, host(home).getChildAt(1).findViewById<View>(R.id.info_widget).visibility)
    }

    @Test
    fun receiversAndCallbackLiveAsLongAsTheHome() {
        val controller = Robolectric.buildActivity(HomeActivity::class.java).setup()
        val app = shadowOf(controller.get().application)
        val ours = listOf(AppSettings.screenReceiver, AppSettings.badgeReceiver, AppSettings.packageReceiver)
        fun registered() = app.registeredReceivers.map { it.broadcastReceiver }.filter { it in ours }
        assertEquals(ours, registered())
        start()
        assertEquals(ours, registered())

        controller.recreate()
        assertEquals(ours, registered())
        AppCache.apps.clear()
        controller.get().finish()
        controller.destroy()
        assertEquals(emptyList<Any>(), registered())
        shadowOf(TestLauncher.context.getSystemService(LauncherApps::class.java)).notifyPackageAdded("com.example.mail")
        assertTrue(AppCache.apps.isEmpty())
        start()
        assertEquals(ours, registered())
    }

    @Test
    @Config(qualifiers = "ldpi")
    fun widgetPickerPlacesThePickedWidgetOnThePage() {
        // With four columns, each cell's width is what the widget's dp size is measured against.
        AppSettings.prefs.edit().putInt("HOMECOLUMNNO", 4).commit()
        val provider = AppWidgetProviderInfo()
        provider.provider = ComponentName("com.example.mail", "com.example.mail.Unread")
        // at density 0.75: 200 x 80 dp, three columns and one row
        provider.minWidth = 150
        provider.minHeight = 60
        provider.providerInfo = ActivityInfo()
        provider.providerInfo.nonLocalizedLabel = "Unread"
        widgetManager.addInstalledProvider(provider)
        widgetManager.setAllowedToBindAppWidgets(true)
        val home = start()
        // Mail is hidden both in the table and in AppSettings, yet the picker still lists it, with
        // its hidden flag set.
        row("INSERT INTO hide (name) VALUES ('com.example.mail')")
        AppSettings.hiddenPackages = mutableListOf("com.example.mail")
        AppSettings.layoutMode = true
        page(home).performLongClick()

        val grid = host(home).getChildAt(1).findViewById<GridView>(R.id.widget_prev_img_gridView)
        // The first picker entry is this app itself, labelled with app_name.
        assertEquals(TestLauncher.context.getString(R.string.app_name), texts(grid.adapter.getView(0, null, grid))[0])
        val mail = (0 until grid.adapter.count).first { (grid.adapter.getItem(it) as app.gl.dialog.AppDetail).packageName == "com.example.mail" }
        assertTrue((grid.adapter.getItem(mail) as app.gl.dialog.AppDetail).hidden)
        // Tapping an app opens its widget list as host child 2; long-pressing a widget there
        // places it and closes both pickers, which leaves one host child.
        grid.performItemClick(null, mail, 0)
        val widgets = host(home).getChildAt(2).findViewById<GridView>(R.id.widget_prev_img_gridView)
        widgets.onItemLongClickListener.onItemLongClick(widgets, widgets.adapter.getView(0, null, widgets), 0, 0)

        assertEquals(1, host(home).childCount)
        TestLauncher.db().rawQuery("SELECT cname, widgetid, spanx, spany FROM drag_drop_table", null).use {
            assertTrue(it.moveToNext())
            assertEquals("com.example.mail.Unread", it.getString(0))
            assertTrue(it.getInt(1) >= 0)
            assertEquals(3 to 1, it.getInt(2) to it.getInt(3))
        }
    }

    @Test
    fun launchersOwnEntryPlacesItsClocksAndShortcut() {
        val ctx = TestLauncher.context
        // The host's part: the system registers each provider its manifest entry and xml describe.
        for (name in listOf("SideClockWidget", "CenterClockWidget")) {
            // Loads the provider XML from each receiver's meta-data and skips parser events up to
            // the appwidget-provider tag, whose initialLayout is copied into the registered info.
            val receiver = ctx.packageManager.getReceiverInfo(ComponentName(ctx, "g.app.gl.widgets.$name"), PackageManager.GET_META_DATA)
            val xml = receiver.loadXmlMetaData(ctx.packageManager, AppWidgetManager.META_DATA_APPWIDGET_PROVIDER)
            while (xml.name != "appwidget-provider") xml.next()
            widgetManager.addInstalledProvider(AppWidgetProviderInfo().apply {
                provider = ComponentName(ctx, receiver.name)
                providerInfo = receiver
                initialLayout = xml.getAttributeResourceValue("http://schemas.android.com/apk/res/android", "initialLayout", 0)
            })
        }
        widgetManager.setAllowedToBindAppWidgets(true)
        val home = start()
        fun pick(label: Int) {
            // The system gives each new widget its own id.
            shadowOf(AUGApplication.appWidgetHost).setAppWidgetIdToAllocate(label)
            page(home).performLongClick()
            val apps = host(home).getChildAt(1).findViewById<GridView>(R.id.widget_prev_img_gridView)
            assertEquals(1, (0 until apps.count).count { (apps.getItemAtPosition(it) as AppDetail).packageName == ctx.packageName })
            apps.performItemClick(null, 0, 0)
            val items = host(home).getChildAt(2).findViewById<GridView>(R.id.widget_prev_img_gridView)
            // Finds the widget entry whose label matches the requested string.
            val i = (0 until items.adapter.count).first { (items.adapter.getItem(it) as app.gl.dialog.WidgetInfo).label == ctx.getString(label) }
            items.onItemLongClickListener.onItemLongClick(items, items.adapter.getView(i, null, items), i, 0)
        }
        pick(R.string.side_clock)
        pick(R.string.round_clock)
        // Ordered by id, so the side clock placed first comes first; each row stores the span its
        // provider was given.
        assertEquals(listOf("g.app.gl.widgets.SideClockWidget 4x2", "g.app.gl.widgets.CenterClockWidget 2x2"),
            column("SELECT cname || ' ' || spanx || 'x' || spany FROM drag_drop_table WHERE widgetid >= 0 ORDER BY id"))
        // Each shows its provider's initial layout as the host builds it on a device: a clock.
        val clocks = (0 until 2).map { (page(home).getChildAt(it) as AppWidgetHostView).appWidgetInfo }
        assertEquals(listOf("SideClockWidget", "CenterClockWidget"), clocks.map { it.provider.shortClassName.substringAfterLast('.') })
        // Inflates each provider's initialLayout with RemoteViews.apply into the page and checks
        // that a TextClock is somewhere in the tree.
        assertTrue(clocks.all { hasClock(RemoteViews(ctx.packageName, it.initialLayout).apply(ctx, page(home))) })

        pick(R.string.aug_shortcut)
        // The shortcut entry starts an activity for result instead of placing a widget; the test
        // resolves that intent, runs the target activity, and feeds its result code and intent
        // back to the home.
        val request = shadowOf(home).nextStartedActivityForResult
        val target = ctx.packageManager.resolveActivity(request.intent, 0)!!.activityInfo.name
        val shortcuts = Robolectric.buildActivity(Class.forName(target).asSubclass(Activity::class.java), request.intent).setup().get()
        shadowOf(home).receiveResult(request.intent, shadowOf(shortcuts).resultCode, shadowOf(shortcuts).resultIntent)
        // The shortcut row has a negative widget id and takes one cell.
        assertEquals(listOf("1x1"), column("SELECT spanx || 'x' || spany FROM drag_drop_table WHERE widgetid < 0"))
        val icon = page(home).getChildAt(2)
        assertEquals(listOf(ctx.getString(R.string.aug_shortcut)), texts(icon))
        icon.performClick()
        // Tapping the placed shortcut launches HomeActivity.
        assertEquals(HomeActivity::class.java.name, shadowOf(home).nextStartedActivity.component!!.className)
    }

    /**
     * Recursive search for a TextClock anywhere in the view tree.
     */
    private fun hasClock(view: View): Boolean =
        view is android.widget.TextClock || view is ViewGroup && (0 until view.childCount).any { hasClock(view.getChildAt(it)) }

    @Test
    fun widgetPickerClosesItsDetailFirstOnBack() {
        val home = start()
        page(home).performLongClick()
        val grid = host(home).getChildAt(1).findViewById<GridView>(R.id.widget_prev_img_gridView)
        grid.performItemClick(null, 0, 0)
        // Tapping an app adds its detail as a third host child; back removes the detail first and
        // the picker second.
        assertEquals(3, host(home).childCount)
        home.onBackPressed()
        assertEquals(2, host(home).childCount)
        home.onBackPressed()
        assertEquals(1, host(home).childCount)
    }

    @Test
    fun renamingAFolderRefusesBracketsNamesEmptyAndShowsTheNewName() {
        row("INSERT INTO drag_drop_table (pname, cname, label, pageid, x, y) VALUES ('-1', ?, 'Work', '0', 0, 0)", AppSettings.folderClassName)
        row("INSERT INTO drag_drop_table (pname, cname, label, pageid, x) VALUES ('com.example.mail', 'com.example.mail.Main', 'Mail', '-1', 0)")
        val home = start()
        page(home).getChildAt(0).performClick()
        // Opening the folder records its pname as openFolderId.
        assertEquals("-1", AppSettings.openFolderId)
        val title = texts(host(home).getChildAt(1))
        assertEquals(listOf("Work", "Mail"), title)
        fun rename(name: String): EditText {
            ((host(home).getChildAt(1) as ViewGroup).getChildAt(0)).performClick()
            val dialog = ShadowDialog.getLatestDialog()
            val field = dialog.findViewById<EditText>(R.id.name_input_field)
            field.setText(name)
            dialog.findViewById<View>(R.id.name_input_ok).performClick()
            return field
        }
        // "Wo!rk" is refused: the field shows an error and the folder keeps its old name.
        assertNotNull(rename("Wo!rk").error)
        assertEquals(listOf("Work", "Mail"), texts(host(home).getChildAt(1)))

        rename("Games")
        assertEquals("Games", texts(host(home).getChildAt(1))[0])
        assertEquals(listOf("Games"), texts(page(home)))
        // An empty name is accepted, and the page then shows the folder_no_name string.
        rename("")
        assertEquals(listOf(home.getString(R.string.folder_no_name)), texts(page(home)))
    }

    @Test
    fun renamingADrawerFolderKeepsItsNameInTheFolderTable() {
        // The folder's pname '5' ties it to row 5 of the folder table; the new name is checked
        // there and in AppCache.folders.
        row("INSERT INTO folder (id, name) VALUES (5, 'Old')")
        row("INSERT INTO drag_drop_table (pname, cname, label, pageid, x, y) VALUES ('5', ?, 'Old', '0', 0, 0)", AppSettings.folderClassName)
        row("INSERT INTO drag_drop_table (pname, cname, label, pageid, x) VALUES ('com.example.mail', 'com.example.mail.Main', 'Mail', '5', 0)")
        val home = start()
        page(home).getChildAt(0).performClick()
        // Calls the listener directly instead of using the dialog; onSubmit returns true here, and
        // the apostrophe is accepted.
        assertTrue(FolderRenameListener("Old", home).onSubmit("Bob's"))
        assertEquals(listOf("Bob's", "Mail"), texts(host(home).getChildAt(1)))
        assertEquals("Bob's", AppCache.folders["5"])
        TestLauncher.db().rawQuery("SELECT name FROM folder WHERE id=5", null).use { it.moveToNext(); assertEquals("Bob's", it.getString(0)) }
        // No rename field remains among the activity's views.
        assertNull(home.findViewById<View>(R.id.name_input_field))
        home.onBackPressed()
        // After closing, the page label shows the new name, and reopening the folder shows it as
        // the title.
        assertEquals(listOf("Bob's"), texts(page(home).getChildAt(0)))
        page(home).getChildAt(0).performClick()
        assertEquals(listOf("Bob's", "Mail"), texts(host(home).getChildAt(1)))
    }
}
