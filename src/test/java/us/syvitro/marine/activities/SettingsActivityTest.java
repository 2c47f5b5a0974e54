/*
 * Opens SettingsActivity from MainActivity's drawer and checks the preference screens, how they
 * are navigated, and what a changed setting does to the running app. The static helpers are shared
 * with other tests: startMain builds MainActivity on the test library, and openSettings follows
 * the drawer to settings. click and count act on a preference list or on a library tab. Since some
 * settings recreate MainActivity, lifecycle callbacks track it in latest, so main() returns the
 * instance created last. A screen is described by its toolbar title followed by the keys of its
 * top-level preferences.
 */
package us.syvitro.marine.activities;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.preference.Preference;
import android.preference.PreferenceGroup;
import android.preference.PreferenceManager;
import android.support.v4.app.Fragment;
import android.support.v4.preference.PreferenceFragment;
import android.support.v4.view.ViewPager;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.ListView;

import com.musicplayers.musicplayers.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenuItem;

import us.syvitro.TestLibrary;
import us.syvitro.marine.service.MusicServiceTest;
import us.syvitro.marine.utils.PlaybackController;
import us.syvitro.util.MusicQuery;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class SettingsActivityTest {

    /**
     * Set by the lifecycle callback whenever a MainActivity is created. It is static so other test
     * classes can reach it.
     */
    private static MainActivity latest;

    /**
     * The library, as MainActivity shows it; recreate() replaces the instance. The screens' defaults
     * are written first, as after an earlier visit, so that opening a screen changes no setting.
     */
    public static MainActivity startMain() {
        return launchMain(TestLibrary.setUp());
    }

    public static MainActivity launchMain(Context app) {
        // readAgain true applies every default even if defaults were written before, while values
        // already stored are kept.
        for (int xml : new int[]{R.xml.general_settings, R.xml.theme_setting, R.xml.look_feel_settings,
                R.xml.display_settings, R.xml.audio_settings}) {
            PreferenceManager.setDefaultValues(app, xml, true);
        }
        ((Application) app).registerActivityLifecycleCallbacks(new Application.ActivityLifecycleCallbacks() {
            public void onActivityCreated(Activity a, Bundle b) {
                if (a instanceof MainActivity) latest = (MainActivity) a;
            }
            public void onActivityStarted(Activity a) { }
            public void onActivityResumed(Activity a) { }
            public void onActivityPaused(Activity a) { }
            public void onActivityStopped(Activity a) { }
            public void onActivitySaveInstanceState(Activity a, Bundle b) { }
            public void onActivityDestroyed(Activity a) { }
        });
        Robolectric.buildActivity(MainActivity.class).setup();
        TestLibrary.settle();
        // Returns the instance the callback recorded, which is the one just built.
        return latest;
    }

    public static MainActivity main() {
        return latest;
    }

    /** Settings from the drawer's fourth row. */
    public static SettingsActivity openSettings(MainActivity main) {
        ListView drawer = (ListView) main.getSupportFragmentManager().findFragmentById(R.id.navigation_drawer).getView();
        // Row 4 starts SettingsActivity, and the activity is built from that very intent, so it
        // gets whatever extras the drawer set.
        drawer.performItemClick(drawer.getChildAt(4), 4, 4);
        SettingsActivity settings = Robolectric.buildActivity(SettingsActivity.class,
                shadowOf(main).getNextStartedActivity()).setup().get();
        TestLibrary.settle();
        return settings;
    }

    public static Fragment screen(AppCompatActivity activity) {
        return activity.getSupportFragmentManager().findFragmentById(R.id.container);
    }

    /** Taps the row of the preference with this key on the screen shown. */
    public static void click(AppCompatActivity activity, String key) {
        // The fragment's root view is the preference ListView. Items are matched by key and
        // clicked with a freshly made row view. A key that exists only on a sub-screen is not
        // found here and fails with an AssertionError.
        ListView list = (ListView) screen(activity).getView();
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            Object item = list.getAdapter().getItem(i);
            if (item instanceof Preference && key.equals(((Preference) item).getKey())) {
                list.performItemClick(list.getAdapter().getView(i, null, list), i, i);
                TestLibrary.settle();
                return;
            }
        }
        throw new AssertionError("no preference " + key);
    }

    /**
     * Works like MainActivityTest's tab helper but reads the adapter's item count, so rows off
     * screen are counted too.
     */
    public static int count(ViewPager pager, String tab) {
        for (int i = 0; i < pager.getAdapter().getCount(); i++) {
            if (tab.equals(pager.getAdapter().getPageTitle(i).toString())) {
                pager.setCurrentItem(i);
                TestLibrary.settle();
                Fragment page = (Fragment) pager.getAdapter().instantiateItem(pager, i);
                return ((RecyclerView) page.getView().findViewById(R.id.songslist)).getAdapter().getItemCount();
            }
        }
        throw new AssertionError("no tab " + tab);
    }

    private SettingsActivity settings;

    @Before
    public void setUp() {
        settings = openSettings(startMain());
    }

    private String shown() {
        PreferenceGroup group = ((PreferenceFragment) screen(settings)).getPreferenceScreen();
        StringBuilder keys = new StringBuilder(
                ((Toolbar) settings.findViewById(R.id.toolbar_actionbar)).getTitle() + ":");
        // getPreference lists only direct children, so a nested group shows as its own key.
        for (int i = 0; i < group.getPreferenceCount(); i++) {
            keys.append(' ').append(group.getPreference(i).getKey());
        }
        return keys.toString();
    }

    @Test
    public void eachScreenHoldsTheKeysTheCodeReadsAndBackReturnsToTheList() {
        String root = shown();
        assertEquals("Settings: general theme look_feel display audio album_art headset_bluetooth gesture"
                + " scrobbling blacklist excluded about", root);
        String[] screens = {
                "general", "General: default_page show_all_audio shake flip_to_pause",
                "theme", "Theme: base_theme theme_color accent_color tinted_navigation_bar",
                "look_feel", "Look and feel: tinted_status_bar solid_action_bar use_muted_color show_divider"
                        + " choose_tab custom_background",
                "display", "Display: keep_screen_on show_seekbar_thumb show_extra_info show_total_tracks"
                        + " launch_player_view pause_on_scroll",
                "audio", "Audio: cross_fade cross_fade_duration gapless stop_after_each_song play_random"
                        + " pause_on_focus_lost ignore_other_apps pause_on_phone_call resume_after_phone_call"
                        + " high_priority_mode service_timeout previous",
                "album_art", "Album art: load_album_art prefer_embedded prefer_online download_missing_artwork"
                        + " download_missing_artist_images only_on_wifi letter_placeholder crop_album_art"
                        + " album_art_color_player artwork_service_url",
                "headset_bluetooth", "Headset and Bluetooth: obey_headset pause_on_disconnect resume_on_connect"
                        + " pause_on_bluetooth_disconnect single_press double_press triple_press enable_lockscreen",
                "gesture", "Gestures: left_to_right right_to_left top_to_bottom bottom_to_top swipe_gesture"
                        + " swipe_gesture_right",
                "scrobbling", "Scrobbling: support_plugin"};
        // The array holds pairs of key and expected text, so the loop steps by 2. i % 4 alternates
        // the way out: general (i 0) leaves with back, theme (i 2) with the up arrow, look_feel (i
        // 4) with back again.
        for (int i = 0; i < screens.length; i += 2) {
            click(settings, screens[i]);
            assertEquals(screens[i + 1], shown());
            // Hardware back and the toolbar's up arrow both return to the list
            if (i % 4 == 0) {
                settings.onBackPressed();
            } else {
                settings.onOptionsItemSelected(new RoboMenuItem(android.R.id.home));
            }
            TestLibrary.settle();
            assertEquals(root, shown());
        }
        // Leaving a sub-screen must not finish the activity.
        assertFalse(settings.isFinishing());

        click(settings, "blacklist");
        // Both rows open ExcludedPathActivity and differ only in the type extra, 0 and 1. The -1
        // default is returned if the extra is absent.
        Intent blacklist = shadowOf(settings).getNextStartedActivity();
        click(settings, "excluded");
        Intent excluded = shadowOf(settings).getNextStartedActivity();
        assertEquals(ExcludedPathActivity.class.getName(), blacklist.getComponent().getClassName());
        assertEquals(0, blacklist.getIntExtra("type", -1));
        assertEquals(ExcludedPathActivity.class.getName(), excluded.getComponent().getClassName());
        assertEquals(1, excluded.getIntExtra("type", -1));
        assertFalse(((PreferenceFragment) screen(settings)).getPreferenceScreen().findPreference("about").isSelectable());

        // Up from the root list finishes the activity.
        settings.onOptionsItemSelected(new RoboMenuItem(android.R.id.home));
        assertTrue(settings.isFinishing());
    }

    @Test
    public void aSubScreenStaysShownWhenTheScreenIsRecreatedAndBackReturnsToTheList() {
        // A separate SettingsActivity, built without an intent, so recreate can be driven through
        // its controller.
        ActivityController<SettingsActivity> controller = Robolectric.buildActivity(SettingsActivity.class).setup();
        settings = controller.get();
        click(settings, "gesture");
        // The gesture screen must survive recreation. Back must then reach the root with a single
        // view in the container, not a second one stacked over it.
        settings = controller.recreate().get();
        TestLibrary.settle();
        assertEquals("Gestures: left_to_right right_to_left top_to_bottom bottom_to_top swipe_gesture"
                + " swipe_gesture_right", shown());
        settings.onBackPressed();
        TestLibrary.settle();
        assertTrue(shown().startsWith("Settings: general theme"));
        assertEquals(1, ((ViewGroup) settings.findViewById(R.id.container)).getChildCount());
    }

    @Test
    public void aChangedPreferenceTakesEffectWhereMainActivityReactsToIt() {
        MainActivity main = main();
        ViewPager pager = (ViewPager) main.findViewById(R.id.viewpager);
        assertEquals(4, count(pager, "Songs"));

        click(settings, "audio");
        // High priority mode starts on in the running service, and the click turns it off there.
        assertTrue(TestLibrary.service().isHighPriorityMode());
        click(settings, "high_priority_mode");
        assertFalse(TestLibrary.service().isHighPriorityMode());
        // Gapless is switched while a queue plays; afterwards the service's nextPlayer field must
        // be set.
        PlaybackController.openIds(MusicQuery.getAllSongIds(main), 0, 0);
        TestLibrary.settle();
        click(settings, "gapless");
        assertNotNull(MusicServiceTest.field(TestLibrary.service(), "nextPlayer"));
        settings.onBackPressed();
        TestLibrary.settle();

        click(settings, "general");
        click(settings, "show_all_audio");
        // Showing all audio adds one item to the Songs tab, from 4 to 5.
        assertEquals(5, count(pager, "Songs"));
        settings.onBackPressed();
        TestLibrary.settle();

        click(settings, "display");
        click(settings, "keep_screen_on");
        // keep_screen_on sets the flag on MainActivity's window, not on the settings window.
        assertTrue((main.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON) != 0);
        settings.onBackPressed();
        TestLibrary.settle();

        click(settings, "look_feel");
        click(settings, "solid_action_bar");
        // solid_action_bar recreates MainActivity: the old instance is destroyed and main() now
        // returns the new one.
        assertTrue(main.isDestroyed());
        assertNotSame(main, main());
    }
}
