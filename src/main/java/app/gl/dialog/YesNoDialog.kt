/*
 * Builds a two-button dialog and reports the user's yes/no choice to a YesNoListener along with
 * the caller's `which` tag. All three constructors inflate the same layout. The first uses a
 * white, light-theme look and picks button labels from `which`. The other two take colours from
 * SharedPreferences keys, and the third also sets the title and message. No constructor shows the
 * dialog, so the caller must call show(). Each button cancels the dialog before calling onResult,
 * which receives this instance so one listener can tell several dialogs apart.
 */
package app.gl.dialog

import android.app.AlertDialog
import android.content.Context
import android.content.SharedPreferences
import android.graphics.Color
import android.view.LayoutInflater
import android.view.View
import android.widget.Button
import android.widget.TextView

class YesNoDialog {
    interface YesNoListener {
        fun onResult(dialog: YesNoDialog, ok: Boolean, which: String)
    }

    private var dialog: android.app.AlertDialog? = null
    private val listener: YesNoListener

    /**
     * Note the argument order, msg before title; the third constructor takes title before msg.
     */
    constructor(context: Context, listen: YesNoListener, msg: String, title: String, which: String) {
        this.listener = listen
        val view = LayoutInflater.from(context)
            .inflate(R.layout.yes_no_alert_dialog, null, false)
        view.setBackgroundColor(Color.WHITE)

        (view.findViewById<View>(R.id.yes_no_alert_msg) as TextView).text = msg
        (view.findViewById<View>(R.id.yes_no_alert_title) as TextView).text = title

        val okBtn = view.findViewById<View>(R.id.yes_no_alert_ok) as Button
        val cancelBtn = view.findViewById<View>(R.id.yes_no_alert_cancel) as Button
        // Informational tags get a "got it" label and lose the Cancel button, leaving a single
        // choice. Any tag not listed falls through to the "give permission" label.
        when (which) {
            "wallpaper_exit", "unread", "clear_data", "widget_picker", "wallpaper_not_exit" -> {
                okBtn.setText(R.string.got_it)
                cancelBtn.visibility = View.GONE
            }
            "accessibility" -> {
                okBtn.setText(R.string.enable)
            }
            "admin_approve" -> {
                okBtn.setText(R.string.activate)
            }
            "set_passwords", "make_password" -> {
                okBtn.setText(R.string.set_password)
            }
            "free_trial" -> {
                okBtn.setText(R.string.goto_gesture_list)
            }
            else -> {
                // "no_usage_stats", "wallpaper_permission", "no_draw_overlay",
                // "wallpaper_permission_allow"
                okBtn.setText(R.string.give_permission)
            }
        }
        // The Cancel label defaults here, and the tags below replace it with "exit". For the
        // informational tags the button is already hidden, so this has no effect for them.
        cancelBtn.setText(R.string.alert_dia_name_cancel)
        when (which) {
            "no_usage_stats", "wallpaper_permission", "set_passwords",
            "no_draw_overlay", "wallpaper_permission_allow" ->
                cancelBtn.setText(R.string.exit)
        }

        // The dialog is already cancelled when onResult runs. The listener therefore gets ok =
        // true here and ok = false from the Cancel button.
        okBtn.setOnClickListener {
            dialog!!.cancel()
            listener.onResult(this, true, which)
        }
        cancelBtn.setOnClickListener {
            dialog!!.cancel()
            listener.onResult(this, false, which)
        }

        if (dialog != null) {
            dialog!!.cancel()
        }

        // Unlike the other two constructors, this one forces the device-default light theme
        // instead of the context's theme.
        dialog = AlertDialog.Builder(context, AlertDialog.THEME_DEVICE_DEFAULT_LIGHT)
            .setView(view).create()
    }

