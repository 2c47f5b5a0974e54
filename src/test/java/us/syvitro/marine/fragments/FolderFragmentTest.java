/*
 * Tests of the Folders tab over the shared test library, whose songs all sit in the single
 * directory TestLibrary.MUSIC. Each test selects the tab from a fresh main activity and works its
 * one row through taps, the row menu and search. Reload checks send the "MusicService.REFRESH"
 * broadcast and settle, then read the tabs again to see that the change outlasts the reload.
 */
package us.syvitro.marine.fragments;

import android.content.Intent;
import android.provider.MediaStore;
import android.support.v7.widget.RecyclerView;

import com.musicplayers.musicplayers.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.io.File;

import us.syvitro.TestLibrary;
import us.syvitro.marine.Ui;
import us.syvitro.marine.activities.BrowseTrackActivity;
import us.syvitro.marine.adapter.FolderAdapter;
import us.syvitro.marine.activities.MainActivity;
import us.syvitro.marine.utils.PlaybackController;
import us.syvitro.util.AppSettings;
import us.syvitro.util.MusicQuery;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

@RunWith(RobolectricTestRunner.class)
public class FolderFragmentTest {

    private MainActivity activity;
    private RecyclerView list;
    /**
     * The folder path as a string, compared with the folder_path extra and the saved initial
     * folder.
     */
    private final String music = TestLibrary.MUSIC.getPath();

    @Before
    public void setUp() {
        TestLibrary.setUp();
        activity = Ui.main();
        list = Ui.tab(activity, "Folders");
    }

    @Test
    public void foldersAreListedAndATapOpensTheFolderTracks() {
        // Every library song lives in one directory, so one folder row is shown.
        assertEquals(1, list.getAdapter().getItemCount());
        Ui.tap(list, 0);
        Intent intent = Ui.next(activity);
        assertEquals(music, intent.getStringExtra("folder_path"));
        BrowseTrackActivity tracks = Robolectric.buildActivity(BrowseTrackActivity.class, intent).setup().get();
        TestLibrary.settle();
        // The folder holds all five library songs.
        assertEquals(5, ((RecyclerView) tracks.findViewById(R.id.recyclerview_items)).getAdapter().getItemCount());
    }

    @Test
    public void artTapAndMenuPlayQueueShuffleAndAddToAPlaylist() {
        // A tap on the art plays the whole folder at once, without the menu.
        Ui.click(Ui.row(list, 0).findViewById(R.id.albumart));
        long[] folder = MusicQuery.getSongIdsByPathPrefix(activity, music);
        // The folder's songs start with 01_morning_light.mp3, the first file in the directory.
        assertEquals(MusicQuery.getSongIdByPath(activity, new File(music, "01_morning_light.mp3").getPath()), folder[0]);
        assertArrayEquals(folder, PlaybackController.getQueue());
        Ui.rowMenu(list, 0, R.id.add_to_queue);
        Ui.rowMenu(list, 0, R.id.play_next);
        // The queue already held the folder once, and add-to-queue and play-next each add it
        // again, giving three copies.
        assertEquals(3 * folder.length, PlaybackController.getQueueSize());
        Ui.rowMenu(list, 0, R.id.play);
        // play replaces the queue instead of adding to it.
        assertArrayEquals(folder, PlaybackController.getQueue());
        Ui.rowMenu(list, 0, R.id.shuffle_all);
        assertEquals(1, PlaybackController.getShuffleMode());
        Ui.rowMenu(list, 0, R.id.add_to_playlist);
        assertEquals("[" + activity.getString(R.string.create) + "]", Ui.dialog().getItems().toString());
    }

    @Test
    public void setAsInitialAndExcludeAFolder() {
        Ui.rowMenu(list, 0, R.id.set_as_initial);
        assertEquals(music, AppSettings.getInitialDir(activity));
        Ui.rowMenu(list, 0, R.id.exclude_folder);
        // Excluding the folder also drops its songs from the Songs tab.
        assertEquals(0, list.getAdapter().getItemCount());
        assertEquals(0, Ui.tab(activity, "Songs").getAdapter().getItemCount());
        activity.sendBroadcast(new Intent("MusicService.REFRESH"));
        TestLibrary.settle();
        // After the reload the excluded folder is still absent.
        assertEquals(0, Ui.tab(activity, "Folders").getAdapter().getItemCount());
    }

    @Test
    public void searchFollowsAReloadAndAnExcludedFolderStaysOut() {
        Ui.search(activity, "music");
        activity.getContentResolver().delete(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, "title = ?",
                new String[]{"Guest Spot"});
        activity.sendBroadcast(new Intent("MusicService.REFRESH"));
        TestLibrary.settle();
        Ui.search(activity, "mus");
        // The search is applied again after the reload, and the row's count shows the reloaded
        // four songs.
        assertEquals("4", ((FolderAdapter) list.getAdapter()).getItem(0).getCountText());
        Ui.rowMenu(list, 0, R.id.exclude_folder);
        Ui.search(activity, "");
        // An empty search shows every folder, and the excluded one still stays out.
        assertEquals(0, list.getAdapter().getItemCount());
    }
}
