/*
 * Paints a view, and an optional action bar, either with the custom background from ThemeUtils or
 * with one solid colour, so that a screen's body and bar match.
 */
package us.syvitro.marine.utils;

import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.support.v7.app.ActionBar;
import android.view.View;

/**
 * Paints a screen's background view, and its action bar when one is given, with a colour, or with
 * the custom background while that theme is on.
 */
public final class BackgroundUtils {

    /**
     * Under the custom background the action bar turns transparent so the drawable shows through.
     */
    public static void applyBackground(ActionBar actionBar, View view, int color) {
        if (ThemeUtils.isCustomThemeEnabled()) {
            // The custom drawable takes the place of the colour, so color is not used on this
            // branch.
            view.setBackgroundResource(ThemeUtils.getCustomBackground());
            if (actionBar != null) {
                actionBar.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
            }
        } else {
            view.setBackgroundColor(color);
            if (actionBar != null) {
                actionBar.setBackgroundDrawable(new ColorDrawable(color));
            }
        }
    }

    /**
     * Paints the view only; no action bar is touched.
     */
    public static void applyBackground(View view, int color) {
        applyBackground(null, view, color);
    }
}
