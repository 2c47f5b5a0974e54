/*
 * Exercises the sliding player panel of MainActivity end to end: the mini player, the full
 * player's buttons, the rating bar, seek gestures, the queue list, the overflow menu,
 * preference-driven behaviour and the blurred background. setUp queues every library song from
 * position 0, so each test begins with ids[0] current and playing. Actions go through real views
 * and through touch events dispatched to the window. draw() advances the main looper clock and
 * renders frames so that slides and other animations finish. Queues are compared as strings of
 * song ids built from indexes into ids.
 */
package us.syvitro.marine.activities;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.drawable.TransitionDrawable;
import android.os.Looper;
import android.os.SystemClock;
import android.support.v7.view.menu.MenuAdapter;
import android.support.v7.widget.RecyclerView;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.RatingBar;
import android.widget.TextView;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;
import com.musicplayers.musicplayers.R;
import com.sothree.slidinguppanel.SlidingUpPanelLayout;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.io.IOException;
import java.time.Duration;
import java.util.Arrays;

import us.syvitro.TestLibrary;
import us.syvitro.marine.Ui;
import us.syvitro.marine.adapter.QueueAdapter;
import us.syvitro.util.AppSettings;
import us.syvitro.util.MusicQuery;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static us.syvitro.marine.utils.PlaybackController.*;

