/*
 * Copies the music into a temporary folder, then opens BrowseTrackActivity from a row of the
 * Albums, Genres or Folders tab. The tests exercise the header, the sort options, search, the
 * selection bar and the row menus. Working on the copy lets the delete step remove a real file
 * without touching the shared library. Position 0 of each list is the header, so the first song is
 * at position 1.
 */
package us.syvitro.marine.activities;

import android.support.v7.widget.RecyclerView;

import com.musicplayers.musicplayers.R;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.io.IOException;

import us.syvitro.TestLibrary;
import us.syvitro.marine.Ui;
import us.syvitro.marine.adapter.TrackAdapter;
import us.syvitro.marine.utils.PlaybackController;
import us.syvitro.util.AppSettings;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

/**
 * The tracks screen, opened as the library opens it: an album, a genre or a folder.
 */
@RunWith(RobolectricTestRunner.class)
public class BrowseTrackActivityTest {

    /**
     * JUnit creates the folder before each test and deletes it afterwards.
     */
    @Rule
    public TemporaryFolder temp = new TemporaryFolder();

    private MainActivity main;
    private BrowseTrackActivity activity;
    private RecyclerView list;

    @Before
    public void setUp() throws IOException {
        Ui.copyLibrary(temp);
        main = Ui.main();
    }

    /**
     * Must run after setUp has built main, because it builds the activity from the intent the tap
     * recorded.
     */
    private void open(String tab, int row) {
        Ui.tap(Ui.tab(main, tab), row);
        activity = Robolectric.buildActivity(BrowseTrackActivity.class, Ui.next(main)).setup().get();
        TestLibrary.settle();
        list = (RecyclerView) activity.findViewById(R.id.recyclerview_items);
    }

    private String shown() {
        return Ui.titles(((TrackAdapter) list.getAdapter()).getSongs()).toString();
    }

    @Test
    public void headerPlaysShufflesAndHasAMenu() {
        open("Albums", 0);
        assertEquals("First Light", activity.getSupportActionBar().getTitle());
        Ui.click(Ui.row(list, 0).findViewById(R.id.albumart));
        // Tapping the album art queues the whole album in track order.
        assertArrayEquals(Ui.ids(activity, "Morning Light", "Second Wave", "Guest Spot"), PlaybackController.getQueue());
        Ui.click(Ui.row(list, 0).findViewById(R.id.play));
        assertEquals(1, PlaybackController.getShuffleMode());
        Ui.row(list, 0).findViewById(R.id.option).performClick();
        Ui.choose(R.id.add_to_queue);
        // The header menu adds the three songs again, on top of the three the album art queued: 3
        // + 3 = 6.
        assertEquals(6, PlaybackController.getQueueSize());
    }

    @Test
    public void sortOrdersAndSearch() {
        open("Albums", 0);
        Ui.option(activity, R.id.menu_sort_by_za);
        assertEquals("[Second Wave, Morning Light, Guest Spot]", shown());
        Ui.option(activity, R.id.menu_sort_by_track_list);
        // Track-list order comes back after Z–A, so each sort option replaces the previous one
        // rather than adding to it.
        assertEquals("[Morning Light, Second Wave, Guest Spot]", shown());
        // Lower-case "wave" matches "Second Wave", so the search ignores case.
        Ui.search(activity, "wave");
        assertEquals("[Second Wave]", shown());
    }

    @Test
    public void folderTracksTakeTheSortOrderWhenAFolderIsExcluded() {
        // The folder is excluded before the tab opens, so the folder list is built with the
        // exclusion already in place.
        AppSettings.addExcluded("/elsewhere", main);
        open("Folders", 0);
        Ui.option(activity, R.id.menu_sort_by_za);
        assertEquals("[Second Wave, Morning Light, Guest Spot, City Pulse]", shown());
    }

    @Test
    public void selectionBarAndRowMenu() {
        open("Albums", 0);
        // The long press on position 1 starts a selection with "Morning Light"; the tap on
        // position 3 then adds "Guest Spot" to it instead of playing it.
        Ui.press(list, 1);
        Ui.tap(list, 3);
        assertEquals("2 selected", Ui.selectionBar(activity).getTitle().toString());
        Ui.bar(activity, R.string.add_to_queue);
        assertArrayEquals(Ui.ids(activity, "Morning Light", "Guest Spot"), PlaybackController.getQueue());
        Ui.press(list, 2);
        // A new long press on position 2 selects "Second Wave" alone, so the delete removes only
        // that song, whose file lives in the temporary copy.
        Ui.bar(activity, R.string.delete);
        assertEquals("[Morning Light, Guest Spot]", shown());
        // After the delete, position 2 holds "Guest Spot", and playing it from its row menu queues
        // only that song.
        Ui.rowMenu(list, 2, R.string.play);
        assertArrayEquals(Ui.ids(activity, "Guest Spot"), PlaybackController.getQueue());
        Ui.rowMenu(list, 2, R.string.add_to_blacklist);
        assertEquals("[Morning Light]", shown());
    }

    @Test
    public void genresTabOpensTheGenreTracks() {
        // Row 1 of the Genres tab is the genre checked below.
        open("Genres", 1);
        assertEquals("Electronic", activity.getSupportActionBar().getTitle());
        assertEquals("[City Pulse]", shown());
        // Position 1 is the genre's only song, just below the header.
        Ui.tap(list, 1);
        assertEquals("City Pulse", PlaybackController.getTrackName());
    }
}
