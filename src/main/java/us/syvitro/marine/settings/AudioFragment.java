/*
 * Shows the audio preferences defined in audio_settings, which the preference framework loads,
 * displays and stores.
 */
package us.syvitro.marine.settings;

import android.os.Bundle;
import android.support.v4.preference.PreferenceFragment;

import com.musicplayers.musicplayers.R;

/**
 * The audio screen: cross-fade, gapless, focus, calls and the service timeout. MainActivity reacts to the changed keys.
 */
public final class AudioFragment extends PreferenceFragment {

    @Override
    public void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The preferences load only after super.onCreate has run; the activity title then changes
        // to this screen's name.
        addPreferencesFromResource(R.xml.audio_settings);
        getActivity().setTitle(R.string.pref_audio);
    }
}
