package g.app.gl.widgets

import android.appwidget.AppWidgetProvider

/**
 * The 4x2 clock: its provider xml's initial layout shows the time with the date beside it, and
 * TextClock keeps both current, so there is nothing to update.
 */
class SideClockWidget : AppWidgetProvider()
