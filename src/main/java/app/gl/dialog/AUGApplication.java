/*
 * Sets up process-wide state when the application starts: it initialises preferences, creates a
 * widget host and fetches the system AppWidgetManager, stores both in static fields, and then
 * starts the host listening. Other code reaches the host and manager through the WidgetHolder
 * getters, which throw if called before onCreate has set them. Anything that uses them therefore
 * depends on this Application having been created first. getThemeStyle reads the THEME preference,
 * so it also needs the preferences set up here.
 */
package app.gl.dialog;

import android.app.AlertDialog;
import android.app.Application;
import android.appwidget.AppWidgetManager;
import android.content.Context;

import kotlin.jvm.internal.Intrinsics;

public final class AUGApplication extends Application {

    /**
     * Single accessor object for the widget fields; its private constructor means only this class
     * can create it.
     */
    public static final WidgetHolder companion = new WidgetHolder();

    /**
     * Null until onCreate runs; reading it through companion.getWidgetHost makes an unset value
     * fail with an exception instead of passing null on.
     */
    public static WidgetHost appWidgetHost;
    public static AppWidgetManager appWidgetManager;

    public static final class WidgetHolder {
        private WidgetHolder() {
        }

        public final WidgetHost getWidgetHost() {
            WidgetHost widgetHost = AUGApplication.appWidgetHost;
            if (widgetHost != null) {
                return widgetHost;
            }
            // This call throws, so the return below is never reached and callers get either a host
            // or an exception.
            Intrinsics.throwUninitializedPropertyAccessException("mAppWidgetHost");
            return null;
        }

        public final AppWidgetManager getWidgetManager() {
            AppWidgetManager appWidgetManager = AUGApplication.appWidgetManager;
            if (appWidgetManager != null) {
                return appWidgetManager;
            }
            Intrinsics.throwUninitializedPropertyAccessException("mAppWidgetManager");
            return null;
        }

        public final void setWidgetHost(WidgetHost host) {
            // Rejecting null here means a null field can only mean the setter has not run yet.
            Intrinsics.checkNotNullParameter(host, "<set-?>");
            AUGApplication.appWidgetHost = host;
        }

        public final void setWidgetManager(AppWidgetManager manager) {
            Intrinsics.checkNotNullParameter(manager, "<set-?>");
            AUGApplication.appWidgetManager = manager;
        }
    }

    /**
     * The dialog theme for the THEME preference: light for 0, dark for any other value.
     */
    public static int getThemeStyle() {
        return AppSettings.instance.getPrefs().getInt("THEME", 0) == 0 ? AlertDialog.THEME_DEVICE_DEFAULT_LIGHT : AlertDialog.THEME_DEVICE_DEFAULT_DARK;
    }

    private final void startWidgetListening() {
        try {
            // Failures are logged rather than rethrown, so onCreate still completes even if the
            // host cannot start listening.
            companion.getWidgetHost().startListening();
        } catch (Exception e) {
            ErrorLogger.instance.log(e);
        }
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Every component of the app, whichever starts the process, reads these.
        AppSettings.instance.initPrefs(getApplicationContext());
        WidgetHolder widgetHolder = AUGApplication.companion;
        Context applicationContext = getApplicationContext();
        Intrinsics.checkNotNullExpressionValue(applicationContext, "applicationContext");
        // The host has to be stored before startWidgetListening, which reads it back through the
        // getter.
        widgetHolder.setWidgetHost(new WidgetHost(applicationContext, R.id.APPWIDGET_HOST_ID));

        AppWidgetManager appWidgetManager = AppWidgetManager.getInstance(getApplicationContext());
        Intrinsics.checkNotNullExpressionValue(appWidgetManager, "getInstance(applicationContext)");
        widgetHolder.setWidgetManager(appWidgetManager);

        startWidgetListening();
    }
}
