package app.gl.dialog

import android.appwidget.AppWidgetHost
import android.content.Context

/**
 * The app's widget host; AUGApplication makes the one instance.
 */
class WidgetHost(context: Context, hostId: Int) : AppWidgetHost(context, hostId)
