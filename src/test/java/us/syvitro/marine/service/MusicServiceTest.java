/*
 * Tests MusicService through PlaybackController's static calls after MainActivity has bound it,
 * and also through system broadcasts, media buttons, sensor events and settings written through
 * AppSettings. setUp builds MainActivity, lets it bind, then keeps the service and the library's
 * song ids. Tests name songs by their index in that id array, and songs, assertQueue and start
 * turn those indexes into ids. idle advances the main looper clock and settles, which is how song
 * ends, click groups and timeouts are reached. field reads private members by reflection to
 * inspect players and the lock-screen client.
 */
package us.syvitro.marine.service;

import android.app.Application;
import android.app.Notification;
import android.bluetooth.BluetoothDevice;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.media.AudioManager;
import android.media.MediaMetadata;
import android.media.MediaPlayer;
import android.media.RemoteControlClient;
import android.media.session.MediaSession;
import android.media.session.PlaybackState;
import android.net.Uri;
import android.os.Looper;
import android.os.SystemClock;
import android.telephony.TelephonyManager;
import android.view.KeyEvent;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.musicplayers.musicplayers.R;
import com.sothree.slidinguppanel.SlidingUpPanelLayout;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.shadows.util.DataSource;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.stream.Collectors;

import us.syvitro.TestLibrary;
import us.syvitro.favourites.FavouritesDatabase;
import us.syvitro.favourites.RecentDatabase;
import us.syvitro.marine.activities.MainActivity;
import us.syvitro.marine.audio.AudioEffects;
import us.syvitro.util.AppSettings;
import us.syvitro.util.MusicQuery;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static us.syvitro.marine.utils.PlaybackController.*;

/**
 * MusicService as the app reaches it: through PlaybackController once MainActivity has bound it,
 * the broadcasts and intents the system sends, and the settings MainActivity pushes.
 */
@RunWith(RobolectricTestRunner.class)
public class MusicServiceTest {

    private Application app;
    private ActivityController<MainActivity> main;
    private MusicService service;
    /**
     * Library song ids in MusicQuery order; every song index in these tests points into this
     * array.
     */
    private long[] ids;

    @Before
    public void setUp() {
        app = (Application) TestLibrary.setUp();
        main = Robolectric.buildActivity(MainActivity.class).setup();
        TestLibrary.settle();
        service = TestLibrary.service();
        ids = MusicQuery.getAllSongIds(app);
    }

    private long[] songs(int... positions) {
        // For example, songs(2, 0) gives ids[2], ids[0].
        return Arrays.stream(positions).mapToLong(p -> ids[p]).toArray();
    }

    private void assertQueue(int... songs) {
        // The queues are compared as strings, so a failure prints both queues in full.
        assertEquals(Arrays.toString(songs(songs)), Arrays.toString(getQueue()));
    }

    /** Plays the songs (library positions) from the queue position. */
    private void start(int position, int... songs) {
        // Action 0 plays the list now; the third argument is the queue position to start at.
        openIds(songs(songs), 0, position);
        TestLibrary.settle();
    }

    private void idle(long ms) {
        // idleFor moves the main looper clock forward by ms and runs every message that falls due
        // in that span.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
        TestLibrary.settle();
    }

    private void finishSong() {
        // Seeks to 100 ms before the end, then idles 300 ms, which passes the end so the service
        // handles completion.
        seekTo(getDuration() - 100);
        idle(300);
    }

    /** Changes a setting as the settings screen does; MainActivity pushes it to the service. */
    private void push(String key, Object value) {
        // Booleans and strings use different setters. Any other type reaches the String cast and
        // throws ClassCastException.
        if (value instanceof Boolean) {
            AppSettings.getInstance(app).setBoolean(key, (Boolean) value);
        } else {
            AppSettings.getInstance(app).setString(key, (String) value);
        }
        TestLibrary.settle();
    }

    private void broadcast(Intent intent) {
        app.sendBroadcast(intent);
        TestLibrary.settle();
    }

