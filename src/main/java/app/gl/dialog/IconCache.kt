package app.gl.dialog

import android.content.Context
import android.graphics.Bitmap
import android.graphics.Canvas

/**
 * Draws the folder background once, at the launcher's icon size, into AppSettings.folderBitmap,
 * on which FolderIconLoader paints its previews.
 */
class IconCache(context: Context) {
    init {
        val size = (AppSettings.ICON_SIZE * context.resources.displayMetrics.density).toInt()
        val bitmap = Bitmap.createBitmap(size, size, Bitmap.Config.ARGB_8888)
        val folder = context.getDrawable(R.drawable.augl_folder)!!
        folder.setBounds(0, 0, size, size)
        folder.draw(Canvas(bitmap))
        AppSettings.folderBitmap = bitmap
    }
}
