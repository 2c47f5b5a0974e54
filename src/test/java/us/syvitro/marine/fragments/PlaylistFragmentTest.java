/*
 * Exercises the Playlists tab. setUp inserts one user playlist, Road Trip, straight into the
 * MediaStore, opens the main screen and keeps the tab's RecyclerView. The tests read titles back
 * from its PlaylistAdapter, tap rows and drive row menus. They then check the started intents, the
 * PlaybackController queue and the receiver registrations. The static playlist helper is public,
 * so it can be called from other test classes too.
 */
package us.syvitro.marine.fragments;

import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.provider.MediaStore;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v7.widget.RecyclerView;

import com.musicplayers.musicplayers.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;

import us.syvitro.TestLibrary;
import us.syvitro.marine.Ui;
import us.syvitro.marine.activities.BrowseTrackActivity;
import us.syvitro.marine.activities.MainActivity;
import us.syvitro.marine.activities.PlaylistTrackActivity;
import us.syvitro.marine.adapter.PlaylistAdapter;
import us.syvitro.marine.utils.PlaybackController;
import us.syvitro.model.PlaylistEntry;
import us.syvitro.util.MusicQuery;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class PlaylistFragmentTest {

    private MainActivity activity;
    private RecyclerView list;
    private long roadTrip;

    /** A MediaStore playlist of these songs, in this order. */
    public static long playlist(Context context, String name, String... titles) {
        ContentValues values = new ContentValues();
        values.put(MediaStore.Audio.Playlists.NAME, name);
        // The insert returns the new playlist's URI, and parseId takes the id from its last path
        // segment. Both the members' URI and the return value need that id.
        long id = ContentUris.parseId(context.getContentResolver().insert(
                MediaStore.Audio.Playlists.EXTERNAL_CONTENT_URI, values));
        // Each title is looked up through TestLibrary.song and added with PLAY_ORDER equal to its
        // index, so members keep the order given. For example, Second Wave gets 0 and City Pulse
        // gets 1.
        for (int i = 0; i < titles.length; i++) {
            values = new ContentValues();
            values.put(MediaStore.Audio.Playlists.Members.AUDIO_ID, TestLibrary.song(context, titles[i]).getId());
            values.put(MediaStore.Audio.Playlists.Members.PLAY_ORDER, i);
            context.getContentResolver().insert(MediaStore.Audio.Playlists.Members.getContentUri("external", id), values);
        }
        return id;
    }

    @Before
    public void setUp() {
        // TestLibrary.setUp returns the context used for the insert. The playlist exists before
        // Ui.main, so the tab's first load already includes Road Trip.
        roadTrip = playlist(TestLibrary.setUp(), "Road Trip", "Second Wave", "City Pulse");
        activity = Ui.main();
        list = Ui.tab(activity, "Playlists");
    }

    private String shown() {
        List<String> titles = new ArrayList<>();
        for (PlaylistEntry playlist : ((PlaylistAdapter) list.getAdapter()).getItems()) {
            titles.add(playlist.getTitle());
        }
        return titles.toString();
    }

    @Test
    public void builtInPlaylistsComeFirstAndATapOpensOne() {
        // Three built-in entries come before user playlists. Row 2, Most played, opens
        // BrowseTrackActivity with playlist_id -3. The user playlist at row 3 opens
        // PlaylistTrackActivity with its MediaStore id.
        assertEquals("[Favourites, Recently played, Most played, Road Trip]", shown());
        Ui.tap(list, 2);
        Intent mostPlayed = Ui.next(activity);
        assertEquals(BrowseTrackActivity.class.getName(), mostPlayed.getComponent().getClassName());
        assertEquals(-3, mostPlayed.getLongExtra("playlist_id", 0));
        Ui.tap(list, 3);
        Intent user = Ui.next(activity);
        assertEquals(PlaylistTrackActivity.class.getName(), user.getComponent().getClassName());
        assertEquals(roadTrip, user.getLongExtra("playlist_id", 0));
    }

    @Test
    public void menuPlaysQueuesAndShuffles() {
        // Play replaces the queue with Second Wave, City Pulse, and add to queue appends the pair.
        // Play next inserts it after the current song at index 0, which gives Second Wave, Second
        // Wave, City Pulse, City Pulse, Second Wave, City Pulse.
        Ui.rowMenu(list, 3, R.id.play);
        Ui.rowMenu(list, 3, R.id.add_to_queue);
        Ui.rowMenu(list, 3, R.id.play_next);
        assertArrayEquals(Ui.ids(activity, "Second Wave", "Second Wave", "City Pulse", "City Pulse",
                "Second Wave", "City Pulse"), PlaybackController.getQueue());
        // Playing the built-in Most played row must queue exactly the ids MusicQuery returns for
        // playlist -3. Shuffle all on Road Trip then leaves shuffle mode at 1.
        Ui.rowMenu(list, 2, R.id.play);
        assertArrayEquals(MusicQuery.getPlaylistSongIds(activity, -3L), PlaybackController.getQueue());
        Ui.rowMenu(list, 3, R.id.shuffle_all);
        assertEquals(1, PlaybackController.getShuffleMode());
    }

    @Test
    public void aRebuiltViewLeavesOneReceiverForThePlaylists() {
        // Detaching and reattaching each PlaylistFragment tears down and rebuilds its view.
        // Exactly one receiver for the update-playlist action may remain, so view creation and
        // teardown must register and unregister in pairs.
        FragmentManager pages = activity.getSupportFragmentManager().findFragmentById(R.id.container)
                .getChildFragmentManager();
        for (Fragment page : pages.getFragments()) {
            if (page instanceof PlaylistFragment) {
                pages.beginTransaction().detach(page).commitNow();
                pages.beginTransaction().attach(page).commitNow();
            }
        }
        TestLibrary.settle();
        assertEquals(1, shadowOf(activity.getApplication())
                .getReceiversForIntent(new Intent("Main1.UPDATE_PLAYLIST_INTENT")).size());
    }

    @Test
    public void renameAndDelete() {
        // The rename dialog's confirmed text becomes the new name. Delete is confirmed with no
        // text and drops the row, leaving only the built-in entries.
        Ui.rowMenu(list, 3, R.id.rename_playlist);
        Ui.confirm("Night Drive");
        assertEquals("[Favourites, Recently played, Most played, Night Drive]", shown());
        Ui.rowMenu(list, 3, R.id.delete_playlist_name);
        Ui.confirm(null);
        assertEquals("[Favourites, Recently played, Most played]", shown());
    }
}
