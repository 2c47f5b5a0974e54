/*
 * Shows a small floating window over other apps while the service is started. On the first start
 * it builds the window if overlay permission is granted. Without the permission it opens the
 * permission screen and stops itself. showFloatingView inflates the layout and fills it from
 * PlaybackController. It also wires the play and close buttons and registers a receiver for
 * MusicService's track and play-state broadcasts, which keeps the title and button up to date.
 * floatingView is non-null exactly while the window is added and the receiver is registered, so
 * onDestroy undoes both only then.
 */
package us.syvitro.marine.service;

import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.PixelFormat;
import android.net.Uri;
import android.os.Build;
import android.os.IBinder;
import android.provider.Settings;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.TextView;
import android.widget.Toast;

import com.musicplayers.musicplayers.R;

import us.syvitro.marine.utils.PlaybackController;

/**
 * The floating now-playing window: a small view over other apps with the playing song's title,
 * a play/pause button and a close button, which ends the service.
 */
public class CrackService extends Service {

    private WindowManager windowManager;
    private View floatingView;
    private TextView titleView;
    private ImageButton playButton;

    /** Follows the track and the play state the music service announces. */
    private final BroadcastReceiver playbackReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(final Context context, final Intent intent) {
            // MusicService adds "track" only while it has a song, so a broadcast without one
            // leaves the old title showing.
            final String title = intent.getStringExtra("track");
            if (title != null) {
                titleView.setText(title);
            }
            // MusicService always adds "playing". The false default applies only to an intent
            // without that extra.
            updatePlayButton(intent.getBooleanExtra("playing", false));
        }
    };

    @Override
    public IBinder onBind(final Intent intent) {
        // The service is only started, never bound, so it returns no binder.
        return null;
    }

    @Override
    public int onStartCommand(final Intent intent, final int flags, final int startId) {
        // Later starts while the window is up change nothing and just return.
        if (floatingView == null) {
            // From Android 6 drawing over other apps is a permission the user grants in settings.
            if (Build.VERSION.SDK_INT >= 23 && !Settings.canDrawOverlays(this)) {
                Toast.makeText(this, R.string.floating_player_permission, Toast.LENGTH_LONG).show();
                // NEW_TASK is needed to start an activity from a service context. The package URI
                // opens the setting for this app.
                startActivity(new Intent(Settings.ACTION_MANAGE_OVERLAY_PERMISSION,
                        Uri.parse("package:" + getPackageName())).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
                stopSelf();
                // NOT_STICKY means the system does not restart the service after killing it. The
                // window comes back only on a new start.
                return START_NOT_STICKY;
            }
            showFloatingView();
        }
        return START_NOT_STICKY;
    }

    private void showFloatingView() {
        windowManager = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
        // Inflated with no parent because the view becomes the window's root. Its size and place
        // come from the LayoutParams below.
        floatingView = LayoutInflater.from(this).inflate(R.layout.floating_player, null);
        titleView = (TextView) floatingView.findViewById(R.id.floating_title);
        playButton = (ImageButton) floatingView.findViewById(R.id.floating_play);

        // Shows the current state at once, without waiting for the next broadcast.
        titleView.setText(PlaybackController.getTrackName());
        updatePlayButton(PlaybackController.isPlaying());

        playButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(final View v) {
                // A command to the service works whether or not an activity is bound to it.
                startService(new Intent("MusicService.TOGGLEPLAYPAUSE")
                        .setComponent(new ComponentName(CrackService.this, MusicService.class)));
            }
        });
        floatingView.findViewById(R.id.floating_close).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(final View v) {
                // stopSelf leads to onDestroy, which removes the window and unregisters the
                // receiver.
                stopSelf();
            }
        });

        // API 26 and up requires TYPE_APPLICATION_OVERLAY for overlays, and older versions use
        // TYPE_PHONE. NOT_FOCUSABLE lets key input go to the app underneath while the buttons
        // still take touches. TRANSLUCENT keeps the layout's transparent pixels.
        final WindowManager.LayoutParams params = new WindowManager.LayoutParams(
                WindowManager.LayoutParams.WRAP_CONTENT, WindowManager.LayoutParams.WRAP_CONTENT,
                Build.VERSION.SDK_INT >= 26 ? WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY
                        : WindowManager.LayoutParams.TYPE_PHONE,
                WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE, PixelFormat.TRANSLUCENT);
        // Pinned to the top-left corner. Nothing here moves it afterwards.
        params.gravity = Gravity.TOP | Gravity.START;
        windowManager.addView(floatingView, params);

        final IntentFilter filter = new IntentFilter();
        filter.addAction(MusicService.META_CHANGED);
        filter.addAction(MusicService.PLAYSTATE_CHANGED);
        // Registered only here, after the view is added. That keeps the receiver's lifetime
        // matched to floatingView, which onDestroy tests.
        registerReceiver(playbackReceiver, filter);
    }

    private void updatePlayButton(final boolean playing) {
        playButton.setImageResource(playing ? R.drawable.btn_pause_light_widgets : R.drawable.btn_play_light_widgets);
    }

    @Override
    public void onDestroy() {
        // Skipped when the permission path stopped the service before anything was shown, since
        // nothing was registered or added then.
        if (floatingView != null) {
            unregisterReceiver(playbackReceiver);
            windowManager.removeView(floatingView);
            floatingView = null;
        }
        super.onDestroy();
    }
}
