/*
 * Lists apps that offer shortcut-creation activities, both as WidgetInfo items and as AppDetail
 * entries with one per package. On API 26 and up the lists come from LauncherApps for user handles
 * held in AppSettings, and package names get a per-user prefix from withUserPrefix. Below 26 they
 * come from a PackageManager query for CREATE_SHORTCUT activities. addIfAbsent keeps repeated
 * package names out of the AppDetail lists.
 */
package app.gl.dialog;

import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.LauncherActivityInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.os.Build;
import android.os.UserHandle;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import kotlin.jvm.internal.Intrinsics;

public final class PackageLoader {
    public static final PackageLoader INSTANCE = new PackageLoader();

    private PackageLoader() {
    }

    /**
     * Every item is 1x1 and disabled. On API 26 and up, an entry with a null user key includes
     * every app, while a non-null key drops apps that target below API 26; only this branch sets
     * activityInfo.
     */
    public final List<WidgetInfo> loadShortcutItems(PackageManager packageManager) {
        ArrayList<WidgetInfo> items = new ArrayList<>();
        if (Build.VERSION.SDK_INT >= 26) {
            for (Map.Entry<Long, UserHandle> entry : AppSettings.instance.getUserHandles().entrySet()) {
                List<LauncherActivityInfo> shortcutConfigActivityList = AppSettings.instance.getLauncherApps().getShortcutConfigActivityList(null, entry.getValue());
                for (LauncherActivityInfo launcherActivityInfo : shortcutConfigActivityList) {
                    if (entry.getKey() != null && launcherActivityInfo.getApplicationInfo().targetSdkVersion < 26) {
                        continue;
                    }
                    WidgetInfo widgetInfo = new WidgetInfo();
                    widgetInfo.setLabel(launcherActivityInfo.getLabel().toString());
                    AppSettings settings = AppSettings.instance;
                    String packageName = launcherActivityInfo.getComponentName().getPackageName();
                    String prefixedPackageName = settings.withUserPrefix(packageName, entry.getKey());
                    String className = launcherActivityInfo.getComponentName().getClassName();
                    widgetInfo.setComponentName(new ComponentName(prefixedPackageName, className));
                    widgetInfo.setActivityInfo(launcherActivityInfo);
                    try {
                        // If the badged icon throws or is null, the default activity icon badged
                        // for the same user is used.
                        widgetInfo.setIcon(launcherActivityInfo.getBadgedIcon(0));
                    } catch (Exception unused) {
                    }
                    if (widgetInfo.getIcon() == null) {
                        widgetInfo.setIcon(packageManager.getUserBadgedIcon(packageManager.getDefaultActivityIcon(), entry.getValue()));
                    }
                    widgetInfo.setEnabled(false);
                    widgetInfo.setSpanX(1);
                    widgetInfo.setSpanY(1);
                    items.add(widgetInfo);
                }
            }
        } else {
            // Below API 26 the component name is not prefixed and activityInfo stays null.
            List<ResolveInfo> queryIntentActivities = packageManager.queryIntentActivities(new Intent("android.intent.action.CREATE_SHORTCUT"), 0);
            for (ResolveInfo resolveInfo : queryIntentActivities) {
                ActivityInfo activityInfo = resolveInfo.activityInfo;
                WidgetInfo widgetInfo = new WidgetInfo();
                widgetInfo.setLabel(activityInfo.loadLabel(packageManager).toString());
                widgetInfo.setComponentName(new ComponentName(activityInfo.packageName, activityInfo.name));
                try {
                    // The icon resource is read from the target package; if that throws or gives
                    // null, loadIcon is used.
                    widgetInfo.setIcon(packageManager.getDrawable(activityInfo.packageName, activityInfo.getIconResource(), null));
                } catch (Exception unused) {
                }
                if (widgetInfo.getIcon() == null) {
                    widgetInfo.setIcon(activityInfo.loadIcon(packageManager));
                }
                widgetInfo.setEnabled(false);
                widgetInfo.setSpanX(1);
                widgetInfo.setSpanY(1);
                items.add(widgetInfo);
            }
        }
        return items;
    }

    /**
     * Gives one AppDetail per package among the CREATE_SHORTCUT activities, in query order, with
     * only the package name set. It uses PackageManager on every API level.
     */
    public final List<AppDetail> loadActivityEntries(PackageManager packageManager) {
        ArrayList<AppDetail> entries = new ArrayList<>();
        List<ResolveInfo> queryIntentActivities = packageManager.queryIntentActivities(new Intent("android.intent.action.CREATE_SHORTCUT"), 0);
        for (ResolveInfo resolveInfo : queryIntentActivities) {
            AppDetail appDetail = new AppDetail();
            appDetail.setPackageName(resolveInfo.activityInfo.packageName);
            INSTANCE.addIfAbsent(entries, appDetail);
        }
        return entries;
    }

    /**
     * Returns an empty list below API 26. Unlike loadShortcutItems, it skips apps targeting below
     * API 26 whatever the user. Each entry carries the prefixed package name and userId.
     */
    public final List<AppDetail> loadUserShortcutEntries(UserHandle userHandle, long userId) {
        ArrayList<AppDetail> entries = new ArrayList<>();
        if (Build.VERSION.SDK_INT >= 26) {
            List<LauncherActivityInfo> shortcutConfigActivityList = AppSettings.instance.getLauncherApps().getShortcutConfigActivityList(null, userHandle);
            for (LauncherActivityInfo launcherActivityInfo : shortcutConfigActivityList) {
                if (launcherActivityInfo.getApplicationInfo().targetSdkVersion >= 26) {
                    AppDetail appDetail = new AppDetail();
                    AppSettings settings = AppSettings.instance;
                    String packageName = launcherActivityInfo.getComponentName().getPackageName();
                    appDetail.setPackageName(settings.withUserPrefix(packageName, userId));
                    appDetail.setUserId(userId);
                    INSTANCE.addIfAbsent(entries, appDetail);
                }
            }
        }
        return entries;
    }

    /**
     * A linear scan using null-safe equality on package name. The first entry for a package wins,
     * and building a whole list costs time quadratic in its length.
     */
    private final void addIfAbsent(List<AppDetail> list, AppDetail appDetail) {
        for (AppDetail existing : list) {
            if (Intrinsics.areEqual(existing.getPackageName(), appDetail.getPackageName())) {
                return;
            }
        }
        list.add(appDetail);
    }
}
