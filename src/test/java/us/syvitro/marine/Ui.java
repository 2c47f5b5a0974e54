/*
 * Drives the app's screens under Robolectric the way a test's user would, so each test reads as a
 * sequence of taps and choices. Every action ends with TestLibrary.settle, so callers can read
 * state straight after it. Row helpers first measure and lay out a RecyclerView, because view
 * holders exist only after layout. Menu helpers reach the menu object behind a popup, the toolbar
 * or the selection bar and fire an item by its id. Dialog and intent helpers read whatever
 * Robolectric recorded last, so they must be called right after the action that showed or started
 * it.
 */
package us.syvitro.marine;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.support.v4.app.Fragment;
import android.support.v4.view.MenuItemCompat;
import android.support.v4.view.ViewPager;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.view.ActionMode;
import android.support.v7.view.menu.MenuAdapter;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.SearchView;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.View;
import android.widget.ListView;
import android.widget.PopupWindow;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;
import com.musicplayers.musicplayers.R;

import org.junit.rules.TemporaryFolder;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.io.IOException;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import us.syvitro.TestLibrary;
import us.syvitro.marine.activities.MainActivity;
import us.syvitro.model.Song;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * What a user does on screen: open a library tab; tap, long-press or search a list; choose from the
 * options menu, a popup menu, the selection bar or a dialog.
 */
public final class Ui {

    /** The library over a copy of the music, for the tests that delete files. */
    public static void copyLibrary(TemporaryFolder temp) throws IOException {
        // newFolder makes "music" fresh inside the rule's folder, so each test gets its own copy,
        // which the rule deletes when the test ends.
        File folder = temp.newFolder("music");
        for (File file : TestLibrary.MUSIC.listFiles()) {
            Files.copy(file.toPath(), new File(folder, file.getName()).toPath());
        }
        // The library is pointed at the copy only after every file is in place, so deletions in a
        // test touch the copy and never TestLibrary.MUSIC.
        TestLibrary.setUp(folder);
    }

    /** MainActivity as a user who has seen the drawer finds it: the drawer closed. */
    public static MainActivity main() {
        // commit rather than apply writes the flag synchronously, so it is stored before the
        // activity is built on the next line.
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
                .putBoolean("navigation_drawer_learned", true).commit();
        // setup() drives the activity through create, start and resume and makes it visible, so
        // its views exist when this returns.
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        TestLibrary.settle();
        return activity;
    }

    /** Selects the library tab with this title and returns its list. */
    public static RecyclerView tab(MainActivity activity, String title) {
        Fragment library = activity.getSupportFragmentManager().findFragmentById(R.id.container);
        ViewPager pager = (ViewPager) library.getView().findViewById(R.id.viewpager);
        // getPageTitle returns a CharSequence, so it is compared as a string; the first page whose
        // title matches wins.
        for (int i = 0; i < pager.getAdapter().getCount(); i++) {
            if (title.equals(pager.getAdapter().getPageTitle(i).toString())) {
                pager.setCurrentItem(i);
                TestLibrary.settle();
                // The page's fragment is fetched only after it is selected and settled, so it has
                // a view when getView is called.
                Fragment page = (Fragment) pager.getAdapter().instantiateItem(pager, i);
                return (RecyclerView) page.getView().findViewById(R.id.songslist);
            }
        }
        // Reached only when no page title equals the one asked for.
        throw new AssertionError("no tab " + title);
    }

    /** The row at an adapter position, laid out. */
    public static View row(RecyclerView list, int position) {
        // A 4000-pixel-tall layout binds every row of the test library; a row outside the laid-out
        // area would have no view holder, and the next line would throw a NullPointerException.
        list.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(4000, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 480, 4000);
        return list.findViewHolderForAdapterPosition(position).itemView;
    }

    public static void tap(RecyclerView list, int position) {
        click(row(list, position));
    }

    public static void press(RecyclerView list, int position) {
        // A long press, which the tests use to start a selection.
        row(list, position).performLongClick();
        TestLibrary.settle();
    }

    public static void click(View view) {
        view.performClick();
        TestLibrary.settle();
    }

