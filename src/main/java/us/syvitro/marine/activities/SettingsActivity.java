/*
 * Hosts the settings screens in one container. The root preference list is placed without a
 * back-stack entry, and each category click replaces it with a sub-screen pushed onto the back
 * stack, while two entries open ExcludedPathActivity instead. Back presses pop those entries and
 * restore the root title when the last one is removed. The color callbacks from the base class
 * save the chosen primary or accent color to AppSettings, recolor this window's bars or
 * background, and broadcast the color locally so other listeners can follow.
 */
package us.syvitro.marine.activities;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.preference.Preference;
import android.preference.PreferenceScreen;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.preference.PreferenceFragment;
import android.view.MenuItem;
import android.widget.Toast;

import com.afollestad.materialdialogs.internal.ThemeSingleton;
import com.afollestad.materialdialogs.util.DialogUtils;
import com.musicplayers.musicplayers.R;

import us.syvitro.activities.BaseSettingsActivity;
import us.syvitro.marine.fragments.ThemeSettingsFragment;
import us.syvitro.marine.settings.AlbumArtFragment;
import us.syvitro.marine.settings.AudioFragment;
import us.syvitro.marine.settings.DisplayFragment;
import us.syvitro.marine.settings.GeneralFragment;
import us.syvitro.marine.settings.GestureFragment;
import us.syvitro.marine.settings.HeadsetFragment;
import us.syvitro.marine.settings.LookFeelFragment;
import us.syvitro.marine.settings.ScrobblingFragment;
import us.syvitro.marine.utils.BackgroundUtils;
import us.syvitro.marine.utils.ThemeUtils;
import us.syvitro.util.ActivityNavigator;
import us.syvitro.util.AppSettings;
import us.syvitro.util.SystemUtils;