    private List<Intent> sent(String action) {
        // Lists, in send order, the broadcasts with this action sent since the last
        // clearBroadcastIntents.
        return shadowOf(app).getBroadcastIntents().stream().filter(i -> action.equals(i.getAction())).collect(Collectors.toList());
    }

    @SuppressWarnings("unchecked")
    public static <T> T field(Object owner, String name) {
        try {
            java.lang.reflect.Field field = owner.getClass().getDeclaredField(name);
            field.setAccessible(true);
            return (T) field.get(owner);
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }

    @Test
    public void queueActionsPlayNowNextAtTheEndAndShuffled() {
        // start(1, 0, 1) plays song 1. Action 1 inserts song 2 after the current song and action 2
        // appends song 3, so the queue reads 0, 1, 2, 3 and song 1 keeps playing. Action 3
        // replaces the queue with all four, turns shuffle on and starts at position 0. Only the
        // sorted contents can be compared because the order is random.
        start(1, 0, 1);
        assertEquals(ids[1], getCurrentAudioId());
        assertTrue(isPlaying());
        openIds(songs(2), 1, 0);
        openIds(songs(3), 2, 0);
        TestLibrary.settle();
        assertQueue(0, 1, 2, 3);
        assertEquals(ids[1], getCurrentAudioId());
        openIds(songs(0, 1, 2, 3), 3, 0);
        TestLibrary.settle();
        assertEquals(1, getShuffleMode());
        assertEquals(0, getQueuePosition());
        assertEquals(Arrays.stream(ids).sorted().boxed().collect(Collectors.toList()),
                Arrays.stream(getQueue()).sorted().boxed().collect(Collectors.toList()));
        assertTrue(isPlaying());
        // Songs added while shuffled join the order that turning shuffle off restores.
        openIds(songs(0, 1), 2, 0);
        openIds(songs(0, 1, 2, 3), 2, 0);
        TestLibrary.settle();
        // The unshuffled order is 0, 1, 2, 3, followed by the appended 0, 1 and 0, 1, 2, 3, ten
        // entries in all.
        toggleShuffle();
        assertQueue(0, 1, 2, 3, 0, 1, 0, 1, 2, 3);
    }

    @Test
    public void queueMovesAndRemovalsKeepTheCurrentSong() {
        start(2, 0, 1, 2, 3, 0);
        // Moving the song playing takes it along; moving others across it shifts it by one.
        assertEquals(0, moveQueueItem(2, 0));
        assertQueue(2, 0, 1, 3, 0);
        // moveQueueItem returns the current song's new position. After the first move the queue is
        // 2, 0, 1, 3, 0 with song 2 at 0. Moving index 3 to 0 gives 3, 2, 0, 1, 0 with song 2 at
        // 1. Moving index 0 to 4 gives 2, 0, 1, 0, 3 with song 2 back at 0.
        assertEquals(1, moveQueueItem(3, 0));
        assertEquals(0, moveQueueItem(0, 4));
        assertQueue(2, 0, 1, 0, 3);
        assertEquals(ids[2], getCurrentAudioId());

        // One copy, then every copy; a removal before the song playing keeps it playing.
        assertEquals(1, removeTrack(ids[0], false));
        assertQueue(2, 1, 0, 3);
        setQueuePosition(3);
        assertEquals(1, removeTrack(ids[0], true));
        TestLibrary.settle();
        // The remaining copy of song 0 sat at index 2, before song 3 at 3. The queue becomes 2, 1,
        // 3 and song 3 moves to 2 while still current.
        assertEquals(2, getQueuePosition());
        assertEquals(ids[3], getCurrentAudioId());

        // Removing the song playing plays the one after it; removing the last one stops.
        setQueuePosition(1);
        removeTrack(ids[1], false);
        TestLibrary.settle();
        assertEquals(ids[3], getCurrentAudioId());
        assertTrue(isPlaying());
        removeTrack(ids[3], true);
        removeTrack(ids[2], true);
        TestLibrary.settle();
        assertFalse(isPlaying());
        assertEquals(0, getQueueSize());
    }

    @Test
    public void shuffleAndRepeatDecideWhatPlaysNext() {
        start(3, 0, 1, 2, 3);
        finishSong();
        assertFalse("repeat off stops at the end", isPlaying());
        assertEquals(ids[3], getCurrentAudioId());
        // From the last song, the end with repeat off leaves song 3 current and paused. The first
        // toggle gives repeat all, which wraps to song 0. The second gives repeat one, which
        // replays song 0.
        toggleRepeat();
        play();
        finishSong();
        assertEquals("repeat all wraps", ids[0], getCurrentAudioId());
        assertTrue(isPlaying());
        toggleRepeat();
        finishSong();
        assertEquals("repeat one", ids[0], getCurrentAudioId());
        // The third toggle returns repeat to off, which is why the shuffled run below stops after
        // its fourth song.
        toggleRepeat();

        // Shuffle turned on mid-queue plays the current song first, then every other one.
        setQueuePosition(2);
        toggleShuffle();
        TestLibrary.settle();
        // Turning shuffle on puts the current song, song 2, at position 0 of the new order. Four
        // song ends then pass through all four songs.
        assertEquals(0, getQueuePosition());
        List<Long> heard = new ArrayList<>();
        for (int i = 0; i < 4; i++) {
            heard.add(getCurrentAudioId());
            finishSong();
        }
        assertFalse(isPlaying());
        assertEquals(Long.valueOf(ids[2]), heard.get(0));
        assertTrue(heard.toString(), heard.containsAll(Arrays.asList(ids[0], ids[1], ids[3])));
        long last = getCurrentAudioId();
        // Turning shuffle off restores library order, and the position follows the song that was
        // playing.
        toggleShuffle();
        assertQueue(0, 1, 2, 3);
        assertEquals(last, getQueue()[getQueuePosition()]);
    }

    @Test
    public void changesAreBroadcastWithTheExtrasTheirListenersReadAndToPluginsWhenOn() {
        // Clearing first makes get(0) the META_CHANGED sent by this start.
        shadowOf(app).clearBroadcastIntents();
        start(0, 0, 1);
        Intent meta = sent(MusicService.META_CHANGED).get(0);
        assertEquals(MusicService.META_CHANGED, meta.getStringExtra("command"));
        assertEquals(ids[0], meta.getLongExtra("id", -1));
        assertTrue(sent(MusicService.PLAYSTATE_CHANGED).size() > 0);
        assertTrue(sent(MusicService.QUEUE_CHANGED).size() > 0);
        assertTrue(sent(MusicService.META_CHANGED_RECENT).size() > 0);
        toggleRepeat();
        toggleShuffle();
        List<Intent> modes = sent(MusicService.MODE_CHANGED);
        // After one toggle each, the latest MODE_CHANGED carries 1 for both modes.
        assertEquals(1, modes.get(modes.size() - 1).getIntExtra("repeat_mode", -1));
        assertEquals(1, modes.get(modes.size() - 1).getIntExtra("shuffle_mode", -1));

        // support_plugin (on by default) also tells scrobbler apps.
        assertEquals(getTrackName(), sent("com.android.music.metachanged").get(0).getStringExtra("track"));
        assertTrue(sent("com.android.music.playstatechanged").size() > 0);
        push("support_plugin", false);
        // Clearing after the push isolates the broadcasts caused by next.
        shadowOf(app).clearBroadcastIntents();
        next();
        assertEquals(0, sent("com.android.music.metachanged").size());
    }

    @Test
    public void playsAreCountedInFavouritesAndAlbumsInRecents() {
        // Song 2 plays, then song 3, and previous returns to song 2, so song 2 counts two plays
        // and song 3 one. Marking song 2 a favourite does not add a play, and both songs' albums
        // appear in the recent albums.
        start(0, 2, 3);
        next();
        previous();
        FavouritesDatabase favourites = FavouritesDatabase.getInstance(app);
        assertEquals(2, favourites.getPlayCount(ids[2]));
        assertEquals(1, favourites.getPlayCount(ids[3]));
        toggleFavourite();
        assertTrue(favourites.isFavourite(ids[2]));
        assertEquals(2, favourites.getPlayCount(ids[2]));
        List<Long> recent = RecentDatabase.getInstance(app).getAlbumIds(10);
        assertTrue(recent.contains(MusicQuery.getSong(app, ids[2]).getAlbumId()));
        assertTrue(recent.contains(MusicQuery.getSong(app, ids[3]).getAlbumId()));
    }

    @Test
    public void queuePositionAndModesAreSavedAndRestored() {
        start(2, 0, 1, 2, 3);
        seekTo(10000);
        TestLibrary.settle();
        toggleRepeat();
        toggleShuffle();
        long[] order = getQueue();
        // The activity is destroyed first, then onDestroy runs on the service. The new service is
        // only created, never started or bound, so everything it reports comes from what the old
        // one saved.
        main.destroy();
        service.onDestroy();

        MusicService restored = Robolectric.buildService(MusicService.class).create().get();
        assertEquals(Arrays.toString(order), Arrays.toString(restored.getQueue()));
        assertEquals(ids[2], restored.getCurrentAudioId());
        assertEquals(1, restored.getRepeatMode());
        assertEquals(1, restored.getShuffleMode());
        assertEquals(10000, restored.position(), 100);
        assertFalse(restored.isPlaying());
    }

    @Test
    public void mediaEjectClosesThePlayerAndMountReloadsAtTheSamePlace() {
        start(1, 0, 1);
        seekTo(3800);
        TestLibrary.settle();
        shadowOf(app).clearBroadcastIntents();
        // Clearing before eject makes the REFRESH count cover only this eject and mount. Eject
        // pauses and clears the current id to -1. Mount restores the queue, the song and the
        // position to within 100 ms.
        broadcast(new Intent(Intent.ACTION_MEDIA_EJECT, Uri.parse("file:///sdcard")));
        assertFalse(isPlaying());
        assertEquals(-1, getCurrentAudioId());
        broadcast(new Intent(Intent.ACTION_MEDIA_MOUNTED, Uri.parse("file:///sdcard")));
        assertQueue(0, 1);
        assertEquals(ids[1], getCurrentAudioId());
        assertEquals(3800, getPosition(), 100);
        assertEquals(1, sent(MusicService.REFRESH).size());
    }

    @Test
    public void theEqualizerIsAppliedToThePlayingSession() {
        // setEqualizer stores the flag, and pushSetting from PlaybackController hands the new
        // value to the running service. With it off, AudioEffects no longer holds an equalizer.
        AppSettings.setEqualizer(app, true);
        start(0, 0);
        assertTrue(AudioEffects.getInstance(app).getEqualizer().getEnabled());
        assertTrue(AudioEffects.getInstance(app).getBassBoost().getEnabled());
        AppSettings.setEqualizer(app, false);
        pushSetting("equalizer", false);
        assertNull(AudioEffects.getInstance(app).getEqualizer());
    }

    private Notification foreground() {
        return shadowOf(service).getLastForegroundNotification();
    }

    private View notification() {
        // The expanded RemoteViews are inflated into a fresh view on every call, so text and
        // clicks always come from the latest foreground notification.
        return foreground().bigContentView.apply(app, new FrameLayout(app));
    }

    private String line(int id) {
        return ((TextView) notification().findViewById(id)).getText().toString();
    }

    private void tap(int id) {
        notification().findViewById(id).performClick();
        TestLibrary.settle();
    }

    @Test
    public void theNotificationShowsTheSongAndItsButtonsWork() {
        start(0, 2, 3);
        assertEquals("Morning Light", line(R.id.notification_expanded_base_line_one));
        assertEquals("Ada Tone", line(R.id.notification_expanded_base_line_two));
        assertEquals("First Light", line(R.id.notification_expanded_base_line_three));
        tap(R.id.notification_expanded_base_play);
        assertFalse(isPlaying());
        tap(R.id.notification_expanded_base_next);
        assertEquals(ids[3], getCurrentAudioId());
        tap(R.id.notification_expanded_base_previous);
        assertEquals(ids[2], getCurrentAudioId());

        // A tap opens the app with the player expanded.
        Intent open = shadowOf(foreground().contentIntent).getSavedIntent();
        MainActivity opened = Robolectric.buildActivity(MainActivity.class, open).setup().get();
        Canvas screen = new Canvas(Bitmap.createBitmap(480, 800, Bitmap.Config.ARGB_8888));
        for (int i = 0; i < 40; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(40));
            opened.getWindow().getDecorView().draw(screen);
        }
        assertTrue(((SlidingUpPanelLayout) opened.findViewById(R.id.sliding_layout)).isPanelExpanded());

        // Collapse pauses, leaves the foreground and stops the service.
        tap(R.id.notification_expanded_base_collapse);
        assertFalse(isPlaying());
        assertTrue(shadowOf(service).isStoppedBySelf());
        assertTrue(shadowOf(service).isForegroundStopped());
    }

