package app.gl.dialog

import android.app.AlertDialog
import android.content.Context
import android.graphics.Bitmap
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.AdapterView
import android.widget.ArrayAdapter
import android.widget.ImageView
import android.widget.ListView
import android.widget.TextView

/**
 * A list of choices, each with its icon, built from list_dialog. A tap closes the dialog and
 * reports the item's index with the key given to the constructor.
 */
class ListDialog(
    context: Context,
    private val listener: ChoiceDialogListener,
    items: Array<String?>,
    icons: IntArray,
    preview: Bitmap?,
    private val key: String
) {
    interface ChoiceDialogListener {
        /**
         * position is the index of the tapped item and whichone the dialog's key.
         */
        fun onItemSelected(dialog: ListDialog, position: Int, whichone: String)

        /**
         * Called when back press or an outside touch closes the dialog, not on dismiss().
         */
        fun onDialogCancelled(dialog: ListDialog)
    }

    private val dialog: AlertDialog

    /**
     * Every item gets the same icon; 0 shows none.
     */
    constructor(context: Context, listener: ChoiceDialogListener, items: Array<String?>, icon: Int, key: String) :
        this(context, listener, items, IntArray(items.size) { icon }, null, key)

    private class ItemAdapter(context: Context, items: Array<String?>, private val icons: IntArray) :
        ArrayAdapter<String?>(context, R.layout.list_dialog_item, items) {
        override fun getView(position: Int, convertView: View?, parent: ViewGroup): View {
            val v = convertView ?: LayoutInflater.from(context).inflate(R.layout.list_dialog_item, parent, false)
            val iconView = v.findViewById<View>(R.id.list_dialog_item_icon) as ImageView
            if (icons[position] != 0) {
                iconView.setImageResource(icons[position])
                iconView.visibility = View.VISIBLE
            } else {
                iconView.visibility = View.GONE
            }
            (v.findViewById<View>(R.id.list_dialog_item_text) as TextView).text = getItem(position)
            return v
        }
    }

    init {
        val builder = AlertDialog.Builder(context, AUGApplication.getThemeStyle())
        val view = LayoutInflater.from(builder.context).inflate(R.layout.list_dialog, null, false)
        val previewView = view.findViewById<View>(R.id.list_dialog_preview) as ImageView
        if (preview != null) {
            previewView.setImageBitmap(preview)
        } else {
            previewView.visibility = View.GONE
        }
        val listView = view.findViewById<View>(R.id.list_dialog_listview) as ListView
        listView.adapter = ItemAdapter(builder.context, items, icons)
        // dismiss, not cancel, so a tap does not also report onDialogCancelled.
        listView.onItemClickListener = AdapterView.OnItemClickListener { _: AdapterView<*>, _: View?, i: Int, _: Long ->
            dialog.dismiss()
            listener.onItemSelected(this, i, key)
        }
        dialog = builder.setView(view)
            .setOnCancelListener { listener.onDialogCancelled(this) }
            .create()
    }

    fun show() {
        dialog.show()
    }

    fun dismiss() {
        dialog.dismiss()
    }
}
