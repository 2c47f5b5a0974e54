/*
 * Starts an activity and replaces the default window animation with the app's enter and exit
 * transitions.
 */
package us.syvitro.util;

import android.app.Activity;
import android.content.Intent;

import us.syvitro.R;

public final class ActivityNavigator {

    public static void startActivityWithTransition(Activity host, Intent intent) {
        host.startActivity(intent);
        host.overridePendingTransition(R.anim.transition_enter, R.anim.transition_exit);
    }

}
