package us.syvitro;

import android.Manifest;
import android.app.Application;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.os.Looper;
import android.provider.MediaStore;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.lang.reflect.Field;

import stubs.mediastore.MediaStoreProvider;
import us.syvitro.favourites.FavouritesDatabase;
import us.syvitro.favourites.RecentDatabase;
import us.syvitro.marine.audio.AudioEffects;
import us.syvitro.marine.audio.EqualizerSettings;
import us.syvitro.marine.service.MusicService;
import us.syvitro.marine.utils.PlaybackController;
import us.syvitro.model.Song;
import us.syvitro.util.AppSettings;
import us.syvitro.util.MusicQuery;

/**
 * The device's side of a run: the MediaStore stand-in over a folder of audio files, storage
 * granted as the user would, each file's duration known to the audio output, and the app's
 * MusicService created for the app and handed the intents the app starts it with (Robolectric runs
 * no service by itself). It also forgets the app singletons of an earlier test, since Robolectric
 * keeps static fields between tests.
 */
public final class TestLibrary {

    /**
     * Default music folder, resolved against the working directory.
     */
    public static final File MUSIC = new File("stubs/music").getAbsoluteFile();

    /**
     * Replaced by each setUp; settle and service() use the latest one.
     */
    private static ServiceController<MusicService> service;
    /**
     * Reset to 0 by setUp; each delivered start intent gets the next id, 1, 2, 3 and so on.
     */
    private static int startId;

    public static Context setUp() {
        return setUp(MUSIC);
    }

    public static Context setUp(File folder) {
        // Field names must match those classes' static fields exactly; a rename makes clear throw
        // AssertionError.
        clear(AppSettings.class, "instance");
        clear(FavouritesDatabase.class, "sInstance");
        clear(RecentDatabase.class, "sInstance");
        clear(AudioEffects.class, "instance");
        clear(EqualizerSettings.class, "instance");
        clear(PlaybackController.class, "musicService");
        Application app = RuntimeEnvironment.getApplication();
        // Made at once for this test's app, so that a thread left from an earlier test cannot
        // make them for its own.
        FavouritesDatabase.getInstance(app);
        RecentDatabase.getInstance(app);
        AppSettings.getInstance(app);
        // The provider is registered under the "media" authority, then scan fills it from the
        // folder's files.
        Robolectric.setupContentProvider(MediaStoreProvider.class, "media").scan(folder);
        Shadows.shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        Cursor songs = app.getContentResolver().query(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI,
                new String[]{"_data", "duration"}, null, null, null);
        // Each file's path and stored duration are registered, so the shadow media player can open
        // that path and report its length.
        while (songs.moveToNext()) {
            ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(songs.getString(0)),
                    new ShadowMediaPlayer.MediaInfo(songs.getInt(1), 0));
        }
        songs.close();
        service = Robolectric.buildService(MusicService.class).create();
        startId = 0;
        ShadowApplication shadowApp = Shadows.shadowOf(app);
        shadowApp.setComponentNameAndServiceForBindService(new ComponentName(app, MusicService.class),
                service.get().onBind(new Intent(app, MusicService.class)));
        return app;
    }

    public static MusicService service() {
        return service.get();
    }

    /**
     * Hands the service the intents the app started it with and runs the main looper, a few rounds,
     * so that loaders on background threads report back.
     */
    public static void settle() {
        ShadowApplication app = Shadows.shadowOf(RuntimeEnvironment.getApplication());
        // Ten rounds, each delivering queued starts, idling the looper and sleeping 30 ms, give
        // background work about 300 ms to post back.
        for (int round = 0; round < 10; round++) {
            Intent intent;
            // Every queued start is removed; only those aimed at MusicService are delivered, the
            // rest are dropped.
            while ((intent = app.getNextStartedService()) != null) {
                if (intent.getComponent() != null
                        && MusicService.class.getName().equals(intent.getComponent().getClassName())) {
                    service.withIntent(intent).startCommand(0, ++startId);
                }
            }
            Shadows.shadowOf(Looper.getMainLooper()).idle();
            try {
                Thread.sleep(30);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
        }
        // A last idle runs whatever the final sleep let in.
        Shadows.shadowOf(Looper.getMainLooper()).idle();
    }

    public static Song song(Context context, String title) {
        // Returns the first song with an exactly equal title, and fails the test when none
        // matches.
        for (Song song : MusicQuery.getAllSongs(context)) {
            if (title.equals(song.getTitle())) {
                return song;
            }
        }
        throw new AssertionError("no song " + title);
    }

    private static void clear(Class<?> owner, String name) {
        try {
            Field field = owner.getDeclaredField(name);
            field.setAccessible(true);
            // A null target object means the field is read as static.
            field.set(null, null);
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }
}
