/*
 * DEFAULT always answers AppPreferences.BLUE_COLOR; a subclass can override getColor to supply a
 * different colour.
 */
package us.syvitro.util;

/**
 * Where the default theme colour comes from; the letter tiles use it for keys with no stored
 * colour. DEFAULT gives the light theme's default colour.
 */
public class ThemeSource {
    public static final ThemeSource DEFAULT = new ThemeSource();

    public int getColor() {
        return AppPreferences.BLUE_COLOR;
    }
}