    private void key(int code, int action, long down, long time, int repeat) {
        // The broadcast is sent explicitly to MediaButtonIntentReceiver. The KeyEvent arguments
        // are down time, event time, action, key code and repeat count, in that order.
        app.sendBroadcast(new Intent(Intent.ACTION_MEDIA_BUTTON).setComponent(new ComponentName(app, MediaButtonIntentReceiver.class))
                .putExtra(Intent.EXTRA_KEY_EVENT, new KeyEvent(down, time, action, code, repeat)));
    }

    private void button(int code, int clicks) {
        // Each click is a down and an up 50 ms apart, followed by a 200 ms idle, so the clicks of
        // one call come close together. The final 1000 ms idle lets the service act on the whole
        // group.
        for (int i = 0; i < clicks; i++) {
            long now = SystemClock.uptimeMillis();
            key(code, KeyEvent.ACTION_DOWN, now, now, 0);
            key(code, KeyEvent.ACTION_UP, now, now + 50, 0);
            idle(200);
        }
        idle(1000);
    }

    @Test
    public void headsetClicksAndMediaKeysControlPlayback() {
        start(1, 0, 1, 2, 3);
        // With default settings, one hook click toggles playback, two skip ahead and three go
        // back. From song 1 that gives song 2 and then song 1 again.
        button(KeyEvent.KEYCODE_HEADSETHOOK, 1);
        assertFalse(isPlaying());
        button(KeyEvent.KEYCODE_HEADSETHOOK, 1);
        assertTrue(isPlaying());
        button(KeyEvent.KEYCODE_HEADSETHOOK, 2);
        assertEquals(ids[2], getCurrentAudioId());
        button(KeyEvent.KEYCODE_HEADSETHOOK, 3);
        assertEquals(ids[1], getCurrentAudioId());
        button(KeyEvent.KEYCODE_MEDIA_NEXT, 1);
        assertEquals(ids[2], getCurrentAudioId());
        button(KeyEvent.KEYCODE_MEDIA_PREVIOUS, 1);
        assertEquals(ids[1], getCurrentAudioId());
        button(KeyEvent.KEYCODE_MEDIA_PAUSE, 1);
        assertFalse(isPlaying());
        button(KeyEvent.KEYCODE_MEDIA_PLAY, 1);
        assertTrue(isPlaying());
        button(KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE, 1);
        assertFalse(isPlaying());

        // A long press opens the app and does not toggle.
        long down = SystemClock.uptimeMillis();
        key(KeyEvent.KEYCODE_HEADSETHOOK, KeyEvent.ACTION_DOWN, down, down, 0);
        idle(300);
        key(KeyEvent.KEYCODE_HEADSETHOOK, KeyEvent.ACTION_DOWN, down, down + 1500, 1);
        idle(300);
        key(KeyEvent.KEYCODE_HEADSETHOOK, KeyEvent.ACTION_UP, down, down + 1600, 0);
        idle(1000);
        assertFalse(isPlaying());
        assertEquals(MainActivity.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());

        button(KeyEvent.KEYCODE_MEDIA_STOP, 1);
        assertTrue(shadowOf(service).isStoppedBySelf());
    }

