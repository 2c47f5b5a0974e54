/*
 * Robolectric tests of the tab chooser opened from settings. open walks from main through
 * settings, look_feel and choose_tab, and returns the MaterialDialog of the ChooseTabsDialog
 * fragment. The drag test feeds raw touch events to the list with the choreographer paused,
 * advancing the main looper 20 ms after each move so every move gets its own frame. After saving,
 * it reads the tab titles from the pager of the main activity that replaced the first one.
 */
package us.syvitro.marine.dialogs;

import android.os.Looper;
import android.os.SystemClock;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.RecyclerView;
import android.view.MotionEvent;
import android.widget.CheckBox;
import android.widget.TextView;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;
import com.musicplayers.musicplayers.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowChoreographer;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import us.syvitro.TestLibrary;
import us.syvitro.marine.activities.MainActivity;
import us.syvitro.marine.activities.SettingsActivity;
import us.syvitro.marine.activities.SettingsActivityTest;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class ChooseTabsDialogTest {

    /**
     * Every event of one gesture shares the down time passed in; x stays at 20 and metaState is 0,
     * and the event is recycled after dispatch.
     */
    private static void touch(RecyclerView list, int action, float y, long down) {
        MotionEvent event = MotionEvent.obtain(down, SystemClock.uptimeMillis(), action, 20, y, 0);
        list.dispatchTouchEvent(event);
        event.recycle();
    }

    private static MaterialDialog open(MainActivity main) {
        SettingsActivity settings = SettingsActivityTest.openSettings(main);
        SettingsActivityTest.click(settings, "look_feel");
        SettingsActivityTest.click(settings, "choose_tab");
        return (MaterialDialog) ((ChooseTabsDialog) settings.getSupportFragmentManager()
                .findFragmentByTag("choose_tab")).getDialog();
    }

    @Test
    public void dragAndTickedTabsShowInTheLibraryInThatOrderAfterTheSave() {
        MainActivity main = SettingsActivityTest.startMain();
        MaterialDialog dialog = open(main);
        RecyclerView list = (RecyclerView) dialog.findViewById(R.id.tabs_list);

        // Untick Playlists, then drag Genres (row 4) by its handle to the top, one frame a move
        list.getChildAt(0).findViewById(R.id.checkbox).performClick();
        // The press lands 40 px below the top of row 4, inside the Genres row.
        float y = list.getChildAt(4).getTop() + 40;
        long down = SystemClock.uptimeMillis();
        ShadowChoreographer.setPaused(true);
        touch(list, MotionEvent.ACTION_DOWN, y, down);
        // 30 steps of 12 px move the finger 360 px up, which matches the ACTION_UP position of y -
        // 360.
        for (int step = 1; step <= 30; step++) {
            touch(list, MotionEvent.ACTION_MOVE, y - step * 12, down);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
        }
        touch(list, MotionEvent.ACTION_UP, y - 360, down);
        // Unpausing and idling a second lets the drop settle before the first row's title is read.
        ShadowChoreographer.setPaused(false);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertEquals("Genres", ((TextView) list.getChildAt(0).findViewById(R.id.line_one)).getText().toString());

        dialog.getActionButton(DialogAction.POSITIVE).performClick();
        TestLibrary.settle();
        assertFalse(dialog.isShowing());
        // Saving recreates main, so the tabs are read from the new instance.
        assertNotSame(main, SettingsActivityTest.main());
        ViewPager pager = (ViewPager) SettingsActivityTest.main().findViewById(R.id.viewpager);
        List<String> tabs = new ArrayList<>();
        for (int i = 0; i < pager.getAdapter().getCount(); i++) {
            tabs.add(pager.getAdapter().getPageTitle(i).toString());
        }
        // Playlists is missing because it was unticked, and Genres leads because it was dragged to
        // the top.
        assertEquals("[Genres, Recent albums, Artists, Albums, Songs, Folders]", tabs.toString());
    }

    @Test
    @Config(qualifiers = "land")
    public void anUntickedTabStaysUntickedWhenItsRowScrollsAwayAndBack() {
        RecyclerView list = (RecyclerView) open(SettingsActivityTest.startMain()).findViewById(R.id.tabs_list);
        list.getChildAt(0).findViewById(R.id.checkbox).performClick();
        list.scrollBy(0, 1000);
        TestLibrary.settle();
        list.scrollBy(0, -1000);
        TestLibrary.settle();
        assertFalse(((CheckBox) list.getChildAt(0).findViewById(R.id.checkbox)).isChecked());
    }
}
