package util

import android.os.Handler
import android.os.Looper

/**
 * The main thread's handler, shared by everything that posts UI work.
 */
object HandlerHolder {
    @JvmField
    val instance: HandlerHolder = this

    val handler: Handler = Handler(Looper.getMainLooper())
}
