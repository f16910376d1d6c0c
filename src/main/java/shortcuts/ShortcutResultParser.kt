package shortcuts

import android.content.Context
import android.content.Intent
import android.content.pm.LauncherApps
import android.os.Build
import android.os.Process
import android.os.UserManager
import model.ItemInfo

/**
 * Reads the pinned shortcut that a shortcut config activity returns (Android O and later).
 */
class ShortcutResultParser(private val context: Context) {

    /**
     * Accepts the pin request in data and fills info from its shortcut. Returns null below O, when
     * data holds no valid shortcut request, or when accepting it fails. userId stays null for the
     * own profile.
     */
    fun parse(info: ItemInfo, data: Intent): ItemInfo? {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
            return null
        }
        val launcherApps = context.getSystemService(Context.LAUNCHER_APPS_SERVICE) as LauncherApps
        val request = launcherApps.getPinItemRequest(data) ?: return null
        if (request.requestType != LauncherApps.PinItemRequest.REQUEST_TYPE_SHORTCUT || !request.isValid) {
            return null
        }
        val shortcut = request.shortcutInfo ?: return null
        if (!request.accept()) {
            return null
        }
        info.packageName = shortcut.`package`
        info.label = shortcut.shortLabel?.toString()
        info.shortcutId = shortcut.id
        val user = shortcut.userHandle
        info.userId = if (user == Process.myUserHandle()) {
            null
        } else {
            (context.getSystemService(Context.USER_SERVICE) as UserManager).getSerialNumberForUser(user)
        }
        return info
    }
}
