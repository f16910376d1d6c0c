/*
 * Shows a security-question dialog and reports whether the user typed the stored answer. The
 * constructor reads the saved question from the "forgot" table and the expected answer from
 * "forgotans", closes the database, then wires the buttons and shows the dialog at once. The
 * `unanswered` flag is shared by the button handlers and the cancel listener. Only a matching
 * answer clears it, so any way of closing the dialog reports onCancelled unless onAnswered has
 * already fired.
 */
package app.gl.dialog

import android.app.AlertDialog
import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.widget.TextView
import database.AppDatabase
import database.CursorUtils

class ForgotPasswordDialog {
    interface ForgotPasswordListener {
        fun onCancelled()
        fun onAnswered()
    }

    private var dialog: android.app.AlertDialog? = null
    private var unanswered: Boolean = false

    constructor(context: Context, listener: ForgotPasswordListener) {
        AppDatabase.open(context)
        val view = LayoutInflater.from(context).inflate(R.layout.forgot_password, null, false)
        view.findViewById<View>(R.id.forgot_qn).visibility = View.GONE
        view.findViewById<View>(R.id.forgot_custom_qn).visibility = View.GONE
        view.findViewById<View>(R.id.forgot_qn_host).visibility = View.VISIBLE

        unanswered = true

        // A theme value of 0 gives black text and any other value gives white text; the answer
        // hint uses the same colour with 0x90 alpha.
        val theme = AppSettings.prefs.getInt("THEME", 0)
        val textColor = if(theme == 0) 0xFF000000.toInt() else 0xFFFFFFFF.toInt()
        (view.findViewById<View>(R.id.forgot_custom_qn_hint) as TextView).setTextColor(textColor)
        (view.findViewById<View>(R.id.forgot_ans_text) as TextView).setTextColor(textColor)
        (view.findViewById<View>(R.id.forgot_title) as TextView).setTextColor(textColor)
        (view.findViewById<View>(R.id.forgot_ans) as TextView).setTextColor(textColor)
        (view.findViewById<View>(R.id.forgot_ans) as TextView).hint = ""
        (view.findViewById<View>(R.id.forgot_ans) as TextView).setHintTextColor(if (theme == 0) 0x90000000.toInt() else 0x90FFFFFF.toInt())
        (view.findViewById<View>(R.id.forgot_hint) as TextView).setText(R.string.forgot_ans_case_s)

        val qnArray = arrayOf(
            context.getString(R.string.what_is_your_fav_clr),
            context.getString(R.string.your_fav_car),
            context.getString(R.string.your_fav_food),
            context.getString(R.string.your_dob),
            context.getString(R.string.custom_question))

        // Only the first row is read. Column 0 holds the question index and column 1 holds the
        // custom question text.
        var cursor = AppDatabase.getDatabase().rawQuery("SELECT * FROM forgot", null)
        if (CursorUtils.isValid(cursor) && cursor.moveToNext()) {
            val qnNo = cursor.getInt(0)
            // Indexes 0 to 3 pick a built-in question from qnArray; index 4 shows the stored
            // custom text instead of the generic "custom question" string.
            if (qnNo == 4)
            { // custom qn
                var question = cursor.getString(1)
                // The mark is appended only when the text has no "?" anywhere, e.g. "Pet name"
                // becomes "Pet name ?".
                if (!question.contains("?")) {
                    question += " ?"
                }
                (view.findViewById<View>(R.id.forgot_custom_qn_hint) as TextView).text = question
            } else
            {
                (view.findViewById<View>(R.id.forgot_custom_qn_hint) as TextView).setText(
                    qnArray[qnNo])
            }
        } else {
            (view.findViewById<View>(R.id.forgot_custom_qn_hint) as TextView).setText(qnArray[0])
        } // default qn
        cursor.close()

        cursor = AppDatabase.getDatabase().rawQuery("SELECT * FROM forgotans", null)
        // If the table has no row, the expected answer keeps this initial value.
        var forgotAns = ""
        if (CursorUtils.isValid(cursor) && cursor.moveToNext()) {
            forgotAns = cursor.getString(0)
        }
        cursor.close()

        // The database is closed before the dialog appears. The OK handler compares against the
        // captured forgotAns and does no further queries.
        AppDatabase.close()

        view.findViewById<View>(R.id.forgot_cancel).setOnClickListener {
            unanswered = true
            dialog!!.cancel()
        }
        view.findViewById<View>(R.id.forgot_ok).setOnClickListener {
            // String == is exact and case-sensitive after the trim.
            val ansTxt = (view.findViewById<View>(R.id.forgot_ans) as TextView).text.toString().trim()
            if (ansTxt == forgotAns) {
                // onAnswered runs before the flag is cleared and the dialog is cancelled. The
                // cancel listener then sees false and does not also call onCancelled.
                listener.onAnswered()
                unanswered = false
                dialog!!.cancel()
            } else {
                // A wrong answer leaves the dialog open, empties the field and shows the
                // wrong-answer hint in its place.
                unanswered = true
                (view.findViewById<View>(R.id.forgot_ans) as TextView).text = ""
                (view.findViewById<View>(R.id.forgot_ans) as TextView).setHint(
                    R.string.forgot_wrong_ans)
            }
        }

        dialog = AlertDialog.Builder(context, AUGApplication.getThemeStyle())
            .setView(view).create()
        // This listener runs for every cancel: the Cancel button, a correct answer, dismiss(), and
        // a back press or outside touch.
        dialog!!.setOnCancelListener { if (unanswered) listener.onCancelled() }
        dialog!!.show()
    }

    /**
     * dismiss() goes through cancel(), so onCancelled still fires when no correct answer has been
     * given.
     */
    fun dismiss() {
        if (dialog != null) dialog!!.cancel()
    }
}
