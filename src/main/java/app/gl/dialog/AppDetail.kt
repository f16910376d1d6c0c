package app.gl.dialog

import android.graphics.drawable.Drawable

/**
 * An app, folder or shortcut entry. key defaults to the package name; apps of another profile
 * are keyed "#<userId>$<package>". icon holds a stored icon blob, drawable the live picture.
 */
class AppDetail {
    var id = 0
    var key: String? = null
        get() = field ?: packageName
    var packageName: String? = null
    var className: String? = null
    var type: String? = null
    var label: String? = null
    var icon: ByteArray? = null
    var drawable: Drawable? = null
    var userId: Long? = null
    val isWorkProfile: Boolean
        get() = userId != null
    var isDisabled = false
    var isFolder = false
    var hidden = false
    var visible = false
    var drawerTag: String? = null
}
