package app.gl.dialog

import android.util.Log

/**
 * Logs exceptions that are caught and not rethrown.
 */
object ErrorLogger {
    @JvmField
    val instance: ErrorLogger = this

    fun log(e: Throwable) {
        Log.e("ErrorLogger", e.toString(), e)
    }
}
