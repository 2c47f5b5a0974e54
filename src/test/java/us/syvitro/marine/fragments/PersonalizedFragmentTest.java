/*
 * Checks the For You screen's three sections against the shared test library. setUp plays two
 * songs and then opens the fourth navigation drawer entry. Each test reads a section's
 * RecyclerView adapter and then follows that section's see-all button. section and seeAll are the
 * shared helpers. seeAll asserts which activity the click targeted and then builds that activity
 * from the very same intent, so the opened screen loads from the extras the fragment put in.
 */
package us.syvitro.marine.fragments;

import android.app.Activity;
import android.content.Intent;
import android.support.v7.widget.RecyclerView;
import android.widget.ListView;

import com.musicplayers.musicplayers.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.List;

import us.syvitro.TestLibrary;
import us.syvitro.marine.Ui;
import us.syvitro.marine.activities.BrowseRecentAlbumActivity;
import us.syvitro.marine.activities.BrowseTrackActivity;
import us.syvitro.marine.activities.MainActivity;
import us.syvitro.marine.adapter.SongAdapter;
import us.syvitro.marine.adapter.TrackAdapter;
import us.syvitro.marine.utils.PlaybackController;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

/**
 * For You: most played, last added and recently played albums, each with its "see all".
 */
@RunWith(RobolectricTestRunner.class)
public class PersonalizedFragmentTest {

    private MainActivity activity;

    @Before
    public void setUp() {
        TestLibrary.setUp();
        activity = Ui.main();
        // Action 0 plays the given list now from queue position 0, as start() in MusicServiceTest
        // does. Moving on with next means both songs have been played before the sections load.
        PlaybackController.openIds(Ui.ids(activity, "City Pulse", "Guest Spot"), 0, 0);
        TestLibrary.settle();
        PlaybackController.next();
        TestLibrary.settle();
        // The drawer fragment's root view is the ListView. Clicking child 3 with position and id 3
        // opens For You, and settle lets the section loads finish before any test reads an
        // adapter.
        ListView drawer = (ListView) activity.getSupportFragmentManager().findFragmentById(R.id.navigation_drawer).getView();
        drawer.performItemClick(drawer.getChildAt(3), 3, 3);
        TestLibrary.settle();
    }

    private RecyclerView.Adapter section(int id) {
        return ((RecyclerView) activity.findViewById(id)).getAdapter();
    }

    /**
     * Clicks the button and takes the next started intent, then fails unless it targets screen. It
     * then builds and sets up that activity with the same intent.
     */
    private <T extends Activity> T seeAll(int button, Class<T> screen) {
        Ui.click(activity.findViewById(button));
        Intent intent = Ui.next(activity);
        assertEquals(screen.getName(), intent.getComponent().getClassName());
        T opened = Robolectric.buildActivity(screen, intent).setup().get();
        TestLibrary.settle();
        return opened;
    }

    private static List<String> tracks(BrowseTrackActivity screen) {
        return Ui.titles(((TrackAdapter) ((RecyclerView) screen.findViewById(R.id.recyclerview_items)).getAdapter()).getSongs());
    }

    @Test
    public void mostPlayedAndItsSeeAll() {
        // The section and its see-all screen must list the same two played songs in the same
        // order.
        assertEquals("[City Pulse, Guest Spot]",
                Ui.titles(((SongAdapter) section(R.id.recyclerview_most_played)).getSongs()).toString());
        assertEquals("[City Pulse, Guest Spot]", tracks(seeAll(R.id.img_btn_most_played, BrowseTrackActivity.class)).toString());
    }

    @Test
    public void lastAddedAndItsSeeAll() {
        List<String> lastAdded = Ui.titles(((SongAdapter) section(R.id.recyclerview_recently_added)).getSongs());
        // Four songs are listed, and Open Road is not among them. The see-all screen must show
        // this exact list in the same order and carry the last-added title in its action bar.
        assertEquals(4, lastAdded.size());
        assertFalse(lastAdded.contains("Open Road"));
        BrowseTrackActivity all = seeAll(R.id.img_btn_recently_added, BrowseTrackActivity.class);
        assertEquals(lastAdded, tracks(all));
        assertEquals(activity.getString(R.string.playlist_last_added), all.getSupportActionBar().getTitle());
    }

    @Test
    public void recentlyPlayedAlbumsAndTheirSeeAll() {
        // The section and its see-all screen must agree on a count of two albums.
        assertEquals(2, section(R.id.recyclerview_recent).getItemCount());
        BrowseRecentAlbumActivity all = seeAll(R.id.img_btn_recently_played, BrowseRecentAlbumActivity.class);
        assertEquals(2, ((RecyclerView) all.findViewById(R.id.songslist)).getAdapter().getItemCount());
    }
}
