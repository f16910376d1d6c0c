/*
 * Registers the screen, badge and managed-profile receivers held by AppSettings on the
 * application, only while a static flag is unset. unregisterAll removes them along with the
 * LauncherApps package callback.
 */
package app.gl.dialog;

import android.app.Application;
import android.content.Context;
import android.content.IntentFilter;
import android.os.Build;

public final class ReceiverRegistry {
    public static final ReceiverRegistry INSTANCE = new ReceiverRegistry();
    /**
     * Set by registerAll and cleared by unregisterAll, so registerAll after unregisterAll
     * registers the receivers again.
     */
    private static boolean registered;

    private ReceiverRegistry() {
    }

    private final void registerScreenReceiver(Application application) {
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction("android.intent.action.SCREEN_ON");
        application.registerReceiver(AppSettings.instance.getScreenReceiver(), intentFilter);
    }

    private final void registerBadgeReceivers(Application application) {
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction("g.app.gl.al.NOTIFICATION_COUNT");
        intentFilter.addAction("g.app.gl.al.NOTIFICATION_COUNT_REMOVED");
        intentFilter.addAction("android.intent.action.BADGE_COUNT_UPDATE");
        application.registerReceiver(AppSettings.instance.getBadgeReceiver(), intentFilter);
    }

    /**
     * The available, unavailable and unlocked profile actions are added only on API 24 and up.
     */
    private final void registerPackageReceiver(Application application) {
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction("android.intent.action.MANAGED_PROFILE_ADDED");
        intentFilter.addAction("android.intent.action.MANAGED_PROFILE_REMOVED");
        if (Build.VERSION.SDK_INT >= 24) {
            intentFilter.addAction("android.intent.action.MANAGED_PROFILE_AVAILABLE");
            intentFilter.addAction("android.intent.action.MANAGED_PROFILE_UNAVAILABLE");
            intentFilter.addAction("android.intent.action.MANAGED_PROFILE_UNLOCKED");
        }
        application.registerReceiver(AppSettings.instance.getPackageReceiver(), intentFilter);
    }

    /**
     * The flag is set only after all three registrations, so a throw partway leaves it false and a
     * later call starts again from the first receiver.
     */
    public final void registerAll(Application context) {
        if (!registered) {
            registerScreenReceiver(context);
            registerBadgeReceivers(context);
            registerPackageReceiver(context);
            registered = true;
        }
    }

    /**
     * The flag is cleared first, even if unregistering fails. All four calls share one try, so an
     * exception from any of them, such as from a receiver that was not registered, silently skips
     * the calls after it.
     */
    public final void unregisterAll(Context context) {
        registered = false;
        try {
            AppSettings settings = AppSettings.instance;
            context.unregisterReceiver(settings.getScreenReceiver());
            context.unregisterReceiver(settings.getBadgeReceiver());
            context.unregisterReceiver(settings.getPackageReceiver());
            settings.getLauncherApps().unregisterCallback(settings.getPackageCallback());
        } catch (Exception unused) {
        }
    }
}
