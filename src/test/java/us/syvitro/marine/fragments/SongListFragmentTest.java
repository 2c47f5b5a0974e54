/*
 * Drives the Songs tab over a copy of the test library placed in a JUnit temporary folder, so
 * deleting a song removes a real file inside that folder. Each test taps rows, long-presses, opens
 * row menus or picks options. It then compares the SongAdapter's songs, the PlaybackController
 * queue or the next started intent. songs and shown read the adapter's current list, and opened
 * reads the class of the next started intent, once per menu action checked.
 */
package us.syvitro.marine.fragments;

import android.content.ContentUris;
import android.content.Intent;
import android.provider.MediaStore;
import android.provider.Settings;
import android.support.v7.widget.RecyclerView;
import android.widget.FrameLayout;

import com.musicplayers.musicplayers.R;
import com.sothree.slidinguppanel.SlidingUpPanelLayout;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.io.IOException;
import java.util.List;

import us.syvitro.TestLibrary;
import us.syvitro.marine.Ui;
import us.syvitro.marine.activities.BrowseAlbumActivity;
import us.syvitro.marine.activities.BrowseTrackActivity;
import us.syvitro.marine.activities.EditInfoActivity;
import us.syvitro.marine.activities.MainActivity;
import us.syvitro.marine.adapter.SongAdapter;
import us.syvitro.marine.utils.PlaybackController;
import us.syvitro.model.Song;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class SongListFragmentTest {

    @Rule
    public TemporaryFolder temp = new TemporaryFolder();

    private MainActivity activity;
    private RecyclerView list;

    @Before
    public void setUp() throws IOException {
        // The library is copied before the activity starts, so the tab's first load lists the four
        // copied songs.
        Ui.copyLibrary(temp);
        activity = Ui.main();
        list = Ui.tab(activity, "Songs");
    }

    private List<Song> songs() {
        return ((SongAdapter) list.getAdapter()).getSongs();
    }

    private String shown() {
        return Ui.titles(songs()).toString();
    }

    private String opened() {
        return Ui.next(activity).getComponent().getClassName();
    }

    @Test
    public void sortViewAsAndSearch() {
        // The default order is by title, A to Z. Z to A reverses it, and artist Z to A puts Ben
        // Square's song first.
        assertEquals("[City Pulse, Guest Spot, Morning Light, Second Wave]", shown());
        Ui.option(activity, R.id.menu_sort_by_za);
        assertEquals("[Second Wave, Morning Light, Guest Spot, City Pulse]", shown());
        Ui.option(activity, R.id.menu_sort_by_artist_za);
        assertEquals("Ben Square", songs().get(0).getArtistName());
        // Card view wraps each row in a FrameLayout.
        Ui.option(activity, R.id.menu_view_as_cards);
        assertTrue(Ui.row(list, 0) instanceof FrameLayout);
        // A search for ada keeps Morning Light and Second Wave. The sort picked during the search
        // stays in force once the query is cleared, so the full list comes back in Z to A order.
        Ui.search(activity, "ada");
        assertEquals("[Morning Light, Second Wave]", shown());
        Ui.option(activity, R.id.menu_sort_by_za);
        Ui.search(activity, "");
        assertEquals("[Second Wave, Morning Light, Guest Spot, City Pulse]", shown());
    }

    @Test
    public void tapPlaysTheListFromTheSongAndTapOnThePlayingSongOpensThePlayer() {
        // Tapping row 2 queues the whole shown list and starts at Morning Light.
        Ui.tap(list, 2);
        assertEquals("Morning Light", PlaybackController.getTrackName());
        assertArrayEquals(Ui.ids(activity, "City Pulse", "Guest Spot", "Morning Light", "Second Wave"),
                PlaybackController.getQueue());
        SlidingUpPanelLayout panel = (SlidingUpPanelLayout) activity.findViewById(R.id.sliding_layout);
        assertFalse(panel.isPanelExpanded());
        // A tap on the song already playing expands the sliding panel and keeps queue position 2.
        // Ui.draw lets the panel lay out before its state is read.
        Ui.tap(list, 2);
        Ui.draw(activity);
        assertTrue(panel.isPanelExpanded());
        assertEquals(2, PlaybackController.getQueuePosition());
    }

    @Test
    public void longPressStartsTheSelectionBar() {
        // The plain tap starts playback. The long press on row 1 opens the selection bar, and the
        // later tap adds row 3, so two rows are selected. Add to queue closes the bar and appends
        // Second Wave, then Guest Spot.
        Ui.tap(list, 0);
        Ui.press(list, 1);
        Ui.tap(list, 3);
        assertEquals("2 selected", Ui.selectionBar(activity).getTitle().toString());
        Ui.bar(activity, R.string.add_to_queue);
        assertNull(Ui.selectionBar(activity));
        assertArrayEquals(Ui.ids(activity, "City Pulse", "Guest Spot", "Morning Light", "Second Wave",
                "Second Wave", "Guest Spot"), PlaybackController.getQueue());
        // A fresh long press selects row 0 alone, and delete from the bar removes City Pulse.
        Ui.press(list, 0);
        Ui.bar(activity, R.string.delete);
        assertEquals("[Guest Spot, Morning Light, Second Wave]", shown());
    }

    @Test
    public void songMenuActsOnTheSong() {
        Song cityPulse = songs().get(0);
        // Play on row 2 starts a queue of Morning Light alone, and add to queue appends City Pulse
        // from row 0. Play next puts Guest Spot from row 1 right after the current song, which
        // gives Morning Light, Guest Spot, City Pulse.
        Ui.rowMenu(list, 2, R.string.play);
        Ui.rowMenu(list, 0, R.string.add_to_queue);
        Ui.rowMenu(list, 1, R.string.play_next);
        assertArrayEquals(Ui.ids(activity, "Morning Light", "Guest Spot", "City Pulse"), PlaybackController.getQueue());
        Ui.rowMenu(list, 0, R.string.go_album);
        assertEquals(BrowseTrackActivity.class.getName(), opened());
        Ui.rowMenu(list, 0, R.string.go_artist);
        assertEquals(BrowseAlbumActivity.class.getName(), opened());
        Ui.rowMenu(list, 0, R.string.details);
        assertEquals(EditInfoActivity.class.getName(), opened());
        // Share and search are started wrapped in a chooser, so the assertions read the inner
        // intent from EXTRA_INTENT.
        Ui.rowMenu(list, 0, R.string.share);
        assertTrue(Ui.next(activity).<Intent>getParcelableExtra(Intent.EXTRA_INTENT)
                .getStringExtra(Intent.EXTRA_TEXT).contains("City Pulse"));
        Ui.rowMenu(list, 0, R.string.action_search);
        assertEquals(MediaStore.INTENT_ACTION_MEDIA_SEARCH,
                Ui.next(activity).<Intent>getParcelableExtra(Intent.EXTRA_INTENT).getAction());
        // The ringtone is set to the song's content URI, built from its MediaStore id, in the
        // system RINGTONE setting.
        Ui.rowMenu(list, 0, R.string.ringtone);
        assertEquals(ContentUris.withAppendedId(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, cityPulse.getId()).toString(),
                Settings.System.getString(activity.getContentResolver(), Settings.System.RINGTONE));
        Ui.rowMenu(list, 0, R.string.add_to_playlist);
        // With no user playlists, the add-to-playlist dialog offers only the create entry.
        assertEquals("[" + activity.getString(R.string.create) + "]", Ui.dialog().getItems().toString());
    }

    @Test
    public void blacklistedSongLeavesTheLists() {
        // Blacklisting row 3, Second Wave, removes it at once. It stays out after a
        // MusicService.REFRESH broadcast, and play all queues only the three left.
        Ui.rowMenu(list, 3, R.string.add_to_blacklist);
        assertEquals("[City Pulse, Guest Spot, Morning Light]", shown());
        activity.sendBroadcast(new Intent("MusicService.REFRESH"));
        TestLibrary.settle();
        assertEquals(3, songs().size());
        Ui.option(activity, R.id.playall);
        assertEquals(3, PlaybackController.getQueueSize());
    }

    @Test
    public void deleteAsksFirst() {
        // The confirm dialog names the song, and nothing is removed before it is confirmed. After
        // that the song leaves the list and its file is gone from the temporary folder.
        Ui.rowMenu(list, 0, R.string.delete);
        assertTrue(Ui.dialog().getContentView().getText().toString().contains("City Pulse"));
        assertEquals(4, songs().size());
        Ui.confirm(null);
        assertEquals("[Guest Spot, Morning Light, Second Wave]", shown());
        assertFalse(new File(temp.getRoot(), "music/04_city_pulse.mp3").exists());
    }
}
