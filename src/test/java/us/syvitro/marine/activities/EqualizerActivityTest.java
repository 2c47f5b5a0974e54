/*
 * Checks that EqualizerActivity, opened from the player's menu or from the drawer, turns its
 * sliders, presets and bass boost into levels on the device equalizer that AudioEffects holds. The
 * screen has seven band sliders and a bass slider, while the device equalizer reports five bands;
 * deviceBands reads those five back through getBandLevel, which gives millibels. Every test turns
 * the switch on before moving a slider.
 */
package us.syvitro.marine.activities;

import android.media.audiofx.Equalizer;
import android.support.v7.view.menu.MenuAdapter;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.SeekBar;
import android.widget.Spinner;

import com.musicplayers.musicplayers.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboMenuItem;

import java.util.Arrays;

import us.syvitro.TestLibrary;
import us.syvitro.marine.Ui;
import us.syvitro.marine.audio.AudioEffects;
import us.syvitro.marine.audio.EqualizerSettings;
import us.syvitro.util.AppSettings;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class EqualizerActivityTest {

    private MainActivity main;

    @Before
    public void setUp() {
        TestLibrary.setUp();
        main = Robolectric.buildActivity(MainActivity.class).setup().get();
        TestLibrary.settle();
    }

    /** Opens the equalizer from the drawer, as MainActivityTest shows it does. */
    private EqualizerActivity fromDrawer() {
        ListView drawer = (ListView) main.getSupportFragmentManager().findFragmentById(R.id.navigation_drawer).getView();
        // Child 5, position 5 and id 5 all name the same drawer row.
        drawer.performItemClick(drawer.getChildAt(5), 5, 5);
        return open();
    }

    private EqualizerActivity open() {
        // Takes main's next started intent, so it must follow the action that started the screen.
        EqualizerActivity activity = Robolectric.buildActivity(EqualizerActivity.class, shadowOf(main).getNextStartedActivity()).setup().get();
        TestLibrary.settle();
        return activity;
    }

    /** Moves a slider as the user's finger does. */
    private static void slide(EqualizerActivity activity, int id, int progress) {
        SeekBar bar = (SeekBar) activity.findViewById(id);
        // setProgress alone reports the change with fromUser false, so the listener is called
        // again with fromUser true, as a drag would.
        bar.setProgress(progress);
        shadowOf(bar).getOnSeekBarChangeListener().onProgressChanged(bar, progress, true);
    }

    private static String deviceBands() {
        Equalizer equalizer = AudioEffects.getInstance(RuntimeEnvironment.getApplication()).getEqualizer();
        // One entry per device band, read in band order.
        short[] levels = new short[equalizer.getNumberOfBands()];
        for (short band = 0; band < levels.length; band++) {
            levels[band] = equalizer.getBandLevel(band);
        }
        return Arrays.toString(levels);
    }

    @Test
    public void playerMenuOpensTheEqualizerWhoseBandsReachThePlayingSession() {
        // Playing all songs first gives the equalizer a playing session to attach to.
        main.onOptionsItemSelected(new RoboMenuItem(R.id.playall));
        TestLibrary.settle();
        main.findViewById(R.id.drag1).performClick();
        // Opening the player panel animates; drawing frames lets the animation finish before
        // playoption is clicked.
        Ui.draw(main);
        main.findViewById(R.id.playoption).performClick();
        PopupWindow popup = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
        ((MenuAdapter) ((ListView) popup.getContentView()).getAdapter()).getAdapterMenu()
                .performIdentifierAction(R.string.equalizer, 0);
        EqualizerActivity equalizer = open();

        equalizer.findViewById(R.id.equalizer_switch).performClick();
        slide(equalizer, R.id.equalizer_band_0, 26);
        assertTrue(AppSettings.isEqualizerOn(equalizer));
        // Slider 0 at 26 sets device band 0 to 1000 and leaves the other bands at 0.
        assertEquals("[1000, 0, 0, 0, 0]", deviceBands());
    }

    @Test
    public void eachOfTheSevenSlidersMovesItsBandOfTheDevicesFive() {
        EqualizerActivity equalizer = fromDrawer();
        equalizer.findViewById(R.id.equalizer_switch).performClick();
        int[] sliders = {R.id.equalizer_band_0, R.id.equalizer_band_1, R.id.equalizer_band_2, R.id.equalizer_band_3,
                R.id.equalizer_band_4, R.id.equalizer_band_5, R.id.equalizer_band_6};
        // Sliders 1 and 2 both land on device band 1, and sliders 4 and 5 on band 3, each at 500;
        // sliders 0, 3 and 6 give 1000 on bands 0, 2 and 4.
        String[] expected = {"[1000, 0, 0, 0, 0]", "[0, 500, 0, 0, 0]", "[0, 500, 0, 0, 0]", "[0, 0, 1000, 0, 0]",
                "[0, 0, 0, 500, 0]", "[0, 0, 0, 500, 0]", "[0, 0, 0, 0, 1000]"};
        for (int i = 0; i < sliders.length; i++) {
            slide(equalizer, sliders[i], 26);
            assertEquals(expected[i], deviceBands());
            // Each expected string has a single nonzero band, so moving the slider back to 16 must
            // return its band to 0 before the next slider moves.
            slide(equalizer, sliders[i], 16);
        }
    }

    @Test
    public void presetsBassAndOffAreStoredAndApplied() {
        EqualizerActivity equalizer = fromDrawer();
        equalizer.findViewById(R.id.equalizer_switch).performClick();
        Spinner presets = (Spinner) equalizer.findViewById(R.id.equalizer_presets);
        // The presets spinner offers 16 entries.
        assertEquals(16, presets.getCount());
        presets.setSelection(3);
        TestLibrary.settle();
        slide(equalizer, R.id.equalizer_bass, 600);
        // The stored levels hold nine values: seven slider values set by preset 3, then 0, then
        // the bass strength of 600.
        assertEquals("[16, 18, 16, 17, 19, 20, 22, 0, 600]", Arrays.toString(EqualizerSettings.getInstance(equalizer).getLevels()));
        // The seventh slider shows the preset's value of 22.
        assertEquals(22, ((SeekBar) equalizer.findViewById(R.id.equalizer_band_6)).getProgress());
        assertEquals("[0, 100, 100, 350, 600]", deviceBands());
        // The same strength of 600 reaches the device's bass boost.
        assertEquals(600, AudioEffects.getInstance(equalizer).getBassBoost().getRoundedStrength());

        equalizer.findViewById(R.id.equalizer_switch).performClick();
        // Turning the switch off releases the device equalizer, so AudioEffects returns null for
        // it.
        assertNull(AudioEffects.getInstance(equalizer).getEqualizer());
        equalizer.finish();
        // Reopened from the drawer, the screen still offers 16 presets.
        assertEquals(16, ((Spinner) fromDrawer().findViewById(R.id.equalizer_presets)).getCount());
    }
}
