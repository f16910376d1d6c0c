/*
 * Builds and immediately shows, from its constructor, a themed dialog of open-source credits, each
 * row a title above its licence text. The init block loads four titles and four licence strings
 * into index-aligned arrays and gives them to the nested adapter for the list. A tapped row
 * position is mapped to a web page that openUrl opens. Both the text colour and the dialog theme
 * follow the stored "THEME" preference, so the rows and the dialog frame match. Nothing needs
 * calling after construction, and the OK button cancels the dialog.
 */
package app.gl.dialog

import android.app.AlertDialog
import android.content.Context
import android.content.Intent
import android.graphics.Color
import android.net.Uri
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ArrayAdapter
import android.widget.Button
import android.widget.ListView
import android.widget.TextView
import android.widget.Toast

class LicenceDialog(private val mContext: Context) {

    /**
     * Assigned once at the end of init. The OK listener reads it only when clicked, which happens
     * after show, so it is non-null by then.
     */
    private var dialog: AlertDialog? = null

    init {
        // Index i of licences, of titles and of the click handler below must describe the same
        // entry. Adding an entry means growing both arrays and adding a case to the when.
        val licences = Array(4){""}
        val titles = Array(4){""}

        licences[0] = mContext.getString(R.string.android_support_lic)
        licences[1] = mContext.getString(R.string.color_picker_lic)
        licences[2] = mContext.getString(R.string.pattern_lic)
        licences[3] = mContext.getString(R.string.icons_from_lic)

        titles[0] = mContext.getString(R.string.android_support_library)
        titles[1] = mContext.getString(R.string.colorpicker)
        titles[2] = mContext.getString(R.string.pattern_lock_view)
        titles[3] = mContext.getString(R.string.icons)

        val dialogView = LayoutInflater.from(mContext).inflate(R.layout.multiple_list_dialog, null, false)
        val appSettings = AppSettings
        // THEME 0, which is also the default when the preference is unset, means the light theme
        // and gives black text. Any other value gives white text, to match the dark dialog theme
        // chosen below.
        val themeColor = if (appSettings.prefs.getInt("THEME", 0) == 0) Color.BLACK else Color.WHITE

        dialogView.findViewById<Button>(R.id.multiple_list_dialog_cancel).setTextColor(themeColor)
        dialogView.findViewById<Button>(R.id.multiple_list_dialog_cancel).setText(R.string.alert_dia_name_ok)

        dialogView.findViewById<TextView>(R.id.multiple_list_dialog_title).setTextColor(themeColor)
        dialogView.findViewById<TextView>(R.id.multiple_list_dialog_title).setText(R.string.open_source_licences)

        // The shared layout's message area is not used here, so it is taken out of layout rather
        // than left blank.
        dialogView.findViewById<View>(R.id.multiple_list_dialog_msg).visibility = View.GONE

        dialogView.findViewById<View>(R.id.multiple_list_dialog_cancel).setOnClickListener { dialog!!.cancel() }

        // The adapter reaches back through this dialog for its context when it inflates rows.
        val licenceAdapter = LicenceAdapter(licences, this, titles, themeColor, mContext)
        val multipleList: ListView = dialogView.findViewById(R.id.multiple_list_dialog_listview)
        multipleList.divider = null
        multipleList.adapter = licenceAdapter

        // A position outside 0–3 matches no case, so the tap does nothing.
        multipleList.setOnItemClickListener { _, _, position, _ ->
            when(position) {
                0 -> openUrl("https://developer.android.com/topic/libraries/support-library/")
                1 -> openUrl("https://github.com/yukuku/ambilwarna")
                2 -> openUrl("https://github.com/aritraroy/PatternLockView")
                3 -> openUrl("https://github.com/google/material-design-icons")
            }
        }

        if(dialog != null) dialog!!.cancel()

        dialog = AlertDialog.Builder(mContext, if (appSettings.prefs.getInt("THEME", 0) == 0) AlertDialog.THEME_DEVICE_DEFAULT_LIGHT else AlertDialog.THEME_DEVICE_DEFAULT_DARK).setView(dialogView).create()
        dialog!!.show()

    }

    private fun openUrl(url: String) {
        val webpage = Uri.parse(url)
        // The flags open the page as a separate document in its own task, and NO_HISTORY keeps
        // that activity off the history stack once the user leaves it.
        val intent = Intent(Intent.ACTION_VIEW, webpage).addFlags(Intent.FLAG_ACTIVITY_NEW_DOCUMENT or Intent.FLAG_ACTIVITY_MULTIPLE_TASK or Intent.FLAG_ACTIVITY_NO_HISTORY)
        try {
            mContext.startActivity(intent)
        } catch (ignored: Exception) {
            Toast.makeText(mContext, R.string.there_r_no_apps_for_access_internet, Toast.LENGTH_LONG).show()
        }
    }

    /**
     * ArrayAdapter is backed by licences, so count is 4, and titles must be at least that long for
     * getView to index it.
     */
    private class LicenceAdapter (private val licences: Array<String>, private val licenceDialog: LicenceDialog, private val titles: Array<String>, private val themeColor: Int, context: Context) : ArrayAdapter<String>(context, R.layout.open_source_item,licences) {
        private lateinit var textView: TextView

        /**
         * Together with getItemViewType, this gives every row its own view type. The ListView
         * therefore only hands getView a recycled convertView that was built for that same
         * position.
         */
        override fun getViewTypeCount(): Int {
            return count
        }

        override fun getItemViewType(position: Int): Int {
            return position
        }

        override fun getView(position: Int, convertView: View?, parent: ViewGroup): View {
            var convertView = convertView
            if(convertView == null) {
                convertView = LayoutInflater.from(licenceDialog.mContext).inflate(R.layout.open_source_item, null, false)
            }
            // The single textView field is reused for the title and then for the licence view. It
            // carries nothing between calls.
            textView = convertView!!.findViewById(R.id.open_source_title)
            textView.text = titles[position]
            textView.setTextColor(themeColor)

            textView = convertView.findViewById(R.id.open_source_licence)
            textView.text = licences[position]
            textView.setTextColor(themeColor)

            return convertView
        }
    }

}
