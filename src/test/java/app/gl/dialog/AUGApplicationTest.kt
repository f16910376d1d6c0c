/*
 * Checks under Robolectric that the running application is AUGApplication and that its companion
 * holds a listening app widget host and the widget manager.
 */
package app.gl.dialog

import android.appwidget.AppWidgetManager
import org.junit.Assert.assertEquals
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class AUGApplicationTest {
    @Test
    fun startMakesTheWidgetHostAndListens() {
        val app = RuntimeEnvironment.getApplication()
        assertTrue(app is AUGApplication)
        // The host must use the APPWIDGET_HOST_ID resource and the application as its context. It
        // must already be listening before any activity runs.
        val host = shadowOf(AUGApplication.companion.widgetHost)
        assertEquals(R.id.APPWIDGET_HOST_ID, host.hostId)
        assertSame(app, host.context)
        assertTrue(host.isListening)
        assertSame(AppWidgetManager.getInstance(app), AUGApplication.companion.widgetManager)
    }
}
