package app.gl.dialog

import android.app.AlertDialog
import android.content.Context
import android.text.InputFilter
import android.view.LayoutInflater
import android.view.View
import android.widget.EditText
import android.widget.TextView

/**
 * Asks for a name in an AlertDialog built from name_input_dialog. name is the field's first
 * text; seed is a message above the field, hidden when null.
 */
class NameInputDialog(
    context: Context,
    private val listener: OnNameSubmitListener,
    name: String,
    title: String,
    seed: String?,
    hint: String?
) {
    interface OnNameSubmitListener {
        /**
         * Returns true to close the dialog; false keeps it open, e.g. after showError.
         */
        fun onSubmit(name: String): Boolean
    }

    private val dialog: AlertDialog
    private val input: EditText

    init {
        val builder = AlertDialog.Builder(context, AUGApplication.getThemeStyle())
        val view = LayoutInflater.from(builder.context).inflate(R.layout.name_input_dialog, null, false)
        (view.findViewById<View>(R.id.name_input_title) as TextView).text = title
        val message = view.findViewById<View>(R.id.name_input_msg) as TextView
        if (seed != null) {
            message.text = seed
        } else {
            message.visibility = View.GONE
        }
        input = view.findViewById<View>(R.id.name_input_field) as EditText
        input.setText(name)
        input.hint = hint
        view.findViewById<View>(R.id.name_input_ok).setOnClickListener {
            if (listener.onSubmit(input.text.toString())) {
                dialog.dismiss()
            }
        }
        view.findViewById<View>(R.id.name_input_cancel).setOnClickListener {
            dialog.cancel()
        }
        dialog = builder.setView(view).create()
    }

    fun show() {
        dialog.show()
    }

    fun dismiss() {
        dialog.dismiss()
    }

    /**
     * Shows message on the field; typing clears it.
     */
    fun showError(message: String) {
        input.error = message
    }

    fun setInputFilters(filters: Array<InputFilter>) {
        input.filters = filters
    }
}
