/*
 * Builds and at once shows an alert dialog with an icon, a message and one button, and reports the
 * message id to an ActionListener. The constructor picks the icon tint from the message id, sets
 * the texts and wires the button. When given a positive timeout, it also posts timeoutTask on the
 * shared handler. The button removes that task before cancelling and calling back. onTimeOut calls
 * back only while the dialog is still showing, so a dialog that is already closed gets no timeout
 * callback.
 */
package app.gl.dialog

import android.app.AlertDialog
import android.content.Context
import android.content.DialogInterface
import android.graphics.PorterDuff
import android.view.LayoutInflater
import android.view.View
import android.widget.Button
import android.widget.ImageView
import android.widget.TextView
import util.HandlerHolder

class MessageDialog(mContext: Context, icon: Int, msgId: Int, btnTxtId: Int, listener: ActionListener, msgTxt: String?, timeoutInSeconds: Int) {
    private var dialog: AlertDialog? = null
    private val handler: android.os.Handler = HandlerHolder.handler
    private val timeoutTask = Runnable { onTimeOut(this@MessageDialog, listener, msgId) }

    interface ActionListener {
        // Called when the user presses the button or the timeout elapses
        fun onAction(msgId: Int)
    }

    init {
        val builder = AlertDialog.Builder(mContext, AlertDialog.THEME_DEVICE_DEFAULT_LIGHT)
        val inflater = LayoutInflater.from(mContext)
        val mainView = inflater.inflate(R.layout.message_box, null, false)
        builder.setView(mainView)
        (mainView.findViewById<View>(R.id.message_box_img) as ImageView).setImageResource(icon)
        // Warning and error ids get the same tint, and error ids also hide the msg_box_augl_host
        // view. Warning is checked first.
        if (isWarningMessage(msgId)) {
            (mainView.findViewById<View>(R.id.message_box_img) as ImageView).setColorFilter(-0xcfcfd0, PorterDuff.Mode.SRC_ATOP)
        } else if (isErrorMessage(msgId)) {
            (mainView.findViewById<View>(R.id.message_box_img) as ImageView).setColorFilter(-0xcfcfd0, PorterDuff.Mode.SRC_ATOP)
            mainView.findViewById<View>(R.id.msg_box_augl_host).visibility = View.GONE
        }
        // A non-null msgTxt is shown instead of the msgId string, but msgId is still what the
        // listener receives.
        if (msgTxt != null) {
            (mainView.findViewById<View>(R.id.message_box_msg) as TextView).text = msgTxt
        } else {
            (mainView.findViewById<View>(R.id.message_box_msg) as TextView).setText(msgId)
        }
        (mainView.findViewById<View>(R.id.message_box_btn) as Button).setText(btnTxtId)
        mainView.findViewById<View>(R.id.message_box_btn).setOnClickListener {
            // Removing the pending timeout means the handler no longer holds this dialog's task
            // once the user has answered.
            handler.removeCallbacks(timeoutTask)
            dismiss()
            listener.onAction(msgId)
        }
        dismiss()
        dialog = builder.create()
        dialog!!.show()
        // Zero or negative means no automatic close. For example, 5 seconds posts the task 5000 ms
        // later.
        if (timeoutInSeconds > 0) {
            handler.postDelayed(timeoutTask, (timeoutInSeconds * 1000).toLong())
        }
    }

    /**
     * Closes through cancel, so a listener set with setOnDismissListener also runs. Any exception
     * from cancel is ignored.
     */
    fun dismiss() {
        try {
            if (dialog != null) {
                dialog!!.cancel()
            }
        } catch (e: Exception) {
        }
    }

    /**
     * The constructor always creates the dialog, so after construction this setter and
     * setOnDismissListener always reach it.
     */
    fun setCancelable(b: Boolean) {
        if (dialog != null) {
            dialog!!.setCancelable(b)
        }
    }

    fun setOnDismissListener(listener: DialogInterface.OnDismissListener) {
        if (dialog != null) {
            dialog!!.setOnDismissListener(listener)
        }
    }

    /**
     * Ids listed here get the tinted icon and the hidden msg_box_augl_host view in the
     * constructor.
     */
    private fun isErrorMessage(i: Int): Boolean {
        return i == R.string.rstr_error_file_corrupted ||
                i == R.string.bkup_error_file_size_max ||
                i == R.string.rstr_error_file_size_max ||
                i == R.string.rstr_error_valid_version ||
                i == R.string.rstr_error_unknown ||
                i == R.string.bkup_need_storage_permission ||
                i == R.string.bkup_error ||
                i == R.string.rstr_success ||
                i == R.string.bkup_saved_file
    }

    /**
     * Ids listed here only get the tinted icon.
     */
    private fun isWarningMessage(i: Int): Boolean {
        return i == R.string.no_ges_detected_file_empty ||
                i == R.string.no_ges_detected_is_media_mounted ||
                i == R.string.make_a_password_description ||
                i == R.string.free_trial_ends ||
                i == R.string.goto_gesture_list_first
    }

    companion object {
        private fun onTimeOut(messageDialog: MessageDialog, listener: ActionListener, msgId: Int) {
            // The isShowing check skips the callback when the dialog was already closed, for
            // example by a back press while cancelable.
            if (messageDialog.dialog != null && messageDialog.dialog!!.isShowing) {
                messageDialog.dismiss()
                listener.onAction(msgId)
            }
        }
    }
}
