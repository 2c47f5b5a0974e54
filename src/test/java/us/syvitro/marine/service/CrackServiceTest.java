/*
 * Tests the floating playback window that CrackService adds through the window manager. window
 * searches the views held by Robolectric's window manager shadow for one containing
 * floating_title, and returns null when none is attached. The first test grants the overlay
 * permission, starts playback from MainActivity and presses the floating button. It then builds
 * the service from the intent that click started. The second test starts the service without the
 * grant and expects the permission screen and a self-stop.
 */
package us.syvitro.marine.service;

import android.content.Context;
import android.content.Intent;
import android.provider.Settings;
import android.view.View;
import android.widget.TextView;

import com.musicplayers.musicplayers.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowSettings;
import org.robolectric.shadows.ShadowWindowManagerImpl;

import java.util.List;

import us.syvitro.TestLibrary;
import us.syvitro.marine.Ui;
import us.syvitro.marine.activities.MainActivity;
import us.syvitro.marine.utils.PlaybackController;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class CrackServiceTest {

    @Before
    public void setUp() {
        TestLibrary.setUp();
    }

    /** The floating window, or null when none is shown. */
    private static View window(CrackService service) {
        // The window service is the same one CrackService adds its view to, so its shadow lists
        // every attached view.
        List<View> views = ((ShadowWindowManagerImpl) Shadow.extract(service.getSystemService(Context.WINDOW_SERVICE))).getViews();
        for (View view : views) {
            if (view.findViewById(R.id.floating_title) != null) {
                return view;
            }
        }
        return null;
    }

    @Test
    public void floatingButtonShowsTheSongWithPlayPauseUntilClosed() {
        ShadowSettings.setCanDrawOverlays(true);
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        TestLibrary.settle();
        main.onOptionsItemSelected(new RoboMenuItem(R.id.playall));
        TestLibrary.settle();
        // drag1 is clicked and the screen drawn before btnfloating is clicked. The service intent
        // is then taken from the application's started services.
        main.findViewById(R.id.drag1).performClick();
        Ui.draw(main);
        main.findViewById(R.id.btnfloating).performClick();
        Intent intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
        // create and then startCommand with flags 0 and start id 1 run the service as the system
        // would for that intent.
        ServiceController<CrackService> controller = Robolectric.buildService(CrackService.class, intent).create().startCommand(0, 1);
        View window = window(controller.get());
        TextView title = (TextView) window.findViewById(R.id.floating_title);
        assertEquals(PlaybackController.getTrackName(), title.getText().toString());

        // The play button pauses, and a later next changes the shown title, so the window keeps
        // following playback while open.
        window.findViewById(R.id.floating_play).performClick();
        TestLibrary.settle();
        assertFalse(PlaybackController.isPlaying());
        PlaybackController.next();
        TestLibrary.settle();
        assertEquals(PlaybackController.getTrackName(), title.getText().toString());

        // Close makes the service stop itself, and after destroy the window is no longer attached.
        window.findViewById(R.id.floating_close).performClick();
        assertTrue(shadowOf(controller.get()).isStoppedBySelf());
        controller.destroy();
        assertNull(window(controller.get()));
    }

    @Test
    public void withoutTheOverlayGrantItOpensThePermissionScreenInstead() {
        // No overlay grant is set here, so the start command takes the permission path.
        ServiceController<CrackService> controller = Robolectric.buildService(CrackService.class).create().startCommand(0, 1);
        Intent settings = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(Settings.ACTION_MANAGE_OVERLAY_PERMISSION, settings.getAction());
        // The data is package: followed by this app's package name, so the settings screen opens
        // for this app.
        assertEquals("package:" + RuntimeEnvironment.getApplication().getPackageName(), settings.getDataString());
        assertTrue(shadowOf(controller.get()).isStoppedBySelf());
        assertNull(window(controller.get()));
    }
}
