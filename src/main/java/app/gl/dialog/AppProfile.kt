package app.gl.dialog

import android.os.UserHandle

/**
 * A package in a user profile; a null userId is the own profile.
 */
class AppProfile(val packageName: String, val userId: Long?) {
    val userHandle: UserHandle
        get() = AppSettings.userHandleOf(userId)
}
