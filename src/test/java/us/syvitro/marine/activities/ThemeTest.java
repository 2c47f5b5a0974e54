/*
 * Robolectric tests of the theme settings. Each test starts MainActivity, opens SettingsActivity
 * from it through the helpers shared with SettingsActivityTest, changes a setting, and checks that
 * both activities, the saved AppSettings and the material-dialogs colours all follow. Colour
 * choices go through pick, which taps a swatch in the colour selector and returns the colour that
 * the pro_colors array holds at the same index, so expected values come from resources and not
 * from literals. The base-theme test follows the restart chain: settings finishes and relaunches
 * itself, and the main activity it was opened from is replaced by a new instance.
 */
package us.syvitro.marine.activities;

import android.app.AlertDialog;
import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.support.design.widget.FloatingActionButton;
import android.support.v4.app.DialogFragment;
import android.support.v7.widget.GridLayout;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.WindowManager;
import android.widget.ListView;

import com.afollestad.materialdialogs.internal.ThemeSingleton;
import com.musicplayers.musicplayers.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import us.syvitro.TestLibrary;
import us.syvitro.activities.BaseActivity;
import us.syvitro.util.AppSettings;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static us.syvitro.marine.activities.SettingsActivityTest.click;

@RunWith(RobolectricTestRunner.class)
public class ThemeTest {

    /**
     * The activity settings was opened from; tests read its views to check that a change reaches
     * an activity that is not in front.
     */
    private MainActivity main;
    private SettingsActivity settings;

    @Before
    public void setUp() {
        main = SettingsActivityTest.startMain();
        settings = SettingsActivityTest.openSettings(main);
    }

    /**
     * Works only for views whose background is a ColorDrawable; any other drawable fails the cast.
     */
    private static int color(View view) {
        return ((ColorDrawable) view.getBackground()).getColor();
    }

    /**
     * key names the preference that opens the picker; swatch is both the child index in the grid
     * and the index into pro_colors.
     */
    private int pick(String key, int swatch) {
        click(settings, key);
        DialogFragment picker = (DialogFragment) settings.getSupportFragmentManager().findFragmentByTag("COLOR_SELECTOR");
        View chosen = picker.getDialog().findViewById(R.id.color_grid);
        ((GridLayout) chosen).getChildAt(swatch).performClick();
        TestLibrary.settle();
        // Tapping a swatch must also dismiss the picker, not just store the colour.
        assertFalse(picker.isAdded());
        // getColor falls back to 0 if the array has no colour at that index.
        return settings.getResources().obtainTypedArray(R.array.pro_colors).getColor(swatch, 0);
    }

    @Test
    public void baseThemeRestartsWithTheNewTheme() {
        // Dark is the starting state, so choosing list entry 0 is a real change, to the light
        // theme.
        assertTrue(BaseActivity.isDarkTheme());
        click(settings, "theme");
        click(settings, "base_theme");
        ListView themes = ((AlertDialog) ShadowDialog.getLatestDialog()).getListView();
        themes.performItemClick(themes.getChildAt(0), 0, 0);
        TestLibrary.settle();

        assertEquals(0, AppSettings.getInstance(settings).getBaseTheme());
        assertTrue(settings.isFinishing());
        Intent restart = shadowOf(settings).getNextStartedActivity();
        assertEquals(SettingsActivity.class.getName(), restart.getComponent().getClassName());
        // Robolectric only records the restart intent, so it is launched here by hand to check
        // that the new instance gets the light style.
        SettingsActivity light = Robolectric.buildActivity(SettingsActivity.class, restart).setup().get();
        assertEquals(R.style.Theme_Launcher_Light_Actionbar, light.getThemeResId());
        assertTrue(main.isDestroyed());
        // main() returns the main activity that is now current; a different instance than the one
        // from setUp shows it was recreated.
        assertNotSame(main, SettingsActivityTest.main());
        assertEquals(R.style.Theme_Launcher_Light_Actionbar, SettingsActivityTest.main().getThemeResId());
    }

