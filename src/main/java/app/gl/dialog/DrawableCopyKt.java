/*
 * Returns a mutable drawable built from the given drawable's constant state; if there is no
 * constant state, a step yields null or anything throws, it returns drawable.mutate() on the
 * original instead.
 */
package app.gl.dialog;

import android.graphics.drawable.Drawable;

public final class DrawableCopyKt {
    public static final Drawable copyDrawable(Drawable drawable) {
        Drawable copy;
        try {
            Drawable.ConstantState constantState = drawable.getConstantState();
            Drawable newDrawable;
            if (constantState == null || (newDrawable = constantState.newDrawable()) == null
                    || (copy = newDrawable.mutate()) == null) {
                copy = drawable.mutate();
            }
        } catch (Exception unused) {
            copy = drawable.mutate();
        }
        return copy;
    }
}
