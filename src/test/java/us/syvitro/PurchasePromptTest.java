/*
 * Checks PurchasePrompt's launch counter, kept as "launch_count" in the "app_purchase"
 * preferences: without pro, each call counts a launch and the fifth shows the offer dialog; with
 * pro, calls never count or show anything.
 */
package us.syvitro;

import android.app.Dialog;
import android.support.v7.app.AppCompatActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import us.syvitro.util.AppSettings;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class PurchasePromptTest {

    private AppCompatActivity activity;

    @Before
    public void setUp() {
        TestLibrary.setUp();
        activity = Robolectric.setupActivity(AppCompatActivity.class);
    }

    @Test
    public void offersProFromTheFifthLaunch() {
        // Calls one to four only count launches and show no dialog.
        for (int i = 0; i < 4; i++) {
            assertFalse(PurchasePrompt.shouldShowPrompt(activity));
        }
        assertNull(ShadowDialog.getLatestDialog());
        // On the fifth call the count reaches 5 and the offer appears.
        assertTrue(PurchasePrompt.shouldShowPrompt(activity));
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        assertEquals(5, activity.getSharedPreferences("app_purchase", 0).getLong("launch_count", 0));
    }

    @Test
    public void neverOffersProOnceItIsOwned() {
        // Pro is set before the first call, so not even one launch is recorded.
        AppSettings.getInstance(activity).setBoolean("proversion", true);
        for (int i = 0; i < 6; i++) {
            assertFalse(PurchasePrompt.shouldShowPrompt(activity));
        }
        assertNull(ShadowDialog.getLatestDialog());
        // Six calls, one past the threshold, leave the counter untouched.
        assertEquals(0, activity.getSharedPreferences("app_purchase", 0).getLong("launch_count", 0));
    }
}
