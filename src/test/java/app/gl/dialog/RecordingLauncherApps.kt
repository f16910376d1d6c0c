/*
 * Replaces two LauncherApps start calls with a record of each request: "info" or "main", then the
 * short component name and the user id.
 */
package app.gl.dialog

import android.content.ComponentName
import android.content.pm.LauncherApps
import android.graphics.Rect
import android.os.Bundle
import android.os.UserHandle
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.shadows.ShadowLauncherApps

/**
 * Robolectric's LauncherApps shadow, recording the launches and app-info requests it leaves
 * unsupported.
 */
@Implements(LauncherApps::class)
class RecordingLauncherApps : ShadowLauncherApps() {
    @Implementation
    public override fun startAppDetailsActivity(component: ComponentName?, user: UserHandle?, sourceBounds: Rect?, opts: Bundle?) {
        // A null component or user throws at the non-null assertion.
        started += "info ${component!!.flattenToShortString()} ${user!!.identifier}"
    }

    @Implementation
    fun startMainActivity(component: ComponentName?, user: UserHandle?, sourceBounds: Rect?, opts: Bundle?) {
        started += "main ${component!!.flattenToShortString()} ${user!!.identifier}"
    }

    companion object {
        /**
         * Shared by all tests; TestLauncher.reset does not clear it.
         */
        val started = ArrayList<String>()
    }
}