    @Test
    public void pressActionsMapHeadsetClicksOnlyAndObeyHeadsetGovernsAllKeys() {
        start(0, 0, 1, 2, 3);
        // single_press 1 makes one click go to song 1, and double_press 0 makes two clicks toggle
        // playback. triple_press 1 makes three clicks skip too, so song 2 follows. MEDIA_NEXT,
        // MEDIA_PREVIOUS and MEDIA_PLAY_PAUSE keep their own actions.
        push("single_press", "1");
        push("double_press", "0");
        button(KeyEvent.KEYCODE_HEADSETHOOK, 1);
        assertEquals(ids[1], getCurrentAudioId());
        button(KeyEvent.KEYCODE_HEADSETHOOK, 2);
        assertFalse(isPlaying());
        push("triple_press", "1");
        button(KeyEvent.KEYCODE_HEADSETHOOK, 3);
        assertEquals(ids[2], getCurrentAudioId());
        button(KeyEvent.KEYCODE_MEDIA_NEXT, 1);
        assertEquals(ids[3], getCurrentAudioId());
        button(KeyEvent.KEYCODE_MEDIA_PREVIOUS, 1);
        assertEquals(ids[2], getCurrentAudioId());
        button(KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE, 1);
        assertFalse(isPlaying());
        // With obey_headset off, even MEDIA_NEXT is ignored and song 2 stays current.
        push("obey_headset", false);
        button(KeyEvent.KEYCODE_MEDIA_NEXT, 1);
        assertEquals(ids[2], getCurrentAudioId());
    }

