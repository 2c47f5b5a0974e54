/*
 * Tests of the Albums and Recent albums tabs, driven through the Ui helpers. Setup copies the
 * library into a temporary folder so a delete removes a real file, opens main and selects the
 * Albums tab. shown reads the adapter's items and not the views, so it lists every album left
 * after filtering, in adapter order.
 */
package us.syvitro.marine.fragments;

import android.content.Intent;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.StaggeredGridLayoutManager;

import com.musicplayers.musicplayers.R;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import us.syvitro.TestLibrary;
import us.syvitro.marine.Ui;
import us.syvitro.marine.activities.BrowseAlbumActivity;
import us.syvitro.marine.activities.BrowseTrackActivity;
import us.syvitro.marine.activities.MainActivity;
import us.syvitro.marine.adapter.AlbumAdapter;
import us.syvitro.marine.utils.PlaybackController;
import us.syvitro.model.TrackInfo;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

/**
 * The Albums and Recent albums tabs.
 */
@RunWith(RobolectricTestRunner.class)
public class AlbumTabsTest {

    /**
     * Gives each test a fresh directory, removed when the test ends, so deletes never touch the
     * shared library.
     */
    @Rule
    public TemporaryFolder temp = new TemporaryFolder();

    private MainActivity activity;
    private RecyclerView list;

    @Before
    public void setUp() throws IOException {
        Ui.copyLibrary(temp);
        activity = Ui.main();
        list = Ui.tab(activity, "Albums");
    }

    private static String shown(RecyclerView list) {
        List<String> names = new ArrayList<>();
        for (TrackInfo album : ((AlbumAdapter) list.getAdapter()).getItems()) {
            names.add(album.getAlbumName());
        }
        return names.toString();
    }

    @Test
    public void layoutsColumnsAndSearch() {
        // The default grid has 3 columns.
        assertEquals(3, ((GridLayoutManager) list.getLayoutManager()).getSpanCount());
        Ui.option(activity, R.id.menu_five_columns);
        assertEquals(5, ((GridLayoutManager) list.getLayoutManager()).getSpanCount());
        Ui.option(activity, R.id.menu_view_as_stag_grid_cards);
        // The staggered grid keeps the 5 columns chosen before it.
        assertEquals(5, ((StaggeredGridLayoutManager) list.getLayoutManager()).getSpanCount());
        Ui.option(activity, R.id.menu_view_as_simple);
        assertTrue(list.getLayoutManager() instanceof LinearLayoutManager);
        assertEquals("[First Light, Grid Lines, Highway Notes]", shown(list));
        Ui.search(activity, "ada tone");
        assertEquals("[First Light]", shown(list));
    }

    @Test
    public void albumMenuActsOnTheAlbum() {
        // Row 1 is Grid Lines: play makes the queue [City Pulse], adding First Light appends its
        // three songs, and play next inserts City Pulse after the current song, giving the five
        // ids below.
        Ui.rowMenu(list, 1, R.id.play);
        Ui.rowMenu(list, 0, R.id.add_to_queue);
        Ui.rowMenu(list, 1, R.id.play_next);
        assertArrayEquals(Ui.ids(activity, "City Pulse", "City Pulse", "Morning Light", "Second Wave", "Guest Spot"),
                PlaybackController.getQueue());
        Ui.rowMenu(list, 0, R.id.shuffle_all);
        // First Light has three songs, so shuffling it queues 3 with shuffle mode 1.
        assertEquals(3, PlaybackController.getQueueSize());
        assertEquals(1, PlaybackController.getShuffleMode());
        Ui.rowMenu(list, 0, R.id.go_artist);
        assertEquals(BrowseAlbumActivity.class.getName(), Ui.next(activity).getComponent().getClassName());
        Ui.rowMenu(list, 0, R.id.add_to_playlist);
        // No playlist exists yet, so the only entry is the create item.
        assertEquals("[" + activity.getString(R.string.create) + "]", Ui.dialog().getItems().toString());
        Ui.search(activity, "i");
        // All three albums contain "i", so row 1 is still Grid Lines and deleting it removes the
        // City Pulse file.
        Ui.rowMenu(list, 1, R.id.delete);
        assertFalse(new File(temp.getRoot(), "music/04_city_pulse.mp3").exists());
        Ui.search(activity, "");
        // Clearing the search shows that Grid Lines is gone from the list and not just filtered.
        assertEquals("[First Light, Highway Notes]", shown(list));
    }

    @Test
    public void recentAlbumsListThePlayedAlbumsAndRemoveFromRecent() {
        RecyclerView recent = Ui.tab(activity, "Recent albums");
        // City Pulse from Grid Lines plays first, then next moves to Guest Spot from First Light,
        // so the recent list shows First Light first.
        PlaybackController.openIds(Ui.ids(activity, "City Pulse", "Guest Spot"), 0, 0);
        TestLibrary.settle();
        PlaybackController.next();
        TestLibrary.settle();
        assertEquals("[First Light, Grid Lines]", shown(recent));
        Ui.rowMenu(recent, 0, R.id.remove_from_recent);
        assertEquals("[Grid Lines]", shown(recent));
        Ui.row(Ui.tab(activity, "Albums"), 0).findViewById(R.id.optionbutton).performClick();
        // The remove_from_recent entry is hidden in the plain Albums tab.
        assertFalse(Ui.popupMenu().findItem(R.id.remove_from_recent).isVisible());
    }

    @Test
    public void longPressStartsTheSelectionBarAndATapOpensTheAlbum() {
        // A long press on row 0 starts selection, so the tap on row 1 adds it to the selection
        // instead of opening it.
        Ui.press(list, 0);
        Ui.tap(list, 1);
        assertEquals("2 selected", Ui.selectionBar(activity).getTitle().toString());
        assertNull(Ui.next(activity));
        Ui.bar(activity, R.string.add_to_queue);
        assertNull(Ui.selectionBar(activity));
        long[] queue = PlaybackController.getQueue();
        // Sorting makes the check ignore queue order; the expected titles are given in the order
        // their ids sort.
        Arrays.sort(queue);
        assertArrayEquals(Ui.ids(activity, "Morning Light", "Second Wave", "Guest Spot", "City Pulse"), queue);
        // With the selection bar gone, a tap opens the album again.
        Ui.tap(list, 0);
        Intent album = Ui.next(activity);
        assertEquals(BrowseTrackActivity.class.getName(), album.getComponent().getClassName());
        assertEquals("First Light", album.getStringExtra("album"));
        // The album id is checked through Guest Spot, one of First Light's songs.
        assertEquals(TestLibrary.song(activity, "Guest Spot").getAlbumId(), album.getLongExtra("album_id", -1));
    }
}
