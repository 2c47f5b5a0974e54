/*
 * Main screen of the player. onCreate warms the album art loader, picks a dark or light layout,
 * registers for preference changes and for local theme and accent broadcasts, shows
 * LibraryFragment, builds the navigation drawer and starts a background audio scan.
 * onSharedPreferenceChanged routes each key: playback keys are forwarded through
 * PlaybackController.pushSetting; display keys trigger a broadcast, a local refresh or a full
 * restart of the activity. Drawer positions map to fragments, other activities or external
 * intents. onDestroy undoes the listener and receiver registrations from onCreate, and the Batch
 * calls follow the start, stop, new-intent and destroy callbacks.
 */
package us.syvitro.marine.activities;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.media.AudioManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.content.LocalBroadcastManager;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.Toast;

import com.batch.android.Batch;
import com.batch.android.BatchUnlockListener;
import com.batch.android.Offer;
import com.musicplayers.musicplayers.R;

import us.syvitro.PurchasePrompt;
import us.syvitro.activities.BaseActivity;
import us.syvitro.util.AlbumArtLoader;
import us.syvitro.util.ActivityNavigator;
import us.syvitro.util.AppSettings;
import us.syvitro.util.SystemUtils;
import us.syvitro.marine.audio.AudioScanner;
import us.syvitro.marine.fragments.LibraryFragment;
import us.syvitro.marine.fragments.PersonalizedFragment;
import us.syvitro.marine.image.ImageLoader;
import us.syvitro.marine.utils.ActivityTracker;
import us.syvitro.marine.utils.PlaybackController;
import us.syvitro.marine.utils.ThemeUtils;

/**
 * Main Activity Class when user opens the application
 */
