/*
 * Typed get and set wrappers over the SharedPreferences in prefs, plus named accessors for theme,
 * accent and base-theme settings. Every accessor checks prefs for null first: setters then do
 * nothing and getters return the given default (0 for getLong). Writes use commit, so each setter
 * blocks until the value is stored.
 */
package us.syvitro.util;

import android.content.SharedPreferences;
import android.util.Log;

public class AppPreferences extends PreferencesBase {

    /**
     * Public and non-final, so any code can change these defaults at run time.
     */
    public static int BLUE_COLOR = 0xFF0000FF;
    public static int CYAN_COLOR = 0xFF00FFFF;
    public static int DARK_THEME_COLOR = 0xFF212121;

    public static boolean isEnabled() {
        return true;
    }

    protected SharedPreferences prefs;

    public final SharedPreferences getPreferences() {
        return prefs;
    }

    public final void setBoolean(String key, Boolean value) {
        if (prefs != null) {
            SharedPreferences.Editor e = prefs.edit();
            e.putBoolean(key, value);
            e.commit();
        }
    }

    public final void setString(String key, String value) {
        if (prefs != null) {
            SharedPreferences.Editor e = prefs.edit();
            e.putString(key, value);
            e.commit();
        }
    }

    /**
     * Fixed at DEFAULT here, so getDefaultThemeColor returns that source's colour.
     */
    private static ThemeSource themeSource = ThemeSource.DEFAULT;

    public static int getDefaultThemeColor() {
        return themeSource.getColor();
    }

    public final void setInt(final String key, final int value) {
        if (prefs != null) {
            SharedPreferences.Editor e = prefs.edit();
            e.putInt(key,value);
            e.commit();
        }
    }

    public final void setLong(String key, long value) {
        if (prefs != null) {
            SharedPreferences.Editor e = prefs.edit();
            e.putLong(key, value);
            e.commit();
        }
    }

    public final long getLong(String key) {
        return prefs == null ? 0 : prefs.getLong(key, 0);
    }

    public final int getInt(String key, int value) {
        return prefs == null ? value : prefs.getInt(key, value);
    }

    protected static int parseIntOrDefault(String value, int def){
        try {
            // A null value also throws NumberFormatException, so null yields def.
            return Integer.parseInt(value);
        } catch (NumberFormatException e) {
            return def;
        }
    }

    public final int getThemeColor(boolean darkTheme) {
        if (darkTheme) {
            // Dark and light themes share the key "theme_color_new" and differ only in the default
            // used when it is unset.
            return getInt("theme_color_new", DARK_THEME_COLOR);
        } else {
            return getInt("theme_color_new", BLUE_COLOR);
        }
    }

    public final boolean isProVersion() {
        return getBoolean2("proversion", false);
    }

    public final String getString2(String key, String value) {
        return prefs == null ? value : prefs.getString(key,value);
    }

    public final boolean getBoolean2(final String key, final Boolean value) {
        return prefs == null ? value : prefs.getBoolean(key, value);
    }

    public final void setThemeColor(int color) {
        setInt("theme_color_new", color);
    }

    public final int getAccentColor() {
        return getInt("accent_color", CYAN_COLOR);
    }

    public final void setAccentColor(int color) {
        setInt("accent_color", color);
    }

    public final int getThemeColorPosition() {
        return getInt("theme_color_position", 2);
    }

    public final void setThemeColorPosition(int pos) {
        setInt("theme_color_position", pos);
    }

    public final int getAccentColorPosition() {
        return getInt("accent_color_position", 5);
    }

    public final void setAccentColorPosition(int pos) {
        setInt("accent_color_position", pos);
    }

    public final int getBaseTheme() {
        int pos;
        try {
            // The base theme is stored as a string. Unset gives 1, and a non-numeric value like
            // "x" is also read as 1.
            pos = Integer.parseInt(getString2("base_theme", "1"));
            Log.e("theme",String.valueOf(pos));
        } catch (NumberFormatException ex) {
            pos = 1;
        }
        return pos;
    }

}