    @Test
    public void unpluggingPlugInAndBluetoothFollowTheirSettings() {
        // With defaults, becoming noisy pauses, a headset plug with state 1 resumes, and a
        // Bluetooth disconnect pauses.
        start(0, 0, 1);
        broadcast(new Intent(AudioManager.ACTION_AUDIO_BECOMING_NOISY));
        assertFalse("pause_on_disconnect is on by default", isPlaying());
        broadcast(new Intent(Intent.ACTION_HEADSET_PLUG).putExtra("state", 1));
        assertTrue("resume_on_connect", isPlaying());
        broadcast(new Intent(BluetoothDevice.ACTION_ACL_DISCONNECTED));
        assertFalse(isPlaying());

        // Each setting gates only its own broadcast. With both pause settings off, neither event
        // pauses. With resume_on_connect off, a plug-in leaves playback paused.
        play();
        push("pause_on_disconnect", false);
        push("pause_on_bluetooth_disconnect", false);
        broadcast(new Intent(AudioManager.ACTION_AUDIO_BECOMING_NOISY));
        broadcast(new Intent(BluetoothDevice.ACTION_ACL_DISCONNECTED));
        assertTrue(isPlaying());
        push("pause_on_disconnect", true);
        push("resume_on_connect", false);
        broadcast(new Intent(AudioManager.ACTION_AUDIO_BECOMING_NOISY));
        broadcast(new Intent(Intent.ACTION_HEADSET_PLUG).putExtra("state", 1));
        assertFalse(isPlaying());
    }

