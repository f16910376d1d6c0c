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

/**
 * Lists the installed apps, sorted by label ignoring case, after the folders when showFolders is
 * true. A tap closes the dialog and reports the pick with the key given to the constructor.
 */
class AppPickerDialog(
    private val mContext: Context,
    private val mlistener: AppPickerListener,
    private val mWhich: String,
    private val showFolders: Boolean
) {
    private var dialog: AlertDialog? = null

    interface AppPickerListener {
        /**
         * For an app, packageName is its key, which carries the "#<userId>$" prefix for another
         * profile. For a folder, packageName is the folder id and className
         * AppSettings.folderClassName.
         */
        fun onAppSelected(dialog: AppPickerDialog, packageName: String?, className: String?, label: String?, whichone: String)
    }

    private class AppAdapter(context: Context, private val items: List<AppDetail>) :
        ArrayAdapter<AppDetail>(context, R.layout.widgetitem, items) {
        override fun getView(position: Int, convertView: View?, parent: ViewGroup): View {
            val v = convertView ?: LayoutInflater.from(context).inflate(R.layout.widgetitem, parent, false)
            (v.findViewById<View>(R.id.wimview) as ImageView).setImageDrawable(items[position].drawable)
            (v.findViewById<View>(R.id.wtxtview) as TextView).text = items[position].label
            return v
        }
    }

    private fun loadItems(): List<AppDetail> {
        val items: MutableList<AppDetail> = ArrayList()
        if (showFolders) {
            for ((id, name) in AppCache.folders) {
                // key falls back to packageName, so a folder reports its id.
                val folder = AppDetail()
                folder.packageName = id
                folder.className = AppSettings.folderClassName
                folder.label = name
                folder.isFolder = true
                folder.drawable = mContext.getDrawable(R.drawable.augl_folder)
                items.add(folder)
            }
        }
        items.addAll(AppSettings.allApps.orEmpty().sortedWith { a, b -> a.label.orEmpty().compareTo(b.label.orEmpty(), true) })
        return items
    }

    fun show() {
        if (dialog != null) {
            dialog!!.cancel()
        }
        val builder = AlertDialog.Builder(mContext, AUGApplication.getThemeStyle())
        val mainView = LayoutInflater.from(builder.context).inflate(R.layout.widget_prev_original, null, false)
        (mainView.findViewById<View>(R.id.widget_prev_original_title) as TextView).setText(R.string.tap_an_app_to_select)
        val gridView = mainView.findViewById<View>(R.id.widget_prev_img_gridView) as GridView
        val items = loadItems()
        gridView.adapter = AppAdapter(builder.context, items)
        gridView.onItemClickListener = AdapterView.OnItemClickListener { _: AdapterView<*>, _: View?, i: Int, _: Long ->
            dialog!!.cancel()
            val item = items[i]
            mlistener.onAppSelected(this, item.key, item.className, item.label, mWhich)
        }
        dialog = builder.setView(mainView).create()
        dialog!!.show()
    }
}
