/*
 * Binds the theme preference screen to its handlers. Changing base_theme finishes the host
 * activity and starts it again with its own intent. theme_color and accent_color open the host's
 * colour picker, passing 0 for the theme colour and 1 for the accent: pro users get
 * showColorPicker, others showColorPickerWithReset. tinted_navigation_bar applies
 * BaseActivity.primaryColor. These clicks cast the host, so it must be a BaseSettingsActivity.
 */
package us.syvitro.marine.fragments;

import android.os.Bundle;
import android.preference.CheckBoxPreference;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.Preference.OnPreferenceChangeListener;
import android.preference.Preference.OnPreferenceClickListener;
import android.preference.PreferenceScreen;
import android.support.v4.preference.PreferenceFragment;

import com.musicplayers.musicplayers.R;

import us.syvitro.activities.BaseActivity;
import us.syvitro.activities.BaseSettingsActivity;
import us.syvitro.util.AppSettings;

public final class ThemeSettingsFragment extends PreferenceFragment implements
		OnPreferenceChangeListener, OnPreferenceClickListener
	{
	
	private ListPreference baseThemePreference;
	private Preference themeColorPreference, accentColorPreference;
	private CheckBoxPreference tintedNavigationBarPreference;
	
	@Override
	public void onCreate(final Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		addPreferencesFromResource(R.xml.theme_setting);
		getActivity().setTitle(R.string.theme);
		final PreferenceScreen preferenceScreen = getPreferenceScreen();
		// Pick a Theme
		baseThemePreference = (ListPreference) preferenceScreen
				.findPreference("base_theme");
		baseThemePreference.setOnPreferenceChangeListener(this);
		// Set Colors
		themeColorPreference = preferenceScreen
				.findPreference("theme_color");
		accentColorPreference = preferenceScreen
				.findPreference("accent_color");
		
		accentColorPreference.setOnPreferenceClickListener(this);
		themeColorPreference.setOnPreferenceClickListener(this);
		
		tintedNavigationBarPreference = (CheckBoxPreference) preferenceScreen
				.findPreference("tinted_navigation_bar");
		
		tintedNavigationBarPreference.setOnPreferenceClickListener(this);
	}
	
	@Override
	public boolean onPreferenceChange(final Preference preference, final Object obj) {
		// Restart the activity so the new base theme is applied
		if (preference == baseThemePreference) {
			// The fade transition is set before finish and again before the restart, so the swap
			// fades instead of using the default animation.
			getActivity().overridePendingTransition(android.R.anim.fade_in,
					android.R.anim.fade_out);
			getActivity().finish();
			getActivity().overridePendingTransition(android.R.anim.fade_in,
					android.R.anim.fade_out);
			startActivity(getActivity().getIntent());
		}
		// Returning true lets every change, base theme or not, be saved.
		return true;
	}
	
	@Override
	public boolean onPreferenceClick(final Preference preference) {
		if (preference == themeColorPreference) {
			if (AppSettings.getInstance(
					getActivity()).isProVersion())
				((BaseSettingsActivity) getActivity())
						.showColorPicker(0);
			else
				((BaseSettingsActivity) getActivity())
						.showColorPickerWithReset(0);
			
			return true;
		}  else if (preference == accentColorPreference) {
			if (AppSettings.getInstance(
					getActivity()).isProVersion())
				((BaseSettingsActivity) getActivity())
						.showColorPicker(1);
			else
				((BaseSettingsActivity) getActivity())
						.showColorPickerWithReset(1);
			
			return true;
		} else if (preference == tintedNavigationBarPreference) {
			((BaseSettingsActivity) getActivity())
					.applyNavigationBarColor(BaseActivity
							.primaryColor);
			return true;
		}
		
		// Other preferences return false, so their default click handling runs.
		return false;
	}
	
}
