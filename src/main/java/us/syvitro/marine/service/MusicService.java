/*
 * Plays a queue of media-store song ids. Commands arrive as intents or as direct calls from bound
 * clients, and most state changes end in notifyChange, which broadcasts and saves state. open
 * loads the current id into player, chainNext prepares the following song for gapless, and play
 * handles focus, fade and play counting. onCompletion advances according to the repeat mode, the
 * sleep timer and random play. Settings are copied from AppSettings into a map at creation and
 * updated by pushSetting. idleStop ends the service after service_timeout minutes with nothing
 * playing and no client bound.
 */
package us.syvitro.marine.service;

import android.app.PendingIntent;
import android.app.Service;
import android.bluetooth.BluetoothDevice;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.media.AudioManager;
import android.media.MediaMetadataRetriever;
import android.media.MediaPlayer;
import android.media.RemoteControlClient;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.telephony.PhoneStateListener;
import android.telephony.TelephonyManager;

import java.util.HashMap;
import java.util.Map;
import java.util.Random;

import us.syvitro.favourites.FavouritesDatabase;
import us.syvitro.favourites.RecentDatabase;
import us.syvitro.marine.audio.AudioEffects;
import us.syvitro.marine.audio.NotificationHelper;
import us.syvitro.model.Song;
import us.syvitro.util.AlbumArtLoader;
import us.syvitro.util.AppSettings;
import us.syvitro.util.MusicQuery;

/**
 * Plays the queue in the background: one PlayQueue, one MediaPlayer on the current song's file
 * (with gapless on, a second one chained to it with the next song), the foreground notification,
 * the audio effects, the lock-screen controls and the settings the app pushes. All player work
 * runs on the main looper.
 */
