/*
 * Shows the scrobbling preferences defined in scrobbling_settings, which the preference framework
 * loads, displays and stores.
 */
package us.syvitro.marine.settings;

import android.os.Bundle;
import android.support.v4.preference.PreferenceFragment;

import com.musicplayers.musicplayers.R;

/**
 * The scrobbling screen: track info broadcast to scrobbler apps. MainActivity reacts to the changed keys.
 */
public final class ScrobblingFragment extends PreferenceFragment {

    @Override
    public void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The preferences load only after super.onCreate has run; the activity title then changes
        // to this screen's name.
        addPreferencesFromResource(R.xml.scrobbling_settings);
        getActivity().setTitle(R.string.pref_scrobbling);
    }
}
