package app.gl.dialog

import android.graphics.Color

/**
 * The screen colours of the chosen THEME: 0 is light, any other value dark.
 */
object ThemeHolder {
    @JvmField
    val instance: ThemeHolder = this

    private val light: Boolean
        get() = AppSettings.prefs.getInt("THEME", 0) == 0

    fun getThemeAccentColor(): Int = 0xFF1198E6.toInt()

    fun getThemeBackgroundColor(): Int = if (light) Color.WHITE else Color.BLACK

    fun getThemeTextColor(): Int = if (light) Color.BLACK else Color.WHITE
}
