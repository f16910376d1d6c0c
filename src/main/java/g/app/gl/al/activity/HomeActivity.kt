/*
 * Loads the launcher's app state once, then draws the current home page from drag_drop_table.
 * refreshGrid reads the page's rows into HomeLayoutStore and places each row as a widget or an
 * icon view sized in whole cells. Long presses open OptionDialog popups, whose actions come back
 * as removeItem, hideItem or the public methods that take an ItemInfo; those methods find the
 * shown item by that same object. Folders open as a panel over the host that lists the rows whose
 * pageid is the folder id, and AppSettings.openFolderId tracks the open one. New widgets and
 * shortcuts go from WidgetPicker through a bind or config activity and onActivityResult into
 * insertItem, and pendingWidget holds the pick in the meantime.
 */
package g.app.gl.al.activity

import android.app.Activity
import android.appwidget.AppWidgetManager
import android.content.ComponentName
import android.content.ContentValues
import android.content.Context
import android.content.Intent
import android.content.pm.LauncherActivityInfo
import android.content.res.Resources
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Rect
import android.graphics.drawable.BitmapDrawable
import android.graphics.drawable.Drawable
import android.os.Build
import android.os.Bundle
import android.os.Process
import android.os.UserManager
import android.util.TypedValue
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.view.animation.AnimationUtils
import android.widget.FrameLayout
import android.widget.GridLayout
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.RelativeLayout
import android.widget.TextView
import app.gl.dialog.AUGApplication
import app.gl.dialog.AppCache
import app.gl.dialog.AppDetail
import app.gl.dialog.AppSettings
import app.gl.dialog.ErrorLogger
import app.gl.dialog.FolderIconLoader
import app.gl.dialog.FolderManager
import app.gl.dialog.GridSizeCalculator
import app.gl.dialog.HiddenAppStore
import app.gl.dialog.ListDialog
import app.gl.dialog.NameInputDialog
import app.gl.dialog.OptionDialog
import app.gl.dialog.R
import app.gl.dialog.ReceiverRegistry
import app.gl.dialog.WidgetInfo
import app.gl.dialog.WidgetPicker
import database.AppDatabase
import layout.HomeItem
import layout.HomeLayoutStore
import model.ItemInfo
import shortcuts.ShortcutResultParser
import util.HandlerHolder
import java.io.ByteArrayOutputStream

/**
 * The launcher's home: one page of apps, shortcuts, folders and widgets from drag_drop_table in a
 * RelativeLayout host that the popups and pickers draw over.
 */
class HomeActivity : Activity() {
    companion object {
        /**
         * Set in onCreate from the system's status bar dimension, or 0 if there is none; every
         * item on the page sits this far down.
         */
        var statusHeight = 0
        var navHeight = 0
        /**
         * Request codes that let onActivityResult tell a widget bind result from a shortcut config
         * result.
         */
        private const val REQUEST_BIND_WIDGET = 1
        private const val REQUEST_SHORTCUT = 2

        /**
         * Uses the system display metrics, not this activity's, and truncates: 8dp at density
         * 2.625 gives 21.
         */
        fun dpToPx(dp: Int): Int =
            TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp.toFloat(), Resources.getSystem().displayMetrics).toInt()

        /**
         * Home folders have negative ids, so they never clash with page numbers, which items on a
         * page carry as pageid, or with the drawer's folder ids.
         */
        fun isSpecialId(id: String?): Boolean = id != null && id.startsWith("-")

        /** The installed activity as the system lists it now. */
        fun findAppDetail(key: String?, className: String?): AppDetail? {
            if (key == null) return null
            // parseKey gives the plain package and the profile handle that the LauncherApps query
            // needs.
            val profile = AppSettings.parseKey(key)
            // Asks LauncherApps afresh rather than AppCache, so an app installed since the last
            // load is still found; the first activity whose class matches wins, and null comes
            // back if none does.
            return AppSettings.launcherApps.getActivityList(profile.packageName, profile.userHandle)
                .firstOrNull { it.componentName.className == className }?.let { toAppDetail(it, profile.userId) }
        }

        /** The activity among the apps loaded last. */
        fun findAppDetailFromCache(key: String?, className: String?): AppDetail? = synchronized(AppCache) {
            // Both key and class must match; because the key carries the profile prefix, the same
            // activity in two profiles gives two separate entries.
            AppCache.apps.firstOrNull { it.key == key && it.className == className }
        }

