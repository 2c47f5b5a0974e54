/*
 * Shows the look-and-feel preferences and handles clicks on two of them itself. onCreate loads the
 * screen, then registers the fragment as the click listener for choose_tab and custom_background.
 * onPreferenceClick tells the two apart by identity and opens either the tab dialog or the
 * background activity.
 */
package us.syvitro.marine.settings;

import android.content.Intent;
import android.os.Bundle;
import android.preference.Preference;
import android.support.v4.preference.PreferenceFragment;

import com.musicplayers.musicplayers.R;

import us.syvitro.marine.activities.ThemeDrawableActivity;
import us.syvitro.marine.dialogs.ChooseTabsDialog;
import us.syvitro.util.ActivityNavigator;

/**
 * The look-and-feel screen. "choose_tab" opens the tab chooser, which writes the pref itself, and
 * "custom_background" opens the background picker.
 */
public final class LookFeelFragment extends PreferenceFragment
        implements Preference.OnPreferenceClickListener {

    private Preference chooseTabPreference, customBackgroundPreference;

    @Override
    public void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        addPreferencesFromResource(R.xml.look_feel_settings);
        getActivity().setTitle(R.string.pref_look_feel);

        // Both keys must exist in look_feel_settings, because each result is used without a null
        // check.
        chooseTabPreference = getPreferenceScreen().findPreference("choose_tab");
        chooseTabPreference.setOnPreferenceClickListener(this);
        customBackgroundPreference = getPreferenceScreen().findPreference("custom_background");
        customBackgroundPreference.setOnPreferenceClickListener(this);
    }

    @Override
    public boolean onPreferenceClick(final Preference preference) {
        if (preference == chooseTabPreference) {
            // The dialog is shown on the fragment manager under the tag choose_tab.
            new ChooseTabsDialog().show(getFragmentManager(), "choose_tab");
            // Returning true marks the click as handled; any other preference gets false and keeps
            // its default handling.
            return true;
        } else if (preference == customBackgroundPreference) {
            ActivityNavigator.startActivityWithTransition(getActivity(),
                    new Intent(getActivity(), ThemeDrawableActivity.class));
            return true;
        }
        return false;
    }
}
