/*
 * A mutable holder for one shortcut entry: its label, icon, component, grid span and an enabled
 * flag.
 */
package app.gl.dialog;

import android.content.ComponentName;
import android.content.pm.LauncherActivityInfo;
import android.graphics.drawable.Drawable;

public final class WidgetInfo {
    /**
     * PackageLoader sets this only on its API 26 path; on the older path it stays null.
     */
    private LauncherActivityInfo activityInfo;
    private ComponentName componentName;
    /**
     * Defaults to true; PackageLoader sets every item it builds to false.
     */
    private boolean enabled = true;
    private Drawable icon;
    private String label;
    /**
     * The span defaults to 1x1, the same values PackageLoader sets explicitly.
     */
    private int spanX = 1;
    private int spanY = 1;

    public final LauncherActivityInfo getActivityInfo() {
        return this.activityInfo;
    }

    public final int getSpanX() {
        return this.spanX;
    }

    public final int getSpanY() {
        return this.spanY;
    }

    public final Drawable getIcon() {
        return this.icon;
    }

    public final String getLabel() {
        return this.label;
    }

    public final ComponentName getComponentName() {
        return this.componentName;
    }

    public final boolean isEnabled() {
        return this.enabled;
    }

    public final void setActivityInfo(LauncherActivityInfo activityInfo) {
        this.activityInfo = activityInfo;
    }

    public final void setSpanX(int spanX) {
        this.spanX = spanX;
    }

    public final void setSpanY(int spanY) {
        this.spanY = spanY;
    }

    public final void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }

    public final void setIcon(Drawable icon) {
        this.icon = icon;
    }

    public final void setLabel(String label) {
        this.label = label;
    }

    public final void setComponentName(ComponentName componentName) {
        this.componentName = componentName;
    }
}
