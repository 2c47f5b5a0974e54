/*
 * Saves three plays through FavouritesDatabase, two of one song and one of another marked
 * favourite, then checks play counts, the favourite flag and the three built-in playlists
 * MusicQuery serves under ids -1, -2 and -3.
 */
package us.syvitro.favourites;

import android.content.Context;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.List;

import us.syvitro.TestLibrary;
import us.syvitro.model.Song;
import us.syvitro.util.MusicQuery;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class FavouritesDatabaseTest {

    private Context context;

    @Before
    public void setUp() {
        context = TestLibrary.setUp();
    }

    @Test
    public void playsAndFavouritesFeedTheBuiltInPlaylists() {
        FavouritesDatabase db = FavouritesDatabase.getInstance(context);
        db.saveSong(1L, "Morning Light", "First Light", "Ada Tone", 50000, 2, false, 1);
        db.saveSong(2L, "Second Wave", "First Light", "Ada Tone", 61000, 2, true, 1);
        // A second save of song 1 raises its play count to 2 rather than adding a new song.
        db.saveSong(1L, "Morning Light", "First Light", "Ada Tone", 50000, 2, false, 1);

        assertEquals(2, db.getPlayCount(1L));
        assertEquals(1, db.getPlayCount(2L));
        assertTrue(db.isFavourite(2L));
        assertFalse(db.isFavourite(1L));

        // Only song 2 was saved with the favourite flag true.
        assertArrayEquals(new long[]{2}, MusicQuery.getFavouriteSongIds(context));
        List<Song> favourites = MusicQuery.getSongsForPlaylist(context, -1L);
        assertEquals("Second Wave", favourites.get(0).getTitle());

        // Recently played: the last play first.
        assertArrayEquals(new long[]{1, 2}, MusicQuery.getRecentSongIds(context));
        // Playlist -2 lists song 1 first because its save was the last one.
        assertEquals("Morning Light", MusicQuery.getSongsForPlaylist(context, -2L).get(0).getTitle());

        // Most played: the most plays first, each field from its own column.
        Song top = MusicQuery.getSongsForPlaylist(context, -3L).get(0);
        // Song 1 leads with 2 plays over 1; checking each field catches columns read from the
        // wrong position.
        assertEquals(1L, top.getId());
        assertEquals("Morning Light", top.getTitle());
        assertEquals("Ada Tone", top.getArtistName());
        assertEquals("First Light", top.getAlbumName());
        assertEquals(50000, top.getDuration());
    }
}
