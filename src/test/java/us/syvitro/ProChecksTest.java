/*
 * Runs the app once without and once with the "proversion" setting and checks each free-only or
 * pro-only feature: banner requests counted by a shadow, the colour picker's dialog class, the
 * play-store button on the backgrounds screen, and settings that read false without pro. start
 * launches MainActivity and opens the theme colour picker; backgrounds then goes on to the custom
 * background screen.
 */
package us.syvitro;

import android.content.Context;
import android.content.Intent;
import android.view.View;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.musicplayers.musicplayers.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowView;

import us.syvitro.marine.activities.MainActivity;
import us.syvitro.marine.activities.SettingsActivity;
import us.syvitro.marine.activities.ThemeDrawableActivity;
import us.syvitro.util.AppSettings;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static us.syvitro.marine.activities.SettingsActivityTest.click;

/**
 * The upsells (banner, pro colour picker, buy buttons) show only without "proversion", and the
 * pro-only extras only with it. Nothing in the app sets it: each side is set here explicitly.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = ProChecksTest.CountingAdView.class, instrumentedPackages = "com.google.android.gms.ads")
public class ProChecksTest {

    /** Counts the banner requests the library makes of the ads stand-in. */
    @Implements(value = AdView.class, isInAndroidSdk = false)
    public static class CountingAdView extends ShadowView {
        /**
         * Static, so it outlives a test; start resets it before each launch.
         */
        static int requests;

        @Implementation
        protected void loadAd(AdRequest request) {
            // Only counts; no ad is loaded.
            requests++;
        }
    }

    private MainActivity main;
    private SettingsActivity settings;

    private void start(boolean pro) {
        CountingAdView.requests = 0;
        Context app = TestLibrary.setUp();
        if (pro) {
            // Set before the activities are launched; the free run leaves the key unset.
            AppSettings.getInstance(app).setBoolean("proversion", true);
        }
        main = us.syvitro.marine.activities.SettingsActivityTest.launchMain(app);
        settings = us.syvitro.marine.activities.SettingsActivityTest.openSettings(main);
        click(settings, "theme");
        // Opening theme_color shows the picker dialog that picker() looks up by its tag.
        click(settings, "theme_color");
    }

    private String picker() {
        return settings.getSupportFragmentManager().findFragmentByTag("COLOR_SELECTOR").getClass().getSimpleName();
    }

    /**
     * Leaves the theme screen, opens look_feel and custom_background, then builds the activity
     * that click started from its recorded intent, so the button is read on a real
     * ThemeDrawableActivity.
     */
    private View backgrounds() {
        settings.onBackPressed();
        TestLibrary.settle();
        click(settings, "look_feel");
        click(settings, "custom_background");
        ThemeDrawableActivity drawables = Robolectric.buildActivity(ThemeDrawableActivity.class,
                shadowOf(settings).getNextStartedActivity()).setup().get();
        TestLibrary.settle();
        return drawables.findViewById(R.id.btn_play_store);
    }

    @Test
    public void freeUsersGetTheUpsellsAndNoProExtras() {
        start(false);
        // One launch of MainActivity makes exactly one banner request when not pro.
        assertEquals(1, CountingAdView.requests);
        assertEquals("ProColorSelectorDialog", picker());
        View buy = backgrounds();
        assertEquals(View.VISIBLE, buy.getVisibility());
        buy.performClick();
        Intent store = shadowOf((android.app.Activity) buy.getContext()).getNextStartedActivity();
        // The buy button opens the store page for the pro package name.
        assertEquals("market://details?id=" + main.getString(R.string.pro_package_name), store.getDataString());

        AppSettings settings = AppSettings.getInstance(main);
        assertEquals(View.GONE, main.findViewById(R.id.txt_extra_info).getVisibility());
        settings.setBoolean("cross_fade", true);
        // Storing cross_fade as true is not enough: without pro, isCrossFade still reads false.
        assertFalse(settings.isCrossFade());
        assertFalse(settings.isShowTotalTracks());
        // The free run never writes the key at all.
        assertFalse(settings.getPreferences().contains("proversion"));
    }

    @Test
    public void proUsersGetTheExtrasAndNoUpsells() {
        start(true);
        // Pro users trigger no banner request at all.
        assertEquals(0, CountingAdView.requests);
        assertEquals("ColorSelectorDialog", picker());
        // The buy button is hidden rather than absent.
        assertEquals(View.GONE, backgrounds().getVisibility());

        AppSettings settings = AppSettings.getInstance(main);
        assertEquals(View.VISIBLE, main.findViewById(R.id.txt_extra_info).getVisibility());
        settings.setBoolean("cross_fade", true);
        assertTrue(settings.isCrossFade());
        assertTrue(settings.isShowTotalTracks());
    }
}
