/*
 * Shows a two-level picker for home-screen widgets and shortcuts, layered over a host
 * RelativeLayout. Construction runs init, which reads the hidden-package keys and then adds an app
 * grid. Tapping an app builds its widget and shortcut list into a second layer. A long press on an
 * entry passes it to the listener. Both layers are held in previewView and detailView, so dismiss,
 * dismissDetail and removeDetailView all work on the same two fields, and each sets its field back
 * to null once the view is removed.
 */
package app.gl.dialog

import android.appwidget.AppWidgetProviderInfo
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.graphics.drawable.Drawable
import android.os.Build
import android.util.TypedValue
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.animation.Animation
import android.widget.AdapterView
import android.widget.ArrayAdapter
import android.widget.GridView
import android.widget.ImageView
import android.widget.RelativeLayout
import android.widget.TextView

import java.util.Collections

import util.DrawableLoader

/**
 * The enter and exit animations are optional; each is started only when it is not null. The
 * listener is called only from the long-click handler of the widget grid.
 */
class WidgetPicker(
    private val mContext: Context,
    private val host: RelativeLayout,
    private val mlistener: OnWidgetClickListener,
    private val enterAnimation: Animation?,
    private val exitAnimation: Animation?
) {

    /**
     * The picker's only way out: it reports the chosen entry together with that cell's inner host
     * view.
     */
    interface OnWidgetClickListener {
        fun onWidgetSelected(item: WidgetInfo, itemView: View)
    }

    /**
     * The app-grid layer. It is set by showAppGrid and cleared by dismiss.
     */
    private var previewView: View? = null
    /**
     * The per-app widget layer. It is replaced by showWidgetsFor and cleared by dismiss,
     * dismissDetail or removeDetailView.
     */
    private var detailView: View? = null
    /**
     * Package keys taken from AppSettings.hiddenPackages. showAppGrid uses them to drop apps from
     * the grid when layoutMode is off.
     */
    private var hiddenApps: List<String> = emptyList()

    init {
        init()
    }

    /**
     * Binds AppDetail entries to the shared widgetitem cell, showing the drawable and label.
     */
    private class AppAdapter(
        private val list: List<AppDetail>,
        private val picker: WidgetPicker,
        context: Context
    ) : ArrayAdapter<AppDetail>(context, R.layout.widgetitem, list) {

        /**
         * Each position gets its own view type, so a recycled convertView only ever comes back to
         * the same position it was built for.
         */
        override fun getViewTypeCount(): Int = count

        override fun getItemViewType(position: Int): Int = position

        override fun getView(position: Int, convertView: View?, parent: ViewGroup): View {
            var view = convertView
            if (view == null) {
                val inflater = LayoutInflater.from(picker.mContext)
                view = inflater.inflate(R.layout.widgetitem, null, false)
            }
            val icon = view!!.findViewById<ImageView>(R.id.wimview)
            val title = view.findViewById<TextView>(R.id.wtxtview)
            icon.setImageDrawable(list[position].drawable)
            title.text = list[position].label
            return view
        }
    }

    /**
     * Same cell binding as AppAdapter, but for WidgetInfo entries, using icon instead of drawable.
     */
    private class WidgetAdapter(
        private val list: List<WidgetInfo>,
        private val picker: WidgetPicker,
        context: Context
    ) : ArrayAdapter<WidgetInfo>(context, R.layout.widgetitem, list) {

        override fun getViewTypeCount(): Int = count

        override fun getItemViewType(position: Int): Int = position

        override fun getView(position: Int, convertView: View?, parent: ViewGroup): View {
            var view = convertView
            if (view == null) {
                val inflater = LayoutInflater.from(picker.mContext)
                view = inflater.inflate(R.layout.widgetitem, null, false)
            }
            val icon = view!!.findViewById<ImageView>(R.id.wimview)
            val title = view.findViewById<TextView>(R.id.wtxtview)
            icon.setImageDrawable(list[position].icon)
            title.text = list[position].label
            return view
        }
    }

    /**
     * The order matters: hiddenApps must be filled before showAppGrid filters the app list against
     * it.
     */
    fun init() {
        loadHiddenApps()
        showAppGrid()
    }

    /**
     * Removes both layers. The exit animation is started and the view is then removed at once.
     * Exceptions are logged, not thrown.
     */
    fun dismiss() {
        try {
            if (previewView != null) {
                if (exitAnimation != null) {
                    previewView!!.startAnimation(exitAnimation)
                }
                host.removeView(previewView)
                previewView = null
            }
            if (detailView != null) {
                if (exitAnimation != null) {
                    detailView!!.startAnimation(exitAnimation)
                }
                host.removeView(detailView)
                detailView = null
            }
        } catch (e: Exception) {
            ErrorLogger.instance.log(e)
        }
    }

    /**
     * Works as a back step. If a detail layer exists, only that layer is removed and the result is
     * false. Otherwise the preview is removed and the result is true. The result is also true when
     * an exception is logged.
     */
    fun dismissDetail(): Boolean {
        try {
            if (detailView != null) {
                if (exitAnimation != null) {
                    detailView!!.startAnimation(exitAnimation)
                }
                host.removeView(detailView)
                detailView = null
                return false
            }
            if (exitAnimation != null) {
                previewView!!.startAnimation(exitAnimation)
            }
            host.removeView(previewView)
        } catch (e: Exception) {
            ErrorLogger.instance.log(e)
        }
        return true
    }

    /**
     * The list is assigned to hiddenApps first and filled afterwards. Because it is the same
     * object, hiddenApps sees the added keys.
     */
    private fun loadHiddenApps() {
        val keys = ArrayList<String>()
        hiddenApps = keys
        keys.addAll(AppSettings.instance.hiddenPackages!!)
    }

    /**
     * Removes at most the first entry whose key equals the candidate's key. For example, for
     * entries with keys [a, b, b] and candidate b, only the first b goes and the result is true.
     */
    private fun removeMatchingApp(apps: MutableList<AppDetail>, candidate: AppDetail): Boolean {
        val iterator = apps.iterator()
        while (iterator.hasNext()) {
            if (iterator.next().key == candidate.key) {
                iterator.remove()
                return true
            }
        }
        return false
    }

    /**
     * Merges three sources into one list. The sources are the stored app list, hidden packages
     * from HiddenAppStore, and launcher activity entries, plus per-user shortcut entries when
     * there are several users. seenKeys keeps each key at most once in the first two passes. The
     * result is sorted by label, and an entry for this launcher itself is put at index 0.
     */
    private fun buildAppList(context: Context): MutableList<AppDetail> {
        val pm = context.packageManager
        val hiddenPackages = HiddenAppStore.instance.hiddenPackages
        val loader = PackageLoader.INSTANCE
        val activityEntries = loader.loadActivityEntries(pm)
        val settings = AppSettings.instance
        if (settings.hasMultipleUsers()) {
            for (entry in settings.userHandles.entries) {
                val profile = entry.key
                if (profile != null) {
                    activityEntries.addAll(loader.loadUserShortcutEntries(entry.value, profile))
                }
            }
        }

        val apps = ArrayList<AppDetail>()
        val seenKeys = ArrayList<String>()
        // Known apps: hidden ones are flagged, the others are kept only if a launcher entry matches them
        for (appDetail in settings.allApps!!) {
            if (hiddenPackages.contains(appDetail.key)) {
                appDetail.hidden = true
                (hiddenPackages as MutableCollection<String?>).remove(appDetail.key)
                removeMatchingApp(activityEntries, appDetail)
                if (!seenKeys.contains(appDetail.key)) {
                    apps.add(appDetail)
                    seenKeys.add(appDetail.key!!)
                }
            } else if (removeMatchingApp(activityEntries, appDetail)) {
                appDetail.visible = true
                (hiddenPackages as MutableCollection<String?>).remove(appDetail.key)
                if (!seenKeys.contains(appDetail.key)) {
                    apps.add(appDetail)
                    seenKeys.add(appDetail.key!!)
                }
            }
        }

        // Hidden packages with no stored entry get a new AppDetail. A package the PackageManager
        // cannot find is skipped. Any other failure keeps the label "App" and falls back to the
        // application icon, then to the default activity icon.
        for (hiddenPackage in hiddenPackages) {
            if (seenKeys.contains(hiddenPackage)) continue
            val entry = AppDetail()
            var label = "App"
            var icon: Drawable? = null
            try {
                val info = pm.getPackageInfo(hiddenPackage, 0).applicationInfo
                label = info.loadLabel(pm).toString()
                icon = pm.getDrawable(hiddenPackage, info.icon, info)
            } catch (e: PackageManager.NameNotFoundException) {
                continue
            } catch (e: Exception) {
                try {
                    icon = pm.getApplicationIcon(hiddenPackage)
                } catch (ignore: Exception) {
                    icon = pm.getDefaultActivityIcon()
                }
            }
            entry.label = label
            entry.drawable = icon ?: pm.getDefaultActivityIcon()
            entry.key = hiddenPackage
            apps.add(entry)
            seenKeys.add(hiddenPackage)
        }

        // Whatever activity entries no stored app matched are added here. Work-profile entries get
        // their icon badged for the user handle of their userId.
        for (shortcut in activityEntries) {
            val packageName = shortcut.packageName!!
            var label: String? = null
            var icon: Drawable? = null
            try {
                val info = pm.getPackageInfo(packageName, 0).applicationInfo
                label = info.loadLabel(pm).toString()
                icon = pm.getDrawable(packageName, info.icon, info)
            } catch (e: PackageManager.NameNotFoundException) {
                continue
            } catch (e: Exception) {
                try {
                    icon = pm.getApplicationIcon(packageName)
                } catch (inner: Exception) {
                    icon = pm.getDefaultActivityIcon()
                }
            }
            if (label == null) label = "App"
            if (icon == null) icon = pm.getDefaultActivityIcon()
            if (shortcut.isWorkProfile) {
                icon = pm.getUserBadgedIcon(icon, AppSettings.instance.userHandleOf(shortcut.userId))
            }
            shortcut.label = label
            shortcut.drawable = icon
            apps.add(shortcut)
            // seenKeys is not checked in this loop, so two leftover entries from one package are
            // both added.
            seenKeys.add(packageName)
        }

        // The sort is case-insensitive on labels and needs every label to be non-null. The own-app
        // entry is inserted after sorting, so it always stays first.
        Collections.sort(apps) { a, b -> compareAppsByLabel(a, b) }
        val widgetsEntry = AppDetail()
        widgetsEntry.packageName = context.packageName
        // buildWidgetList matches this entry through packageName equal to the context's package.
        // That match is what gives the launcher's built-in clock and shortcut items.
        widgetsEntry.drawerTag = "Widgets"
        widgetsEntry.drawable = DrawableLoader.loadIcon(context, R.mipmap.ic_launcher)
        widgetsEntry.label = context.getString(R.string.app_name)
        apps.add(0, widgetsEntry)
        return apps
    }

    private fun compareAppsByLabel(lhs: AppDetail, rhs: AppDetail): Int {
        val left = lhs.label!!
        val right = rhs.label!!
        return left.compareTo(right, true)
    }

    /**
     * Gathers shortcut-creating activities for the package that parseKey gives for the key. From
     * API 26 these come from LauncherApps for the profile's user. Earlier versions query the
     * CREATE_SHORTCUT intent. Every entry is 1x1 with isEnabled false, unlike providers, which get
     * true.
     */
    private fun loadShortcuts(pm: PackageManager, key: String): MutableList<WidgetInfo> {
        val settings = AppSettings.instance
        val profile = settings.parseKey(key)
        val shortcuts = ArrayList<WidgetInfo>()
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            val activities = settings.launcherApps.getShortcutConfigActivityList(profile.packageName, profile.userHandle)
            for (info in activities) {
                // When the key names a user, activities of apps targeting below API 26 are left
                // out.
                if (profile.userId != null && info.applicationInfo.targetSdkVersion < 26) {
                    continue
                }
                val item = WidgetInfo()
                item.label = info.label.toString()
                // The package name is passed through withUserPrefix with the profile's userId, so
                // the component carries the user as the key does.
                item.componentName = ComponentName(
                    settings.withUserPrefix(info.componentName.packageName, profile.userId),
                    info.componentName.className
                )
                item.activityInfo = info
                try {
                    item.icon = info.getBadgedIcon(0)
                } catch (ignore: Exception) {
                }
                // The fallback is the default activity icon, badged for the profile's user.
                if (item.icon == null) {
                    item.icon = pm.getUserBadgedIcon(pm.getDefaultActivityIcon(), profile.userHandle)
                }
                item.isEnabled = false
                item.spanX = 1
                item.spanY = 1
                shortcuts.add(item)
            }
        } else {
            // This is the legacy path. It limits the query to the profile's package and badges
            // whatever icon is found for that user handle.
            val intent = Intent("android.intent.action.CREATE_SHORTCUT").apply {
                `package` = profile.packageName
            }
            val resolved = pm.queryIntentActivities(intent, 0)
            for (info in resolved) {
                val activity = info.activityInfo
                val item = WidgetInfo()
                item.label = activity.loadLabel(pm).toString()
                item.componentName = ComponentName(activity.packageName, activity.name)
                try {
                    item.icon = pm.getDrawable(activity.packageName, activity.getIconResource(), null)
                } catch (ignore: Exception) {
                }
                if (item.icon == null) {
                    item.icon = activity.loadIcon(pm)
                }
                item.icon?.let {
                    item.icon = pm.getUserBadgedIcon(it, profile.userHandle)
                }
                item.isEnabled = false
                item.spanX = 1
                item.spanY = 1
                shortcuts.add(item)
            }
        }
        return shortcuts
    }

    // [0] is the row span from minHeight, [1] the column span from minWidth (both in dp)
    private fun computeCellSpan(info: AppWidgetProviderInfo, context: Context): IntArray {
        val span = IntArray(2)
        // The dp-to-px factor, kept as a Float: a density of 0.75 or 2.75 is used as it is.
        val density = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 1.0f, context.resources.displayMetrics)
        val minHeight = info.minHeight / density
        val minWidth = info.minWidth / density
        span[0] = if (minHeight >= 250) {
            4
        } else if (minHeight >= 180) {
            3
        } else if (minHeight >= 110) {
            2
        } else {
            1
        }
        span[1] = if (minWidth >= 250) {
            4
        } else if (minWidth >= 180) {
            3
        } else if (minWidth >= 110) {
            2
        } else {
            1
        }
        return span
    }

    /**
     * The launcher's own entry gets three fixed items: a 4x2 clock, a 2x2 clock and a 1x1
     * shortcut. This is returned before any provider lookup. For other apps that are not
     * work-profile apps, installed providers of the same package are listed with their spans.
     * Shortcuts from loadShortcuts are then added for every non-own app, and the result is sorted
     * by label.
     */
    private fun buildWidgetList(app: AppDetail, context: Context): MutableList<WidgetInfo> {
        val widgets = ArrayList<WidgetInfo>()
        if (app.packageName == context.packageName) {
            val side = WidgetInfo().apply {
                icon = DrawableLoader.loadIcon(context, R.mipmap.ic_launcher)
                label = context.getString(R.string.side_clock)
                componentName = ComponentName(context.packageName, "g.app.gl.widgets.SideClockWidget")
                spanX = 4
                spanY = 2
                isEnabled = true
            }
            widgets.add(side)
            val center = WidgetInfo().apply {
                icon = DrawableLoader.loadIcon(context, R.mipmap.ic_launcher)
                label = context.getString(R.string.round_clock)
                componentName = ComponentName(context.packageName, "g.app.gl.widgets.CenterClockWidget")
                spanX = 2
                spanY = 2
                isEnabled = true
            }
            widgets.add(center)
            val augShortcut = WidgetInfo().apply {
                icon = DrawableLoader.loadIcon(context, R.drawable.sh_appdrawer)
                label = context.getString(R.string.aug_shortcut)
                componentName = ComponentName(context.packageName, "g.app.gl.al.Shortcuts")
                spanX = 1
                spanY = 1
                isEnabled = false
            }
            widgets.add(augShortcut)
            return widgets
        }

        if (!app.isWorkProfile) {
            val packageName = app.packageName
            val pm = context.packageManager
            // If the provider query throws, an empty list is returned, and shortcuts are not
            // loaded either.
            val infos = try {
                AUGApplication.appWidgetManager.installedProviders
            } catch (e: Exception) {
                return widgets
            }
            if (infos.size < 1) return widgets
            for (info in infos) {
                if (packageName == info.provider.packageName) {
                    val item = WidgetInfo()
                    // The preview image is used when its resource id is positive and it loads.
                    // Otherwise the app's own drawable is shown.
                    var icon = if (info.previewImage > 0) {
                        try {
                            pm.getDrawable(info.provider.packageName, info.previewImage, null)
                        } catch (e: Exception) {
                            null
                        }
                    } else {
                        null
                    }
                    if (icon == null) {
                        icon = app.drawable
                    }
                    item.icon = icon
                    item.label = info.loadLabel(pm)
                    item.componentName = info.provider
                    item.isEnabled = true
                    val span = computeCellSpan(info, context)
                    // computeCellSpan puts rows at index 0 and columns at index 1, so the indices
                    // are crossed here on purpose.
                    item.spanX = span[1]
                    item.spanY = span[0]
                    widgets.add(item)
                }
            }
        }
        widgets.addAll(loadShortcuts(context.packageManager, app.key!!))
        Collections.sort(widgets) { lhs, rhs -> compareWidgetsByLabel(lhs, rhs) }
        return widgets
    }

    private fun compareWidgetsByLabel(lhs: WidgetInfo, rhs: WidgetInfo): Int {
        val left = lhs.label!!
        val right = rhs.label!!
        return left.compareTo(right, true)
    }

    /**
     * Inflates the app layer at full size. It pads the content by the stored status-bar and
     * navigation heights, which default to 25 and 0. It then fills the grid from buildAppList.
     */
    private fun showAppGrid() {
        previewView = LayoutInflater.from(mContext).inflate(R.layout.widget_prev_original, null, false)
        host.addView(previewView, RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT))
        if (enterAnimation != null) {
            previewView!!.startAnimation(enterAnimation)
        }
        val pad = previewView!!.findViewById<View>(R.id.widget_prev_original_host)
        val settings = AppSettings.instance
        pad.setPadding(
            0,
            settings.prefs.getInt("STATUSHEIGHT", 25),
            0,
            settings.prefs.getInt("NAVHEIGHT", 0)
        )
        val gridView = previewView!!.findViewById<GridView>(R.id.widget_prev_img_gridView)
        val apps = buildAppList(mContext)
        // When layoutMode is off, apps whose key is in hiddenApps are left out. When it is on,
        // they stay in the grid.
        if (!settings.layoutMode) {
            val hiddenVisible = ArrayList<AppDetail>()
            for (app in apps) {
                if (hiddenApps.contains(app.key)) {
                    hiddenVisible.add(app)
                }
            }
            apps.removeAll(hiddenVisible)
        }
        gridView.adapter = AppAdapter(apps, this, mContext)
        // A tap opens the widget layer for the chosen app, replacing any detail layer already
        // shown.
        gridView.onItemClickListener = AdapterView.OnItemClickListener { parent, _, position, _ ->
            showWidgetsFor(parent.adapter.getItem(position) as AppDetail)
        }
    }

    /**
     * Uses the same layout and padding as the app layer, with its title changed to the long-tap
     * hint.
     */
    private fun showWidgetsFor(app: AppDetail) {
        removeDetailView()
        detailView = LayoutInflater.from(mContext).inflate(R.layout.widget_prev_original, null, false)
        val title = detailView!!.findViewById<View>(R.id.widget_prev_original_title) as TextView
        title.setText(R.string.long_tap_to_pick_widget)
        host.addView(detailView, RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT))
        if (enterAnimation != null) {
            detailView!!.startAnimation(enterAnimation)
        }
        val pad = detailView!!.findViewById<View>(R.id.widget_prev_original_host)
        val settings = AppSettings.instance
        pad.setPadding(
            0,
            settings.prefs.getInt("STATUSHEIGHT", 25),
            0,
            settings.prefs.getInt("NAVHEIGHT", 0)
        )
        val gridView = detailView!!.findViewById<GridView>(R.id.widget_prev_img_gridView)
        val widgets = buildWidgetList(app, mContext)
        Collections.sort(widgets) { lhs, rhs -> compareWidgetItems(lhs, rhs) }
        // An empty list returns after the layer has been added, so the layer stays on screen with
        // no adapter.
        if (widgets.size < 1) return
        gridView.adapter = WidgetAdapter(widgets, this, mContext)
        // Only long clicks choose an entry. Returning true consumes the event.
        gridView.onItemLongClickListener = AdapterView.OnItemLongClickListener { parent, view, position, _ ->
            val item = parent.adapter.getItem(position) as WidgetInfo
            mlistener.onWidgetSelected(item, view.findViewById(R.id.widget_item_host))
            true
        }
    }

    private fun compareWidgetItems(lhs: WidgetInfo, rhs: WidgetInfo): Int {
        val left = lhs.label!!
        val right = rhs.label!!
        return left.compareTo(right, true)
    }

    /**
     * Same removal as the detail half of dismiss. It runs before each new detail layer is
     * inflated, so at most one detail layer is ever attached.
     */
    private fun removeDetailView() {
        try {
            if (detailView != null) {
                if (exitAnimation != null) {
                    detailView!!.startAnimation(exitAnimation)
                }
                host.removeView(detailView)
                detailView = null
            }
        } catch (e: Exception) {
            ErrorLogger.instance.log(e)
        }
    }
}