    @Test
    public void focusLossAndCallsFollowTheirSettings() {
        start(0, 0, 1);
        // This is the listener the service passed with its last audio focus request, so calling it
        // acts as the system would.
        AudioManager.OnAudioFocusChangeListener focus = shadowOf((AudioManager) app.getSystemService(Context.AUDIO_SERVICE))
                .getLastAudioFocusRequest().listener;
        push("pause_on_focus_lost", true);
        focus.onAudioFocusChange(AudioManager.AUDIOFOCUS_LOSS_TRANSIENT);
        assertFalse(isPlaying());
        focus.onAudioFocusChange(AudioManager.AUDIOFOCUS_GAIN);
        assertTrue(isPlaying());
        // With ignore_other_apps on, even a permanent focus loss keeps playback going.
        push("ignore_other_apps", true);
        focus.onAudioFocusChange(AudioManager.AUDIOFOCUS_LOSS);
        assertTrue(isPlaying());

        TelephonyManager phone = (TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE);
        push("pause_on_phone_call", true);
        push("resume_after_phone_call", true);
        // With both call settings on, ringing pauses and idle resumes. With pause_on_phone_call
        // off, an off-hook call leaves playback going.
        shadowOf(phone).setCallState(TelephonyManager.CALL_STATE_RINGING);
        assertFalse(isPlaying());
        shadowOf(phone).setCallState(TelephonyManager.CALL_STATE_IDLE);
        assertTrue(isPlaying());
        push("pause_on_phone_call", false);
        shadowOf(phone).setCallState(TelephonyManager.CALL_STATE_OFFHOOK);
        assertTrue(isPlaying());
    }

