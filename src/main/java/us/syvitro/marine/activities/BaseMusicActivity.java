/*
 * Builds on BaseActivity's theme and bar handling. onCreate reloads the shared colours, and the
 * protected helpers are thin wrappers over BaseActivity methods. backgroundColor is copied from
 * primaryColor at creation and again in refreshFgColor, and it follows later colour changes only
 * through that method.
 */
package us.syvitro.marine.activities;

import android.graphics.Color;
import android.os.Bundle;

import com.readystatesoftware.systembartint.SystemBarTintManager;

import us.syvitro.activities.BaseActivity;
import us.syvitro.marine.utils.ThemeUtils;

/**
 * Base of the marine screens: loads the theme colours at start-up and offers the bar, toolbar and
 * colour helpers they share.
 */
public abstract class BaseMusicActivity extends BaseActivity {

    /**
     * The colour screen backgrounds are painted with, the theme colour.
     */
    protected int backgroundColor;

    /**
     * The status bar tint. Once the status bar colour is set it is the same manager as tintManager,
     * so only one tint view is added to the window.
     */
    protected SystemBarTintManager statusBarTintManager;

    /**
     * The last scan handed to loadAudioCache, kept so the scanned library stays loaded.
     */
    private Object audioCache;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The static colours keep their defaults until they are read here.
        reloadColors(false);
        // Copied after the reload, so it holds the theme colour just read rather than a default.
        backgroundColor = primaryColor;
    }

    /**
     * Re-applies the base theme; under the custom theme the window shows the custom background.
     */
    protected final void applyTheme(boolean customTheme) {
        applyTheme(this);
        if (customTheme) {
            // Set after the base theme is applied, so the custom background is the one left on the
            // window.
            getWindow().setBackgroundDrawableResource(ThemeUtils.getCustomBackground());
        }
    }

    protected final void updateStatusBarColor() {
        setStatusBarColor(primaryColor);
    }

    protected final void setStatusBarColor(int color) {
        applyStatusBarColor(color);
        // tintManager comes from BaseActivity. While it is null, statusBarTintManager keeps its
        // earlier value.
        if (tintManager != null) {
            statusBarTintManager = tintManager;
        }
    }

    /**
     * Scales the HSV value by 0.9; the result is opaque.
     */
    protected static int darkenColor(int color) {
        float[] hsv = new float[3];
        Color.colorToHSV(color, hsv);
        // For pure red, hue 0 and saturation 1 stay the same, and the value drops from 1.0 to 0.9.
        hsv[2] *= 0.9f;
        return Color.HSVToColor(hsv);
    }

    protected final void initToolbar() {
        initActionBar();
    }

    /**
     * The toolbar without a colour, for screens whose bar fades in over the content.
     */
    protected final void initOverlayToolbar() {
        setupToolbar();
    }

    protected final void setupViews() {
        initActionBar();
    }

    /**
     * Colours the status bar with the first colour and the navigation bar with the second.
     */
    protected final void applyColorScheme(int[] colors) {
        // colors must hold at least two entries, or reading the second one throws.
        setStatusBarColor(colors[0]);
        applyNavigationBarColor(colors[1]);
    }

    /**
     * Reads the theme colours again, e.g. before the activity is rebuilt for a new base theme.
     */
    protected final void refreshFgColor() {
        reloadColors(false);
        backgroundColor = primaryColor;
    }

    protected final <T> void loadAudioCache(T cache) {
        audioCache = cache;
    }
}