public class MusicService extends Service implements MediaPlayer.OnCompletionListener,
        MediaPlayer.OnErrorListener, AudioManager.OnAudioFocusChangeListener {

    /**
     * Action names of the broadcasts notifyChange sends, each with the same extras. CrackService
     * listens for the first two, ListTabFragment for REFRESH.
     */
    public static final String META_CHANGED = "MusicService.META_CHANGED";
    public static final String PLAYSTATE_CHANGED = "MusicService.PLAYSTATE_CHANGED";
    public static final String QUEUE_CHANGED = "MusicService.QUEUE_CHANGED";
    public static final String MODE_CHANGED = "MusicService.MODE_CHANGED";
    public static final String META_CHANGED_RECENT = "MusicService.META_CHANGED_RECENT";
    public static final String REFRESH = "MusicService.REFRESH";

    /**
     * Commands handled by handleCommand. All six work through startService. Only TOGGLEPLAYPAUSE,
     * NEXT and PREV are in the broadcast receiver's filter.
     */
    private static final String TOGGLEPLAYPAUSE = "MusicService.TOGGLEPLAYPAUSE";
    private static final String NEXT = "MusicService.NEXT";
    private static final String PREV = "MusicService.PREV";
    private static final String PLAY = "MusicService.PLAY";
    private static final String PAUSE = "MusicService.PAUSE";
    private static final String STOP = "MusicService.STOP";

    /** Read and written by MediaMountReceiver. */
    boolean storageAvailable = true;
    /**
     * The id of the storage card the queue is saved under, -1 when the media store has none.
     * saveState writes it and reloadQueue passes it to the queue's restoreState.
     */
    int cardId;

    /**
     * The single play queue. Its position is the current song, and every playback method reads and
     * moves it.
     */
    private final PlayQueue queue = new PlayQueue();
    private final Handler handler = new Handler(Looper.getMainLooper());
    /**
     * Settings by key, as booleans, ints or strings, depending on what AppSettings or pushSetting
     * supplied. flag and number read them and treat a missing key as off or as the fallback.
     */
    private final Map<String, Object> settings = new HashMap<String, Object>();
    private final IBinder binder = new IMusicService.MusicServiceStub(this);

    /**
     * Reset between songs and replaced only in onCompletion, when the chained player takes over.
     */
    private MediaPlayer player;
    /** With gapless on, the next song, prepared and chained to player; its id is nextId. */
    private MediaPlayer nextPlayer;
    /**
     * -1 while nothing is chained. chainNext compares it with the wanted id so it does not prepare
     * the same song twice.
     */
    private long nextId = -1;
    /**
     * True while player holds a prepared file. position, duration, seek, previous and chainNext
     * check it before touching the player, and play reopens the current entry when it is false.
     */
    private boolean prepared;
    /**
     * The service's own play state. play sets it, and pause, stop, finishPlaying, openCurrent and
     * onError clear it. It is sent as the "playing" extra.
     */
    private boolean playing;
    /** The current song has been counted as played since it was opened. */
    private boolean counted;
    /**
     * The current entry's song from the media store. It is null when nothing is open, after
     * clearQueue and after an eject, so getCurrentAudioId then gives -1.
     */
    private Song song;
    /**
     * Art cached for the notification. It is cleared whenever song changes and loaded on demand by
     * updateNotification.
     */
    private Bitmap artwork;
    /**
     * 0 off, 1 repeat all, 2 repeat the current song, as chainNext and onCompletion read it.
     * toggleRepeat cycles 0, 1, 2, 0.
     */
    private int repeatMode;
    /**
     * 0 off, 1 on. It is saved and restored with the queue.
     */
    private int shuffleMode;
    /**
     * True from onBind or onRebind until onUnbind. While true, idleStop does nothing.
     */
    private boolean bound;

    private NotificationHelper notificationHelper;
    private AudioEffects audioEffects;
    private AudioManager audioManager;
    private TelephonyManager telephonyManager;
    private SensorManager sensorManager;
    private RemoteControlClient remoteControlClient;
    private ComponentName mediaButtonReceiver;
    private MediaMountReceiver mountReceiver;
    private SharedPreferences statePreferences;

    /**
     * Each flag records why playback paused, so only the matching event resumes it: focus gain,
     * call end or a headset plug. play clears all three.
     */
    private boolean pausedByFocusLoss;
    private boolean pausedByCall;
    private boolean pausedByDisconnect;
    /**
     * The two factors are multiplied in applyVolume. For example, ducked 0.2 times a fade of 0.5
     * gives a player volume of 0.1.
     */
    private float duckVolume = 1f;
    private float fadeVolume = 1f;

    /**
     * Reported by isSleepTimerActive. It is cleared when the timer pauses playback, when the
     * awaited song ends, or on cancel.
     */
    private boolean sleepTimerActive;
    /**
     * Copied from startSleepTimer for the timer to read when it fires.
     */
    private boolean letSongComplete;
    /** The sleep timer has run out and waits for the song playing to end. */
    private boolean stopAtSongEnd;

    private final Runnable sleepTimer = new Runnable() {
        @Override
        public void run() {
            if (letSongComplete && playing) {
                // The song playing now finishes first; onCompletion stops.
                stopAtSongEnd = true;
                // chainNext sees stopAtSongEnd and drops the chained song, so the player really
                // completes and onCompletion can stop there.
                chainNext();
                return;
            }
            // Nothing is playing, or the song need not finish, so the timer pauses at once.
            sleepTimerActive = false;
            pause();
        }
    };

    /**
     * Stops the service once it has been idle (not playing, no client bound) for the
     * service_timeout minutes.
     */
    private final Runnable idleStop = new Runnable() {
        @Override
        public void run() {
            // Checked when the runnable runs, because playback or a bind may have started after it
            // was posted.
            if (playing || bound) {
                return;
            }
            // State is saved before stopping so the next onCreate restores the queue and position.
            saveState();
            notificationHelper.cancel();
            stopSelf();
        }
    };

    /**
     * Cross-fade: while on (and gapless off) the volume rises over the first cross_fade_duration
     * ms of a song and falls over its last ones.
     */
    private final Runnable fadeTick = new Runnable() {
        @Override
        public void run() {
            // Starts at full volume, so once fading no longer applies (paused, gapless on, setting
            // off) the volume returns to 1 and the ticks end.
            fadeVolume = 1f;
            if (playing && prepared && flag("cross_fade") && !flag("gapless")) {
                // number falls back to 1000 for an unparseable value. Anything below 1 becomes 1,
                // so the divisor is never zero.
                final float length = Math.max(1, number("cross_fade_duration", 1000));
                final int position = player.getCurrentPosition();
                final int left = player.getDuration() - position;
                // The nearer song edge sets the volume. For example, duration 200000, position
                // 199500 and length 1000 leave 500 ms, so the volume is 500/1000 = 0.5. At
                // position 0 it is 0.
                fadeVolume = Math.max(0f, Math.min(1f, Math.min(position, left) / length));
                // Reposts itself every 100 ms while the condition holds. play, pause and
                // pushSetting remove pending ticks first, so only one chain runs.
                handler.postDelayed(this, 100);
            }
            applyVolume();
        }
    };

    /** The notification's buttons, unplugging, plugging in and Bluetooth loss. */
    private final BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(final Context context, final Intent intent) {
            final String action = intent.getAction();
            // Sent when audio output is about to fall back to the speaker, for example when
            // headphones are pulled out.
            if (AudioManager.ACTION_AUDIO_BECOMING_NOISY.equals(action)) {
                if (playing && flag("pause_on_disconnect")) {
                    pause();
                    pausedByDisconnect = true;
                }
            } else if (Intent.ACTION_HEADSET_PLUG.equals(action)) {
                // A state of 1 means plugged in. Only a pause caused by a disconnect is resumed,
                // and only with resume_on_connect on.
                if (intent.getIntExtra("state", 0) == 1 && pausedByDisconnect && flag("resume_on_connect")) {
                    play();
                }
            } else if (BluetoothDevice.ACTION_ACL_DISCONNECTED.equals(action)) {
                // Handled like unplugging, so a later headset plug can resume it.
                if (playing && flag("pause_on_bluetooth_disconnect")) {
                    pause();
                    pausedByDisconnect = true;
                }
            } else {
                // Any other action is one of the three commands in the filter, from the
                // notification's buttons.
                handleCommand(action);
            }
        }
    };

    /**
     * While playing: flip_to_pause pauses once the phone lies face down, shake skips to the next
     * song on a shake of more than 2.5 g (at most one a second).
     */
    private final SensorEventListener motionListener = new SensorEventListener() {
        // Timestamp in nanoseconds of the last shake that skipped. It starts at 0, so the first
        // shake is accepted.
        private long lastShake;

        @Override
        public void onSensorChanged(final SensorEvent event) {
            if (!playing) {
                return;
            }
            final float x = event.values[0];
            final float y = event.values[1];
            final float z = event.values[2];
            // Face down puts nearly all of gravity on negative z (below -8 m/s², gravity being
            // about 9.81) with little on x or y. pause does nothing once stopped, so repeated
            // events are harmless.
            if (flag("flip_to_pause") && z < -8f && Math.abs(x) < 3f && Math.abs(y) < 3f) {
                pause();
            } else if (flag("shake") && Math.sqrt(x * x + y * y + z * z) > 2.5f * SensorManager.GRAVITY_EARTH
                    && event.timestamp - lastShake > 1000000000L) {
                // Shake needs a total acceleration above 2.5 g, about 24.5 m/s². Event timestamps
                // are in nanoseconds, so a gap over 1000000000 limits skips to one per second.
                lastShake = event.timestamp;
                next();
            }
        }

        @Override
        public void onAccuracyChanged(final Sensor sensor, final int accuracy) {
        }
    };

    private final PhoneStateListener phoneStateListener = new PhoneStateListener() {
        @Override
        public void onCallStateChanged(final int state, final String incomingNumber) {
            // Idle means the call ended. pausedByCall is cleared either way, so a later idle state
            // does not resume again.
            if (state == TelephonyManager.CALL_STATE_IDLE) {
                if (pausedByCall && flag("resume_after_phone_call")) {
                    play();
                }
                pausedByCall = false;
            } else if (playing && flag("pause_on_phone_call")) {
                // Ringing or off-hook. Only a pause made here is resumed when the call ends.
                pause();
                pausedByCall = true;
            }
        }
    };

    @Override
    public void onCreate() {
        super.onCreate();
        // Settings load first because updateMotionListener and updateRemoteControlRegistration
        // below read them.
        loadSettings();
        audioManager = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
        notificationHelper = new NotificationHelper(this);
        audioEffects = AudioEffects.getInstance(this);

        // Created before reloadQueue, which opens the saved song into it.
        player = newPlayer();

        final IntentFilter filter = new IntentFilter();
        filter.addAction(TOGGLEPLAYPAUSE);
        filter.addAction(NEXT);
        filter.addAction(PREV);
        filter.addAction(AudioManager.ACTION_AUDIO_BECOMING_NOISY);
        filter.addAction(Intent.ACTION_HEADSET_PLUG);
        filter.addAction(BluetoothDevice.ACTION_ACL_DISCONNECTED);
        // Besides the three commands, this one receiver handles unplugging, headset plugs and
        // Bluetooth disconnects.
        registerReceiver(receiver, filter);

        mountReceiver = new MediaMountReceiver(this);
        final IntentFilter mountFilter = new IntentFilter();
        mountFilter.addAction(Intent.ACTION_MEDIA_EJECT);
        mountFilter.addAction(Intent.ACTION_MEDIA_MOUNTED);
        // Mount and eject broadcasts carry a file: data URI, so the filter needs that scheme to
        // match them.
        mountFilter.addDataScheme("file");
        registerReceiver(mountReceiver, mountFilter);

        telephonyManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        if (telephonyManager != null) {
            // Without a telephony manager, calls never pause playback.
            telephonyManager.listen(phoneStateListener, PhoneStateListener.LISTEN_CALL_STATE);
        }

        sensorManager = (SensorManager) getSystemService(Context.SENSOR_SERVICE);
        // Registers the accelerometer only if flip_to_pause or shake is on.
        updateMotionListener();

        mediaButtonReceiver = new ComponentName(getPackageName(), MediaButtonIntentReceiver.class.getName());
        updateRemoteControlRegistration();

        statePreferences = getSharedPreferences("Service", Context.MODE_PRIVATE);
        // Read before reloadQueue, which restores the queue under this card id.
        cardId = getCardId();
        reloadQueue();
    }

    @Override
    public IBinder onBind(final Intent intent) {
        bound = true;
        // A bound client keeps the service alive, so any pending idle stop is dropped.
        handler.removeCallbacks(idleStop);
        return binder;
    }

    @Override
    public void onRebind(final Intent intent) {
        bound = true;
        handler.removeCallbacks(idleStop);
    }

    @Override
    public boolean onUnbind(final Intent intent) {
        // State is saved as the last client leaves, and the idle countdown starts if nothing
        // plays.
        bound = false;
        saveState();
        scheduleIdleStop();
        // Returning true asks for onRebind on the next bind, which sets bound again.
        return true;
    }

    @Override
    public int onStartCommand(final Intent intent, final int flags, final int startId) {
        if (intent != null) {
            String action = intent.getAction();
            if (intent.getBooleanExtra("frommediabutton", false)) {
                // The press settings map the headset hook's clicks; the other keys do what they name.
                action = !flag("obey_headset") ? null
                        : intent.getBooleanExtra("headsetclick", false) ? remapButton(action) : action;
                // Called for every media-button intent, whether the button is obeyed or ignored.
                MediaButtonIntentReceiver.completeWakefulIntent(intent);
            }
            handleCommand(action);
        }
        // Every start re-arms the idle timeout. scheduleIdleStop posts nothing while playing.
        scheduleIdleStop();
        // STICKY brings the service back after it is killed, with a null intent, which the check
        // above skips.
        return START_STICKY;
    }

    @Override
    public void onDestroy() {
        // Pending timers, fades and posted queue work are dropped before the players are released.
        handler.removeCallbacksAndMessages(null);
        saveState();
        unregisterReceiver(receiver);
        unregisterReceiver(mountReceiver);
        if (telephonyManager != null) {
            telephonyManager.listen(phoneStateListener, PhoneStateListener.LISTEN_NONE);
        }
        if (sensorManager != null) {
            sensorManager.unregisterListener(motionListener);
        }
        if (remoteControlClient != null) {
            audioManager.unregisterRemoteControlClient(remoteControlClient);
            audioManager.unregisterMediaButtonEventReceiver(mediaButtonReceiver);
            remoteControlClient = null;
        }
        audioManager.abandonAudioFocus(this);
        audioEffects.release();
        notificationHelper.cancel();
        // The chained player is released before the main player that points at it.
        releaseNext();
        player.release();
        playing = false;
        prepared = false;
        super.onDestroy();
    }

    private void handleCommand(final String action) {
        if (TOGGLEPLAYPAUSE.equals(action)) {
            if (playing) {
                pause();
            } else {
                play();
            }
        } else if (NEXT.equals(action)) {
            next();
        } else if (PREV.equals(action)) {
            previous();
        } else if (PLAY.equals(action)) {
            play();
        } else if (PAUSE.equals(action)) {
            pause();
        } else if (STOP.equals(action)) {
            // STOP also removes the notification and ends the service. onDestroy then saves and
            // releases everything.
            pause();
            notificationHelper.cancel();
            stopSelf();
        }
    }

    /**
     * The media button receiver sends one, two and three headset clicks as toggle, next and
     * previous; the single/double/triple_press settings ("0" toggle, "1" next, "2" previous) say
     * what each does.
     */
    private String remapButton(final String action) {
        final String key;
        if (TOGGLEPLAYPAUSE.equals(action)) {
            key = "single_press";
        } else if (NEXT.equals(action)) {
            key = "double_press";
        } else if (PREV.equals(action)) {
            key = "triple_press";
        } else {
            return action;
        }
        // number accepts an Integer or a numeric string. An unset or unparseable value gives -1
        // and keeps the button's own action. For example, double_press "2" turns NEXT into PREV.
        switch (number(key, -1)) {
            case 0:
                return TOGGLEPLAYPAUSE;
            case 1:
                return NEXT;
            case 2:
                return PREV;
            default:
                return action;
        }
    }

    // ---- settings ----

    private void loadSettings() {
        final AppSettings s = AppSettings.getInstance(this);
        // Each value keeps the type AppSettings gives it. flag counts only Boolean.TRUE, and
        // number parses strings.
        settings.put("stop_after_each_song", s.getBoolean2("stop_after_each_song", false));
        settings.put("pause_on_phone_call", s.isPauseOnPhoneCall());
        settings.put("resume_after_phone_call", s.isResumeAfterPhoneCall());
        settings.put("ignore_other_apps", s.isIgnoreOtherApps());
        settings.put("enable_lockscreen", s.isLockscreenEnabled());
        settings.put("pause_on_disconnect", s.isPauseOnDisconnect());
        settings.put("obey_headset", s.isObeyHeadset());
        settings.put("pause_on_focus_lost", s.isPauseOnFocusLost());
        settings.put("high_priority_mode", s.getBoolean2("high_priority_mode", true));
        settings.put("resume_on_connect", s.isResumeOnConnect());
        settings.put("pause_on_bluetooth_disconnect", s.getBoolean2("pause_on_bluetooth_disconnect", true));
        settings.put("flip_to_pause", s.isFlipToPause());
        settings.put("shake", s.isShake());
        settings.put("support_plugin", s.isSupportPlugin());
        settings.put("previous", s.isPreviousEnabled());
        settings.put("cross_fade", s.isCrossFade());
        // Kept as a string. number parses it where fadeTick uses it.
        settings.put("cross_fade_duration", s.getString2("cross_fade_duration", "1000"));
        // Random play needs auto-play on as well when loaded here.
        settings.put("play_random", s.isAutoPlayEnabled() && s.getBoolean2("play_random", false));
        settings.put("gapless", s.getBoolean2("gapless", false));
        settings.put("show_total_tracks", s.isShowTotalTracks());
        settings.put("single_press", s.getSinglePressValue());
        settings.put("double_press", s.getDoublePressValue());
        settings.put("triple_press", s.getTriplePressValue());
        settings.put("service_timeout", s.getServiceTimeoutPref());
        settings.put("theme_color_new", s.getThemeColor(false));
        settings.put("theme_color_position", s.getThemeColorPosition());
        settings.put("accent_color", s.getAccentColor());
        settings.put("accent_color_position", s.getAccentColorPosition());
    }

    /**
     * Stores a setting the app pushed and applies it where it changes what is running now; the
     * others are read where they are used. "equalizer" re-applies the audio effects.
     */
    public void pushSetting(final String key, final Object value) {
        // Unknown keys are still stored and take effect wherever they are read.
        settings.put(key, value);
        // Registers or unregisters the lock-screen controls, then fills them if now present.
        if ("enable_lockscreen".equals(key)) {
            updateRemoteControlRegistration();
            updateRemoteControl();
        } else if ("show_total_tracks".equals(key) || "high_priority_mode".equals(key)
                || key.startsWith("theme_color") || key.startsWith("accent_color")) {
            // Only a notification already showing is redrawn. A hidden one is not brought back.
            if (notificationHelper.isShowing()) {
                updateNotification();
            }
        } else if ("service_timeout".equals(key)) {
            scheduleIdleStop();
        } else if ("cross_fade".equals(key) || "gapless".equals(key) || "cross_fade_duration".equals(key)) {
            // Removing pending ticks and running one resets fadeVolume and reposts only if fading
            // still applies.
            handler.removeCallbacks(fadeTick);
            fadeTick.run();
            // The gapless and stop-after settings change whether a next song should be chained, so
            // the chain is rebuilt.
            chainNext();
        } else if ("stop_after_each_song".equals(key)) {
            chainNext();
        } else if ("equalizer".equals(key)) {
            applyAudioEffects();
        } else if ("flip_to_pause".equals(key) || "shake".equals(key)) {
            updateMotionListener();
        }
    }

    /**
     * The accelerometer is listened to only while flip_to_pause or shake is on.
     */
    private void updateMotionListener() {
        if (sensorManager == null) {
            return;
        }
        // Unregistering first means the listener is never registered twice, and turning both
        // settings off stops sensor events.
        sensorManager.unregisterListener(motionListener);
        final Sensor accelerometer = sensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER);
        if (accelerometer != null && (flag("flip_to_pause") || flag("shake"))) {
            sensorManager.registerListener(motionListener, accelerometer, SensorManager.SENSOR_DELAY_NORMAL);
        }
    }

    private boolean flag(final String key) {
        // A null or non-Boolean value counts as off.
        return Boolean.TRUE.equals(settings.get(key));
    }

    private int number(final String key, final int fallback) {
        final Object value = settings.get(key);
        if (value instanceof Integer) {
            return (Integer) value;
        }
        try {
            // A missing key gives String.valueOf(null), which is "null". parseInt rejects it, so
            // the fallback is returned.
            return Integer.parseInt(String.valueOf(value));
        } catch (NumberFormatException e) {
            return fallback;
        }
    }

    public boolean isHighPriorityMode() {
        return flag("high_priority_mode");
    }

    // ---- queue ----

    /**
     * action 0 replaces the queue and plays from pos, 1 plays the ids next, 2 appends them, 3
     * replaces the queue with them shuffled and plays. Off the main thread the work is posted to
     * it.
     */
    public void openIds(final long[] ids, final int action, final int pos) {
        // Runs straight away on the main thread. From another thread it is posted, so the ids
        // reach the queue later.
        runOnMain(new Runnable() {
            @Override
            public void run() {
                final boolean wasEmpty = queue.getSize() == 0;
                // A copy, so the caller changing its array later does not touch the queue.
                final long[] copy = ids.clone();
                final int backup = queue.getShuffleArray() != null ? 1 : 0;
                switch (action) {
                    case 1:
                        // Inserted just after the current entry, so the ids play next.
                        queue.insertAt(copy, queue.getPosition() + 1, backup);
                        break;
                    case 2:
                        // Inserted at the end of the queue.
                        queue.insertAt(copy, queue.getSize(), backup);
                        break;
                    case 3:
                        queue.setQueueFromStart(copy);
                        queue.setShuffleMode(false, 1);
                        if (shuffleMode != 1) {
                            shuffleMode = 1;
                            notifyChange(MODE_CHANGED);
                        }
                        break;
                    default:
                        // Replaces the queue. With shuffle on, a shuffled order is rebuilt for the
                        // new ids.
                        queue.setQueue(copy);
                        queue.setPosition(pos);
                        if (shuffleMode == 1) {
                            queue.setShuffleMode(true, 1);
                        }
                        break;
                }
                notifyChange(QUEUE_CHANGED);
                // If the queue was empty before, even play next or append opens and starts the
                // first song. Otherwise only the chained song may need updating.
                if (action == 0 || action == 3 || wasEmpty) {
                    openCurrent(true);
                } else {
                    chainNext();
                }
            }
        });
    }

    public synchronized long[] getQueue() {
        return queue.getIdsCopy();
    }

    public int getQueueSize() {
        return queue.getSize();
    }

    public int getQueuePosition() {
        return queue.getPosition();
    }

    /**
     * Jumps to the queue entry and plays it.
     */
    public void setQueuePosition(final int position) {
        if (queue.getSize() == 0) {
            return;
        }
        queue.setPosition(position);
        openCurrent(true);
    }

    /**
     * Returns the queue position of the current song after the move.
     */
    public synchronized int moveQueueItem(final int from, final int to) {
        if (queue.getSize() == 0) {
            return -1;
        }
        // Reordering is left to the queue, whose moveItem returns the current song's new position.
        final int position = queue.moveItem(from, to);
        // The entry after the current song may have changed, so the chain is rebuilt.
        chainNext();
        notifyChange(QUEUE_CHANGED);
        return position;
    }

    /**
     * Removes the first entry of the song, or all of them; if the song playing goes, the next one
     * takes its place. Returns how many entries were removed.
     */
    public synchronized int removeTrack(final long id, final boolean all) {
        // Compared before removal, because afterwards another song may be current.
        final boolean current = id == queue.getCurrentId();
        return removed(queue.removeId(id, all), current, id);
    }

    /**
     * Removes the one queue entry at position, as removeTrack does.
     */
    public synchronized int removeQueueItem(final int position) {
        final boolean current = position == queue.getPosition();
        // An out-of-range position gives -1 here and is passed to removeAt unchanged.
        final long id = position >= 0 && position < queue.getSize() ? queue.getIdsArray()[position] : -1;
        return removed(queue.removeAt(position), current, id);
    }

    private int removed(final int removed, final boolean current, final long id) {
        if (removed > 0) {
            // The callers are synchronized and may run on any thread, but player work runs on the
            // main looper.
            runOnMain(new Runnable() {
                @Override
                public void run() {
                    if (queue.getSize() == 0) {
                        stop();
                    } else if (current && queue.getCurrentId() != id) {
                        // The removed entry was the one playing and another song is now current.
                        // It is opened and plays only if playback was on. If another entry of the
                        // same id became current, nothing reopens.
                        openCurrent(playing);
                    } else {
                        // The current song stays, but what follows it may have changed.
                        chainNext();
                    }
                    notifyChange(QUEUE_CHANGED);
                }
            });
        }
        return removed;
    }

    public synchronized void clearQueue() {
        // Stopping first clears the notification and lock screen.
        stop();
        queue.clear();
        // Cleared so the META_CHANGED below carries id -1 and no track extras.
        song = null;
        notifyChange(QUEUE_CHANGED);
        notifyChange(META_CHANGED);
    }

    public long getCurrentAudioId() {
        return song != null ? song.getId() : -1;
    }

    /**
     * The song the player holds, or null.
     */
    public Song getCurrentSong() {
        return song;
    }

    public int getShuffleMode() {
        return shuffleMode;
    }

    public int getRepeatMode() {
        return repeatMode;
    }

    /**
     * Turning shuffle on keeps the current song playing, at the front of the shuffled order.
     */
    public void toggleShuffle() {
        shuffleMode = shuffleMode == 0 ? 1 : 0;
        queue.setShuffleMode(true, shuffleMode);
        // The shuffled order changes which song comes next, so the chain is rebuilt.
        chainNext();
        notifyChange(MODE_CHANGED);
        notifyChange(QUEUE_CHANGED);
    }

    /**
     * Off, all, the current song, then off again.
     */
    public void toggleRepeat() {
        repeatMode = (repeatMode + 1) % 3;
        // The repeat mode decides what follows (nothing at the end, the first entry, or the same
        // song), so the chain is rebuilt.
        chainNext();
        notifyChange(MODE_CHANGED);
    }

    // ---- playback ----

    /**
     * Opens the current queue entry in the player, trying the following ones when a file cannot
     * be opened, and plays it if asked.
     */
    private void openCurrent(final boolean play) {
        // At most one attempt per queue entry, so a queue of unreadable files gives up after one
        // pass. For example, with size 3: one open, then at most two advances.
        int tries = queue.getSize();
        boolean opened = open(queue.getCurrentId());
        while (!opened && --tries > 0) {
            queue.next();
            // Passes mode 1, as next does, so the search also continues past the last entry.
            queue.advanceForRepeat(1);
            opened = open(queue.getCurrentId());
        }
        // Sent even if nothing opened, so clients learn the song now held, or that there is none.
        notifyChange(META_CHANGED);
        if (opened && play) {
            play();
        } else {
            // No playback: the notification, lock screen and idle timer show the paused state.
            if (playing) {
                playing = false;
                notifyChange(PLAYSTATE_CHANGED);
            }
            updateNotification();
            updateRemoteControl();
            scheduleIdleStop();
        }
    }

    /**
     * Loads the song's file (the media store's _data) into the player, prepared and paused.
     */
    private boolean open(final long id) {
        // Clears everything tied to the previous song first: fade ticks, the prepared and counted
        // flags, the cached art and the chained player.
        handler.removeCallbacks(fadeTick);
        prepared = false;
        counted = false;
        artwork = null;
        song = id >= 0 ? MusicQuery.getSong(this, id) : null;
        releaseNext();
        // reset puts the player back to idle, which setDataSource requires. It runs even when
        // there is no file to load, so the old one is closed either way.
        player.reset();
        if (song == null || song.getFilePath() == null) {
            return false;
        }
        try {
            player.setDataSource(song.getFilePath());
            // Synchronous prepare on the calling thread.
            player.prepare();
            prepared = true;
            // Effects are attached to the player's audio session each time a file opens.
            applyAudioEffects();
        } catch (Exception e) {
            // Any failure leaves the player reset and prepared false. open then returns false, and
            // openCurrent tries the next entry.
            player.reset();
        }
        // Also runs after a failure. With prepared false it only drops a chained song.
        chainNext();
        return prepared;
    }

    private MediaPlayer newPlayer() {
        final MediaPlayer mediaPlayer = new MediaPlayer();
        mediaPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
        // Both the main and the chained player report here. onError tells them apart by comparing
        // with nextPlayer.
        mediaPlayer.setOnCompletionListener(this);
        mediaPlayer.setOnErrorListener(this);
        return mediaPlayer;
    }

    /**
     * Gapless: the song that follows this one (this one again under repeat one) waits prepared
     * in a second player, chained to the current one so that it starts the moment this one ends.
     * Nothing is chained with gapless off, at the end of the queue without repeat all, with stop
     * after each song, or once the sleep timer waits for the song to end.
     */
    private void chainNext() {
        long id = -1;
        // Nothing is wanted unless a file is open, gapless is on, stop after each song is off and
        // the sleep timer is not waiting.
        if (prepared && flag("gapless") && !flag("stop_after_each_song") && !stopAtSongEnd) {
            final int next = queue.getPosition() + 1;
            // For example, with size 5 at position 4: repeat off gives -1, repeat all the id at 0,
            // repeat one the current song's own id.
            id = repeatMode == 2 ? song.getId() : next < queue.getSize() ? queue.getIdsArray()[next]
                    : repeatMode == 1 ? queue.getIdsArray()[0] : -1;
        }
        // Already chained, or nothing wanted and nothing chained, so there is no work.
        if (id == nextId) {
            return;
        }
        // The link is cleared before the release, so player never points at a released player.
        if (nextPlayer != null && prepared) {
            player.setNextMediaPlayer(null);
        }
        releaseNext();
        final Song next = id >= 0 ? MusicQuery.getSong(this, id) : null;
        if (next == null || next.getFilePath() == null) {
            return;
        }
        nextPlayer = newPlayer();
        try {
            // Shares the current player's audio session, so effects on the session carry over
            // after the hand-off.
            nextPlayer.setAudioSessionId(player.getAudioSessionId());
            nextPlayer.setDataSource(next.getFilePath());
            nextPlayer.prepare();
            player.setNextMediaPlayer(nextPlayer);
            // Set only on success. A failure leaves -1, so a later call tries again.
            nextId = id;
        } catch (Exception e) {
            releaseNext();
        }
    }

    private void releaseNext() {
        if (nextPlayer != null) {
            nextPlayer.release();
            nextPlayer = null;
        }
        nextId = -1;
    }

    public boolean isPlaying() {
        return playing;
    }

    public void play() {
        if (!prepared) {
            if (queue.getSize() == 0) {
                return;
            }
            // Not prepared after a stop, error or eject, so the current entry is reopened first.
            // An empty queue or an unreadable file leaves play doing nothing.
            if (!open(queue.getCurrentId())) {
                return;
            }
            notifyChange(META_CHANGED);
        }
        pausedByFocusLoss = false;
        pausedByCall = false;
        pausedByDisconnect = false;
        // Focus is requested on every play. onAudioFocusChange handles losing it.
        audioManager.requestAudioFocus(this, AudioManager.STREAM_MUSIC, AudioManager.AUDIOFOCUS_GAIN);
        player.start();
        playing = true;
        handler.removeCallbacks(idleStop);
        // Pending ticks are removed before the run below starts a fresh chain, so only one runs.
        handler.removeCallbacks(fadeTick);
        fadeTick.run();
        // A song counts once per open. Resuming after a pause does not count it again.
        if (!counted) {
            counted = true;
            trackStarted();
        }
        updateNotification();
        updateRemoteControl();
        notifyChange(PLAYSTATE_CHANGED);
    }

    public void pause() {
        if (!playing) {
            return;
        }
        player.pause();
        playing = false;
        handler.removeCallbacks(fadeTick);
        // Only the notification's icon changes. It stays up while paused.
        notificationHelper.updatePlayPauseIcon(false);
        updateRemoteControl();
        notifyChange(PLAYSTATE_CHANGED);
        scheduleIdleStop();
    }

    /**
     * Stops playing and closes the file; the queue stays.
     */
    public void stop() {
        final boolean wasPlaying = playing;
        handler.removeCallbacks(fadeTick);
        releaseNext();
        // Closes the file. With prepared false, the next play reopens the current entry.
        player.reset();
        prepared = false;
        playing = false;
        // Playback is over, so other apps get focus back.
        audioManager.abandonAudioFocus(this);
        notificationHelper.cancel();
        updateRemoteControl();
        if (wasPlaying) {
            notifyChange(PLAYSTATE_CHANGED);
        }
        scheduleIdleStop();
    }

    public void next() {
        if (queue.getSize() == 0) {
            return;
        }
        queue.next();
        // A manual next uses mode 1, so it continues past the last entry whatever the repeat
        // setting.
        queue.advanceForRepeat(1);
        openCurrent(true);
    }

    /**
     * With the "previous" setting on, a song more than 3 s in starts over instead.
     */
    public void previous() {
        if (queue.getSize() == 0) {
            return;
        }
        // 3000 ms. With the setting off, or in the first 3 s, previous moves to the previous
        // entry.
        if (flag("previous") && prepared && player.getCurrentPosition() > 3000) {
            seek(0);
            if (!playing) {
                play();
            }
            return;
        }
        queue.previous();
        openCurrent(true);
    }

    /**
     * The player's position in ms, or -1 with nothing open.
     */
    public long position() {
        return prepared ? player.getCurrentPosition() : -1;
    }

    public int duration() {
        return prepared ? player.getDuration() : 0;
    }

    public void seek(int position) {
        if (!prepared) {
            return;
        }
        // Clamped to 0..duration. For example, -500 becomes 0 and a value past the end becomes the
        // duration.
        position = Math.max(0, Math.min(position, player.getDuration()));
        player.seekTo(position);
        updateRemoteControl();
    }

    @Override
    public void onCompletion(final MediaPlayer mp) {
        // The sleep timer was waiting for this song, so playback ends here and nothing else opens.
        if (stopAtSongEnd) {
            sleepTimerActive = false;
            stopAtSongEnd = false;
            finishPlaying();
            return;
        }
        if (nextPlayer != null) {
            // Gapless: the chained player has started the next song and takes over.
            player.release();
            // The chained player is already running the next song. The old one is released and the
            // new one becomes player; prepared stays true.
            player = nextPlayer;
            nextPlayer = null;
            nextId = -1;
            // Under repeat one the chained player holds the same song, so the queue position does
            // not move.
            if (repeatMode != 2) {
                queue.next();
                queue.advanceForRepeat(repeatMode);
            }
            // The song is reloaded for the new entry. play then sets the state, counts the play,
            // updates the notification and broadcasts.
            song = MusicQuery.getSong(this, queue.getCurrentId());
            counted = false;
            artwork = null;
            notifyChange(META_CHANGED);
            play();
            // Chains the song after this one onto the new player.
            chainNext();
            return;
        }
        // Repeat one without a chained player: the song rewinds and plays again, and clearing
        // counted makes each repeat count.
        if (repeatMode == 2) {
            player.seekTo(0);
            counted = false;
            play();
            return;
        }
        queue.next();
        // false means the end of the queue was passed with repeat off.
        if (!queue.advanceForRepeat(repeatMode)) {
            // The end of the queue with repeat off: random songs continue if asked.
            if (!flag("play_random") || !appendRandomSong()) {
                finishPlaying();
                return;
            }
        }
        // With stop after each song, the next song opens but stays paused.
        openCurrent(!flag("stop_after_each_song"));
    }

    /**
     * At the end of a song: rewound, paused, the service free to time out.
     */
    private void finishPlaying() {
        playing = false;
        handler.removeCallbacks(fadeTick);
        // prepared stays true, so a later play starts the finished song from its beginning.
        player.seekTo(0);
        notificationHelper.updatePlayPauseIcon(false);
        updateRemoteControl();
        notifyChange(PLAYSTATE_CHANGED);
        scheduleIdleStop();
    }

    private boolean appendRandomSong() {
        final long[] all = MusicQuery.getAllSongIds(this);
        if (all == null || all.length == 0) {
            return false;
        }
        // Any song in the library may be picked, including one already in the queue.
        final long id = all[new Random().nextInt(all.length)];
        queue.insertAt(new long[]{id}, queue.getSize(), queue.getShuffleArray() != null ? 1 : 0);
        // Moves to the appended entry so openCurrent opens it.
        queue.setPosition(queue.getSize() - 1);
        notifyChange(QUEUE_CHANGED);
        return true;
    }

    @Override
    public boolean onError(final MediaPlayer mp, final int what, final int extra) {
        if (mp == nextPlayer) {
            // The chained song can't play: the current one goes on and ends as without gapless.
            player.setNextMediaPlayer(null);
            releaseNext();
            return true;
        }
        // The main player failed, so everything closes. With prepared false, the next play reopens
        // the current entry.
        releaseNext();
        player.reset();
        prepared = false;
        if (playing) {
            playing = false;
            notifyChange(PLAYSTATE_CHANGED);
        }
        // Returning true marks the error handled, so MediaPlayer does not also call onCompletion.
        return true;
    }

    /**
     * Counts the play, records the album as recently played and tells the recent-albums list.
     */
    private void trackStarted() {
        final FavouritesDatabase favourites = FavouritesDatabase.getInstance(this);
        favourites.saveSong(song.getId(), song.getTitle(), song.getAlbumName(), song.getArtistName(),
                song.getDuration(), song.getAlbumId(), favourites.isFavourite(song.getId()), song.getArtistId());
        RecentDatabase.getInstance(this).addAlbum(song.getAlbumId());
        notifyChange(META_CHANGED_RECENT);
    }

    public boolean isFavourite() {
        return song != null && FavouritesDatabase.getInstance(this).isFavourite(song.getId());
    }

    /**
     * Flips the favourite flag of the current song without counting a play: a song with no row
     * yet gets one with no plays.
     */
    public void toggleFavourite() {
        if (song == null) {
            return;
        }
        final FavouritesDatabase favourites = FavouritesDatabase.getInstance(this);
        final String[] args = {String.valueOf(song.getId())};
        final ContentValues values = new ContentValues(9);
        // The new value is the inverse of the stored flag.
        values.put("is_favourite", favourites.isFavourite(song.getId()) ? 0 : 1);
        // update changes 0 rows when the song has no row yet. The remaining columns are then added
        // and one row is inserted.
        if (favourites.getWritableDatabase().update("favourites", values, "songid = ?", args) == 0) {
            values.put("songid", song.getId());
            values.put("songname", song.getTitle());
            values.put("albumname", song.getAlbumName());
            values.put("artistname", song.getArtistName());
            values.put("playcount", 0);
            values.put("duration", song.getDuration());
            values.put("album_id", song.getAlbumId());
            values.put("artist_id", song.getArtistId());
            favourites.getWritableDatabase().insert("favourites", null, values);
        }
        notifyChange(META_CHANGED);
    }

    // ---- sleep timer ----

    public boolean isSleepTimerActive() {
        return sleepTimerActive;
    }

    /**
     * After minutes playback pauses; with letSongComplete the song playing then finishes first.
     */
    public void startSleepTimer(final int minutes, final boolean letSongComplete) {
        // A new timer replaces any pending one.
        handler.removeCallbacks(sleepTimer);
        sleepTimerActive = true;
        this.letSongComplete = letSongComplete;
        stopAtSongEnd = false;
        // stopAtSongEnd was just cleared, so a next song dropped by an earlier timer can be
        // chained again.
        chainNext();
        // For example, 30 minutes gives 1800000 ms. The long factor keeps the multiplication in
        // long arithmetic.
        handler.postDelayed(sleepTimer, minutes * 60000L);
    }

    public void cancelSleepTimer() {
        handler.removeCallbacks(sleepTimer);
        sleepTimerActive = false;
        stopAtSongEnd = false;
        // Clearing the wait lets gapless chaining resume.
        chainNext();
    }

    // ---- audio focus, effects, volume ----

    @Override
    public void onAudioFocusChange(final int focusChange) {
        // With ignore_other_apps on, other apps never pause or duck playback, and no pause is ever
        // resumed on gain.
        if (flag("ignore_other_apps")) {
            return;
        }
        switch (focusChange) {
            case AudioManager.AUDIOFOCUS_LOSS:
            case AudioManager.AUDIOFOCUS_LOSS_TRANSIENT:
                if (playing && flag("pause_on_focus_lost")) {
                    pause();
                    // Only a transient loss is resumed when focus comes back. A permanent loss
                    // stays paused.
                    pausedByFocusLoss = focusChange == AudioManager.AUDIOFOCUS_LOSS_TRANSIENT;
                }
                break;
            case AudioManager.AUDIOFOCUS_LOSS_TRANSIENT_CAN_DUCK:
                // Ducked to 20 %, still multiplied by the fade factor in applyVolume.
                duckVolume = 0.2f;
                applyVolume();
                break;
            case AudioManager.AUDIOFOCUS_GAIN:
                duckVolume = 1f;
                applyVolume();
                if (pausedByFocusLoss) {
                    play();
                }
                break;
            default:
                break;
        }
    }

    private void applyVolume() {
        // The same product goes to both channels.
        player.setVolume(duckVolume * fadeVolume, duckVolume * fadeVolume);
    }

    /**
     * Applies the stored equalizer and bass boost to the player's session, or releases them when
     * the equalizer is off.
     */
    public void applyAudioEffects() {
        // Effects follow the current player's session. open calls this for every new file and
        // pushSetting calls it on "equalizer".
        audioEffects.applyEffects(player.getAudioSessionId(), AppSettings.isEqualizerOn(this));
    }

    // ---- notification, lock screen, broadcasts ----

    private void updateNotification() {
        if (song == null) {
            notificationHelper.cancel();
            return;
        }
        // Loaded once per song, since open and onCompletion clear it when the song changes.
        if (artwork == null) {
            artwork = loadArtwork();
        }
        // Without a song the notification is cancelled above, so song is non-null here.
        notificationHelper.show(song.getAlbumName(), song.getArtistName(), song.getTitle(), artwork,
                playing, queue.getPositionLabel(flag("show_total_tracks")));
    }

    /**
     * The album's art from the media store, at most 256 px wide, or null.
     */
    private Bitmap loadArtwork() {
        final Bitmap bitmap = AlbumArtLoader.loadAlbumArt(this, song.getAlbumId());
        if (bitmap == null || bitmap.getWidth() <= 256) {
            return bitmap;
        }
        // The height keeps the aspect ratio. For example, 1024×768 becomes 256×192 with integer
        // division.
        return Bitmap.createScaledBitmap(bitmap, 256, bitmap.getHeight() * 256 / bitmap.getWidth(), true);
    }

    /**
     * The lock-screen controls follow the enable_lockscreen setting.
     */
    private void updateRemoteControlRegistration() {
        // Registers only when the setting is on and no client exists, and unregisters only when it
        // is off and one exists. Calling again with nothing changed does nothing.
        if (flag("enable_lockscreen") && remoteControlClient == null) {
            audioManager.registerMediaButtonEventReceiver(mediaButtonReceiver);
            final Intent intent = new Intent(Intent.ACTION_MEDIA_BUTTON).setComponent(mediaButtonReceiver);
            // The media-button intent is aimed at MediaButtonIntentReceiver. FLAG_IMMUTABLE is
            // added from API 23, where it exists.
            remoteControlClient = new RemoteControlClient(PendingIntent.getBroadcast(this, 0, intent,
                    Build.VERSION.SDK_INT >= 23 ? PendingIntent.FLAG_IMMUTABLE : 0));
            audioManager.registerRemoteControlClient(remoteControlClient);
            remoteControlClient.setTransportControlFlags(RemoteControlClient.FLAG_KEY_MEDIA_PLAY
                    | RemoteControlClient.FLAG_KEY_MEDIA_PAUSE | RemoteControlClient.FLAG_KEY_MEDIA_PLAY_PAUSE
                    | RemoteControlClient.FLAG_KEY_MEDIA_NEXT | RemoteControlClient.FLAG_KEY_MEDIA_PREVIOUS
                    | RemoteControlClient.FLAG_KEY_MEDIA_STOP | RemoteControlClient.FLAG_KEY_MEDIA_POSITION_UPDATE);
            // The lock screen reads the position and can seek through these helpers.
            remoteControlClient.setOnGetPlaybackPositionListener(new PlaybackPositionGetter(this));
            remoteControlClient.setPlaybackPositionUpdateListener(new PlaybackPositionUpdater(this));
        } else if (!flag("enable_lockscreen") && remoteControlClient != null) {
            audioManager.unregisterRemoteControlClient(remoteControlClient);
            audioManager.unregisterMediaButtonEventReceiver(mediaButtonReceiver);
            remoteControlClient = null;
        }
    }

    private void updateRemoteControl() {
        if (remoteControlClient == null) {
            return;
        }
        // Playing, else paused if a file is open, else stopped. position() gives -1 when nothing
        // is open.
        final int state = playing ? RemoteControlClient.PLAYSTATE_PLAYING
                : prepared ? RemoteControlClient.PLAYSTATE_PAUSED : RemoteControlClient.PLAYSTATE_STOPPED;
        remoteControlClient.setPlaybackState(state, position(), 1.0f);
        if (song != null) {
            final RemoteControlClient.MetadataEditor editor = remoteControlClient.editMetadata(true);
            editor.putString(MediaMetadataRetriever.METADATA_KEY_TITLE, song.getTitle());
            editor.putString(MediaMetadataRetriever.METADATA_KEY_ARTIST, song.getArtistName());
            editor.putString(MediaMetadataRetriever.METADATA_KEY_ALBUM, song.getAlbumName());
            editor.putLong(MediaMetadataRetriever.METADATA_KEY_DURATION, song.getDuration());
            if (artwork != null) {
                // A copy goes to the editor, and the cached bitmap stays with the service for the
                // notification.
                editor.putBitmap(RemoteControlClient.MetadataEditor.BITMAP_KEY_ARTWORK,
                        artwork.copy(artwork.getConfig(), false));
            }
            editor.apply();
        }
    }

    /**
     * Sends the change with "command" and the current song's "id" (plus "track", "artist",
     * "album", "playing"); MODE_CHANGED also carries "repeat_mode" and "shuffle_mode". With
     * support_plugin on, track and play-state changes also go out under the common
     * com.android.music names for scrobbler apps. Every change saves the state.
     */
    private void notifyChange(final String what) {
        final Intent intent = new Intent(what);
        intent.putExtra("command", what);
        // -1 when no song is held.
        intent.putExtra("id", getCurrentAudioId());
        if (song != null) {
            intent.putExtra("track", song.getTitle());
            intent.putExtra("artist", song.getArtistName());
            intent.putExtra("album", song.getAlbumName());
        }
        intent.putExtra("playing", playing);
        if (MODE_CHANGED.equals(what)) {
            intent.putExtra("repeat_mode", repeatMode);
            intent.putExtra("shuffle_mode", shuffleMode);
        }
        sendBroadcast(intent);
        // Only track and play-state changes are sent again under the plugin names.
        if (flag("support_plugin") && (META_CHANGED.equals(what) || PLAYSTATE_CHANGED.equals(what))) {
            final Intent plugin = new Intent(META_CHANGED.equals(what)
                    ? "com.android.music.metachanged" : "com.android.music.playstatechanged");
            plugin.putExtras(intent);
            // duration() gives 0 and position() -1 when nothing is open.
            plugin.putExtra("duration", (long) duration());
            plugin.putExtra("position", position());
            sendBroadcast(plugin);
        }
        saveState();
    }

    private void scheduleIdleStop() {
        handler.removeCallbacks(idleStop);
        if (!playing) {
            // service_timeout is in minutes, at least 1. For example, "5" gives 300000 ms. Nothing
            // is posted while playing.
            handler.postDelayed(idleStop, Math.max(1, number("service_timeout", 1)) * 60000L);
        }
    }

    private void runOnMain(final Runnable runnable) {
        // Already on the main thread the work runs at once, otherwise it is posted to it.
        if (Looper.myLooper() == Looper.getMainLooper()) {
            runnable.run();
        } else {
            handler.post(runnable);
        }
    }

    // ---- saved state, storage ----

    /**
     * Queue, position, seek position and modes, under the storage card's id.
     */
    private void saveState() {
        // Nothing is saved until onCreate has set the preferences.
        if (statePreferences == null) {
            return;
        }
        final SharedPreferences.Editor editor = statePreferences.edit();
        if (queue.getSize() == 0) {
            editor.putString("queue", "");
        }
        // The queue writes its own entries through the shared editor. All are applied together
        // below.
        queue.saveState(editor);
        editor.putInt("cardid", cardId);
        // With nothing open (after an eject, say) the place saved before stays.
        if (prepared) {
            editor.putInt("seekpos", (int) position());
        }
        editor.putInt("repeatmode", repeatMode);
        editor.putInt("shufflemode", shuffleMode);
        editor.apply();
    }

    /**
     * Restores the saved queue and opens its current song paused at the saved position.
     */
    private void reloadQueue() {
        queue.clear();
        queue.restoreState(statePreferences, cardId);
        repeatMode = statePreferences.getInt("repeatmode", 0);
        shuffleMode = statePreferences.getInt("shufflemode", 0);
        final int seekPosition = statePreferences.getInt("seekpos", 0);
        // Opens the song paused. seek clamps the saved position to the song's length.
        if (queue.getSize() > 0 && open(queue.getCurrentId())) {
            seek(seekPosition);
        }
        notifyChange(QUEUE_CHANGED);
        notifyChange(META_CHANGED);
    }

    /**
     * The storage card is going: pause and save the queue while it can still be read.
     */
    void prepareForEject() {
        pause();
        // Saved while the file is still open, so seekpos records the current place.
        saveState();
    }

    /**
     * The media store's id of the external storage card, or -1 where it has none.
     */
    int getCardId() {
        int id = -1;
        try {
            final Cursor cursor = getContentResolver().query(Uri.parse("content://media/external/fs_id"),
                    null, null, null, null);
            if (cursor != null) {
                if (cursor.moveToFirst()) {
                    // The first column of the first row holds the id.
                    id = cursor.getInt(0);
                }
                cursor.close();
            }
        } catch (RuntimeException e) {
            // Media stores without an fs_id (Android 10 and later) have no card id.
        }
        return id;
    }

    /**
     * Closes the player and saves the queue; the files are gone with the card.
     */
    static void handleMediaEject(final MusicService service) {
        // Saved before stop, because after stop prepared is false and saveState would not write
        // seekpos.
        service.saveState();
        service.stop();
        // Cleared so the broadcast carries id -1 and no track, which clients treat as having
        // nothing to show.
        service.song = null;
        service.notifyChange(META_CHANGED);
    }

    /**
     * Reloads the queue from the card and has the lists reload too.
     */
    static void handleMediaMounted(final MusicService service) {
        service.reloadQueue();
        // REFRESH is the broadcast ListTabFragment listens for to reload its list.
        service.notifyChange(REFRESH);
    }
}
