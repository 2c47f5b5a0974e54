/*
 * Drives MainActivity under Robolectric over the test library. It checks the library tabs shown at
 * start, what each navigation drawer row does, and the play-all and shuffle-all menu actions. Each
 * test starts from a freshly set up activity, and every simulated action is followed by
 * TestLibrary.settle() before its outcome is read. content() returns whichever fragment currently
 * fills the container, and clickDrawerItem returns the intent a row started, if any.
 */
package us.syvitro.marine.activities;

import android.content.Intent;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.RecyclerView;
import android.widget.ListView;
import android.widget.TextView;

import com.musicplayers.musicplayers.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.List;

import us.syvitro.TestLibrary;
import us.syvitro.marine.fragments.LibraryFragment;
import us.syvitro.marine.fragments.PersonalizedFragment;
import us.syvitro.marine.utils.PlaybackController;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    private MainActivity activity;

    @Before
    public void setUp() {
        TestLibrary.setUp();
        // setup() takes the activity through create, start, resume and visible, so its fragments
        // and views exist before a test runs. TestLibrary.setUp() runs before the build, so the
        // activity's first load sees the test library.
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        TestLibrary.settle();
    }

    /**
     * Selects the tab whose title matches exactly and returns how many rows its song list has laid
     * out. getChildCount counts only attached row views, so it equals the item count only while
     * every row fits on screen. A title that no page has fails with an AssertionError rather than
     * returning zero.
     */
    private int listed(ViewPager pager, String tab) {
        for (int i = 0; i < pager.getAdapter().getCount(); i++) {
            if (tab.equals(pager.getAdapter().getPageTitle(i).toString())) {
                pager.setCurrentItem(i);
                TestLibrary.settle();
                // instantiateItem on a page that already exists hands back its fragment instead of
                // adding a new one, so its view holds the list just shown.
                Fragment page = (Fragment) pager.getAdapter().instantiateItem(pager, i);
                RecyclerView list = (RecyclerView) page.getView().findViewById(R.id.songslist);
                return list.getChildCount();
            }
        }
        throw new AssertionError("no tab " + tab);
    }

    @Test
    public void startsToTheLibraryTabs() {
        assertTrue(content() instanceof LibraryFragment);
        ViewPager pager = (ViewPager) content().getView().findViewById(R.id.viewpager);
        List<String> titles = new ArrayList<>();
        for (int i = 0; i < pager.getAdapter().getCount(); i++) {
            titles.add(pager.getAdapter().getPageTitle(i).toString());
        }
        // Joining the titles into one string makes a mismatch show the whole tab order at once.
        assertEquals("[Playlists, Recent albums, Artists, Albums, Genres, Songs, Folders]", titles.toString());
        assertEquals(4, listed(pager, "Songs"));
        assertEquals(3, listed(pager, "Albums"));
    }

    /**
     * Clicks the drawer row at this position, passing the position as the id too. It returns the
     * next intent the activity started, or null when the row only swaps fragments or shows a toast
     * or dialog. Robolectric removes the intent it returns, so each call sees only its own.
     */
    private Intent clickDrawerItem(int item) {
        ListView drawer = (ListView) activity.getSupportFragmentManager().findFragmentById(R.id.navigation_drawer).getView();
        drawer.performItemClick(drawer.getChildAt(item), item, item);
        TestLibrary.settle();
        return shadowOf(activity).getNextStartedActivity();
    }

    private Fragment content() {
        return activity.getSupportFragmentManager().findFragmentById(R.id.container);
    }

    @Test
    public void drawerItemsDoWhatTheyName() {
        clickDrawerItem(3);
        assertTrue(content() instanceof PersonalizedFragment);
        clickDrawerItem(1);
        assertTrue(content() instanceof LibraryFragment);
        // Row 2 is clicked while nothing is queued, so it may only show this toast.
        clickDrawerItem(2);
        assertEquals(activity.getString(R.string.nothing_is_playing_or_queued_play_songs_to_see_this),
                ShadowToast.getTextOfLatestToast());
        assertEquals(SettingsActivity.class.getName(), clickDrawerItem(4).getComponent().getClassName());
        assertEquals(EqualizerActivity.class.getName(), clickDrawerItem(5).getComponent().getClassName());
        clickDrawerItem(6);
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
        // Share and feedback start a chooser, so the intent that matters sits in the chooser's
        // EXTRA_INTENT.
        Intent share = clickDrawerItem(7);
        assertEquals(Intent.ACTION_SEND, ((Intent) share.getParcelableExtra(Intent.EXTRA_INTENT)).getAction());
        assertEquals("market://details?id=" + activity.getPackageName(), clickDrawerItem(8).getDataString());
        assertEquals("market://search?q=pub:" + activity.getString(R.string.dev_name), clickDrawerItem(9).getDataString());
        Intent feedback = (Intent) clickDrawerItem(10).getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(activity.getString(R.string.dev_email), feedback.getStringArrayExtra(Intent.EXTRA_EMAIL)[0]);
    }

    @Test
    public void shuffleAllAndPlayAllStartPlaybackShownInTheMiniPlayer() {
        // Play all queues all four library songs and starts from the first queued one, whose title
        // the mini player must show.
        activity.onOptionsItemSelected(new RoboMenuItem(R.id.playall));
        TestLibrary.settle();
        assertTrue(PlaybackController.isPlaying());
        assertEquals(4, PlaybackController.getQueueSize());
        TextView mini = (TextView) activity.findViewById(R.id.mini_songTitle);
        assertEquals(PlaybackController.getTrackName(), mini.getText().toString());
        assertEquals(TestLibrary.song(activity, PlaybackController.getTrackName()).getId(), PlaybackController.getQueue()[0]);

        // Shuffle all is checked only for playing and for the mini player title, not for any queue
        // order.
        activity.onOptionsItemSelected(new RoboMenuItem(R.id.shuffleall));
        TestLibrary.settle();
        assertTrue(PlaybackController.isPlaying());
        assertEquals(PlaybackController.getTrackName(), mini.getText().toString());
    }
}
