package g.app.gl.widgets

import android.appwidget.AppWidgetProvider

/**
 * The 2x2 clock: its provider xml's initial layout shows the time centred on a round face, and
 * TextClock keeps it current, so there is nothing to update.
 */
class CenterClockWidget : AppWidgetProvider()