    @Test
    public void songEndSettingsStopContinueRandomlyAndPreviousRestarts() {
        start(0, 0, 1);
        // stop_after_each_song advances to song 1 at the end but leaves it paused.
        push("stop_after_each_song", true);
        finishSong();
        assertEquals(ids[1], getCurrentAudioId());
        assertFalse(isPlaying());
        push("stop_after_each_song", false);
        // With play_random on, the end of the last queued song adds one song and keeps playing, so
        // the size goes from 2 to 3.
        push("play_random", true);
        play();
        finishSong();
        assertEquals(3, getQueueSize());
        assertTrue(isPlaying());

        // With the previous setting on, previous at 5000 ms restarts song 1 near 0. With it off,
        // previous goes back to song 0.
        setQueuePosition(1);
        seekTo(5000);
        push("previous", true);
        previous();
        TestLibrary.settle();
        assertEquals(ids[1], getCurrentAudioId());
        assertTrue(getPosition() < 1000);
        push("previous", false);
        seekTo(5000);
        previous();
        assertEquals(ids[0], getCurrentAudioId());
    }

    private float volume() {
        // Reads the left volume of the private player through its shadow; fades show up only in
        // this value.
        return shadowOf((MediaPlayer) field(service, "player")).getLeftVolume();
    }

    private void at(int ms) {
        // The 150 ms idle lets a fade step run before the volume is read.
        seekTo(ms);
        idle(150);
    }

    @Test
    public void crossFadeFadesSongEdgesUnlessGapless() {
        start(0, 0, 1);
        // Cross fade needs proversion, so the first read at 1000 ms stays at 1. After proversion,
        // cross_fade is pushed off and then on again. At 1000 ms into the 4000 ms fade the volume
        // is then below 0.5, at 20000 ms it is full, and gapless keeps it full.
        push("cross_fade_duration", "4000");
        push("cross_fade", true);
        at(1000);
        assertEquals("pro only", 1f, volume(), 0.01f);
        push("proversion", true);
        push("cross_fade", false);
        push("cross_fade", true);
        at(1000);
        assertTrue(volume() < 0.5f);
        at(20000);
        assertEquals(1f, volume(), 0.01f);
        push("gapless", true);
        at(1000);
        assertEquals(1f, volume(), 0.01f);
    }

    private DataSource file(int song) {
        // Wraps the song's file path the way the shadow player records data sources, so players
        // can be compared by what they loaded.
        return DataSource.toDataSource(MusicQuery.getSong(app, ids[song]).getFilePath());
    }

    @Test
    public void gaplessChainsTheNextSongWhichTakesOverAtTheEnd() {
        start(0, 0, 1);
        // nextPlayer stays null until gapless is on, and then it holds song 1. At the end that
        // same object becomes player, the queue moves to position 1 and the notification follows.
        // At the last song nothing is chained. Two repeat toggles, giving repeat one, chain song 1
        // to itself.
        assertNull(field(service, "nextPlayer"));
        push("gapless", true);
        MediaPlayer chained = field(service, "nextPlayer");
        assertEquals(file(1), shadowOf(chained).getDataSource());
        finishSong();
        assertSame(chained, field(service, "player"));
        assertEquals(ids[1], getCurrentAudioId());
        assertEquals(1, getQueuePosition());
        assertTrue(isPlaying());
        assertEquals(getTrackName(), line(R.id.notification_expanded_base_line_one));
        assertNull("the end of the queue", field(service, "nextPlayer"));
        toggleRepeat();
        toggleRepeat();
        assertEquals("repeat one", file(1), shadowOf((MediaPlayer) field(service, "nextPlayer")).getDataSource());
    }