public class MainActivity extends PlayQueueActivity
        implements SharedPreferences.OnSharedPreferenceChangeListener,
        BatchUnlockListener, BaseActivity.PermissionCallback {
    /**
     * Kept in a field so onDestroy can unregister the same instance that onCreate registered.
     */
    private ThemeChangeReceiver themeReceiver;

    @Override public void onCreate(final Bundle savedBundle) {
        // Prepare the album art loader as early as possible
        AlbumArtLoader.getInstance();
        // The loader and its placeholder colors are set up before super.onCreate, so they exist
        // before any base-class or view code runs.
        AlbumArtLoader.getPlaceholderColors();
        super.onCreate(savedBundle);

        // Set our view from the "main" layout resource file
        if (isDarkTheme()) setContentView(R.layout.activity_main_dark);
        else setContentView(R.layout.activity_main);

        // Track this activity to receive events
        ActivityTracker.getInstance().track(this);
        // Setup our Action Bar
        initActionBar();

        // Register to receive preference change callbacks
        AppSettings.getInstance(this).getPreferences().registerOnSharedPreferenceChangeListener(this);

        PurchasePrompt.shouldShowPrompt(this);

        // Start with the library fragment
        getSupportFragmentManager().beginTransaction().
                replace(R.id.container, new LibraryFragment()).
                commit();

        // Setup the Status Bar and Panel drag listener
        setupStatusBarSpace(findViewById(R.id.dummy));
        setupPanelListener();

        // Setup the sliding drawer for this activity
        setupNavigationDrawer(new int[] {
                        R.drawable.ic_drawer_library,
                        R.drawable.ic_headset_white_24dp,
                        R.drawable.ic_audiotrack_white_24dp,
                        R.drawable.ic_settings_light,
                        R.drawable.equalizer_light,
                        R.drawable.ic_timer_white,
                        R.drawable.ic_share_white,
                        R.drawable.ic_menu_star,
                        R.drawable.ic_menu_star,
                        R.drawable.ic_menu_help
                },
                getResources().getStringArray(R.array.drawer_array));

        // Setup the views
        initViews();
        // Control media volume
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        // Expand panel or started from notification itself
        scheduleAutoExpand(getIntent().getBooleanExtra("notify", false));

        // Build the audio cache in the background
        new BackgroundLoadTask().execute(new Boolean[0]);

        // Create a broadcast receiver
        themeReceiver = new ThemeChangeReceiver();
        // Setup the intent filter
        final IntentFilter filter = new IntentFilter("theme_color_changed");
        // Both actions share one filter and one receiver; ThemeChangeReceiver branches on
        // getAction().
        filter.addAction("accent_color_changed");
        // Register this receiver with the filter on local broadcast manager
        LocalBroadcastManager.getInstance(this).registerReceiver(themeReceiver, filter);
    }

    @Override public final void onPermissionGranted() {
        // After a grant, a refresh broadcast goes out and the service binding is checked, the same
        // check that onResume makes.
        sendBroadcast(new Intent("MusicService.REFRESH"));
        ensureServiceBound();
    }

    @Override public final void onPermissionDenied() {
        // A denial only sets the inherited flag; nothing is shown or retried here.
        permissionPending = true;
    }

    @Override public void onRedeemAutomaticOffer(Offer offer) {
        // Automatic offers are ignored
    }

    @Override public void onStart() {
        super.onStart();
        // The unlock listener is set before Batch.onStart, so this activity is already the
        // listener when Batch starts.
        Batch.Unlock.setUnlockListener(this);
        Batch.onStart(this);
    }

    @Override protected void onStop() {
        // Batch is stopped before the base class stops, the reverse of the order used in onStart.
        Batch.onStop(this);
        super.onStop();
    }

    @Override protected void onDestroy() {
        Batch.onDestroy(this);
        // Clears the tracker and removes the receiver and preference listener that onCreate
        // registered. Without the unregister calls they would keep referring to this destroyed
        // activity.
        ActivityTracker.getInstance().clear();
        LocalBroadcastManager.getInstance(this).unregisterReceiver(themeReceiver);
        AppSettings.getInstance(this).getPreferences().unregisterOnSharedPreferenceChangeListener(this);
        super.onDestroy();
    }

    @Override public void onNewIntent(Intent intent) {
        Batch.onNewIntent(this, intent);
        // After super, auto-expand is scheduled from getIntent() rather than from the intent
        // argument.
        super.onNewIntent(intent);
        // Expand panel or started from notification itself
        scheduleAutoExpand(getIntent().getBooleanExtra("notify", false));
    }

    @Override
    public final void showActionBarTitle() {
        getSupportActionBar().setDisplayShowTitleEnabled(true);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // While the drawer is open the main menu is not inflated and the base class decides the
        // menu.
        if (!isDrawerOpen()) {
            // Show the main menu only while the drawer is closed
            getMenuInflater().inflate(R.menu.main_menu, menu);
            showActionBarTitle();
            return true;
        }

        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Only the default branch asks the base class; the three handled items always report true.
        boolean handled = true;
        // Handle item selection
        switch (item.getItemId()) {
            case R.id.shuffleall:
                shuffleAll();
                break;

            case R.id.playall:
                playAll();
                break;

            case R.id.freeapp:
                Intent goToMarket = new Intent(Intent.ACTION_VIEW);
                // Opens this app's own store page, built from the runtime package name.
                goToMarket.setData(Uri.parse("market://details?id=" + getPackageName()));
                ActivityNavigator.startActivityWithTransition(this, goToMarket);
                break;

            default:
                handled = super.onOptionsItemSelected(item);
        }

        return handled;
    }

    /**
     * Drawer positions start at 1. Position 0 and any position above 10 match no case and do
     * nothing.
     */
    @Override public final void onNavigationDrawerItemSelected(int position) {
        switch (position) {
            case 1: //Home: Library
                getSupportFragmentManager().beginTransaction().
                        replace(R.id.container, new LibraryFragment()).
                        commit();
                break;

            case 2: //Play queue
                // An empty queue only shows a toast. Otherwise a hidden panel is shown first and
                // then expanded; an already expanded panel is left as it is.
                if (PlaybackController.getQueueSize() > 0) {
                    if (slidingLayout != null && !slidingLayout.isPanelExpanded()) {
                        if (slidingLayout.isPanelHidden())
                            showPanel();
                        slidingLayout.expandPanel();
                    }
                } else {
                    SystemUtils.showToastResource(this,
                            R.string.nothing_is_playing_or_queued_play_songs_to_see_this,
                            Toast.LENGTH_LONG);
                }
                break;

            case 3: //For You
                // Leaving for the For You fragment, Settings or the Equalizer untracks this
                // activity first.
                ActivityTracker.getInstance().untrack(this);
                getSupportFragmentManager().beginTransaction().
                        replace(R.id.container, new PersonalizedFragment()).
                        commit();
                break;

            case 4: //Settings
                ActivityTracker.getInstance().untrack(this);
                ActivityNavigator.startActivityWithTransition(this, new Intent(this, SettingsActivity.class));
                break;

            case 5: //Equalizer
                ActivityTracker.getInstance().untrack(this);
                ActivityNavigator.startActivityWithTransition(this, new Intent(this, EqualizerActivity.class));
                break;

            case 6: //Sleep timer
                showSleepTimer();
                break;

            case 7: //share Intent
                final String appPackageName = getPackageName();
                // The share text contains the app label and two store links, one web and one
                // market, both built from the package name.
                final String strAppLink = String.format("Recommend you download this app named " + getApplicationInfo().loadLabel(getPackageManager()).toString() + " from link:https://play.google.com/store/apps/details?id=" + appPackageName + " or Google play link:market://details?id=" + appPackageName);
                final Intent share = new Intent(Intent.ACTION_SEND);
                share.setType("text/plain");
                share.putExtra(Intent.EXTRA_TEXT, strAppLink);
                startActivity(Intent.createChooser(share, getResources().getString(R.string.share_via)));
                break;

            case 8: //Rate App
                final String appPackage = getPackageName();
                final Intent toMarket = new Intent(Intent.ACTION_VIEW);
                toMarket.setData(Uri.parse("market://details?id=" + appPackage));
                ActivityNavigator.startActivityWithTransition(this, toMarket);
                break;

            case 9: //More Apps
                final Intent more = new Intent(Intent.ACTION_VIEW);
                // Searches the market for the publisher named in the dev_name resource.
                more.setData(Uri.parse("market://search?q=pub:" + getString(R.string.dev_name)));
                ActivityNavigator.startActivityWithTransition(this, more);
                break;

            case 10: //Feedback
                final Intent sendMail = new Intent(Intent.ACTION_SEND);
                sendMail.putExtra(Intent.EXTRA_EMAIL,
                        new String[]{getString(R.string.dev_email)});
                sendMail.putExtra(Intent.EXTRA_SUBJECT, "Feedback for Music Player");
                sendMail.setType("text/html");
                // The chooser for the mail intent is started with the new-task flag on the inner
                // intent.
                sendMail.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                ActivityNavigator.startActivityWithTransition(this, Intent.createChooser(sendMail, "Send mail"));
                break;
        }
    }

    @Override public boolean onPrepareOptionsMenu(Menu menu) {
        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * called when one of the shared preferences of this app is changed
     */
    @Override public void onSharedPreferenceChanged(final SharedPreferences sharedPreferences, final String key) {
        // Keys with no case, and crop_album_art, reach the default branch and change nothing.
        switch (key) {
            case "tinted_navigation_bar":
                // The navigation bar takes the accent color when tinting is on and the primary
                // color otherwise.
                if (ThemeUtils.isTinted()) applyNavigationBarColor(accentColor);
                else applyNavigationBarColor(primaryColor);
                break;

            case "tinted_status_bar":
            case "solid_action_bar": {
                // Atleast Honeycomb
                if (SystemUtils.isHoneycomb()) {
                    recreate();
                } else {
                    final Intent intent = getIntent();
                    finish();
                    ActivityNavigator.startActivityWithTransition(this, intent);
                }
                break;
            }

            case "base_theme": {
                // The foreground color is refreshed before the restart, since the base theme
                // changes it.
                refreshFgColor();
                // Atleast Honeycomb
                if (SystemUtils.isHoneycomb()) {
                    recreate();
                } else {
                    final Intent intent = getIntent();
                    finish();
                    ActivityNavigator.startActivityWithTransition(this, intent);
                }
                break;
            }

            case "show_seekbar_thumb":
                applySeekbarThumb();
                break;

            case "keep_screen_on":
                applyKeepScreenOn();
                break;

            case "prefer_embedded":
                sendBroadcast(new Intent("MusicService.META_CHANGED"));
                break;

            case "album_art_color_player":
                refreshColorMode();
                break;

            case "choose_tab": {
                // The current audioStream value is stored as last_used_tab before the restart, so
                // it is kept across recreation.
                AppSettings.getInstance(this).setInt("last_used_tab", audioStream);
                // Atleast Honeycomb
                if (SystemUtils.isHoneycomb()) {
                    recreate();
                } else {
                    final Intent intent = getIntent();
                    finish();
                    ActivityNavigator.startActivityWithTransition(this, intent);
                }
                break;
            }

            case "show_divider":
                sendBroadcast(new Intent("Main1.LIST_CHANGED"));
                break;

            case "show_all_audio":
            case "use_muted_color":
                // The "card" extra rides on the same "player.refresh" action that refreshTheme
                // sends without extras.
                sendBroadcast(new Intent("player.refresh")
                        .putExtra("card", true));
                break;

            case "stop_after_each_song":
                // Playback keys follow one pattern: read the current value from AppSettings and
                // push it under a key name. The defaults differ per key; here it is false, while
                // high_priority_mode and pause_on_bluetooth_disconnect default to true.
                PlaybackController.pushSetting("stop_after_each_song",
                        AppSettings.getInstance(this).getBoolean2("stop_after_each_song", false));
                break;

            case "pause_on_scroll":
                sendBroadcast(new Intent("Main1.LIST_CHANGED")
                        .putExtra("scroll", true));
                break;

            case "letter_placeholder":
                ImageLoader.getInstance(this).setPlaceholderEnabled(AppSettings.getInstance(this).isLetterPlaceholder());
                break;

            case "left_to_right":
            case "right_to_left":
            case "top_to_bottom":
            case "bottom_to_top":
                loadGestureActions();
                break;

            case "pause_on_phone_call":
                PlaybackController.pushSetting("pause_on_phone_call",
                        AppSettings.getInstance(this)
                                .isPauseOnPhoneCall());
                break;

            case "resume_after_phone_call":
                PlaybackController.pushSetting("resume_after_phone_call",
                        AppSettings.getInstance(this).isResumeAfterPhoneCall());
                break;

            case "ignore_other_apps":
                PlaybackController.pushSetting("ignore_other_apps",
                        AppSettings.getInstance(this).isIgnoreOtherApps());
                break;

            case "enable_lockscreen":
                PlaybackController.pushSetting("enable_lockscreen",
                        AppSettings.getInstance(this).isLockscreenEnabled());
                break;

            case "pause_on_disconnect":
                PlaybackController.pushSetting("pause_on_disconnect",
                        AppSettings.getInstance(this).isPauseOnDisconnect());
                break;

            case "obey_headset":
                PlaybackController.pushSetting("obey_headset",
                        AppSettings.getInstance(this)
                                .isObeyHeadset());
                break;

            case "pause_on_focus_lost":
                PlaybackController.pushSetting("pause_on_focus_lost",
                        AppSettings.getInstance(this).isPauseOnFocusLost());
                break;

            case "high_priority_mode":
                PlaybackController.pushSetting("high_priority_mode",
                        AppSettings.getInstance(this)
                                .getBoolean2("high_priority_mode", true));
                break;

            case "resume_on_connect":
                PlaybackController.pushSetting("resume_on_connect",
                        AppSettings.getInstance(this).isResumeOnConnect());
                break;

            case "pause_on_bluetooth_disconnect":
                PlaybackController.pushSetting("pause_on_bluetooth_disconnect",
                        AppSettings.getInstance(this)
                                .getBoolean2("pause_on_bluetooth_disconnect", true));
                break;

            case "flip_to_pause":
                PlaybackController.pushSetting("flip_to_pause",
                        AppSettings.getInstance(this)
                                .isFlipToPause());
                break;

            case "shake":
                PlaybackController.pushSetting("shake",
                        AppSettings.getInstance(this)
                                .isShake());
                break;

            case "support_plugin":
                PlaybackController.pushSetting("support_plugin",
                        AppSettings.getInstance(this).isSupportPlugin());
                break;

            case "previous":
                PlaybackController.pushSetting("previous",
                        AppSettings.getInstance(this).isPreviousEnabled());
                break;

            case "cross_fade":
                PlaybackController.pushSetting(key,
                        AppSettings.getInstance(this).isCrossFade());
                break;

            case "play_random": {
                final AppSettings settings = AppSettings.getInstance(this);
                // Pushes true only when auto play is enabled and play_random is set. With auto
                // play off, false is pushed whatever play_random holds.
                PlaybackController.pushSetting(key,
                        settings.isAutoPlayEnabled()
                                &&
                                settings.getBoolean2("play_random", false));
                break;
            }

            case "cross_fade_duration":
                // The duration is pushed as a string, "1000" when unset, not parsed into a number.
                PlaybackController.pushSetting(key,
                        AppSettings.getInstance(this).getString2("cross_fade_duration", "1000"));
                break;

            case "single_press":
                PlaybackController.pushSetting(key,
                        AppSettings.getInstance(this).getSinglePressValue());
                break;

            case "triple_press":
                PlaybackController.pushSetting(key,
                        AppSettings.getInstance(this).getTriplePressValue());
                break;

            case "double_press":
                PlaybackController.pushSetting(key,
                        AppSettings.getInstance(this).getDoublePressValue());
                break;

            case "gapless":
                PlaybackController.pushSetting(key,
                        AppSettings.getInstance(this).getBoolean2("gapless", false));
                break;

            case "show_extra_info":
                updateExtraInfoVisibility();
                showAudioInfo();
                break;

            case "show_total_tracks":
                PlaybackController.pushSetting(key,
                        AppSettings.getInstance(this).isShowTotalTracks());
                break;

            case "service_timeout":
                PlaybackController.pushSetting(key,
                        AppSettings.getInstance(this).getServiceTimeoutPref());
                break;

            // crop_album_art is listed but needs no action here.
            case "crop_album_art":
            default:
                break;
        }
    }

    @Override public final void refreshTheme(int themeColor) {
        // The new theme and position are pushed to playback before the status bar, content
        // background and action bar are recolored.
        applyDragTint();
        PlaybackController.pushSetting("theme_color_new",
                AppSettings.getInstance(this).getThemeColor(false));
        PlaybackController.pushSetting("theme_color_position",
                AppSettings.getInstance(this).getThemeColorPosition());

        // set the background status bar color
        setStatusBarColor(themeColor);
        // set the content body background color
        applyContentBackground();
        // set the app bar colors
        setActionBarColor(themeColor);
        // Sent last, after the local views already use the new color.
        sendBroadcast(new Intent("player.refresh"));
    }

    /**
     * Invoked whenever the activity goes in to background
     */
    @Override protected void onPause() {
        super.onPause();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // The binding is checked on every resume, not only once at creation.
        ensureServiceBound();
    }

    /**
     * Called when back button is pressed
     */
    @Override public void onBackPressed() {
        // Back closes one layer at a time: an expanded or anchored panel collapses first, then an
        // open drawer closes, and only then is the tracker cleared and the activity finished.
        if (slidingLayout != null &&
                (slidingLayout.isPanelExpanded() || slidingLayout.isPanelAnchored())) {
            slidingLayout.collapsePanel();
        } else if (isDrawerOpen()) {
            closeDrawer();
        } else {
            // Clear the tracked activity
            ActivityTracker.getInstance().clear();

            // Quit the app
            finish();
        }
    }

    /**
     * Task that builds the audio cache in the background
     */
    public final class BackgroundLoadTask extends AsyncTask<Boolean, Void, Boolean> {
        /**
         * Runs the full scan off the UI thread and hands the result to loadAudioCache. It returns
         * null, so onPostExecute always receives null.
         */
        @Override protected final Boolean doInBackground(final Boolean[] params) {
            // Scans for audio files and loads the cache
            loadAudioCache(AudioScanner.scanAll(MainActivity.this));
            return null;
        }

        @Override public final void onPostExecute(final Boolean result) {
            super.onPostExecute(result);
        }
    }

    private final class ThemeChangeReceiver extends BroadcastReceiver {

        /**
         * Receives the intents from the {@link LocalBroadcastManager}
         * and calls respective methods to handle the changes
         */
        @Override public final void onReceive(final Context context, final Intent intent) {
            final String intentAction = intent.getAction();
            // A missing "color" extra falls back to Color.RED, which then becomes the primary
            // color.
            if ("theme_color_changed".equals(intentAction)) {
                primaryColor = intent.getIntExtra("color", Color.RED);
                refreshTheme(primaryColor);
                // Only LibraryFragment gets the theme refresh; any other fragment in the container
                // is left unchanged.
                final Fragment mFragment = getSupportFragmentManager().findFragmentById(R.id.container);
                // We have found the Home fragment
                if (mFragment != null && mFragment instanceof LibraryFragment) {
                    ((LibraryFragment) mFragment).refreshTheme();
                }
            } else if ("accent_color_changed".equals(intentAction)) {
                // The accent change recolors local views, pushes the accent and its position to
                // playback, sets the image loader's color filter and broadcasts a player refresh
                // before updating the library fragment.
                accentColor = intent.getIntExtra("color", Color.RED);
                final MainActivity activity = MainActivity.this;
                final int color = accentColor;
                activity.applyAccentTint();
                activity.getSupportActionBar();
                activity.refreshAccentViews();
                PlaybackController.pushSetting("accent_color",
                        AppSettings.getInstance(activity).getAccentColor());
                PlaybackController.pushSetting("accent_color_position",
                        AppSettings.getInstance(activity).getAccentColorPosition());
                ImageLoader.getInstance(activity).setColorFilter(color);
                activity.sendBroadcast(new Intent("player.refresh"));
                final Fragment mFragment = getSupportFragmentManager().findFragmentById(R.id.container);
                // We have found the Home fragment
                if (mFragment != null && mFragment instanceof LibraryFragment) {
                    ((LibraryFragment) mFragment).applyAccentColor(accentColor);
                }
            }
        }
    }
}
