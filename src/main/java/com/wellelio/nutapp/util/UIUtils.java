/*
 * View helpers: dp to pixel conversion, a drawable beside a label, and menu icon tinting.
 */
package com.wellelio.nutapp.util;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.util.TypedValue;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.TextView;

public class UIUtils {

    /**
     * Only static helpers; never instantiated.
     */
    private UIUtils() {
    }

    public static float dpToPx(Context context, float dp) {
        // Without a context the system resources are used; at xhdpi (density 2.0), 16dp gives
        // 32px.
        Resources resources = context != null ? context.getResources() : Resources.getSystem();
        return TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp, resources.getDisplayMetrics());
    }

    /**
     * By the system's display metrics, which are the screen's.
     */
    public static float dpToPx(float dp) {
        return dpToPx(null, dp);
    }

    public static float dp2px(float dp) {
        // Same as dpToPx(dp).
        return dpToPx(null, dp);
    }

    /**
     * Puts the drawable before the text (start is true) or after it; 0 removes both. The drawable
     * keeps its own size.
     */
    public static void setCompoundDrawable(TextView view, int drawableRes, boolean start) {
        if (view == null) {
            return;
        }
        // Resource id 0 clears all four relative drawables, top and bottom included.
        if (drawableRes == 0) {
            view.setCompoundDrawablesRelativeWithIntrinsicBounds(0, 0, 0, 0);
        } else if (start) {
            // Relative drawables follow layout direction, so start is the right side in
            // right-to-left layouts.
            view.setCompoundDrawablesRelativeWithIntrinsicBounds(drawableRes, 0, 0, 0);
        } else {
            view.setCompoundDrawablesRelativeWithIntrinsicBounds(0, 0, drawableRes, 0);
        }
    }

    public static void setDrawableStart(TextView view, int drawableRes, boolean start) {
        setCompoundDrawable(view, drawableRes, start);
    }

    public static void setLeftDrawable(TextView view, int drawableRes, boolean start) {
        // Same as setCompoundDrawable, so start still follows layout direction.
        setCompoundDrawable(view, drawableRes, start);
    }

    public static void setButtonIcon(TextView button, int drawableRes, boolean start) {
        setCompoundDrawable(button, drawableRes, start);
    }

    public static void tintMenuItem(Menu menu, int index, int color) {
        // An index outside the menu is ignored instead of letting getItem throw.
        if (menu == null || index < 0 || index >= menu.size()) {
            return;
        }
        MenuItem item = menu.getItem(index);
        Drawable icon = item.getIcon();
        if (icon != null) {
            // Mutating first keeps the tint off other drawables loaded from the same icon
            // resource.
            icon = icon.mutate();
            // SRC_IN keeps the icon's shape and alpha and paints it in the given colour.
            icon.setColorFilter(color, PorterDuff.Mode.SRC_IN);
            item.setIcon(icon);
        }
    }
}
