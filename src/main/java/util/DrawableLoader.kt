/*
 * Loads a drawable by resource id, either through an instance holding a context or through the
 * static companion call it delegates to.
 */
package util

import android.content.Context
import android.graphics.drawable.Drawable

/**
 * Loads drawables from the app's resources.
 */
class DrawableLoader(private val context: Context) {
    fun loadDrawable(id: Int): Drawable? = loadIcon(context, id)

    companion object {
        @JvmStatic
        fun loadIcon(context: Context, id: Int): Drawable? = context.getDrawable(id)
    }
}
