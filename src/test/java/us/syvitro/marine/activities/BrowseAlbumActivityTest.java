/*
 * Taps the second row of the Artists tab in MainActivity and builds a BrowseAlbumActivity from the
 * intent that tap started. The tests then check its title, album strip, playback and song menu.
 * Adapter position 0 is the header, which holds the album list and the play button, so the songs
 * start at position 1.
 */
package us.syvitro.marine.activities;

import android.content.Intent;
import android.support.v7.widget.RecyclerView;

import com.musicplayers.musicplayers.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import us.syvitro.TestLibrary;
import us.syvitro.marine.Ui;
import us.syvitro.marine.adapter.TrackAdapter;
import us.syvitro.marine.utils.PlaybackController;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

/**
 * The artist page, opened from the Artists tab.
 */
@RunWith(RobolectricTestRunner.class)
public class BrowseAlbumActivityTest {

    private BrowseAlbumActivity activity;
    private RecyclerView list;

    @Before
    public void setUp() {
        TestLibrary.setUp();
        MainActivity main = Ui.main();
        Ui.tap(Ui.tab(main, "Artists"), 1);
        // Ui.next returns the intent MainActivity started on the tap; building from it hands the
        // chosen artist to the page.
        activity = Robolectric.buildActivity(BrowseAlbumActivity.class, Ui.next(main)).setup().get();
        TestLibrary.settle();
        list = (RecyclerView) activity.findViewById(R.id.recyclerview_items);
    }

    private String shown() {
        return Ui.titles(((TrackAdapter) list.getAdapter()).getSongs()).toString();
    }

    @Test
    public void showsTheArtistsAlbumsAndSongs() {
        assertEquals("Ben Square", activity.getSupportActionBar().getTitle());
        // shown reads the adapter's songs, not its rows, so the header is not part of the string.
        assertEquals("[City Pulse, Guest Spot]", shown());
        RecyclerView albums = (RecyclerView) Ui.row(list, 0).findViewById(R.id.albumlist);
        assertEquals(1, albums.getAdapter().getItemCount());
        Ui.tap(albums, 0);
        Intent album = Ui.next(activity);
        assertEquals(BrowseTrackActivity.class.getName(), album.getComponent().getClassName());
        assertEquals("Grid Lines", album.getStringExtra("album"));
        assertEquals(TestLibrary.song(activity, "City Pulse").getArtistId(), album.getLongExtra("artist_id", -1));
    }

    @Test
    public void rowsAndHeaderPlay() {
        // Position 2 is the second song, "Guest Spot", because the header takes position 0; the
        // queue holds both songs in list order.
        Ui.tap(list, 2);
        assertEquals("Guest Spot", PlaybackController.getTrackName());
        assertArrayEquals(Ui.ids(activity, "City Pulse", "Guest Spot"), PlaybackController.getQueue());
        Ui.click(Ui.row(list, 0).findViewById(R.id.play));
        // The header's play button plays in shuffle, which the controller reports as mode 1.
        assertEquals(1, PlaybackController.getShuffleMode());
    }

    @Test
    public void songMenuBlacklistsTheSong() {
        Ui.rowMenu(list, 2, R.string.add_to_blacklist);
        // Blacklisting the song at position 2 removes it from the list at once.
        assertEquals("[City Pulse]", shown());
    }
}