/**
 * The player panel inside MainActivity, playing the four library songs in title order.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w400dp-h900dp")
public class PlayerPanelTest {

    /**
     * A fresh folder for each test, handed to Ui.copyLibrary in setUp; JUnit deletes it after the
     * test.
     */
    @Rule
    public TemporaryFolder temp = new TemporaryFolder();

    private MainActivity activity;
    private SlidingUpPanelLayout panel;
    /**
     * All library song ids in MusicQuery order. Tests use an index into it both as a queue
     * position and as the song at that position in the unshuffled queue.
     */
    private long[] ids;

    @Before
    public void setUp() throws IOException {
        Ui.copyLibrary(temp);
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        TestLibrary.settle();
        activity.closeDrawer();
        panel = (SlidingUpPanelLayout) activity.findViewById(R.id.sliding_layout);
        ids = MusicQuery.getAllSongIds(activity);
        // Starts playback of the whole library at queue position 0; every test relies on ids[0]
        // being current and playing.
        openIds(ids, 0, 0);
        TestLibrary.settle();
        // Lets any animation started by playback run to its end before a test begins.
        draw();
    }

    /** Lets animations run: advances the clock and draws the window, as the screen would. */
    private void draw() {
        // The bitmap matches the 400 by 900 screen set by @Config, so the whole decor view is
        // drawn. Twenty rounds of 40 ms advance the clock by 800 ms in total. Drawing after each
        // step runs the work that views schedule for their next frame.
        Canvas canvas = new Canvas(Bitmap.createBitmap(400, 900, Bitmap.Config.ARGB_8888));
        for (int i = 0; i < 20; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(40));
            activity.getWindow().getDecorView().draw(canvas);
        }
        TestLibrary.settle();
    }

    private void click(int id) {
        activity.findViewById(id).performClick();
        TestLibrary.settle();
    }

    /**
     * Tapping the mini player's drag area expands the panel. The assertion makes a later failure
     * point here if the slide did not finish.
     */
    private void expand() {
        click(R.id.drag1);
        draw();
        assertTrue(panel.isPanelExpanded());
    }

    private String text(int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    /**
     * Returns the drawable resource the image button currently shows, so icons can be compared
     * with R.drawable ids.
     */
    private int icon(int id) {
        return shadowOf(((ImageButton) activity.findViewById(id)).getDrawable()).getCreatedFromResId();
    }

    /** A finger moving over the view, through the window, from and to fractions of its size. */
    private void swipe(int id, float x0, float y0, float x1, float y1) {
        View view = activity.findViewById(id);
        int[] at = new int[2];
        view.getLocationInWindow(at);
        // All five events share one down time and are 10 ms apart, so the whole gesture lasts only
        // 40 ms.
        long down = SystemClock.uptimeMillis();
        for (int step = 0; step <= 4; step++) {
            // Step 0 puts the finger down, step 4 lifts it, and steps 1 to 3 move it.
            int action = step == 0 ? MotionEvent.ACTION_DOWN : step == 4 ? MotionEvent.ACTION_UP : MotionEvent.ACTION_MOVE;
            // Each coordinate moves linearly in quarters of the way, is scaled by the view's size
            // and is offset by the view's window position. For x0 0.2 and x1 0.8 on a
            // 400-pixel-wide view, step 2 lands 200 pixels right of the view's left edge.
            // Fractions outside 0 to 1 carry the finger past the view.
            float x = at[0] + view.getWidth() * (x0 + (x1 - x0) * step / 4);
            float y = at[1] + view.getHeight() * (y0 + (y1 - y0) * step / 4);
            // Dispatching through the decor view rather than the view itself lets parents such as
            // the sliding panel intercept the gesture.
            activity.getWindow().getDecorView().dispatchTouchEvent(MotionEvent.obtain(down, down + step * 10, action, x, y, 0));
        }
        draw();
    }

    /** Holds the button down for ms. */
    private void hold(int id, long ms) {
        View button = activity.findViewById(id);
        // The long click starts the held behaviour, and idling the main looper for ms runs every
        // callback due within that time. The UP event is sent straight to the button to end the
        // hold.
        button.setPressed(true);
        button.performLongClick();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
        button.setPressed(false);
        button.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 0, 0, 0));
        TestLibrary.settle();
    }

    /**
     * Only Boolean and String values are supported; any other type fails its cast to String.
     */
    private void pref(String key, Object value) {
        if (value instanceof Boolean) {
            AppSettings.getInstance(activity).setBoolean(key, (Boolean) value);
        } else {
            AppSettings.getInstance(activity).setString(key, (String) value);
        }
        TestLibrary.settle();
    }

    /** Chooses an item of the popup menu last shown. */
    private void choose(int item) {
        // Menu items are picked by id, and callers pass string resource ids, so these menus use
        // the string resource of each title as the item id.
        PopupWindow popup = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
        // The menu's ListView is either inside the popup's content or is the content itself; both
        // cases are handled.
        ListView list = (ListView) popup.getContentView().findViewById(android.R.id.list);
        ((MenuAdapter) (list != null ? list : (ListView) popup.getContentView()).getAdapter())
                .getAdapterMenu().performIdentifierAction(item, 0);
        popup.dismiss();
        TestLibrary.settle();
    }

    private View row(int position) {
        // Scrolls the queue so the row is laid out, then draws so its view holder exists.
        // findViewHolderForAdapterPosition returns null for a row that is not laid out, which
        // would fail here.
        RecyclerView list = activity.queueRecycler;
        list.scrollToPosition(position);
        draw();
        return list.findViewHolderForAdapterPosition(position).itemView;
    }

    private String songs(int... positions) {
        // Maps positions to song ids and formats them the way Arrays.toString(getQueue()) does;
        // songs(3, 0) gives ids[3] followed by ids[0].
        return Arrays.toString(Arrays.stream(positions).mapToLong(p -> ids[p]).toArray());
    }

    private void assertQueue(int... songs) {
        assertEquals(songs(songs), Arrays.toString(getQueue()));
    }

    @Test
    public void playPauseNextAndPreviousFromTheMiniAndFullPlayer() {
        assertTrue(isPlaying());
        assertEquals(getTrackName(), text(R.id.mini_songTitle));
        click(R.id.mini_btnPlay);
        assertFalse(isPlaying());
        assertEquals(R.drawable.btn_play_light, icon(R.id.mini_btnPlay));
        expand();
        click(R.id.btnPlay);
        assertTrue(isPlaying());
        assertEquals(R.drawable.btn_pause_light, icon(R.id.btnPlay));
        click(R.id.btnNext);
        assertEquals(ids[1], getCurrentAudioId());
        assertEquals(getTrackName(), text(R.id.songTitle));
        // The count is the 1-based queue position over the queue size, so position 1 of 4 reads
        // 2/4.
        assertEquals("2/4", text(R.id.total_song_count));
        click(R.id.btnPrevious);
        assertEquals(ids[0], getCurrentAudioId());
        activity.onBackPressed();
        draw();
        assertFalse(panel.isPanelExpanded());
    }

    @Test
    public void theTrackCountFollowsAQueueChangeWithoutATrackChange() {
        expand();
        // Moving to position 3 without a track button still updates the count, to 4/4.
        setQueuePosition(3);
        TestLibrary.settle();
        assertEquals("4/4", text(R.id.total_song_count));
        // Shuffle keeps the current song and puts it at the front, so the count reads 1/4 although
        // the track did not change.
        click(R.id.btnShuffle);
        assertEquals("1/4", text(R.id.total_song_count));
    }

    @Test
    public void theRatingIsWrittenToTheSongFileAndShownForEachSong() {
        expand();
        RatingBar stars = (RatingBar) activity.findViewById(R.id.songrating);
        // The start and end points are equal, so this is a tap at three quarters of the bar's
        // width, and it sets 4 stars.
        swipe(R.id.songrating, 0.75f, 0.5f, 0.75f, 0.5f);
        assertEquals(4, stars.getRating(), 0);
        // Ratings belong to each song: the next song reads 0, and going back shows the stored 4
        // again.
        click(R.id.btnNext);
        assertEquals(0, stars.getRating(), 0);
        click(R.id.btnPrevious);
        assertEquals(4, stars.getRating(), 0);
    }

    @Test
    public void holdingNextAndPreviousSeeksAcrossTracks() {
        expand();
        // Holding next for 5.5 s must end inside the second track past its start; holding previous
        // for 3 s must come back to the first track.
        hold(R.id.btnNext, 5500);
        assertEquals(ids[1], getCurrentAudioId());
        assertTrue(getPosition() > 0);
        hold(R.id.btnPrevious, 3000);
        assertEquals(ids[0], getCurrentAudioId());
    }

    @Test
    public void theSliderSeeks() {
        expand();
        // The drag ends at the middle of the bar. The position must lie within a tenth of the
        // duration from the half mark: for 200000 ms, half is 100000 and the margin is 20000.
        swipe(R.id.songProgressBar, 0.25f, 0.5f, 0.5f, 0.5f);
        int half = getDuration() / 2;
        assertTrue(getPosition() + " of " + half * 2, Math.abs(getPosition() - half) < half / 5);
    }

    @Test
    public void shuffleAndRepeatButtonsSetTheModesAndIcons() {
        expand();
        click(R.id.btnShuffle);
        // One tap turns shuffle on and keeps the playing ids[0] first. The icon stays the same
        // drawable and only gains a colour filter.
        assertEquals(1, getShuffleMode());
        assertEquals(ids[0], getQueue()[0]);
        assertEquals(R.drawable.btn_shuffle_light, icon(R.id.btnShuffle));
        assertTrue(((ImageButton) activity.findViewById(R.id.btnShuffle)).getColorFilter() != null);
        // A second tap restores the original order and removes the filter.
        click(R.id.btnShuffle);
        assertQueue(0, 1, 2, 3);
        assertEquals(null, ((ImageButton) activity.findViewById(R.id.btnShuffle)).getColorFilter());
        int[] icons = {R.drawable.btn_repeat_light, R.drawable.btn_repeat_one_light, R.drawable.btn_repeat_dark};
        // Three taps cycle the repeat mode through 1, 2 and back to 0, which is mode % 3, and each
        // step has its own icon.
        for (int mode = 1; mode <= 3; mode++) {
            click(R.id.btnRepeat);
            assertEquals(mode % 3, getRepeatMode());
            assertEquals(icons[mode - 1], icon(R.id.btnRepeat));
        }
    }

    @Test
    public void theQueueListJumpsMovesSwipesAndRemoves() {
        expand();
        click(R.id.btnPlaylist);
        assertEquals(View.VISIBLE, activity.findViewById(R.id.playqueue_not_empty).getVisibility());
        // Tapping row 2 plays ids[2].
        row(2).performClick();
        TestLibrary.settle();
        assertEquals(ids[2], getCurrentAudioId());

        // A drag of row 3 to the top.
        QueueAdapter adapter = activity.queueAdapter;
        // Moving row 3 to the top pushes the playing ids[2] from index 2 to 3, so the queue
        // position must follow it. The adapter's item 0 must also match the new queue.
        adapter.onMoveItem(3, 0);
        TestLibrary.settle();
        assertQueue(3, 0, 1, 2);
        assertEquals(3, getQueuePosition());
        assertEquals(adapter.getItem(0).getId(), ids[3]);

        // Swiped right: "Queue swipe" (remove); swiped left: "Queue second action" (here move to the end).
        pref("swipe_gesture_right", "3");
        // Traced here, the first swipe moves row 0 (ids[3]) to the end, which restores [0, 1, 2,
        // 3]. The second swipe removes the new row 0 (ids[0]), and the song pager must drop to
        // three pages too.
        adapter.onSwipeItem(activity.queueRecycler.findViewHolderForAdapterPosition(0), 0, 2).performAction();
        TestLibrary.settle();
        assertQueue(0, 1, 2, 3);
        adapter.onSwipeItem(activity.queueRecycler.findViewHolderForAdapterPosition(0), 0, 4).performAction();
        TestLibrary.settle();
        assertQueue(1, 2, 3);
        assertEquals(3, activity.songPager.getAdapter().getCount());

        // "Remove" in a row's menu takes out that row only, not the song's other copy.
        openIds(new long[]{ids[1]}, 2, 0);
        TestLibrary.settle();
        row(3).findViewById(R.id.optionbutton).performClick();
        choose(R.string.remove);
        assertQueue(1, 2, 3);
        assertEquals(3, activity.queueAdapter.getItemCount());
        assertEquals(3, activity.songPager.getAdapter().getCount());
    }

    @Test
    public void theMenuTogglesFavouriteAndLyricsSavesAndClearsTheQueue() {
        expand();
        click(R.id.playoption);
        choose(R.string.menu_add_to_favourite);
        // The menu item's label changes with the state, so adding and removing use different
        // string ids.
        assertTrue(isFavourite());
        click(R.id.playoption);
        choose(R.string.menu_remove_from_favourite);
        assertFalse(isFavourite());

        setQueuePosition(2);
        TestLibrary.settle();
        // Position 2 is the song with embedded lyrics used below.
        assertEquals("Morning Light", getTrackName());
        click(R.id.playoption);
        choose(R.string.show_embedded_lyrics);
        assertEquals(View.VISIBLE, activity.findViewById(R.id.lyrics_scroll).getVisibility());
        assertTrue(text(R.id.lyrics).startsWith("Morning light on the water"));
        click(R.id.playoption);
        choose(R.string.hide_embedded_lyrics);
        // Hidden lyrics become INVISIBLE, not GONE.
        assertEquals(View.INVISIBLE, activity.findViewById(R.id.lyrics_scroll).getVisibility());

        click(R.id.playoption);
        choose(R.string.save_queue);
        RecyclerView playlists = Ui.dialog().getRecyclerView();
        // The chooser's last row leads to the name dialog that is filled in next.
        Ui.tap(playlists, playlists.getAdapter().getItemCount() - 1);
        MaterialDialog name = (MaterialDialog) ShadowDialog.getLatestDialog();
        name.getInputEditText().setText("Saved queue");
        name.getActionButton(DialogAction.POSITIVE).performClick();
        TestLibrary.settle();
        // The new playlist holds the whole queue in order.
        assertEquals(songs(0, 1, 2, 3), Arrays.toString(MusicQuery.getPlaylistSongIds(activity,
                MusicQuery.getPlaylists(activity).get(0).getId())));
        click(R.id.playoption);
        choose(R.string.add_to_playlist);
        Ui.tap(Ui.dialog().getRecyclerView(), 0);
        // Adding to that playlist appends only the current song, ids[2], so it grows to [0, 1, 2,
        // 3, 2].
        assertEquals(songs(0, 1, 2, 3, 2), Arrays.toString(MusicQuery.getPlaylistSongIds(activity,
                MusicQuery.getPlaylists(activity).get(0).getId())));

        click(R.id.playoption);
        choose(R.string.clear_queue);
        // Clearing the queue empties it, stops playback and hides the whole panel.
        assertEquals(0, getQueueSize());
        assertFalse(isPlaying());
        assertTrue(panel.isPanelHidden());
    }

    @Test
    public void extraAudioInfoStaysBehindTheProCheck() {
        assertEquals(View.GONE, activity.findViewById(R.id.txt_extra_info).getVisibility());
        // Each time, the preference is set false and then true, so a change is seen whatever its
        // stored value was. Without the pro flag the extra info stays GONE even while it is
        // switched on.
        pref("show_extra_info", false);
        pref("show_extra_info", true);
        assertEquals(View.GONE, activity.findViewById(R.id.txt_extra_info).getVisibility());
        pref("proversion", true);
        pref("show_extra_info", false);
        pref("show_extra_info", true);
        assertEquals(View.VISIBLE, activity.findViewById(R.id.txt_extra_info).getVisibility());
    }

    @Test
    public void eachBlurredBackgroundFadesInFromTheLastOneOnly() {
        // AsyncTasks run inline on the calling thread, so each blur is ready before the next track
        // change.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        AppSettings.getInstance(activity).setInt("custom_background", R.drawable.theme_background_3);
        for (int i = 0; i < 3; i++) {
            next();
            draw();
        }
        TransitionDrawable blurred = (TransitionDrawable) ((ImageView) activity.findViewById(R.id.blurimage)).getDrawable();
        // The latest fade must start from a plain drawable. A TransitionDrawable in layer 0 would
        // mean each fade is nested inside the one before it.
        assertFalse(blurred.getDrawable(0) instanceof TransitionDrawable);
    }

    @Test
    public void swipingTheAlbumArtChangesTrack() {
        expand();
        assertEquals(0, activity.songPager.getCurrentItem());
        // A right-to-left swipe over the album art pages forward and plays that page's song.
        swipe(R.id.songimage, 0.9f, 0.5f, 0.1f, 0.5f);
        assertEquals(1, activity.songPager.getCurrentItem());
        assertEquals(ids[1], getCurrentAudioId());
    }

    @Test
    public void miniPlayerSwipesAndPlayerFlingsFollowTheGestureSettings() {
        // On the collapsed mini player, left to right plays the next song and right to left the
        // previous one. Dragging up to five heights above the view expands the panel.
        swipe(R.id.drag1, 0.2f, 0.5f, 0.8f, 0.5f);
        assertEquals(ids[1], getCurrentAudioId());
        swipe(R.id.drag1, 0.8f, 0.5f, 0.2f, 0.5f);
        assertEquals(ids[0], getCurrentAudioId());
        swipe(R.id.drag1, 0.5f, 0.9f, 0.5f, -5f);
        assertTrue(panel.isPanelExpanded());

        // Flings over the track title: right to left is "1" (next) by default, top to bottom "2"
        // (collapse); left to right set to "4" (play/pause).
        pref("left_to_right", "4");
        swipe(R.id.songTitle, 0.8f, 0.2f, 0.2f, 0.2f);
        assertEquals(ids[1], getCurrentAudioId());
        swipe(R.id.songTitle, 0.2f, 0.2f, 0.8f, 0.2f);
        assertFalse(isPlaying());
        // A drag from the title's top to ten heights below it collapses the panel.
        swipe(R.id.songTitle, 0.5f, 0, 0.5f, 10f);
        assertFalse(panel.isPanelExpanded());
    }
}
