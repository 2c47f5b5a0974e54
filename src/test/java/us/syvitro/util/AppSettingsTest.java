/*
 * Checks how AppSettings turns the choose_tab string into tab items, and how it keeps the
 * ignored-song list and the excluded-folder list. Each test takes the instance from getInstance
 * after TestLibrary.setUp. The second test also writes the raw "ignoreall" preference itself, to
 * check removal against entries AppSettings did not write.
 */
package us.syvitro.util;

import android.content.Context;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Arrays;
import java.util.List;

import us.syvitro.TestLibrary;
import us.syvitro.model.CheckableItem;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;

@RunWith(RobolectricTestRunner.class)
public class AppSettingsTest {

    private Context context;
    private AppSettings settings;

    @Before
    public void setUp() {
        context = TestLibrary.setUp();
        settings = AppSettings.getInstance(context);
    }

    @Test
    public void tabsFollowChooseTab() {
        // Without choose_tab all seven tabs are active, and setting the second flag drops one of
        // them, leaving six.
        assertEquals(7, settings.getTabs(true, false).size());
        assertEquals(6, settings.getTabs(true, true).size());

        // Entries are "type:flag" pairs split by ";". The assertions show that only "y" entries
        // are active and that "bad" (no colon) and "x:y" (no numeric type) are dropped. That
        // leaves 5 then 3 active in the given order, with 0 listed but unchecked.
        settings.setString("choose_tab", "5:y;0:n;bad;x:y;3:y");
        List<CheckableItem> active = settings.getTabs(true, false);
        assertEquals(2, active.size());
        assertEquals(5, active.get(0).getType());
        assertEquals(3, active.get(1).getType());
        List<CheckableItem> all = settings.getTabs(false, false);
        assertEquals(3, all.size());
        assertFalse(all.get(1).isChecked());
        // Type 0 maps to the tab_title_0 string.
        assertEquals(context.getString(all.get(1).getTitle()), context.getString(com.musicplayers.musicplayers.R.string.tab_title_0));
    }

    @Test
    public void ignoreListAndExcludedFoldersAddAndRemove() {
        AppSettings.ignoreItem(TestLibrary.song(context, "Guest Spot"), context, false);
        AppSettings.ignoreItem(TestLibrary.song(context, "City Pulse"), context, false);
        // Guest Spot's path is built from Morning Light's by swapping the file name, since both
        // songs share a folder. Removing that path leaves only City Pulse ignored.
        String guest = TestLibrary.song(context, "Morning Light").getFilePath().replace("01_morning_light", "03_guest_spot");
        AppSettings.removeIgnored(guest, context);
        assertEquals(1, AppSettings.getIgnoredItems(context).size());
        assertEquals(guest.replace("03_guest_spot", "04_city_pulse"), AppSettings.getIgnoredItems(context).get(0));

        // Until a folder is added, the excluded list is null, not empty.
        assertNull(AppSettings.getExcludedFolders(context));
        AppSettings.addExcluded("/a", context);
        AppSettings.addExcluded("/b", context);
        assertEquals(Arrays.asList("/a", "/b"), AppSettings.getExcludedFolders(context));
        // Each folder gets "%" appended, as in an SQL LIKE prefix pattern. The path passed as the
        // second argument comes last.
        assertArrayEquals(new String[]{"/a%", "/b%", "/z%"}, AppSettings.getExcludedPaths(context, "/z"));
        // Removal takes the pattern form with "%" and still removes the stored "/a".
        AppSettings.removeExcluded("/a%", context);
        assertEquals(Arrays.asList("/b"), AppSettings.getExcludedFolders(context));

        // Writes a comma-separated list, with a trailing comma, straight into the ignore
        // preferences.
        context.getSharedPreferences("ignore", 0).edit().putString("ignoreall", "/sdcard/old/a.mp3,/old/a.mp3,").commit();
        // Removal matches a whole entry, not a suffix, so "/sdcard/old/a.mp3" stays.
        AppSettings.removeIgnored("/old/a.mp3", context);
        assertEquals(Arrays.asList("/sdcard/old/a.mp3"), AppSettings.getIgnoredItems(context));
        AppSettings.addExcluded("/a/b", context);
        // "/b%" removes only the "/b" entry and leaves "/a/b", which merely ends in "/b".
        AppSettings.removeExcluded("/b%", context);
        assertEquals(Arrays.asList("/a/b"), AppSettings.getExcludedFolders(context));
    }
}