        /**
         * Opens the database and loads what the home and the gesture screens read: the users,
         * the hidden keys, the drawer's folder names and the installed apps.
         */
        fun loadAppState(context: Context) {
            // Each call adds one use of the database, and onDestroy closes that use again.
            AppDatabase.open(context)
            val userManager = context.getSystemService(Context.USER_SERVICE) as UserManager
            // The own profile is registered with a null id, the form AppProfile treats as the own
            // profile.
            AppSettings.registerUser(null, Process.myUserHandle(), userManager)
            for (user in userManager.userProfiles) {
                if (user != Process.myUserHandle()) {
                    // Other profiles are registered under their serial number, the same number
                    // FolderManager.onUserBroadcast uses when a profile is added or removed.
                    AppSettings.registerUser(userManager.getSerialNumberForUser(user), user, userManager)
                }
            }
            // Read before any page is drawn; hideItem later adds to this list.
            AppSettings.hiddenPackages = HiddenAppStore.instance.hiddenPackages
            loadDrawerFolders()
            // Must come after registration, because loadApps lists the apps of each entry in
            // AppSettings.userHandles.
            loadApps()
        }

        private fun loadDrawerFolders() {
            // The query runs outside the lock; only the refill of AppCache.folders is locked, so
            // readers never see the map half filled.
            val cursor = AppDatabase.getFolderDatabase().rawQuery("SELECT id,name FROM folder", null)
            synchronized(AppCache) {
                AppCache.folders.clear()
                // Folder ids are stored as strings, the form that pageid and openFolderId use.
                while (cursor.moveToNext()) AppCache.folders[cursor.getString(0)] = cursor.getString(1)
            }
            cursor.close()
        }

        private fun loadApps() {
            // Built outside the lock, so the slow LauncherApps queries don't hold up readers of
            // AppCache.
            val apps = ArrayList<AppDetail>()
            for ((userId, user) in AppSettings.userHandles) {
                // A null package lists every launchable activity of that profile.
                for (info in AppSettings.launcherApps.getActivityList(null, user)) apps.add(toAppDetail(info, userId))
            }
            // toAppDetail always sets label, so the asserts hold; with case ignored, "alarm" sorts
            // before "Browser".
            apps.sortWith { a, b -> a.label!!.compareTo(b.label!!, true) }
            // The cache list is emptied and refilled in place under one lock, so readers see
            // either the old set or the new one, never a mix.
            synchronized(AppCache) {
                AppCache.apps.clear()
                AppCache.apps.addAll(apps)
            }
            AppSettings.allApps = AppCache.apps
        }

