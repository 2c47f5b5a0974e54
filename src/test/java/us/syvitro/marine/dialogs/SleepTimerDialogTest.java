/*
 * Setup builds MainActivity, queues every library song and turns repeat on, so playback would keep
 * going unless the timer stops it. open clicks drawer row 6 and takes the latest dialog; start
 * fills in the minutes and the let-song-complete box, then presses the positive button. Time moves
 * only through idle, which advances the main looper clock and settles, so each check brackets the
 * expiry: still playing just before, stopped just after.
 */
package us.syvitro.marine.dialogs;

import android.os.Looper;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ListView;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;
import com.musicplayers.musicplayers.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;

import us.syvitro.TestLibrary;
import us.syvitro.marine.activities.MainActivity;
import us.syvitro.marine.utils.PlaybackController;
import us.syvitro.util.AppSettings;
import us.syvitro.util.MusicQuery;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The sleep timer from the drawer, over a queue playing on repeat.
 */
@RunWith(RobolectricTestRunner.class)
public class SleepTimerDialogTest {

    private MainActivity activity;

    @Before
    public void setUp() {
        TestLibrary.setUp();
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        TestLibrary.settle();
        PlaybackController.openIds(MusicQuery.getAllSongIds(activity), 0, 0);
        PlaybackController.toggleRepeat();
        TestLibrary.settle();
    }

    private MaterialDialog open() {
        ListView drawer = (ListView) activity.getSupportFragmentManager().findFragmentById(R.id.navigation_drawer).getView();
        // Row 6 of the navigation drawer list opens the timer; the index shifts if drawer entries
        // are added or moved.
        drawer.performItemClick(drawer.getChildAt(6), 6, 6);
        TestLibrary.settle();
        return (MaterialDialog) ShadowDialog.getLatestDialog();
    }

    private void start(String minutes, boolean letSongComplete) {
        MaterialDialog dialog = open();
        ((EditText) dialog.findViewById(R.id.time)).setText(minutes);
        ((CheckBox) dialog.findViewById(R.id.letsongcomplete)).setChecked(letSongComplete);
        dialog.getActionButton(DialogAction.POSITIVE).performClick();
        TestLibrary.settle();
    }

    private void idle(long seconds) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(seconds));
        TestLibrary.settle();
    }

    @Test
    public void playbackStopsAfterTheMinutesGiven() {
        start("2", false);
        assertEquals("Music will stop in 2 minutes", ShadowToast.getTextOfLatestToast());
        // 119 s is one second short of 2 minutes.
        idle(119);
        assertTrue(PlaybackController.isPlaying());
        idle(2);
        assertFalse(PlaybackController.isPlaying());
        assertFalse(PlaybackController.isSleepTimerActive());
    }

    @Test
    public void orAtTheEndOfTheSongPlayingThen() {
        start("1", true);
        idle(61);
        assertTrue(PlaybackController.isPlaying());
        long song = PlaybackController.getCurrentAudioId();
        // Whole seconds left in the current song plus one; for duration 180000 ms and position
        // 61000 ms that is 180 - 61 + 1 = 120 s.
        idle(PlaybackController.getDuration() / 1000 - PlaybackController.getPosition() / 1000 + 1);
        assertFalse(PlaybackController.isPlaying());
        // The same song id shows playback stopped at the end of that song and did not move on.
        assertEquals(song, PlaybackController.getCurrentAudioId());
        assertFalse(PlaybackController.isSleepTimerActive());
    }

    @Test
    public void aRunningTimerShowsTheMinutesLeftAndCanBeStopped() {
        start("30", false);
        idle(750);
        // The dialog counts in wall-clock time, which the test clock does not move: move its start back.
        AppSettings settings = AppSettings.getInstance(activity);
        // 750000 ms matches the 750 s idled, so 17.5 of the 30 minutes remain and the title is
        // expected to read 18.
        settings.setLong("sleep_timer_started", settings.getLong("sleep_timer_started") - 750000);
        MaterialDialog dialog = open();
        assertEquals("18 minutes left", dialog.getTitleView().getText().toString());
        assertEquals(View.GONE, dialog.findViewById(R.id.time).getVisibility());
        assertEquals("Stop", dialog.getActionButton(DialogAction.POSITIVE).getText().toString());
        dialog.getActionButton(DialogAction.POSITIVE).performClick();
        TestLibrary.settle();
        assertEquals("Sleep timer cancelled", ShadowToast.getTextOfLatestToast());
        // 1200 s takes the clock past the full 30 minutes, so still playing shows the timer was
        // really cancelled.
        idle(1200);
        assertTrue(PlaybackController.isPlaying());
    }

    @Test
    public void aNonNumberIsRefusedWithItsMessage() {
        // "1x" is not a number, so no timer may start.
        start("1x", false);
        assertEquals("Please enter a number", ShadowToast.getTextOfLatestToast());
        assertFalse(PlaybackController.isSleepTimerActive());
    }
}
