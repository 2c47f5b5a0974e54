package us.syvitro;

import android.Manifest;
import android.content.Context;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;

import java.io.File;
import java.lang.reflect.Field;

import stubs.mediastore.MediaStoreProvider;
import us.syvitro.favourites.FavouritesDatabase;
import us.syvitro.model.Song;
import us.syvitro.util.AppSettings;
import us.syvitro.util.MusicQuery;

/**
 * The device's side of a test: the MediaStore stand-in over stubs/music, storage granted as the
 * user would, and no app singleton left
 * from an earlier test (Robolectric keeps static fields between tests).
 */
public final class TestLibrary {

    public static final File MUSIC = new File("stubs/music").getAbsoluteFile();

    public static Context setUp() {
        clear(AppSettings.class, "instance");
        clear(FavouritesDatabase.class, "sInstance");
        Robolectric.setupContentProvider(MediaStoreProvider.class, "media").scan(MUSIC);
        Shadows.shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        return RuntimeEnvironment.getApplication();
    }

    public static Song song(Context context, String title) {
        for (Song song : MusicQuery.getAllSongs(context)) {
            if (title.equals(song.getPath())) {
                return song;
            }
        }
        throw new AssertionError("no song " + title);
    }

    private static void clear(Class<?> owner, String name) {
        try {
            Field field = owner.getDeclaredField(name);
            field.setAccessible(true);
            field.set(null, null);
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }
}
