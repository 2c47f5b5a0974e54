/*
 * Shows the display preferences defined in display_settings, which the preference framework loads,
 * displays and stores.
 */
package us.syvitro.marine.settings;

import android.os.Bundle;
import android.support.v4.preference.PreferenceFragment;

import com.musicplayers.musicplayers.R;

/**
 * The display screen: screen on, seek bar thumb, extra info, player view. MainActivity reacts to the changed keys.
 */
public final class DisplayFragment extends PreferenceFragment {

    @Override
    public void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The preferences load only after super.onCreate has run; the activity title then changes
        // to this screen's name.
        addPreferencesFromResource(R.xml.display_settings);
        getActivity().setTitle(R.string.pref_display);
    }
}