    /** Lets animations run: advances the clock and draws the window, as the screen would. */
    public static void draw(Activity activity) {
        // Drawing into an off-screen 480 by 800 bitmap runs the draw pass that animations advance
        // on.
        Canvas canvas = new Canvas(Bitmap.createBitmap(480, 800, Bitmap.Config.ARGB_8888));
        // 40 steps of 20 ms move the main looper 800 ms in all, with one draw per step, like
        // frames.
        for (int i = 0; i < 40; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
            activity.getWindow().getDecorView().draw(canvas);
        }
        TestLibrary.settle();
    }

    /** Taps the row's menu button and chooses an item of its popup menu. */
    public static void rowMenu(RecyclerView list, int position, int item) {
        // choose reads the latest popup window, so nothing may show another popup between this
        // click and that read.
        row(list, position).findViewById(R.id.optionbutton).performClick();
        choose(item);
    }

    /** Chooses an item of the popup menu last shown. */
    public static void choose(int item) {
        popupMenu().performIdentifierAction(item, 0);
        TestLibrary.settle();
    }

    /**
     * Returns the menu behind the latest popup window, dismissing the popup first so it does not
     * stay open over later steps.
     */
    public static Menu popupMenu() {
        PopupWindow popup = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
        popup.dismiss();
        ListView list = (ListView) popup.getContentView().findViewById(android.R.id.list);
        // Some popups hold their items in a child with android.R.id.list, while others are the
        // ListView themselves; either way its adapter is a MenuAdapter.
        return ((MenuAdapter) (list != null ? list : (ListView) popup.getContentView()).getAdapter()).getAdapterMenu();
    }

    /** Chooses an item of the options menu. */
    public static void option(AppCompatActivity activity, int item) {
        // performIdentifierAction returns false when no item handles the id, so a missing or
        // disabled option fails the test instead of passing silently.
        assertTrue(optionsMenu(activity).performIdentifierAction(item, 0));
        TestLibrary.settle();
    }

    private static Menu optionsMenu(AppCompatActivity activity) {
        // The options menu is read from the toolbar that serves as the action bar.
        return ((Toolbar) activity.findViewById(R.id.toolbar_actionbar)).getMenu();
    }

    /**
     * Sets the search text without submitting it, just as typing into the search field would.
     */
    public static void search(AppCompatActivity activity, String query) {
        ((SearchView) MenuItemCompat.getActionView(optionsMenu(activity).findItem(R.id.action_search)))
                .setQuery(query, false);
        TestLibrary.settle();
    }

    /** Chooses an item of the selection bar. */
    public static void bar(AppCompatActivity activity, int item) {
        selectionBar(activity).getMenu().performIdentifierAction(item, 0);
        TestLibrary.settle();
    }

    public static ActionMode selectionBar(AppCompatActivity activity) {
        try {
            Object delegate = activity.getDelegate();
            // The selection bar is read from the delegate's private mActionMode field by
            // reflection, and the field's value is returned as it stands.
            Field field = delegate.getClass().getDeclaredField("mActionMode");
            field.setAccessible(true);
            return (ActionMode) field.get(delegate);
        } catch (ReflectiveOperationException e) {
            // A missing field is turned into a test failure rather than a checked exception.
            throw new AssertionError(e);
        }
    }

    public static MaterialDialog dialog() {
        // The cast fails if the latest dialog is not a MaterialDialog.
        return (MaterialDialog) ShadowDialog.getLatestDialog();
    }

    /** Presses the dialog's positive button, first typing into its input if the text is given. */
    public static void confirm(String input) {
        // Passing null skips typing, for dialogs with no input field.
        if (input != null) {
            dialog().getInputEditText().setText(input);
        }
        click(dialog().getActionButton(DialogAction.POSITIVE));
    }

    public static Intent next(Activity activity) {
        // Each call takes the next recorded start, so two calls in a row return two different
        // intents, or null when none is left.
        return shadowOf(activity).getNextStartedActivity();
    }

    /**
     * Keeps the songs' order, so toString gives the bracketed, comma-separated strings the tests
     * compare against.
     */
    public static List<String> titles(List<Song> songs) {
        List<String> titles = new ArrayList<>();
        for (Song song : songs) {
            titles.add(song.getTitle());
        }
        return titles;
    }

    public static long[] ids(Activity activity, String... titles) {
        long[] ids = new long[titles.length];
        for (int i = 0; i < titles.length; i++) {
            // Ids come out in the order the titles are given, to match a queue checked with
            // assertArrayEquals.
            ids[i] = TestLibrary.song(activity, titles[i]).getId();
        }
        return ids;
    }
}
