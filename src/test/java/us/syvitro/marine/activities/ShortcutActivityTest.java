/*
 * Robolectric tests that start ShortcutActivity with either a play-from-search intent or a view
 * intent carrying a mime type and an id, then check which song ids end up in the playback queue.
 * Every case goes through start, which builds the activity, lets queued work run, and asserts that
 * the activity finishes, hands over to MainActivity and leaves playback running. start returns the
 * queue as text, so each test compares it with the string that ids builds from song titles in the
 * test library. The favourites cases call toggleFavourite first, so they depend on which song the
 * step before left current.
 */
package us.syvitro.marine.activities;

import android.app.SearchManager;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.provider.MediaStore;

import com.musicplayers.musicplayers.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.Arrays;

import us.syvitro.TestLibrary;
import us.syvitro.marine.utils.PlaybackController;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class ShortcutActivityTest {

    /**
     * Taken from TestLibrary.setUp and used to look up songs by title and to write playlist rows
     * through the content resolver.
     */
    private Context context;

    @Before
    public void setUp() {
        context = TestLibrary.setUp();
    }

    /** Starts the activity as the assistant or a launcher shortcut does; returns the queue it plays. */
    private String start(Intent intent) {
        // setup() runs the lifecycle through resume, so the intent is handled before settle drains
        // the work it queued.
        ShortcutActivity activity = Robolectric.buildActivity(ShortcutActivity.class, intent).setup().get();
        TestLibrary.settle();
        assertTrue(activity.isFinishing());
        assertEquals(MainActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
        assertTrue(PlaybackController.isPlaying());
        // Arrays.toString gives the same "[a, b]" form that ids returns, so assertions compare
        // plain strings and a failure prints both lists.
        return Arrays.toString(PlaybackController.getQueue());
    }

    private String search(String query) {
        return start(new Intent(MediaStore.INTENT_ACTION_MEDIA_PLAY_FROM_SEARCH).putExtra(SearchManager.QUERY, query));
    }

    /**
     * The shortcut carries its target as the "mime_type" and "id" extras; the favourites and
     * last-added cases pass a string resource as the type and 0 as the id.
     */
    private String shortcut(String mimeType, long id) {
        return start(new Intent(Intent.ACTION_VIEW).setClass(context, ShortcutActivity.class)
                .putExtra("mime_type", mimeType).putExtra("id", id));
    }

    /**
     * Ids are looked up by title in argument order, so callers must list titles in the exact order
     * the queue is expected to hold them.
     */
    private String ids(String... titles) {
        long[] ids = new long[titles.length];
        for (int i = 0; i < titles.length; i++) {
            ids[i] = TestLibrary.song(context, titles[i]).getId();
        }
        return Arrays.toString(ids);
    }

    @Test
    public void playFromSearchPlaysTheMatchingSongAndOpensTheLibrary() {
        assertEquals(ids("Second Wave"), search("second wave"));
        assertEquals("Second Wave", PlaybackController.getTrackName());
    }

    @Test
    public void searchPlaysTheSongAlbumOrArtistTheFirstHitMatchesOrFavouritesByName() {
        assertEquals(ids("City Pulse"), search("pulse"));
        assertEquals(ids("Morning Light", "Second Wave", "Guest Spot"), search("first light"));
        assertEquals(ids("City Pulse", "Guest Spot"), search("ben square"));
        // After the "ben square" search, the favourites list holds only City Pulse, so the toggle
        // marked the song that search left current.
        PlaybackController.toggleFavourite();
        assertEquals(ids("City Pulse"), search("favourites"));
    }

    @Test
    public void shortcutsPlayTheirArtistAlbumGenrePlaylistFavouritesOrRecentSongs() {
        ContentValues values = new ContentValues();
        values.put("name", "Mix");
        // The returned uri ends in the new playlist's id, which the playlist shortcut below reads
        // with getLastPathSegment.
        Uri playlist = context.getContentResolver().insert(MediaStore.Audio.Playlists.EXTERNAL_CONTENT_URI, values);
        values = new ContentValues();
        values.put("audio_id", TestLibrary.song(context, "City Pulse").getId());
        values.put("play_order", 0);
        // Members are written under the playlist uri plus "members"; play_order 0 makes City Pulse
        // the first and only entry.
        context.getContentResolver().insert(Uri.withAppendedPath(playlist, "members"), values);
        Cursor genre = context.getContentResolver().query(MediaStore.Audio.Genres.EXTERNAL_CONTENT_URI,
                new String[]{"_id"}, "name = ?", new String[]{"Electronic"}, null);
        // Only the first matching row is read, and the cursor stays open until the end because
        // genre.getLong(0) is read later.
        genre.moveToFirst();

        assertEquals(ids("City Pulse", "Guest Spot"),
                shortcut("vnd.android.cursor.dir/artists", TestLibrary.song(context, "City Pulse").getArtistId()));
        assertEquals(ids("Morning Light", "Second Wave", "Guest Spot"),
                shortcut("vnd.android.cursor.dir/albums", TestLibrary.song(context, "Guest Spot").getAlbumId()));
        assertEquals(ids("City Pulse"), shortcut("vnd.android.cursor.dir/genre", genre.getLong(0)));
        assertEquals(ids("City Pulse"), shortcut("vnd.android.cursor.dir/playlist", Long.parseLong(playlist.getLastPathSegment())));
        // As in the search test, the favourites shortcut then plays only City Pulse, the song the
        // playlist shortcut left current.
        PlaybackController.toggleFavourite();
        assertEquals(ids("City Pulse"), shortcut(context.getString(R.string.playlist_favorites), 0));
        // "Last added" plays the recently played list (MusicQuery.getRecentSongIds), latest first.
        assertEquals(ids("City Pulse", "Morning Light"), shortcut(context.getString(R.string.playlist_last_added), 0));
        genre.close();
    }
}
