/*
 * Checks what MusicQuery lists from the MediaStore data that TestLibrary.setUp provides: songs,
 * albums, artists, genres, folders and playlists. It then checks how AppSettings changes the song
 * lists. The second test changes those settings one after another (ignore list, show_all_audio,
 * excluded folders), so each assertion depends on the settings left by the ones before it.
 */
package us.syvitro.util;

import android.content.ContentValues;
import android.content.Context;
import android.net.Uri;
import android.provider.MediaStore;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;

import us.syvitro.TestLibrary;
import us.syvitro.model.ArtistInfo;
import us.syvitro.model.NamedPosition;
import us.syvitro.model.PlaylistEntry;
import us.syvitro.model.Song;
import us.syvitro.model.SortableItem;
import us.syvitro.model.TrackInfo;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class MusicQueryTest {

    private Context context;

    @Before
    public void setUp() {
        context = TestLibrary.setUp();
    }

    @Test
    public void listsTheLibraryFromTheMediaStore() {
        assertEquals(4, MusicQuery.getAllSongs(context).size());
        List<String> albums = new ArrayList<>();
        for (TrackInfo album : MusicQuery.getAllAlbums(context)) {
            albums.add(album.getAlbumName());
        }
        // containsAll rather than equality, so extra albums or a different order do not fail the
        // test; the same holds for artists and genres.
        assertTrue(albums.containsAll(java.util.Arrays.asList("First Light", "Grid Lines", "Highway Notes")));
        List<String> artists = new ArrayList<>();
        for (ArtistInfo artist : MusicQuery.getAllArtists(context)) {
            artists.add(artist.getName());
        }
        assertTrue(artists.containsAll(java.util.Arrays.asList("Ada Tone", "Ben Square", "Cleo Saw")));
        List<String> genres = new ArrayList<>();
        for (NamedPosition genre : MusicQuery.getGenres(context)) {
            genres.add(genre.getName());
        }
        assertTrue(genres.containsAll(java.util.Arrays.asList("Ambient", "Electronic", "Rock")));

        List<String> folders = new ArrayList<>();
        for (SortableItem folder : MusicQuery.getFolderEntries(TestLibrary.MUSIC, context)) {
            folders.add(folder.getName());
        }
        // The folder's own path must be among its entries. The list itself is the failure message.
        assertTrue(folders.toString(), folders.contains(TestLibrary.MUSIC.getPath()));

        ContentValues values = new ContentValues();
        values.put(MediaStore.Audio.Playlists.NAME, "Road trip");
        // The playlist is inserted through the content resolver rather than MusicQuery, so its id
        // is known only from the returned Uri.
        Uri playlist = context.getContentResolver().insert(MediaStore.Audio.Playlists.EXTERNAL_CONTENT_URI, values);
        List<PlaylistEntry> playlists = MusicQuery.getPlaylistsWithDefaults(context, false);
        // The default playlists come first with ids -1, -2 and -3, so the inserted one sits at
        // index 3.
        assertEquals(-1L, playlists.get(0).getId());
        assertEquals(-2L, playlists.get(1).getId());
        assertEquals(-3L, playlists.get(2).getId());
        assertEquals("Road trip", playlists.get(3).getTitle());
        // The row id is the Uri's last path segment; a Uri ending in "/playlists/5", for example,
        // gives 5.
        assertEquals(Long.parseLong(playlist.getLastPathSegment()), playlists.get(3).getId());
    }

    @Test
    public void leavesOutIgnoredSongsExcludedFoldersAndShortFiles() {
        Song ignored = TestLibrary.song(context, "Guest Spot");
        AppSettings.ignoreItem(ignored, context, false);
        List<Song> songs = MusicQuery.getAllSongs(context);
        // One of the four songs is ignored, so 3 remain. The id array must match the song list in
        // the same order.
        assertEquals(3, songs.size());
        long[] ids = MusicQuery.getAllSongIds(context);
        assertEquals(3, ids.length);
        assertArrayEquals(MusicQuery.getSongIds(songs), ids);
        // The path-prefix lookup still returns 4, so it does not apply the ignore list.
        assertEquals(4, MusicQuery.getSongIdsByPathPrefix(context, TestLibrary.MUSIC.getPath()).length);

        AppSettings.getInstance(context).setBoolean("show_all_audio", true);
        // With show_all_audio on, getAllSongs returns 4 again even though Guest Spot is still
        // ignored.
        assertEquals(4, MusicQuery.getAllSongs(context).size());

        AppSettings.addExcluded("/elsewhere", context);
        String file = TestLibrary.song(context, "Morning Light").getFilePath();
        // A folder excluded elsewhere does not block a lookup inside the music folder.
        assertEquals(file, MusicQuery.getFirstSongMatching(context, file).getFilePath());
        AppSettings.addExcluded(TestLibrary.MUSIC.getPath(), context);
        // Excluding the music folder itself removes every song, even with show_all_audio still on.
        assertEquals(0, MusicQuery.getAllSongs(context).size());
    }
}
