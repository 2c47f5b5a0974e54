/*
 * Shows ThemeDrawableFragment in the settings layout's container, under an action bar titled for
 * custom backgrounds. The background view and the action bar are painted with the primary colour
 * before the fragment is added.
 */
package us.syvitro.marine.activities;

import android.os.Bundle;
import android.view.MenuItem;

import com.musicplayers.musicplayers.R;

import us.syvitro.marine.fragments.ThemeDrawableFragment;
import us.syvitro.marine.utils.BackgroundUtils;

/**
 * Hosts the custom background picker. Its background view is what a picked tile repaints.
 */
public class ThemeDrawableActivity extends BaseMusicActivity {

    @Override protected void onCreate(final Bundle savedBundle) {
        super.onCreate(savedBundle);
        setContentView(R.layout.activity_settings);
        initActionBar();
        BackgroundUtils.applyBackground(getSupportActionBar(), findViewById(R.id.background), primaryColor);
        updateStatusBarColor();
        getSupportActionBar().setTitle(R.string.pref_custom_background);
        getSupportFragmentManager().beginTransaction().replace(R.id.container, new ThemeDrawableFragment()).commit();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            // Up goes through onBackPressed rather than finish, so it takes the same back path as
            // the system button.
            onBackPressed();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }
}