        private fun toAppDetail(info: LauncherActivityInfo, userId: Long?) = AppDetail().apply {
            packageName = info.componentName.packageName
            className = info.componentName.className
            // key carries the profile prefix for another profile's app, while packageName stays
            // the plain package.
            key = AppSettings.withUserPrefix(info.componentName.packageName, userId)
            label = info.label.toString()
            // Density 0 asks for the icon at the default density; the profile badge is drawn onto
            // it.
            drawable = info.getBadgedIcon(0)
            this.userId = userId
            // Another profile's apps show as disabled while AppSettings.quietProfile is set.
            isDisabled = userId != null && AppSettings.quietProfile
        }
    }

    private lateinit var host: RelativeLayout
    private lateinit var page: RelativeLayout
    private lateinit var optionDialog: OptionDialog
    private val folderIconLoader = FolderIconLoader()
    private var widgetPicker: WidgetPicker? = null
    private var folderView: View? = null
    private var folderTitle: TextView? = null
    /**
     * Holds the picked widget or shortcut source between the picker and onActivityResult, which
     * may arrive after another activity has run.
     */
    private var pendingWidget: WidgetInfo? = null
    /**
     * Stays -1 until addWidget allocates an id.
     */
    private var pendingWidgetId = -1
    /**
     * Defaults only; computeSizes replaces both from HOMECOLUMNNO and HOMEROWNO.
     */
    private var columns = 4
    private var rows = 5
    /**
     * Pixel size of one grid cell, set in computeSizes; every stored position and span is
     * multiplied by these.
     */
    private var cellWidth = 0
    private var cellHeight = 0
    private var iconSize = 0
    private var reloadPending = false
    private var dragging = false
    /**
     * Each showRenameDialog sets it afresh; reading it before the first rename throws, as with any
     * lateinit.
     */
    lateinit var folderHost: NameInputDialog
    /**
     * True only while showItemEditor's resize list is open.
     */
    var isEditing = false
        private set
    /** True while an option popup covers the home; OptionDialog's animated close waits for it. */
    var isFolderFull = false
        private set

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Must run first, because everything drawn below reads AppCache and the database this
        // opens.
        loadAppState(this)
        // From here on, package, profile and badge events reach this home; onDestroy clears the
        // handler again.
        AppSettings.appChangeHandler = FolderManager(this)
        ReceiverRegistry.INSTANCE.registerAll(application)
        AppSettings.launcherApps.registerCallback(AppSettings.packageCallback)

        host = RelativeLayout(this)
        page = RelativeLayout(this)
        // page holds the grid; folder panels, popups and pickers go on host above it.
        host.addView(page, RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT))
        setContentView(host)
        AppSettings.contextHolder = host
        statusHeight = systemDimen("status_bar_height")
        navHeight = systemDimen("navigation_bar_height")
        // Stored so that code running without this activity can read the bar heights.
        AppSettings.prefs.edit().putInt("STATUSHEIGHT", statusHeight).putInt("NAVHEIGHT", navHeight).apply()
        // The top padding pushes every item down by statusHeight, and itemRect adds the same
        // amount back so popups line up in host coordinates.
        page.setPadding(0, statusHeight, 0, navHeight)
        // A long press on empty space of the page opens the widget picker.
        page.setOnLongClickListener { showWidgetPicker(); true }
        // Must run before OptionDialog and refreshGrid, which both use the cell sizes.
        computeSizes()
        optionDialog = OptionDialog(this, host, this, resources.displayMetrics.widthPixels, resources.displayMetrics.heightPixels)

        refreshGrid()
        // The start helper opens on every launch until STARTHELPERCOMPLETED is true in prefs.
        if (!AppSettings.prefs.getBoolean("STARTHELPERCOMPLETED", false)) {
            startActivity(Intent(this, StartHelper::class.java))
        }
    }

    override fun onDestroy() {
        // A home recreated for a configuration change keeps them: the registry registers once.
        if (isFinishing) ReceiverRegistry.INSTANCE.unregisterAll(application)
        // FolderManager holds this activity, so the handler is dropped together with it.
        AppSettings.appChangeHandler = null
        // Matches the open made in loadAppState.
        AppDatabase.close()
        super.onDestroy()
    }

    override fun onBackPressed() {
        // Checks in order: picker, then option popup, then open folder. super is never called, so
        // back never leaves the home.
        when {
            // dismissDetail decides whether the picker is gone; when it returns false, the picker
            // stays referenced and open.
            widgetPicker != null -> if (widgetPicker!!.dismissDetail()) widgetPicker = null
            isFolderFull -> optionDialog.dismissWithAnimation()
            folderView != null -> closeFolder()
        }
    }

    private fun systemDimen(name: String): Int {
        // getIdentifier returns 0 when the platform lacks the dimension, and the size then falls
        // back to 0.
        val id = resources.getIdentifier(name, "dimen", "android")
        return if (id > 0) resources.getDimensionPixelSize(id) else 0
    }

    private fun computeSizes() {
        val width = resources.displayMetrics.widthPixels
        // Height left for the grid after both system bars, e.g. 2340 - 63 - 126 = 2151 px.
        val height = resources.displayMetrics.heightPixels - statusHeight - navHeight
        GridSizeCalculator.INSTANCE.saveGridSizes(height, height, width)
        val prefs = AppSettings.prefs
        columns = prefs.getInt("HOMECOLUMNNO", 4)
        rows = prefs.getInt("HOMEROWNO", 5)
        // {cellHeight, maxIcon, textSize, iconSize, textHeight, cellWidth}
        val sizes = GridSizeCalculator.INSTANCE.computeSizesForCount(height, width, rows, columns, prefs.getInt("HOMEIMGHEIGHT", 50))
        // Only indices 0, 3 and 5 are used here.
        cellHeight = sizes[0]
        iconSize = sizes[3]
        cellWidth = sizes[5]
    }

    /** Loads the launchable activities of every registered profile, then redraws the home. */
    fun reloadApps() {
        // Only the app list changes; drawer folders and hidden keys stay as they were loaded.
        loadApps()
        refreshGrid()
    }

    fun setReloadPending(pending: Boolean) {
        reloadPending = pending
    }

    fun setWidgetPageOpen(open: Boolean) {
        isFolderFull = open
    }

    fun setDragging(dragging: Boolean) {
        this.dragging = dragging
    }

    private fun loadItems(pageId: String): List<HomeItem> {
        val items = ArrayList<HomeItem>()
        // Selects the rows of one page number or one folder id, ordered by x; inside a folder,
        // that order is the order of the icons.
        val cursor = AppDatabase.getDragDropDatabase().rawQuery(
            "SELECT id,pname,cname,label,x,y,spanx,spany,widgetid,padding,current_icon,icon FROM drag_drop_table WHERE pageid=? ORDER BY x ASC",
            arrayOf(pageId))
        while (cursor.moveToNext()) {
            // An empty current_icon blob counts as none, so the stored icon column is used
            // instead.
            val currentIcon = cursor.getBlob(10)
            // Columns are passed by their index in the SELECT; widgetid is -1 by table default for
            // rows that are not widgets, and padding is stored as 0 or 1.
            val item = HomeItem(cursor.getLong(0), cursor.getString(1), cursor.getString(2), cursor.getString(3),
                cursor.getInt(4), cursor.getInt(5), cursor.getInt(6), cursor.getInt(7),
                cursor.getInt(8), cursor.getInt(9) != 0, if (currentIcon != null && currentIcon.isNotEmpty()) currentIcon else cursor.getBlob(11))
            // pname may carry a profile prefix. info gets the plain package and the profile id,
            // while item.packageName keeps the full key for cache and badge lookups.
            val profile = AppSettings.parseKey(item.packageName)
            item.info.packageName = profile.packageName
            item.info.userId = profile.userId
            item.info.className = item.className
            item.info.label = item.label
            items.add(item)
        }
        cursor.close()
        return items
    }

    /** Redraws the current page from drag_drop_table. */
    fun refreshGrid() {
        // Every view is rebuilt from the table on each call; nothing is reused.
        page.removeAllViews()
        val items = loadItems(AppSettings.currentPage.toString())
        // The store gets every row just read, including rows that get no view below, so insertItem
        // still counts their cells as taken.
        synchronized(HomeLayoutStore) {
            HomeLayoutStore.items.clear()
            HomeLayoutStore.items.addAll(items)
        }
        for (item in items) {
            // A widgetid of 0 or more marks a widget row.
            val view = (if (item.widgetId >= 0) widgetView(item) else itemView(item, "dragLayout")) ?: continue
            // Converts cell units to pixels: x=1, y=2, spanX=2 gives leftMargin cellWidth,
            // topMargin 2*cellHeight and a width of 2*cellWidth.
            val params = RelativeLayout.LayoutParams(item.spanX * cellWidth, item.spanY * cellHeight)
            params.leftMargin = item.x * cellWidth
            params.topMargin = item.y * cellHeight
            page.addView(view, params)
        }
    }

    private fun itemRect(item: HomeItem): Rect {
        val left = item.x * cellWidth
        // The page's top padding is added so the rect is in host coordinates, where OptionDialog
        // draws.
        val top = statusHeight + item.y * cellHeight
        return Rect(left, top, left + item.spanX * cellWidth, top + item.spanY * cellHeight)
    }

    private fun widgetView(item: HomeItem): View? {
        // A widget id whose provider info is gone gives null, and refreshGrid then skips the row.
        val info = AUGApplication.appWidgetManager.getAppWidgetInfo(item.widgetId) ?: return null
        val view = AUGApplication.appWidgetHost.createView(applicationContext, item.widgetId, info)
        // Rows with padding set get 8dp on every side.
        val padding = if (item.padding) dpToPx(8) else 0
        view.setPadding(padding, padding, padding, padding)
        view.setOnLongClickListener {
            optionDialog.showWidgetDialog(itemRect(item), item.info)
            true
        }
        return view
    }

    /**
     * An app, shortcut or folder icon with its label and badge; an app that is not installed, or
     * an empty folder, gives no view.
     */
    private fun itemView(item: HomeItem, which: String): View? {
        // detail describes the item to OptionDialog and to the gray-out check; it is never added
        // to AppCache.
        val detail = AppDetail()
        detail.key = item.packageName
        detail.packageName = item.info.packageName
        detail.className = item.className
        detail.userId = item.info.userId
        var label = item.label
        // A stored icon blob wins; null or undecodable data leaves icon null, and the app's own
        // icon fills in further down.
        var icon: Drawable? = item.icon?.let { BitmapFactory.decodeByteArray(it, 0, it.size) }?.let { BitmapDrawable(resources, it) }
        val click: () -> Unit
        when {
            item.className == AppSettings.folderClassName -> {
                // Home folders, which have negative ids, keep the row's label; a drawer folder's
                // label is replaced whenever AppCache knows its id.
                icon = folderIconLoader.getFolderIcon(item.packageName, this, true, false).icon ?: return null
                // A drawer folder's name lives in the folder table, which AppCache.folders mirrors.
                if (!isSpecialId(item.packageName)) synchronized(AppCache) { AppCache.folders[item.packageName] }?.let { label = it }
                detail.isFolder = true
                // The lambda captures the label found here, so the panel title shows the name as
                // it was when the page was drawn.
                click = { openFolder(item.packageName, label) }
            }
            // Shortcut rows written by placeShortcut hold their target in className after a
            // prefix, so they skip the cache lookup.
            item.className?.startsWith(AppSettings.iconPackPrefix) == true -> click = { launchShortcut(item) }
            else -> {
                // Matches on the full key and class against the last loaded apps; an uninstalled
                // app, or one in a profile no longer registered, shows nothing.
                val app = findAppDetailFromCache(item.packageName, item.className) ?: return null
                detail.isDisabled = app.isDisabled
                // The row's own label and icon take precedence; the app's fill only what is
                // missing.
                if (label == null) label = app.label
                if (icon == null) icon = app.drawable
                click = { AppSettings.launchFromKey(item.packageName, item.className!!) }
            }
        }
        val frame = FrameLayout(this)
        val column = LinearLayout(this)
        column.orientation = LinearLayout.VERTICAL
        column.gravity = Gravity.CENTER_HORIZONTAL
        val image = ImageView(this)
        image.setImageDrawable(icon)
        column.addView(image, LinearLayout.LayoutParams(iconSize, iconSize))
        // Applies the disabled state from detail, which is set above only for apps.
        AppSettings.grayIfDisabled(image, detail)
        val text = TextView(this)
        text.text = label
        text.setTextColor(Color.WHITE)
        text.maxLines = 1
        text.gravity = Gravity.CENTER_HORIZONTAL
        column.addView(text)
        frame.addView(column)
        // Looked up by the item's full key; only a count above 0 gets a red label in the top end
        // corner.
        val badge = synchronized(AppCache) { AppCache.badges[item.packageName] } ?: 0
        if (badge > 0) {
            val count = TextView(this)
            count.text = badge.toString()
            count.setTextColor(Color.WHITE)
            count.setBackgroundColor(Color.RED)
            frame.addView(count, FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT, Gravity.TOP or Gravity.END))
        }
        frame.setOnClickListener {
            // A failed launch, such as a missing activity, is logged instead of crashing the home.
            try {
                click()
            } catch (e: Exception) {
                ErrorLogger.log(e)
            }
        }
        frame.setOnLongClickListener {
            // which tells OptionDialog whether the item sits on the page, in a home folder or in a
            // drawer folder.
            optionDialog.showDragOptions(which, itemRect(item), detail)
            // Relies on showDragOptions having just added its popup as host's last child; the
            // remove and hide buttons are wired on that view.
            val popup = host.getChildAt(host.childCount - 1)
            popup.findViewById<View>(R.id.drag_n_drop_option_remove).setOnClickListener { removeItem(item) }
            popup.findViewById<View>(R.id.hide_drag).setOnClickListener { hideItem(item) }
            true
        }
        return frame
    }

    /** Takes the item off the page or out of the open folder; a home folder goes with its items. */
    private fun removeItem(item: HomeItem) {
        val db = AppDatabase.getDragDropDatabase()
        // The row goes by its own id, whether it sits on a page or in a folder.
        db.execSQL("DELETE FROM drag_drop_table WHERE id=?", arrayOf<Any>(item.id))
        // Only home folders own rows: their items carry the folder id as pageid, and
        // drag_drop_folder_table lists the folder itself.
        if (item.className == AppSettings.folderClassName && isSpecialId(item.packageName)) {
            db.execSQL("DELETE FROM drag_drop_table WHERE pageid=?", arrayOf<Any>(item.packageName))
            db.execSQL("DELETE FROM drag_drop_folder_table WHERE id=?", arrayOf<Any>(item.packageName))
            AppCache.evictFolder(item.packageName)
        }
        optionDialog.dismiss()
        // While a folder is open, its preview icon is rebuilt and the panel redrawn, so the
        // removal shows in both places.
        AppSettings.openFolderId?.let {
            folderIconLoader.evictCachedIcon(it)
            refreshFolder()
        }
        refreshGrid()
    }

    /** Adds the item's key to the hidden ones, which the pickers leave out outside layout mode. */
    private fun hideItem(item: HomeItem) {
        // Stores the full key, profile prefix included.
        AppDatabase.getHideDatabase().execSQL("INSERT INTO hide (name) VALUES (?)", arrayOf<Any>(item.packageName))
        // The in-memory list is kept in step without rereading the table; it must already be
        // loaded by loadAppState. The page itself is not redrawn.
        AppSettings.hiddenPackages!!.add(item.packageName)
        optionDialog.dismiss()
    }

    private fun launchShortcut(item: HomeItem) {
        val target = item.className!!
        // Deep shortcuts start through LauncherApps in the item's own profile, using the id that
        // follows the prefix.
        if (target.startsWith(AppSettings.deepShortcutPrefix)) {
            val profile = AppSettings.parseKey(item.packageName)
            AppSettings.launcherApps.startShortcut(profile.packageName, target.substring(AppSettings.deepShortcutPrefix.length), null, null, profile.userHandle)
        } else {
            // Legacy shortcuts hold an intent URI that placeShortcut wrote with toUri(0), so it is
            // parsed back with flags 0.
            startActivity(Intent.parseUri(target.substring(AppSettings.iconPackPrefix.length), 0))
        }
    }

    private fun openFolder(id: String, name: String?) {
        // Only one panel exists at a time: any open one is removed first.
        closeFolder()
        // Set before the items are drawn; removeItem and refreshFolder read it.
        AppSettings.openFolderId = id
        val panel = LinearLayout(this)
        panel.orientation = LinearLayout.VERTICAL
        panel.setBackgroundColor(0xE0202020.toInt())
        panel.setPadding(0, statusHeight, 0, navHeight)
        // A tap on the dim background outside the icons closes the panel.
        panel.setOnClickListener { closeFolder() }
        val title = TextView(this)
        title.text = name
        title.setTextColor(Color.WHITE)
        title.gravity = Gravity.CENTER
        // A tap on the title starts a rename through showRenameDialog.
        title.setOnClickListener { showRenameDialog() }
        panel.addView(title, LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT))
        val grid = GridLayout(this)
        // Uses the home's column count, with each view given cellWidth by cellHeight.
        grid.columnCount = columns
        for (item in loadItems(id)) {
            // Negative ids are home folders and the others drawer folders; this string tells
            // OptionDialog which.
            val view = itemView(item, if (isSpecialId(id)) "homefolder" else "drawerfolder") ?: continue
            grid.addView(view, ViewGroup.LayoutParams(cellWidth, cellHeight))
        }
        panel.addView(grid)
        host.addView(panel, RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT))
        panel.startAnimation(AnimationUtils.loadAnimation(this, R.anim.fade_in))
        folderView = panel
        folderTitle = title
    }

    private fun closeFolder() {
        // Also clears openFolderId, which tells removeItem that no folder is open.
        host.removeView(folderView)
        folderView = null
        folderTitle = null
        AppSettings.openFolderId = null
    }

    private fun showRenameDialog() {
        // The shown title is both the starting text of the field and the name handed to
        // FolderRenameListener.
        val name = folderTitle!!.text.toString()
        folderHost = NameInputDialog(this, FolderRenameListener(name, this), name, getString(R.string.rename_folder), null, getString(R.string.folder_no_name))
        folderHost.show()
    }

    fun setCurrentFolderName(name: String) {
        // Changes only the shown title; the stored name is not touched here.
        folderTitle?.text = name
    }

    /** Redraws the open folder with its items under the title it shows. */
    fun refreshFolder() {
        val id = AppSettings.openFolderId ?: return
        // The title is read before openFolder clears it, so the redrawn panel keeps the same name.
        openFolder(id, folderTitle?.text?.toString())
    }

    /** Reads the drawer's folder names anew into AppCache. */
    fun reloadDrawerItems() = loadDrawerFolders()

    private fun homeItem(info: ItemInfo): HomeItem? = synchronized(HomeLayoutStore) {
        // Matches by identity: only the ItemInfo of an item from the last refreshGrid matches, so
        // after a redraw an older object finds nothing and the callers do nothing.
        HomeLayoutStore.items.firstOrNull { it.info === info }
    }

    /** Removes the widget from the page, after the click that asked for it has finished. */
    fun scheduleItemAction(info: ItemInfo) {
        val item = homeItem(info) ?: return
        HandlerHolder.handler.post {
            AppDatabase.getDragDropDatabase().execSQL("DELETE FROM drag_drop_table WHERE id=?", arrayOf<Any>(item.id))
            // Frees the host's widget id as well as the table row.
            AUGApplication.appWidgetHost.deleteAppWidgetId(item.widgetId)
            optionDialog.dismiss()
            refreshGrid()
        }
    }

    /** Turns the widget's padding on or off. */
    fun applyItemChange(info: ItemInfo) {
        val item = homeItem(info) ?: return
        // Flips the stored flag: a padded widget gets 0 and an unpadded one gets 1.
        AppDatabase.getDragDropDatabase().execSQL("UPDATE drag_drop_table SET padding=? WHERE id=?", arrayOf<Any>(if (item.padding) 0 else 1, item.id))
        optionDialog.dismiss()
        refreshGrid()
    }

    /** Lets the user pick the widget's size in cells, columns by rows. */
    fun showItemEditor(info: ItemInfo) {
        val item = homeItem(info) ?: return
        val spans = ArrayList<IntArray>()
        // x is the outer loop and y the inner: 4 columns and 5 rows give 20 choices, and position
        // 6 is 2 x 2, since x=2 covers positions 5 to 9.
        for (x in 1..columns) for (y in 1..rows) spans.add(intArrayOf(x, y))
        // Cleared again on either a pick or a cancel.
        isEditing = true
        ListDialog(this, object : ListDialog.ChoiceDialogListener {
            override fun onItemSelected(dialog: ListDialog, position: Int, whichone: String) {
                isEditing = false
                AppDatabase.getDragDropDatabase().execSQL("UPDATE drag_drop_table SET spanx=?, spany=? WHERE id=?",
                    arrayOf<Any>(spans[position][0], spans[position][1], item.id))
                optionDialog.dismiss()
                refreshGrid()
            }

            override fun onDialogCancelled(dialog: ListDialog) {
                isEditing = false
            }
        }, Array(spans.size) { "${spans[it][0]} x ${spans[it][1]}" }, 0, "resize").show()
    }

    private fun showWidgetPicker() {
        // Only one picker is kept; any earlier one is dismissed first.
        widgetPicker?.dismiss()
        widgetPicker = WidgetPicker(this, host, object : WidgetPicker.OnWidgetClickListener {
            override fun onWidgetSelected(item: WidgetInfo, itemView: View) {
                widgetPicker!!.dismiss()
                widgetPicker = null
                // Entries with isEnabled set are bound as widgets; the rest go through a shortcut
                // config activity.
                if (item.isEnabled) addWidget(item) else addShortcut(item)
            }
        }, AnimationUtils.loadAnimation(this, R.anim.fade_in), AnimationUtils.loadAnimation(this, R.anim.fade_out))
    }

    private fun addWidget(item: WidgetInfo) {
        // The id is allocated before binding; if the bind is refused, onActivityResult deletes it.
        val id = AUGApplication.appWidgetHost.allocateAppWidgetId()
        pendingWidget = item
        pendingWidgetId = id
        // When the app may bind without asking, the widget is placed at once; otherwise the system
        // bind screen asks the user, and the answer returns as REQUEST_BIND_WIDGET.
        if (AUGApplication.appWidgetManager.bindAppWidgetIdIfAllowed(id, item.componentName)) {
            placeWidget()
        } else {
            startActivityForResult(Intent(AppWidgetManager.ACTION_APPWIDGET_BIND)
                .putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, id)
                .putExtra(AppWidgetManager.EXTRA_APPWIDGET_PROVIDER, item.componentName), REQUEST_BIND_WIDGET)
        }
    }

    private fun placeWidget() {
        val item = pendingWidget!!
        val values = ContentValues()
        values.put("pname", item.componentName!!.packageName)
        values.put("cname", item.componentName!!.className)
        values.put("label", item.label)
        values.put("spanx", item.spanX)
        values.put("spany", item.spanY)
        values.put("widgetid", pendingWidgetId)
        // Widget rows keep their provider in pname and cname and cover spanX by spanY cells.
        insertItem(values, item.spanX, item.spanY)
    }

    /** Starts the shortcut's config activity; its result is placed in onActivityResult. */
    private fun addShortcut(item: WidgetInfo) {
        pendingWidget = item
        // The component's package may carry a profile prefix; parseKey separates the plain package
        // from the profile.
        val profile = AppSettings.parseKey(item.componentName!!.packageName)
        // On O and later, another profile's config activity starts through LauncherApps; in every
        // other case ACTION_CREATE_SHORTCUT goes to the plain package.
        if (profile.userId != null && Build.VERSION.SDK_INT >= Build.VERSION_CODES.O && item.activityInfo != null) {
            startIntentSenderForResult(AppSettings.launcherApps.getShortcutConfigActivityIntent(item.activityInfo!!), REQUEST_SHORTCUT, null, 0, 0, 0)
        } else {
            startActivityForResult(Intent(Intent.ACTION_CREATE_SHORTCUT)
                .setComponent(ComponentName(profile.packageName, item.componentName!!.className)), REQUEST_SHORTCUT)
        }
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        if (requestCode == REQUEST_BIND_WIDGET) {
            // A refused bind deletes the allocated id.
            if (resultCode == RESULT_OK) placeWidget() else AUGApplication.appWidgetHost.deleteAppWidgetId(pendingWidgetId)
        } else if (requestCode == REQUEST_SHORTCUT && resultCode == RESULT_OK && data != null) {
            // A cancelled result, or one with no data, places nothing.
            placeShortcut(data)
        }
    }

    /** A pinned shortcut (O and later) or a legacy one whose intent and name come in the extras. */
    private fun placeShortcut(data: Intent) {
        val source = pendingWidget!!.componentName!!.packageName
        val values = ContentValues()
        // On O and later the parser turns a pinned shortcut result into a shortcut; a null result
        // falls back to the legacy extras.
        val shortcut = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) ShortcutResultParser(this).parse(ItemInfo(), data) else null
        if (shortcut != null) {
            // Stored with the profile prefix and the deep shortcut prefix, the form that
            // launchShortcut reads back.
            values.put("pname", AppSettings.withUserPrefix(shortcut.packageName!!, shortcut.userId))
            values.put("cname", AppSettings.deepShortcutPrefix + shortcut.shortcutId)
            values.put("label", shortcut.label)
        } else {
            @Suppress("DEPRECATION")
            val intent = data.getParcelableExtra<Intent>(Intent.EXTRA_SHORTCUT_INTENT) ?: return
            // Legacy shortcuts take the picked source's package, which may carry a profile prefix.
            values.put("pname", source)
            values.put("cname", AppSettings.iconPackPrefix + intent.toUri(0))
            values.put("label", data.getStringExtra(Intent.EXTRA_SHORTCUT_NAME))
        }
        @Suppress("DEPRECATION")
        val bitmap = data.getParcelableExtra<Bitmap>(Intent.EXTRA_SHORTCUT_ICON)
        // The icon comes from the result's bitmap, then the picker entry's icon, then the system's
        // default activity icon.
        val icon = if (bitmap != null) BitmapDrawable(resources, bitmap) else pendingWidget!!.icon ?: packageManager.defaultActivityIcon
        values.put("icon", toPng(icon))
        insertItem(values, 1, 1)
    }

    private fun toPng(drawable: Drawable): ByteArray {
        // Drawn at the home's icon size, the size itemView shows it at.
        val bitmap = Bitmap.createBitmap(iconSize, iconSize, Bitmap.Config.ARGB_8888)
        drawable.setBounds(0, 0, iconSize, iconSize)
        drawable.draw(Canvas(bitmap))
        val out = ByteArrayOutputStream()
        // PNG is lossless, so the quality argument has no effect.
        bitmap.compress(Bitmap.CompressFormat.PNG, 100, out)
        return out.toByteArray()
    }

    /** Puts the item in the first free cells of the current page, row by row, and redraws. */
    private fun insertItem(values: ContentValues, spanX: Int, spanY: Int) {
        // used[y][x] is true for each cell taken on the current page.
        val used = Array(rows) { BooleanArray(columns) }
        synchronized(HomeLayoutStore) {
            for (item in HomeLayoutStore.items) {
                // Spans past the grid edge are clipped, so an oversized item cannot index outside
                // the array.
                for (y in item.y until minOf(rows, item.y + item.spanY)) for (x in item.x until minOf(columns, item.x + item.spanX)) used[y][x] = true
            }
        }
        // Scans rows top to bottom and each row left to right, stopping at the first block that
        // fits: on a 4 x 5 grid, a 2 x 1 item tries x 0 to 2 on each y from 0 to 4.
        for (y in 0..rows - spanY) for (x in 0..columns - spanX) {
            if ((y until y + spanY).all { r -> (x until x + spanX).none { used[r][it] } }) {
                // Always the current page; callers pass no pageid in values.
                values.put("pageid", AppSettings.currentPage.toString())
                values.put("x", x)
                values.put("y", y)
                AppDatabase.getDragDropDatabase().insert("drag_drop_table", null, values)
                refreshGrid()
                // If no block is free, nothing is inserted and the page is not redrawn.
                return
            }
        }
    }
}