public class SettingsActivity extends BaseSettingsActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_settings);
        initActionBar();
        updateStatusBarColor(primaryColor);
        // replace() without addToBackStack keeps the root list off the back stack, so a back press
        // never pops it to leave an empty container. A recreated activity keeps the restored screens.
        if (savedInstanceState == null)
            getSupportFragmentManager().beginTransaction().replace(R.id.container, new SettingsActivity.SettingsFragment()).commit();

    }
    /**
     * The second argument is an int despite its name and is stored as the theme color position,
     * next to the color value itself. Both are saved before any repainting, so the choice persists
     * whichever theme branch runs. On a non-translucent theme the status bar and action bar are
     * recolored and "theme_color_changed" is broadcast. On a translucent theme only the background
     * view is repainted and nothing is broadcast.
     */
    @Override
    protected final void onPrimaryColorChanged(int color, int colorString) {
        primaryColor = color;
        AppSettings.getInstance(SettingsActivity.this).setThemeColorPosition(colorString);
        AppSettings.getInstance(SettingsActivity.this).setThemeColor(color);
        if (!ThemeUtils.isTranslucentTheme()) {
            updateStatusBarColor(primaryColor);
            setActionBarColor(primaryColor);
            LocalBroadcastManager.getInstance(this).sendBroadcast(new Intent("theme_color_changed").putExtra("color", color));
        } else {
            BackgroundUtils.applyBackground(null, findViewById(R.id.background), primaryColor);
        }
    }

    /**
     * The navigation bar takes the accent color only under a translucent theme. Dialog positive,
     * neutral and negative button colors all come from the same color. "accent_color_changed" is
     * broadcast in every case, unlike the primary-color path.
     */
    @Override
    protected final void onAccentColorChanged(int color, int position) {
        accentColor = color;
        if (ThemeUtils.isTranslucentTheme())
            applyNavigationBarColor(color);
        AppSettings.getInstance(SettingsActivity.this).setAccentColorPosition(position);
        AppSettings.getInstance(SettingsActivity.this).setAccentColor(color);
        ThemeSingleton.get().positiveColor = DialogUtils.getActionTextStateList(SettingsActivity.this, color);
        ThemeSingleton.get().neutralColor = DialogUtils.getActionTextStateList(SettingsActivity.this, color);
        ThemeSingleton.get().negativeColor = DialogUtils.getActionTextStateList(SettingsActivity.this, color);
        LocalBroadcastManager.getInstance(this).sendBroadcast(new Intent("accent_color_changed").putExtra("color", color));
    }

    /**
     * Opens the store listing for the package named by R.string.pro_package_name through a market
     * URI. If no activity can handle that URI, the exception is caught and a long toast is shown
     * instead of crashing.
     */
    @Override
    protected final void onColorReset() {
        try {
            startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + getString(R.string.pro_package_name))));
        } catch (android.content.ActivityNotFoundException anfe) {
            anfe.printStackTrace();
            SystemUtils.showToast(this, "No Play Store Installed", Toast.LENGTH_LONG);
        }
    }

    /**
     * Adds nothing to the base class's lifecycle handling.
     */
    @Override
    protected void onStop() {
        super.onStop();
    }

    @Override
    public void onStart() {
        super.onStart();
    }

    /**
     * Root list of settings categories. It is the single click listener for every category
     * preference and decides by identity which screen to open.
     */
    public static final class SettingsFragment extends PreferenceFragment implements Preference.OnPreferenceClickListener {

        /**
         * Each key must match a preference key in R.xml.preferences, since the lookups in onCreate
         * depend on it.
         */
        private String scrobblingKey = "scrobbling";
        private String audioKey = "audio";
        private String themeKey = "theme";
        private String albumArtKey = "album_art";
        private String lookFeelKey = "look_feel";
        private String displayKey = "display";
        private String headsetBluetoothKey = "headset_bluetooth";
        private String aboutKey = "about";
        private String gestureKey = "gesture";
        private String blacklistKey = "blacklist";
        private String excludedKey = "excluded";
        private String generalKey = "general";

        private Preference scrobblingPreference, audioPreference, lookFeelPreference, headsetBluetoothPreference, themePreference, albumArtPreference, displayPreference, gesturePreference, blacklistPreference;
        private Preference excludedPreference, generalPreference;

        @Override
        public final void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            addPreferencesFromResource(R.xml.preferences);
            getActivity().setTitle(R.string.menu_setting);

            PreferenceScreen prefSet = getPreferenceScreen();

            // findPreference returns null for a key missing from the XML, and the following
            // setOnPreferenceClickListener call would then throw a NullPointerException.
            scrobblingPreference = prefSet.findPreference(scrobblingKey);
            scrobblingPreference.setOnPreferenceClickListener(this);
            audioPreference = prefSet.findPreference(audioKey);
            audioPreference.setOnPreferenceClickListener(this);
            albumArtPreference = prefSet.findPreference(albumArtKey);
            albumArtPreference.setOnPreferenceClickListener(this);
            themePreference = prefSet.findPreference(themeKey);
            themePreference.setOnPreferenceClickListener(this);
            lookFeelPreference = prefSet.findPreference(lookFeelKey);
            lookFeelPreference.setOnPreferenceClickListener(this);
            headsetBluetoothPreference = prefSet.findPreference(headsetBluetoothKey);
            headsetBluetoothPreference.setOnPreferenceClickListener(this);
            displayPreference = prefSet.findPreference(displayKey);
            displayPreference.setOnPreferenceClickListener(this);
            gesturePreference = prefSet.findPreference(gestureKey);
            gesturePreference.setOnPreferenceClickListener(this);
            blacklistPreference = prefSet.findPreference(blacklistKey);
            blacklistPreference.setOnPreferenceClickListener(this);
            excludedPreference = prefSet.findPreference(excludedKey);
            excludedPreference.setOnPreferenceClickListener(this);

            generalPreference = prefSet.findPreference(generalKey);
            generalPreference.setOnPreferenceClickListener(this);
        }

        @Override
        public final boolean onPreferenceClick(Preference preference) {

            // Comparison is by reference against the stored Preference objects, so only the
            // instances found in onCreate match. A click on any other preference falls through
            // with no action.
            if (preference == scrobblingPreference)
                showFragment(new ScrobblingFragment());
            else if (preference == audioPreference)
                showFragment(new AudioFragment());
            else if (preference == albumArtPreference)
                showFragment(new AlbumArtFragment());
            else if (preference == themePreference)
                showFragment(new ThemeSettingsFragment());
            else if (preference == lookFeelPreference)
                showFragment(new LookFeelFragment());
            else if (preference == headsetBluetoothPreference)
                showFragment(new HeadsetFragment());
            else if (preference == displayPreference)
                showFragment(new DisplayFragment());
            else if (preference == generalPreference)
                showFragment(new GeneralFragment());
            else if (preference == gesturePreference)
                showFragment(new GestureFragment());

            else if (preference == excludedPreference)
                ActivityNavigator.startActivityWithTransition(getActivity(), new Intent(getActivity(), ExcludedPathActivity.class).putExtra("type", 1));
            else if (preference == blacklistPreference)
                ActivityNavigator.startActivityWithTransition(getActivity(), new Intent(getActivity(), ExcludedPathActivity.class).putExtra("type", 0));

            // Returning false reports the click as not handled, leaving any default Preference
            // click behavior in place.
            return false;
        }

        /**
         * Replace fragment
         */
        private void showFragment(Fragment fragment) {
            // addToBackStack makes each sub-screen one back-stack entry on top of the root list.
            // onBackPressed relies on that count to know when the root list is showing again.
            getActivity().getSupportFragmentManager().beginTransaction().
                    replace(R.id.container, fragment).addToBackStack(null).commit();
        }
    }

    /**
     * The home button calls the base back handling directly rather than this class's override,
     * then still passes the item on to super.
     */
    @Override
    public boolean onOptionsItemSelected(final MenuItem item) {
        switch (item.getItemId()) {
            case android.R.id.home:
                super.onBackPressed();
                break;
        }
        return super.onOptionsItemSelected(item);
    }

    /* For Fragments */
    @Override
    public void onBackPressed() {
        // The count is read before popping. For example, a count of 2 pops back to a sub-screen
        // and leaves the title alone, while a count of 1 pops back to the root list, so the
        // settings title is restored. A count of 0 means the root list is already showing, and the
        // base class handles the press.
        android.support.v4.app.FragmentManager manager = getSupportFragmentManager();
        int count = manager.getBackStackEntryCount();
        if (count == 0) {
            super.onBackPressed();
        } else {
            manager.popBackStack();
            if (count == 1) {
                setTitle(R.string.menu_setting);
            }
        }
    }
}