    /**
     * This constructor sets neither message nor title text, so the layout's own text stays. The
     * button labels also stay as the layout has them, whatever `which` is.
     */
    constructor(context: Context, listen: YesNoListener, which: String, sp: SharedPreferences) {
        this.listener = listen
        val view = LayoutInflater.from(context)
            .inflate(R.layout.yes_no_alert_dialog, null, false)

        // Each colour falls back to the default shown when its key is absent: black text, blue
        // buttons, orange title and white background.
        val textColor = sp.getInt("DALERTTXTCLR", Color.BLACK)
        val buttonColor = sp.getInt("DALERTBTNCLR", 0xFF1198E6.toInt())
        val titleColor = sp.getInt("DALERTTITLECLR", 0xFFFF8000.toInt())
        view.setBackgroundColor(sp.getInt("DALERTBKCLR", Color.WHITE))

        (view.findViewById<View>(R.id.yes_no_alert_msg) as TextView).setTextColor(textColor)
        (view.findViewById<View>(R.id.yes_no_alert_title) as TextView).setTextColor(titleColor)

        (view.findViewById<View>(R.id.yes_no_alert_ok) as Button).setTextColor(buttonColor)
        (view.findViewById<View>(R.id.yes_no_alert_cancel) as Button).setTextColor(buttonColor)

        view.findViewById<View>(R.id.yes_no_alert_ok).setOnClickListener {
            dialog!!.cancel()
            listener.onResult(this, true, which)
        }
        view.findViewById<View>(R.id.yes_no_alert_cancel).setOnClickListener {
            dialog!!.cancel()
            listener.onResult(this, false, which)
        }

        if (dialog != null) {
            dialog!!.cancel()
        }

        dialog = AlertDialog.Builder(context)
            .setView(view).create()
    }

    /**
     * Same styling as the previous constructor, plus the title and message text; title comes
     * before msg here.
     */
    constructor(
        context: Context, listen: YesNoListener, title: String, msg: String,
        which: String, sp: SharedPreferences) {
        this.listener = listen

        val view = LayoutInflater.from(context)
            .inflate(R.layout.yes_no_alert_dialog, null, false)

        val textColor = sp.getInt("DALERTTXTCLR", Color.BLACK)
        val buttonColor = sp.getInt("DALERTBTNCLR", 0xFF1198E6.toInt())
        val titleColor = sp.getInt("DALERTTITLECLR", 0xFFFF8000.toInt())
        view.setBackgroundColor(sp.getInt("DALERTBKCLR", Color.WHITE))

        (view.findViewById<View>(R.id.yes_no_alert_msg) as TextView).setTextColor(textColor)
        (view.findViewById<View>(R.id.yes_no_alert_msg) as TextView).text = msg
        (view.findViewById<View>(R.id.yes_no_alert_title) as TextView).text = title
        (view.findViewById<View>(R.id.yes_no_alert_title) as TextView).setTextColor(titleColor)

        (view.findViewById<View>(R.id.yes_no_alert_ok) as Button).setTextColor(buttonColor)
        (view.findViewById<View>(R.id.yes_no_alert_cancel) as Button).setTextColor(buttonColor)

        view.findViewById<View>(R.id.yes_no_alert_ok).setOnClickListener {
            dialog!!.cancel()
            listener.onResult(this, true, which)
        }
        view.findViewById<View>(R.id.yes_no_alert_cancel).setOnClickListener {
            dialog!!.cancel()
            listener.onResult(this, false, which)
        }

        if (dialog != null) {
            dialog!!.cancel()
        }

        dialog = AlertDialog.Builder(context)
            .setView(view).create()
    }

    /**
     * No cancel listener is set, so closing through dismiss(), a back press or an outside touch
     * calls no onResult.
     */
    fun dismiss() {
        dialog!!.cancel()
    }

    /**
     * Passing false stops back presses and outside touches from closing the dialog, leaving the
     * two buttons as the only way to close it.
     */
    fun setCancelable(cancelable: Boolean) {
        dialog!!.setCancelable(cancelable)
    }

    fun show() {
        dialog!!.show()
    }
}
