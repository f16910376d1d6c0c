/*
 * Finds the device admin receiver that the manifest declares for ACTION_DEVICE_ADMIN_ENABLED, then
 * checks its bind permission, its policy metadata and the warning it returns when disabling is
 * requested.
 */
package app.gl.dialog

import android.app.admin.DeviceAdminReceiver
import android.content.Intent
import android.content.pm.PackageManager
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class AdminReceiverTest {
    @Test
    fun theManifestsDeviceAdminWarnsWithTheDeactivateText() {
        val context = TestLauncher.context
        val found = context.packageManager.queryBroadcastReceivers(
            Intent(DeviceAdminReceiver.ACTION_DEVICE_ADMIN_ENABLED).setPackage(context.packageName), PackageManager.GET_META_DATA)
        // single() fails if the package declares no such receiver or more than one.
        val receiver = found.single().activityInfo
        assertEquals("android.permission.BIND_DEVICE_ADMIN", receiver.permission)
        assertEquals(R.xml.device_admin, receiver.metaData.getInt(DeviceAdminReceiver.DEVICE_ADMIN_META_DATA))

        // The receiver is built by reflection from the manifest's class name, so that class needs
        // a no-argument constructor.
        val admin = Class.forName(receiver.name).getDeclaredConstructor().newInstance() as DeviceAdminReceiver
        assertEquals(context.getString(R.string.deactivate_admin), admin.onDisableRequested(context, Intent()))
    }
}