    @Test
    public void notificationSettingsHighPriorityAndTotalTracks() {
        start(1, 0, 1, 2);
        // high_priority_mode is on by default and gives PRIORITY_MAX; off, the notification gets
        // PRIORITY_DEFAULT.
        assertEquals(Notification.PRIORITY_MAX, foreground().priority);
        push("high_priority_mode", false);
        assertEquals(Notification.PRIORITY_DEFAULT, foreground().priority);
        // show_total_tracks is pushed off and then on each time. The count stays empty without
        // proversion. With it, the count shows position plus one over the size, 2/3 for position 1
        // of 3.
        push("show_total_tracks", false);
        push("show_total_tracks", true);
        assertEquals("pro only", "", line(R.id.notification_expanded_base_line_count));
        push("proversion", true);
        push("show_total_tracks", false);
        push("show_total_tracks", true);
        assertEquals("2/3", line(R.id.notification_expanded_base_line_count));
    }

    @Test
    public void lockScreenControlsFollowTheSetting() {
        start(0, 0, 1);
        // What the lock screen reads from, and sends to, the client the service registered.
        RemoteControlClient lock = field(service, "remoteControlClient");
        // mMediaMetadata, mSessionPlaybackState and mTransportListener are private fields of
        // RemoteControlClient, read to see what the lock screen would. Calling onSeekTo on the
        // listener stands in for a lock-screen seek.
        assertEquals(getTrackName(), ((MediaMetadata) field(lock, "mMediaMetadata")).getString(MediaMetadata.METADATA_KEY_TITLE));
        assertEquals(PlaybackState.STATE_PLAYING, ((PlaybackState) field(lock, "mSessionPlaybackState")).getState());
        ((MediaSession.Callback) field(lock, "mTransportListener")).onSeekTo(20000);
        TestLibrary.settle();
        assertEquals(20000, getPosition(), 100);
        push("enable_lockscreen", false);
        assertNull(field(service, "remoteControlClient"));
    }

    private void tilt(Sensor sensor, long second, float x, float y, float z) {
        // Sensor timestamps are in nanoseconds, so second 3 becomes 3000000000.
        shadowOf((SensorManager) app.getSystemService(Context.SENSOR_SERVICE)).sendSensorEventToListeners(
                SensorEventBuilder.newBuilder(sensor, new float[]{x, y, z}).setTimestamp(second * 1000000000L).build());
        TestLibrary.settle();
    }

    @Test
    public void flipToPauseAndShakeFollowTheirSettings() {
        Sensor accelerometer = ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER);
        shadowOf((SensorManager) app.getSystemService(Context.SENSOR_SERVICE)).addSensor(accelerometer);
        start(0, 0, 1, 2);
        // A face-down reading at 1 s and a sharp jolt at 2 s change nothing while shake and
        // flip_to_pause are off. With shake on, two jolts at 3 s skip to song 1. A face-down
        // reading still keeps playing until flip_to_pause is on, and the next one then pauses.
        tilt(accelerometer, 1, 0, 0, -9.8f);
        tilt(accelerometer, 2, 30, 5, 9.8f);
        assertTrue("both off", isPlaying());
        assertEquals(ids[0], getCurrentAudioId());
        push("shake", true);
        tilt(accelerometer, 3, 30, 5, 9.8f);
        tilt(accelerometer, 3, 30, 5, 9.8f);
        assertEquals(ids[1], getCurrentAudioId());
        tilt(accelerometer, 4, 0, 0, -9.8f);
        assertTrue(isPlaying());
        push("flip_to_pause", true);
        tilt(accelerometer, 5, 0.5f, 0, -9.8f);
        assertFalse(isPlaying());
    }

    @Test
    public void theServiceStopsAfterTheTimeoutOnceIdleAndUnbound() {
        start(0, 0);
        // service_timeout 5 with playback paused, the activity gone and the service unbound leaves
        // it running after 4 minutes. Once 300100 ms have passed in total, it has stopped itself.
        push("service_timeout", "5");
        togglePlayback();
        main.destroy();
        service.onUnbind(new Intent());
        idle(4 * 60000);
        assertFalse(shadowOf(service).isStoppedBySelf());
        idle(60000 + 100);
        assertTrue(shadowOf(service).isStoppedBySelf());
    }
}
