/*
 * Drives the main activity through every place that opens the add-to-playlist dialog: a song row's
 * menu, the selection bar, an album row, a folder row and the queue's save option. After each one
 * it reads the playlist back through MusicQuery to check the result. The second test builds on one
 * playlist step by step, so each assertion counts on the entries added before it.
 */
package us.syvitro.marine.utils;

import android.support.v7.widget.RecyclerView;

import com.musicplayers.musicplayers.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.List;

import us.syvitro.TestLibrary;
import us.syvitro.marine.Ui;
import us.syvitro.marine.activities.MainActivity;
import us.syvitro.marine.fragments.PlaylistFragmentTest;
import us.syvitro.model.PlaylistEntry;
import us.syvitro.util.MusicQuery;

import static org.junit.Assert.assertEquals;

/**
 * The add-to-playlist dialog, from each place that opens it.
 */
@RunWith(RobolectricTestRunner.class)
public class PlaylistDialogsTest {

    private MainActivity activity;

    @Before
    public void setUp() {
        TestLibrary.setUp();
        activity = Ui.main();
    }

    /**
     * Position is the row picked in the open dialog. Per the item list asserted below, existing
     * playlists come first and the create entry comes last, so 0 is the create entry only while no
     * playlist exists.
     */
    private static void pick(int position) {
        Ui.tap(Ui.dialog().getRecyclerView(), position);
    }

    /**
     * Titles are returned in playlist order as one string like "[Second Wave, City Pulse]", so
     * both the order and any duplicates are checked.
     */
    private String members(long playlist) {
        return Ui.titles(MusicQuery.getSongsForPlaylist(activity, playlist)).toString();
    }

    @Test
    public void createsANewPlaylistForASong() {
        Ui.rowMenu(Ui.tab(activity, "Songs"), 0, R.string.add_to_playlist);
        // No playlist exists yet, so position 0 is the create entry, and "Mix" becomes the new
        // playlist's name.
        pick(0);
        Ui.confirm("Mix");
        List<PlaylistEntry> playlists = MusicQuery.getPlaylists(activity);
        assertEquals(1, playlists.size());
        assertEquals("Mix", playlists.get(0).getTitle());
        assertEquals("[City Pulse]", members(playlists.get(0).getId()));
    }

    @Test
    public void addsToAPlaylistASongASelectionAnAlbumAFolderOrTheQueue() {
        long mix = PlaylistFragmentTest.playlist(activity, "Mix");
        RecyclerView songs = Ui.tab(activity, "Songs");
        Ui.rowMenu(songs, 3, R.string.add_to_playlist);
        // Existing playlists are listed before the create entry, so from here on position 0 adds
        // to Mix.
        assertEquals("[Mix, " + activity.getString(R.string.create) + "]", Ui.dialog().getItems().toString());
        pick(0);
        assertEquals("[Second Wave]", members(mix));

        Ui.press(songs, 0);
        Ui.bar(activity, R.string.add_to_playlist);
        pick(0);
        // Adding appends, so the song added earlier stays first.
        assertEquals("[Second Wave, City Pulse]", members(mix));

        Ui.rowMenu(Ui.tab(activity, "Albums"), 1, R.id.add_to_playlist);
        pick(0);
        // Adding City Pulse a second time keeps both entries rather than merging them.
        assertEquals("[Second Wave, City Pulse, City Pulse]", members(mix));

        Ui.rowMenu(Ui.tab(activity, "Folders"), 0, R.id.add_to_playlist);
        pick(0);
        // Only the count is checked: 8 in total, so the folder added 5 entries on top of the 3
        // above.
        assertEquals(8, MusicQuery.getSongsForPlaylist(activity, mix).size());

        // The queue is set to two songs, so saving it should append exactly those two after the 8
        // entries.
        PlaybackController.openIds(Ui.ids(activity, "Guest Spot", "Morning Light"), 0, 0);
        TestLibrary.settle();
        Ui.click(activity.findViewById(R.id.drag1));
        Ui.draw(activity);
        Ui.click(activity.findViewById(R.id.playoption));
        Ui.choose(R.string.save_queue);
        pick(0);
        List<String> all = Ui.titles(MusicQuery.getSongsForPlaylist(activity, mix));
        // Indices 8 and 9 are the entries just after the folder's, so the queue is appended in its
        // own order.
        assertEquals("[Guest Spot, Morning Light]", all.subList(8, 10).toString());
    }
}
