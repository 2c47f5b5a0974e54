/*
 * Checks the list of blacklisted songs and excluded folders that Settings opens, against how many
 * songs the library's Songs tab shows. songsListed broadcasts MusicService.REFRESH and counts that
 * tab's rows. open goes through the drawer and Settings, then taps the preference with the given
 * key to reach ExcludedPathActivity. The test library has four songs, so each count shows how many
 * songs a blacklist entry or an excluded folder hid.
 */
package us.syvitro.marine.activities;

import android.content.Intent;
import android.preference.Preference;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.view.menu.MenuAdapter;
import android.widget.ListView;
import android.widget.PopupWindow;

import com.musicplayers.musicplayers.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import us.syvitro.TestLibrary;
import us.syvitro.model.Song;
import us.syvitro.util.AppSettings;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class ExcludedPathActivityTest {

    private MainActivity main;

    @Before
    public void setUp() {
        TestLibrary.setUp();
        main = Robolectric.buildActivity(MainActivity.class).setup().get();
        TestLibrary.settle();
    }

    /** The rows of the library's Songs tab, after the library heard MusicService.REFRESH. */
    private int songsListed() {
        // The broadcast makes the library reload before counting, so blacklist and exclusion
        // changes made since the last count show up.
        main.sendBroadcast(new Intent("MusicService.REFRESH"));
        TestLibrary.settle();
        ViewPager pager = (ViewPager) main.getSupportFragmentManager().findFragmentById(R.id.container).getView().findViewById(R.id.viewpager);
        // Page 5 of the pager is the Songs tab.
        pager.setCurrentItem(5);
        TestLibrary.settle();
        Fragment songs = (Fragment) pager.getAdapter().instantiateItem(pager, 5);
        return ((RecyclerView) songs.getView().findViewById(R.id.songslist)).getAdapter().getItemCount();
    }

    /** Opens Settings from the drawer and taps the preference with this key; returns the list shown. */
    private ListView open(String key) {
        ListView drawer = (ListView) main.getSupportFragmentManager().findFragmentById(R.id.navigation_drawer).getView();
        // Drawer row 4 opens Settings.
        drawer.performItemClick(drawer.getChildAt(4), 4, 4);
        SettingsActivity settings = Robolectric.buildActivity(SettingsActivity.class, shadowOf(main).getNextStartedActivity()).setup().get();
        TestLibrary.settle();
        ListView list = (ListView) settings.getSupportFragmentManager().findFragmentById(R.id.container).getView();
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            Object item = list.getAdapter().getItem(i);
            if (item instanceof Preference && key.equals(((Preference) item).getKey())) {
                // The row's view is built from the adapter so the click carries a view, just as a
                // real tap would.
                list.performItemClick(list.getAdapter().getView(i, null, list), i, i);
            }
        }
        // Built from the intent that the preference tap started.
        ExcludedPathActivity excluded = Robolectric.buildActivity(ExcludedPathActivity.class, shadowOf(settings).getNextStartedActivity()).setup().get();
        TestLibrary.settle();
        return (ListView) excluded.findViewById(R.id.appslist);
    }

    /** "Add to blacklist" in the song menu. */
    private void blacklist(Song song) {
        // Shows the song's popup anchored on the container, then fires its blacklist item.
        main.showPopup(main, main.findViewById(R.id.container), song, 0);
        PopupWindow popup = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
        ((MenuAdapter) ((ListView) popup.getContentView()).getAdapter()).getAdapterMenu()
                .performIdentifierAction(R.string.add_to_blacklist, 0);
    }

    private static void tap(ListView list, int row) {
        // Builds the row from the adapter and clicks it; the settle lets the removal reach the
        // list before it is read.
        list.performItemClick(list.getAdapter().getView(row, null, list), row, row);
        TestLibrary.settle();
    }

    @Test
    public void songsBlacklistedFromTheSongMenuComeBackWhenTappedInTheBlacklist() {
        Song pulse = TestLibrary.song(main, "City Pulse");
        blacklist(TestLibrary.song(main, "Second Wave"));
        blacklist(pulse);
        // Four songs minus the two blacklisted leaves 2.
        assertEquals(2, songsListed());
        ListView list = open("blacklist");
        assertEquals(2, list.getAdapter().getCount());
        // Entries are file paths in the order they were added, so "City Pulse", blacklisted
        // second, is at position 1.
        assertEquals(pulse.getFilePath(), list.getAdapter().getItem(1));
        // Tapping row 0 removes "Second Wave" from the blacklist, so the list drops to 1 entry and
        // the tab shows 3 songs.
        tap(list, 0);
        assertEquals(1, list.getAdapter().getCount());
        assertEquals(3, songsListed());
    }

    @Test
    public void anExcludedFolderIsListedWithoutItsWildcardAndRemovedByATap() {
        // Excluding the music folder itself hides every song, so 0 are listed.
        AppSettings.addExcluded(TestLibrary.MUSIC.getPath(), main);
        assertEquals(0, songsListed());
        ListView list = open("excluded");
        // The entry reads as the plain path that was passed to addExcluded.
        assertEquals(TestLibrary.MUSIC.getPath(), list.getAdapter().getItem(0));
        tap(list, 0);
        assertEquals(0, list.getAdapter().getCount());
        // Once the last folder is removed, the "excluded" value in the "ignore" preferences is
        // emptied rather than removed.
        assertEquals("", main.getSharedPreferences("ignore", 0).getString("excluded", null));
        // All four songs come back.
        assertEquals(4, songsListed());
    }
}
