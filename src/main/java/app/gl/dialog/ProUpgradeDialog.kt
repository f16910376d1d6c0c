/*
 * Shows a two-button dialog that offers the upgrade. It is built from the yes_no_alert_dialog
 * layout, with colours read from AppSettings.prefs. The constructor styles and shows the dialog at
 * once. The confirm button cancels it and calls openProStore, while the cancel button only cancels
 * it. openProStore first tries an intent for the store app and falls back to the store's web page
 * when no activity can handle it.
 */
package app.gl.dialog

import android.app.AlertDialog
import android.content.ActivityNotFoundException
import android.content.Context
import android.content.Intent
import android.graphics.Color
import android.net.Uri
import android.util.TypedValue
import android.view.LayoutInflater
import android.view.View
import android.widget.Button
import android.widget.TextView

/**
 * Upgrade from augl to augl pro
 */
class ProUpgradeDialog {
    /**
     * Kept so that openProStore can start the store activity after the constructor has returned.
     */
    private val context: Context
    /**
     * Assigned after the click listeners are set, but those run only once the dialog is shown, so
     * dialog is set by then.
     */
    private var dialog: AlertDialog? = null

    constructor(context: Context) {
        this.context = context
        val builder = AlertDialog.Builder(context)
        val inflater = LayoutInflater.from(context)
        val mainView = inflater.inflate(R.layout.yes_no_alert_dialog, null, false)
        val settings = AppSettings
        // Each of the four colours falls back to its default when no value is stored.
        val textClr = settings.prefs.getInt("DALERTTXTCLR", Color.BLACK)
        val btnClr = settings.prefs.getInt("DALERTBTNCLR", -0xee671a)
        val titleClr = settings.prefs.getInt("DALERTTITLECLR", -0x8000)
        val bkClr = settings.prefs.getInt("DALERTBKCLR", Color.WHITE)
        mainView.setBackgroundColor(bkClr)
        (mainView.findViewById<View>(R.id.yes_no_alert_msg) as TextView).setTextColor(textClr)
        (mainView.findViewById<View>(R.id.yes_no_alert_msg) as TextView).setText(R.string.augl_pro)
        (mainView.findViewById<View>(R.id.yes_no_alert_msg) as TextView).setTextSize(TypedValue.COMPLEX_UNIT_DIP, 14f)
        (mainView.findViewById<View>(R.id.yes_no_alert_title) as TextView).setText(R.string.aug_l_pro)
        (mainView.findViewById<View>(R.id.yes_no_alert_title) as TextView).setTextColor(titleClr)
        (mainView.findViewById<View>(R.id.yes_no_alert_ok) as Button).setTextColor(btnClr)
        (mainView.findViewById<View>(R.id.yes_no_alert_ok) as Button).setText(R.string.upgrade)
        (mainView.findViewById<View>(R.id.yes_no_alert_cancel) as Button).setText(R.string.alert_dia_name_cancel)
        (mainView.findViewById<View>(R.id.yes_no_alert_cancel) as Button).setTextColor(btnClr)
        mainView.findViewById<View>(R.id.yes_no_alert_ok).setOnClickListener {
            dialog?.cancel()
            openProStore()
        }
        mainView.findViewById<View>(R.id.yes_no_alert_cancel).setOnClickListener { dialog?.cancel() }
        builder.setView(mainView)
        dialog = builder.create()
        dialog?.show()
    }

    private fun openProStore() {
        val intent = Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=g.app.augl.auglpro"))
        // NO_HISTORY keeps the store screen out of the back stack once the user leaves it.
        // NEW_DOCUMENT with MULTIPLE_TASK opens it in its own task.
        intent.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY or Intent.FLAG_ACTIVITY_NEW_DOCUMENT or Intent.FLAG_ACTIVITY_MULTIPLE_TASK)
        try {
            context.startActivity(intent)
        } catch (e: ActivityNotFoundException) {
            // The fallback intent carries none of the flags added above.
            context.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse("http://play.google.com/store/apps/details?id=g.app.augl.auglpro")))
        }
    }
}
