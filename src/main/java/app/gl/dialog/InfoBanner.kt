/*
 * Shows a short message as an overlay view on a host RelativeLayout and removes it after two
 * seconds. The showText and showTextWithListener methods cancel any pending hide and store a
 * listener. showMessage then sets the text, attaches the overlay if it is detached and posts
 * hideTask on the shared handler. When the task runs, onHideTimeout passes the host and overlay to
 * the stored listener. A repeat call restarts the timer: showing at 0 ms and again at 1500 ms
 * hides the banner at 3500 ms.
 */
package app.gl.dialog

import android.app.Activity
import android.view.View
import android.view.ViewGroup
import android.view.animation.AnimationUtils
import android.widget.RelativeLayout
import android.widget.TextView
import android.widget.Toast
import util.HandlerHolder

class InfoBanner(private val activity: Activity, private val hostView: RelativeLayout, private val infoDialog: ViewGroup) {
    private val durationMs = 2000
    private val handler: android.os.Handler = HandlerHolder.handler
    /**
     * Replaced on every show. When a caller passes its own listener, hide is not called unless
     * that listener calls it.
     */
    private var listener: HideListener? = null
    private val messageView: TextView
    private val hideTask = Runnable { onHideTimeout(this@InfoBanner) }

    interface HideListener {
        fun onHide(hostView: ViewGroup, infoDialog: ViewGroup)
    }

    /**
     * Skipped while the activity is finishing. The fade-out animation starts and the view is
     * removed straight after.
     */
    private fun hide() {
        if (activity.isFinishing) {
            return
        }
        infoDialog.startAnimation(AnimationUtils.loadAnimation(activity, R.anim.fade_out))
        hostView.removeView(infoDialog)
    }

    private fun showMessage(msg: String) {
        messageView.text = msg
        // Only a detached overlay is added and faded in, so a second message while visible just
        // swaps the text.
        if (infoDialog.parent == null) {
            val params = RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT)
            hostView.addView(infoDialog, params)
            infoDialog.startAnimation(AnimationUtils.loadAnimation(activity, R.anim.fade_in))
        }
        // postDelayed returns false when the task cannot be queued, and then the listener is
        // called at once.
        if (!handler.postDelayed(hideTask, durationMs.toLong())) {
            listener!!.onHide(hostView, infoDialog)
        }
    }

    fun showText(msg: String) {
        showTextWithListener(msg, null)
    }

    fun showTextWithListener(msg: String, listener: HideListener?) {
        handler.removeCallbacks(hideTask)
        this.listener = listener ?: object : HideListener {
            override fun onHide(hostView: ViewGroup, infoDialog: ViewGroup) {
                try {
                    hide()
                } catch (e: Exception) {
                    e.printStackTrace()
                }
            }
        }
        // If showing fails, the banner is hidden through the listener and the text appears as a
        // Toast on the UI thread instead.
        try {
            showMessage(msg)
        } catch (e: Exception) {
            this.listener!!.onHide(hostView, infoDialog)
            activity.runOnUiThread { Toast.makeText(activity, msg, Toast.LENGTH_SHORT).show() }
        }
    }

    companion object {
        private fun onHideTimeout(infoBanner: InfoBanner) {
            val listener = infoBanner.listener
            listener!!.onHide(infoBanner.hostView, infoBanner.infoDialog)
        }
    }

    init {
        // The overlay is taken off any current parent. An exception, as when it has no parent, is
        // ignored.
        try {
            (infoDialog.parent as ViewGroup).removeView(infoDialog)
        } catch (e: Exception) {
        }
        messageView = infoDialog.findViewById<View>(R.id.info_alert_msg) as TextView
    }
}