    @Test
    public void colourPickersRecolourBarsTabsAndDialogsAtOnce() {
        click(settings, "theme");
        int theme = pick("theme_color", 0);
        assertEquals(theme, AppSettings.getInstance(settings).getThemeColor(true));
        assertEquals(0, AppSettings.getInstance(settings).getThemeColorPosition());
        assertEquals(theme, color(settings.findViewById(R.id.toolbar_actionbar)));
        assertEquals(theme, color(main.findViewById(R.id.toolbar_actionbar)));
        assertEquals(theme, color(main.findViewById(R.id.tabs)));
        // The navigation bar of settings takes the theme colour too, not only the toolbar and
        // tabs.
        assertEquals(theme, settings.getWindow().getNavigationBarColor());

        int accent = pick("accent_color", 7);
        assertEquals(accent, AppSettings.getInstance(settings).getAccentColor());
        // ThemeSingleton holds the colours material-dialogs uses, so the positive button colour
        // shows the accent reached dialogs.
        assertEquals(accent, ThemeSingleton.get().positiveColor.getDefaultColor());
        FloatingActionButton fab = (FloatingActionButton) main.findViewById(R.id.fab);
        assertEquals(accent, fab.getBackgroundTintList().getDefaultColor());

        // The flag is tested with a bit mask because the window's flags field holds other flags as
        // well.
        int drawsBars = WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS;
        assertTrue((settings.getWindow().getAttributes().flags & drawsBars) != 0);
        // The first click turns tinting off and clears the flag in both windows; the second click
        // turns it back on.
        click(settings, "tinted_navigation_bar");
        assertEquals(0, settings.getWindow().getAttributes().flags & drawsBars);
        assertEquals(0, main.getWindow().getAttributes().flags & drawsBars);
        click(settings, "tinted_navigation_bar");
        assertEquals(accent, main.getWindow().getNavigationBarColor());
    }

    @Test
    public void aPickerRebuiltByARotationClosesOnATapInsteadOfCrashing() {
        // The same steps run with proversion false and then true, so the picker is exercised in
        // both settings states.
        for (boolean pro : new boolean[]{false, true}) {
            AppSettings.getInstance(settings).setBoolean("proversion", pro);
            // A separate controller is built from the same intent so recreate() can be driven on
            // it.
            ActivityController<SettingsActivity> rotated = Robolectric.buildActivity(SettingsActivity.class,
                    settings.getIntent()).setup();
            click(rotated.get(), "theme");
            click(rotated.get(), "theme_color");
            // recreate() destroys and rebuilds the activity; the picker is then looked up again by
            // tag on the new instance, and one tap must dismiss it.
            rotated.recreate();
            TestLibrary.settle();
            DialogFragment picker = (DialogFragment) rotated.get().getSupportFragmentManager().findFragmentByTag("COLOR_SELECTOR");
            ((GridLayout) picker.getDialog().findViewById(R.id.color_grid)).getChildAt(0).performClick();
            TestLibrary.settle();
            assertFalse(picker.isAdded());
        }
    }

    @Test
    public void aPickedBackgroundTileShowsAtOnce() {
        click(settings, "look_feel");
        click(settings, "custom_background");
        ThemeDrawableActivity picker = Robolectric.buildActivity(ThemeDrawableActivity.class,
                shadowOf(settings).getNextStartedActivity()).setup().get();
        TestLibrary.settle();
        RecyclerView tiles = (RecyclerView) picker.findViewById(R.id.songslist);
        // The adapter has six tiles but checks reads only the four children laid out; 8 is
        // View.GONE, so no tile shows a check yet.
        assertEquals(6, tiles.getAdapter().getItemCount());
        assertEquals("8 8 8 8", checks(tiles));

        tiles.getChildAt(3).performClick();
        TestLibrary.settle();
        // Child 3 now shows its check (0 is View.VISIBLE) and the others stay hidden.
        assertEquals("8 8 8 0", checks(tiles));
        // The setting stores the drawable resource id itself, not an index.
        assertEquals(R.drawable.theme_background_3, AppSettings.getInstance(picker).getInt("custom_background", 0));
        // getCreatedFromResId tells which resource the drawn background was loaded from, for both
        // the picker and main.
        int shown = shadowOf(picker.findViewById(R.id.background).getBackground()).getCreatedFromResId();
        assertEquals(R.drawable.theme_background_3, shown);
        assertEquals(shown, shadowOf(main.findViewById(R.id.bg).getBackground()).getCreatedFromResId());

        // With art colours off, the player header takes the theme colour over the background
        settings.onBackPressed();
        TestLibrary.settle();
        click(settings, "album_art");
        click(settings, "album_art_color_player");
        assertEquals(BaseActivity.primaryColor, color(main.findViewById(R.id.player_header_bg)));
    }

    /**
     * Joins the check mark visibility of every attached child with spaces; rows not laid out are
     * not counted, so the string can be shorter than the adapter.
     */
    private static String checks(RecyclerView tiles) {
        StringBuilder marks = new StringBuilder();
        for (int i = 0; i < tiles.getChildCount(); i++) {
            marks.append(i == 0 ? "" : " ").append(tiles.getChildAt(i).findViewById(R.id.img_check).getVisibility());
        }
        return marks.toString();
    }
}
