/*
 * Shows a grid of shortcut items in a dark dialog and reports the tapped item, together with the
 * mWhich string, to a PickListener. Construction first loads the hidden packages and then runs
 * showPicker, which relies on that list. showPicker loads shortcuts through PackageLoader, drops
 * hidden ones outside layout mode, sorts the rest by label and binds them through WidgetAdapter.
 * Tapping a cell cancels the dialog before calling the listener.
 */
package app.gl.dialog

import android.app.AlertDialog
import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.AdapterView
import android.widget.ArrayAdapter
import android.widget.GridView
import android.widget.ImageView
import android.widget.TextView
import java.util.Collections

class WidgetPickerDialog(private val mContext: Context, private val mlistener: PickListener, private val mWhich: String) {
    private var dialog: AlertDialog? = null
    /**
     * Stays null until loadHiddenPackages fills it, which happens before showPicker reads it.
     */
    private var hiddenPackages: MutableList<String>? = null

    interface PickListener {
        fun onWidgetPicked(widgetInfo: WidgetInfo?, target: String?)
    }

    class WidgetAdapter(private val items: MutableList<WidgetInfo>, private val picker: WidgetPickerDialog, context: Context) : ArrayAdapter<WidgetInfo?>(context, R.layout.widgetitem, items) {
        /**
         * Each position is its own view type, so a recycled convertView always comes from the same
         * position. An empty list still has the one type that a grid needs.
         */
        override fun getViewTypeCount(): Int {
            return maxOf(count, 1)
        }

        override fun getItemViewType(position: Int): Int {
            return position
        }

        /**
         * A recycled convertView is used as it is, and only the icon and label are set again for
         * the position.
         */
        override fun getView(position: Int, convertView: View?, parent: ViewGroup): View {
            var v = convertView
            if (v == null) {
                val inflater = LayoutInflater.from(picker.mContext)
                v = inflater.inflate(R.layout.widgetitem, null, false)
            }
            val icon = v!!.findViewById<ImageView>(R.id.wimview)
            val title = v.findViewById<TextView>(R.id.wtxtview)
            icon.setImageDrawable(items[position].icon)
            title.text = items[position].label
            return v
        }
    }

    private fun showPicker() {
        // Cancels any dialog this picker already shows, so only one is open.
        if (dialog != null) {
            dialog!!.cancel()
        }
        val builder = AlertDialog.Builder(mContext, AlertDialog.THEME_DEVICE_DEFAULT_DARK)
        val mainView = LayoutInflater.from(mContext).inflate(R.layout.widget_prev_original, null, false)
        mainView.isClickable = false
        (mainView.findViewById<View>(R.id.widget_prev_original_title) as TextView).setText(R.string.tap_a_sh_to_select)
        builder.setView(mainView)
        val gridView = mainView.findViewById<GridView>(R.id.widget_prev_img_gridView)
        val packageLoader = PackageLoader.INSTANCE
        val pm = mContext.packageManager
        val shortcutItems = packageLoader.loadShortcutItems(pm)
        // Outside layout mode, shortcuts whose package is in the hidden apps list are dropped.
        // They are collected first and removed afterwards so the list is not changed while being
        // iterated.
        if (!AppSettings.layoutMode) {
            val removable: MutableList<WidgetInfo> = ArrayList()
            for (widgetInfo in shortcutItems) {
                if (hiddenPackages!!.contains(widgetInfo.componentName!!.packageName)) {
                    removable.add(widgetInfo)
                }
            }
            shortcutItems.removeAll(removable)
        }
        // The compare ignores case, so "apple" sorts before "Banana", although a case-sensitive
        // compare would put "B" first.
        Collections.sort(shortcutItems) { lhs, rhs -> lhs.label!!.compareTo(rhs.label!!, true) }
        gridView.adapter = WidgetAdapter(shortcutItems, this, mContext)
        // The item comes from the adapter, so it is the filtered, sorted entry at the tapped cell.
        gridView.onItemClickListener = AdapterView.OnItemClickListener { adapterView: AdapterView<*>, _: View?, position: Int, _: Long ->
            dialog!!.cancel()
            mlistener.onWidgetPicked(adapterView.adapter.getItem(position) as WidgetInfo, mWhich)
        }
        dialog = builder.create()
        dialog!!.show()
    }

    private fun loadHiddenPackages() {
        // A fresh list is filled with the hidden apps.
        hiddenPackages = ArrayList()
        val apps = AppSettings.hiddenPackages
        // AppSettings.hiddenPackages must be non-null, since the !! throws otherwise.
        hiddenPackages!!.addAll(apps!!)
    }

    init {
        // The order matters, because showPicker dereferences hiddenPackages whenever layout mode
        // is off.
        loadHiddenPackages()
        showPicker()
    }
}
