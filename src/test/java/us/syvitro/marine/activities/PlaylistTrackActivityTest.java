/*
 * Checks the screen that lists one user playlist: its title and rows, playing and queueing from
 * it, search, blacklisting and editing by drag and swipe. It also covers a reload after the
 * playlist is emptied elsewhere, and the multi-selection bar. setUp makes a playlist named Road
 * Trip of three library songs and keeps its id. The activity is reached through MainActivity's
 * Playlists tab. Rows are compared as title strings from the adapter's items, read after
 * TestLibrary.settle().
 */
package us.syvitro.marine.activities;

import android.content.Intent;
import android.provider.MediaStore;
import android.support.v7.widget.RecyclerView;

import com.musicplayers.musicplayers.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import us.syvitro.TestLibrary;
import us.syvitro.marine.Ui;
import us.syvitro.marine.adapter.QueueAdapter;
import us.syvitro.marine.fragments.PlaylistFragmentTest;
import us.syvitro.marine.utils.PlaybackController;
import us.syvitro.util.MusicQuery;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

/**
 * A user playlist, opened from the Playlists tab.
 */
@RunWith(RobolectricTestRunner.class)
public class PlaylistTrackActivityTest {

    private PlaylistTrackActivity activity;
    private RecyclerView list;
    private QueueAdapter adapter;
    /**
     * The MediaStore id of the Road Trip playlist, used to read its stored members back.
     */
    private long roadTrip;

    @Before
    public void setUp() {
        roadTrip = PlaylistFragmentTest.playlist(TestLibrary.setUp(), "Road Trip", "Second Wave", "City Pulse", "Morning Light");
        MainActivity main = Ui.main();
        Ui.tap(Ui.tab(main, "Playlists"), 3);
        activity = Robolectric.buildActivity(PlaylistTrackActivity.class, Ui.next(main)).setup().get();
        TestLibrary.settle();
        list = (RecyclerView) activity.findViewById(R.id.recyclerview_items);
        adapter = activity.adapter;
    }

    private String shown() {
        return Ui.titles(adapter.getItems()).toString();
    }

    private void tap(int position) {
        Ui.click(Ui.row(list, position).findViewById(R.id.container));
    }

    @Test
    public void listsTheMembersAndPlaysThem() {
        assertEquals("Road Trip - 3 songs", activity.getSupportActionBar().getTitle());
        assertEquals("[Second Wave, City Pulse, Morning Light]", shown());
        // Tapping row 1 plays that song, the album art plays the whole list in order, and the play
        // button turns shuffle on.
        tap(1);
        assertEquals("City Pulse", PlaybackController.getTrackName());
        Ui.click(activity.findViewById(R.id.albumart));
        assertArrayEquals(Ui.ids(activity, "Second Wave", "City Pulse", "Morning Light"), PlaybackController.getQueue());
        Ui.click(activity.findViewById(R.id.play));
        assertEquals(1, PlaybackController.getShuffleMode());
        // The search narrows the list to the one matching title. Blacklisting that song keeps it
        // out even after the search is cleared.
        Ui.search(activity, "light");
        assertEquals("[Morning Light]", shown());
        Ui.rowMenu(list, 0, R.string.add_to_blacklist);
        Ui.search(activity, "");
        assertEquals("[Second Wave, City Pulse]", shown());
    }

    @Test
    public void dragReordersAndSwipeRemovesMembers() {
        // Moving row 0 to position 2 puts Second Wave last.
        adapter.onMoveItem(0, 2);
        TestLibrary.settle();
        assertEquals("[City Pulse, Morning Light, Second Wave]", shown());
        // Swiping row 1 (Morning Light) removes it. The stored playlist must then match the
        // screen's order.
        adapter.onSwipeItem(list.findViewHolderForAdapterPosition(1), 1, 4).performAction();
        TestLibrary.settle();
        assertEquals("[City Pulse, Second Wave]", shown());
        assertEquals(shown(), Ui.titles(MusicQuery.getSongsForPlaylist(activity, roadTrip)).toString());

        // Emptied elsewhere, the list keeps its drag and swipe wrapper and play finds nothing to play
        activity.getContentResolver().delete(MediaStore.Audio.Playlists.Members.getContentUri("external", roadTrip), null, null);
        activity.sendBroadcast(new Intent("MusicService.REFRESH"));
        TestLibrary.settle();
        // The title reads "song" even when the count is zero.
        assertEquals("Road Trip - 0 song", activity.getSupportActionBar().getTitle());
        assertFalse(list.getAdapter() instanceof QueueAdapter);
        Ui.click(activity.findViewById(R.id.albumart));
        assertEquals(0, PlaybackController.getQueueSize());
    }

    @Test
    public void selectionBarTapsToggleAndRowMenu() {
        // Row 0 starts the selection and tapping row 2 adds it. Tapping row 0 again drops it, so
        // only Morning Light remains for Add to queue.
        Ui.press(list, 0);
        tap(2);
        assertEquals("2 selected", Ui.selectionBar(activity).getTitle().toString());
        tap(0);
        Ui.bar(activity, R.string.add_to_queue);
        assertArrayEquals(Ui.ids(activity, "Morning Light"), PlaybackController.getQueue());
        // Each row menu acts on its own row only. Play replaces the queue with City Pulse, and
        // blacklisting row 0 hides Second Wave.
        Ui.rowMenu(list, 1, R.string.play);
        assertArrayEquals(Ui.ids(activity, "City Pulse"), PlaybackController.getQueue());
        Ui.rowMenu(list, 0, R.string.add_to_blacklist);
        assertEquals("[City Pulse, Morning Light]", shown());
    }
}
