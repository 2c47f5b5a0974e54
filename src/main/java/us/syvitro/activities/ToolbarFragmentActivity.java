/*
 * Main host activity. onCreate builds the layout, toolbar, status bar space, content fragment and
 * navigation drawer fragment, and the activity then keeps them in step with colour changes.
 * Subclasses supply the content fragment, the drawer fragment and the drawer's arguments. A local
 * broadcast receiver listens for theme and accent colour changes, updates the static colours in
 * BaseActivity, and re-themes the bars and any TabbedFragment in the content slot. The receiver is
 * registered in onCreate and removed in onDestroy, and Batch lifecycle calls are forwarded from
 * onStart, onStop, onDestroy and onNewIntent.
 */
package us.syvitro.activities;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.content.LocalBroadcastManager;
import android.view.Menu;

import com.batch.android.Batch;
import com.batch.android.BatchUnlockListener;

import us.syvitro.PurchasePrompt;
import us.syvitro.R;
import us.syvitro.fragments.NavigationDrawerFragment;
import us.syvitro.fragments.TabbedFragment;
import us.syvitro.util.AlbumArtLoader;
import us.syvitro.util.AppSettings;

public abstract class ToolbarFragmentActivity extends BaseActivity
        implements SharedPreferences.OnSharedPreferenceChangeListener, BatchUnlockListener, BaseActivity.PermissionCallback {

    private NavigationDrawerFragment drawerFragment;
    /**
     * Becomes false when dontshowagain is set in the private newapp preferences file. It is read
     * in onCreate.
     */
    private boolean showWelcome = true;
    private ThemeColorReceiver colorReceiver;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        AlbumArtLoader.getInstance();
        AlbumArtLoader.getPlaceholderColors();

        // BaseActivity.onCreate applies the theme and captures this activity as its
        // PermissionCallback, so it must run before any view setup below.
        super.onCreate(savedInstanceState);

        // Set the basic content view
        setContentView(R.layout.activity_main);

        // Check if it is the first time running
        final SharedPreferences prefs = getSharedPreferences("newapp", 0);
        showWelcome = !prefs.getBoolean("dontshowagain", false);

        // Must follow setContentView, because it looks up the toolbar inside activity_main.
        initActionBar();

        Fragment contentFragment = createContentFragment();
        getSupportFragmentManager().beginTransaction()
                .replace(R.id.content, contentFragment)
                .commit();

        // Stores the status bar space view that later applyContentBackground calls recolour.
        setupStatusBarSpace(findViewById(R.id.fl_status_bar));

        // Set up the drawer.
        drawerFragment = createDrawerFragment();
        // Arguments are attached before the transaction commits, so they are in place when the
        // drawer fragment is created.
        drawerFragment.setArguments(createFragmentArguments());
        getSupportFragmentManager()
                .beginTransaction()
                .replace(R.id.navigation_drawer, drawerFragment)
                .commit();

        // Listen for preference changes so that we can detect when the theme changes
        AppSettings.getInstance(this).getPreferences().registerOnSharedPreferenceChangeListener(this);

        PurchasePrompt.shouldShowPrompt(this);

        colorReceiver = new ThemeColorReceiver();

        // Set up the theme change filter
        IntentFilter changeFilter = new IntentFilter("theme_color_changed");
        changeFilter.addAction("accent_color_changed");
        // Local broadcasts stay inside this process. Both colour actions go to the same receiver,
        // which tells them apart by action.
        LocalBroadcastManager.getInstance(this)
                .registerReceiver(colorReceiver,
                        changeFilter);
    }

    @Override
    public void onStart() {
        super.onStart();
        // The unlock listener is set before Batch.onStart runs for this activity.
        Batch.Unlock.setUnlockListener(this);
        Batch.onStart(this);
    }

    @Override
    protected void onStop() {
        Batch.onStop(this);
        super.onStop();
    }

    @Override
    protected void onDestroy() {
        Batch.onDestroy(this);
        // Matches the registration in onCreate, so the receiver does not outlive the activity.
        LocalBroadcastManager
                .getInstance(this)
                .unregisterReceiver(colorReceiver);

        super.onDestroy();
    }

    @Override
    public void onNewIntent(Intent intent) {
        Batch.onNewIntent(this,
                intent);
        super.onNewIntent(intent);
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Applies the given colour to the status bar, the status bar space background and
     * the action bar, then asks the app UI to refresh.
     *
     * @param color the colour that the Activity should use
     */
    public final void applyAccentColor(int color) {
        updateStatusBarColor(color);
        applyContentBackground();
        setActionBarColor(color);
        // refresh_app_ui goes out through Context.sendBroadcast, a system-wide broadcast. It does
        // not use the LocalBroadcastManager that delivers the colour changes.
        sendBroadcast(new Intent("refresh_app_ui"));
    }

    protected abstract Fragment createContentFragment();

    @Override
    protected void onPause() {
        super.onPause();
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    protected abstract Bundle createFragmentArguments();

    /**
     * Back presses are ignored by default.
     */
    @Override
    public void onBackPressed() {
    }

    protected abstract NavigationDrawerFragment createDrawerFragment();

    /**
     * Reads the new colour from the color extra and falls back to 0xFFFF0000 when it is missing. A
     * theme change recolours the bars and, when the content slot holds a TabbedFragment, re-themes
     * its tabs. An accent change only rebroadcasts refresh_app_ui and recolours the tab indicator.
     */
    private final class ThemeColorReceiver extends BroadcastReceiver {
        @Override
        public final void onReceive(Context context,
                                    Intent intent) {
            String intentAction = intent.getAction();

            if ("theme_color_changed".equals(intentAction)) {
                // The static primary colour is written first, because applyContentBackground reads
                // that field rather than its argument.
                primaryColor = intent.getIntExtra("color",
                        0xFFFF0000);

                applyAccentColor(primaryColor);

                Fragment f = getSupportFragmentManager().findFragmentById(R.id.content);

                if (f != null && f instanceof TabbedFragment) {
                    ((TabbedFragment) f).applyTheme();
                }

            } else if ("accent_color_changed".equals(intentAction)) {
                BaseActivity.accentColor = intent.getIntExtra("color",
                        0xFFFF0000);

                sendBroadcast(new Intent("refresh_app_ui"));

                Fragment f = getSupportFragmentManager().findFragmentById(R.id.content);

                if (f != null && f instanceof TabbedFragment) {
                    ((TabbedFragment) f).setIndicatorColor(accentColor);
                }
            }
        }
    }
}
