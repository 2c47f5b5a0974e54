/*
 * Shows the album-art preferences defined in album_art_settings, which the preference framework
 * loads, displays and stores.
 */
package us.syvitro.marine.settings;

import android.os.Bundle;
import android.support.v4.preference.PreferenceFragment;

import com.musicplayers.musicplayers.R;

/**
 * The album-art screen: loading, embedded and online artwork, placeholders. MainActivity reacts to the changed keys.
 */
public final class AlbumArtFragment extends PreferenceFragment {

    @Override
    public void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The preferences load only after super.onCreate has run; the activity title then changes
        // to this screen's name.
        addPreferencesFromResource(R.xml.album_art_settings);
        getActivity().setTitle(R.string.album_art);
    }
}
