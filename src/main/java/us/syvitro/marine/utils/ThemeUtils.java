/*
 * Answers theme questions from two sources: the custom_background and tinted_navigation_bar
 * settings, and the colours and dark flag held statically on BaseActivity. Most of the flags come
 * down to whether a custom background id is stored, so that one setting switches all of them
 * together.
 */
package us.syvitro.marine.utils;

import us.syvitro.activities.BaseActivity;
import us.syvitro.util.AppSettings;

/**
 * Theme questions asked without a context. The settings instance they read is created by every
 * BaseActivity.onCreate, before any of these run.
 */
public final class ThemeUtils {

    private static AppSettings settings() {
        return AppSettings.getInstance(null);
    }

    /**
     * The drawable id of the custom background chosen in ThemeDrawableActivity, 0 for none.
     */
    public static int getCustomBackground() {
        return settings().getInt("custom_background", 0);
    }

    /**
     * True while a custom background is set; the screens then show it behind transparent rows.
     */
    public static boolean isCustomThemeEnabled() {
        return getCustomBackground() != 0;
    }

    /**
     * isTransparentTheme, isTranslucentTheme and shouldClearBackground all give the same answer as
     * isCustomThemeEnabled.
     */
    public static boolean isTransparentTheme() {
        return isCustomThemeEnabled();
    }

    public static boolean isTranslucentTheme() {
        return isCustomThemeEnabled();
    }

    public static boolean shouldClearBackground() {
        return isCustomThemeEnabled();
    }

    /**
     * Under the custom background the drawer takes the theme colour and its rows stay transparent.
     */
    public static boolean isColoredDrawer() {
        return isCustomThemeEnabled();
    }

    public static boolean isDarkMode() {
        return BaseActivity.isDarkTheme();
    }

    public static boolean isTinted() {
        // Defaults to true when the key has never been stored.
        return settings().getBoolean2("tinted_navigation_bar", true);
    }

    public static int getPrimaryColor() {
        return BaseActivity.primaryColor;
    }

    /**
     * The bar colours: the theme colour, then the accent colour.
     */
    public static int[] getColorScheme() {
        // A new array is made on each call, so callers may change it.
        return new int[]{BaseActivity.primaryColor, BaseActivity.accentColor};
    }
}
