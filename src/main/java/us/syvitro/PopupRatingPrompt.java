/*
 * Decides on each app launch whether to show a rating popup, keeping a launch count, the
 * first-launch time and an opt-out flag in the popup1 preferences file. Once the opt-out flag is
 * set nothing is counted or written and false is returned.
 */
package us.syvitro;

import android.content.Context;
import android.content.SharedPreferences;

public final class PopupRatingPrompt {

    // Number of days to wait before showing the popup.
    private static int delayDays = 0;

    // Number of launches before showing the popup
    private static int minLaunches = 1;

    /**
     * Counts a launch and returns whether the popup should be shown
     */
    public static boolean shouldShowRatingPrompt(final Context context) {
        // Mode 0 is MODE_PRIVATE.
        SharedPreferences prefs = context.getSharedPreferences("popup1", 0);
        boolean dontRate = prefs.getBoolean("dontshowagain", false);
        boolean success = false;
        if (!dontRate) {
            final SharedPreferences.Editor editor = prefs.edit();
            long launch_count = prefs.getLong("launch_count", 0);
            launch_count++;
            editor.putLong("launch_count", launch_count);
            Long date_firstLaunch = prefs.getLong("date_firstlaunch", 0);
            if (date_firstLaunch == 0) {
                date_firstLaunch = System.currentTimeMillis();
                editor.putLong("date_firstlaunch", date_firstLaunch);
            } else {
                // The thresholds are static and change here. On the very first launch minLaunches
                // is still 1, so the popup is due at once; every later launch raises it to 3.
                // Trace: launch 1 stores the time, count 1 ≥ 1, shows and resets to 0; launches 2
                // and 3 reach counts 1 and 2; launch 4 reaches 3 and shows again.
                delayDays = 0;
                minLaunches = 3;
            }
            if (launch_count >= minLaunches) {
                // With delayDays at 0 the added wait is zero, so only the launch count decides.
                if (System.currentTimeMillis() >= date_firstLaunch +
                        (delayDays * 24 * 60 * 60 * 1000)) {
                    // Resetting the stored count restarts the three-launch cycle each time the
                    // popup is due.
                    editor.putLong("launch_count", 0);
                    success = true;
                }
            }
            editor.commit();
        }
        return success;
    }
}
