/*
 * Builds and posts the ongoing playback notification for MusicService and keeps the service in the
 * foreground while it shows. show() builds either a plain notification (when
 * SystemUtils.isHoneycomb() is false) or custom collapsed and expanded RemoteViews with artwork
 * and transport buttons, then posts it with startForeground under id 1. updatePlayPauseIcon()
 * edits the stored views and posts the same notification again, and cancel() removes it and clears
 * the stored notification. Because the notification and views live in fields between calls,
 * updatePlayPauseIcon() only acts after show() and before cancel(). The buttons fire
 * PendingIntents from createActionIntent().
 */
package us.syvitro.marine.audio;

import android.annotation.SuppressLint;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Build;
import android.support.v4.app.NotificationCompat;
import android.widget.RemoteViews;

import com.musicplayers.musicplayers.R;

import us.apps.Views.LetterTileBuilder;
import us.syvitro.marine.activities.MainActivity;
import us.syvitro.marine.image.ImageLoader;
import us.syvitro.marine.service.MusicService;
import us.syvitro.util.AlbumArtLoader;
import us.syvitro.util.AppSettings;
import us.syvitro.util.SystemUtils;

/**
 * This class contains all the notification related functionality.
 */
@SuppressLint("NewApi")
public final class NotificationHelper {

    private final MusicService service;

    private final NotificationManager notificationManager;
    /**
     * Non-null exactly while a notification has been posted by show() and not yet cancelled;
     * isShowing() and updatePlayPauseIcon() both test it.
     */
    private Notification notification = null;
    /**
     * Kept so updatePlayPauseIcon() can change the play button without rebuilding the whole
     * notification; replaced on every show().
     */
    private RemoteViews collapsedViews;
    private RemoteViews expandedViews;

    /**
     * Constructor.
     *
     * @param service
     *            The service.
     */
    public NotificationHelper(final MusicService service) {

        this.service = service;

        notificationManager = (NotificationManager)
                service.getSystemService(Context.NOTIFICATION_SERVICE);

    }

    /**
     * Show the notification and put the service in the foreground.
     *
     * @param albumName
     *            The album name.
     * @param artistName
     *            The artist name.
     * @param trackName
     *            The song name.
     * @param bitmap
     *            The artwork, or null to use a placeholder.
     * @param isPlaying
     *            Whether playback is running.
     * @param queuePosition
     *            The text shown as queue position.
     */
    public final void show(final String albumName, final String artistName, final String trackName, Bitmap bitmap, boolean isPlaying, String queuePosition) {

        // Plain branch: a notification with only the title and artist line, no artwork or
        // transport buttons.
        if (!SystemUtils.isHoneycomb()) {

            final RemoteViews views = new RemoteViews(service.getPackageName(), R.layout.notification);
            views.setImageViewResource(R.id.image, R.drawable.ic_stat_notify_notify);

            // Set the song name
            views.setTextViewText(R.id.title, trackName);

            // Set the artist name
            views.setTextViewText(R.id.line_two, (artistName == null) ? service.getString(R.string.unknown_artist) : artistName);

            // Flags are set by hand here because the Builder is not used; ONGOING keeps it from
            // being swiped away and ONLY_ALERT_ONCE stops re-posts from alerting again.
            notification = new Notification();
            notification.contentView = views;
            notification.flags |= Notification.FLAG_ONGOING_EVENT;
            notification.flags |= Notification.FLAG_ONLY_ALERT_ONCE;
            notification.icon = R.drawable.ic_launcher_music_player;
            notification.contentIntent = createContentIntent();

            // Id 1 is the same id cancel() removes, so every post replaces the previous playback
            // notification instead of adding one.
            service.startForeground(1, notification);
        } else {
            collapsedViews = new RemoteViews(service.getPackageName(), R.layout.notification);
            collapsedViews.setTextViewText(R.id.notification_base_line_one, trackName);
            collapsedViews.setTextViewText(R.id.notification_base_line_two, artistName);

            // Artwork choice: a null bitmap gets either the tinted default image or a letter tile
            // built from the track name, depending on the settings; the expanded view repeats the
            // same choice.
            if(bitmap==null){
                if (!AppSettings.getInstance(service).isLetterPlaceholder()) {
                    collapsedViews.setInt(R.id.notification_base_image, "setColorFilter", AppSettings.getInstance(service).getArtworkTintColor());
                    collapsedViews.setImageViewResource(R.id.notification_base_image, R.drawable.default_artwork);
                } else {
                    // The tile is square, 100 dp on each side converted to pixels, and its colour
                    // comes from the track name so the same track always gets the same tile
                    // colour.
                    int placeholderSize = (int) AlbumArtLoader.getInstance().dpToPx(100.0F, service);
                    collapsedViews.setImageViewBitmap(R.id.notification_base_image,
                            new LetterTileBuilder().build(trackName,
                                    ImageLoader.getInstance(service).colorFor(trackName),
                                    placeholderSize, placeholderSize));
                }
            } else {
                // Colour 0 is fully transparent, which clears a tint left from an earlier
                // placeholder so the real artwork shows untinted.
                collapsedViews.setInt(R.id.notification_base_image, "setColorFilter", 0);
                collapsedViews.setImageViewBitmap(R.id.notification_base_image, bitmap);
            }

            // From Android 8 a notification needs a channel; the playback one makes no sound.
            if (Build.VERSION.SDK_INT >= 26 && notificationManager.getNotificationChannel(CHANNEL_ID) == null) {
                // Created only when missing, so repeated show() calls do not recreate the channel;
                // IMPORTANCE_LOW keeps it silent.
                notificationManager.createNotificationChannel(new NotificationChannel(CHANNEL_ID,
                        service.getString(R.string.app_name), NotificationManager.IMPORTANCE_LOW));
            }
            final NotificationCompat.Builder builder = new NotificationCompat.Builder(service, CHANNEL_ID);
            builder.setSmallIcon(R.drawable.ic_stat_notify_notify);
            builder.setContentIntent(createContentIntent());
            // The service decides between maximum and default priority, which affects where the
            // notification sorts in the shade on older Android versions.
            builder.setPriority(service.isHighPriorityMode() ? NotificationCompat.PRIORITY_MAX : NotificationCompat.PRIORITY_DEFAULT);
            builder.setContent(collapsedViews);
            builder.setOngoing(true);
            builder.setOnlyAlertOnce(true);
            // A timestamp of 0 stops the notification from showing a changing time each time it is
            // re-posted.
            builder.setWhen(0);
            builder.setVisibility(NotificationCompat.VISIBILITY_PUBLIC);

            // The notification is built before the button intents and play icon are set on
            // collapsedViews; those later calls change the same RemoteViews object the builder was
            // given.
            notification = builder.build();

            // Each button gets its own PendingIntent from createActionIntent(); the collapse
            // button sends the stop action.
            collapsedViews.setOnClickPendingIntent(R.id.notification_base_play, createActionIntent(NotificationHelper.NOTIFY_PLAYPAUSE));
            collapsedViews.setOnClickPendingIntent(R.id.notification_base_next, createActionIntent(NotificationHelper.NOTIFY_NEXT));
            collapsedViews.setOnClickPendingIntent(R.id.notification_base_previous, createActionIntent(NotificationHelper.NOTIFY_PREV));
            collapsedViews.setOnClickPendingIntent(R.id.notification_base_collapse, createActionIntent(NotificationHelper.NOTIFY_STOP));

            // Lollipop and later get the dark button icons, older versions the light ones;
            // updatePlayPauseIcon() applies the same rule.
            if (SystemUtils.isLollipop()) {
                collapsedViews.setImageViewResource(R.id.notification_base_play, isPlaying ? R.drawable.btn_pause_dark_widgets : R.drawable.btn_play_dark_widgets);
            } else {
                collapsedViews.setImageViewResource(R.id.notification_base_play, isPlaying ? R.drawable.btn_pause_light_widgets : R.drawable.btn_play_light_widgets);
            }

            // The expanded layout is only attached on Jelly Bean and later, where bigContentView
            // is shown.
            if (SystemUtils.isJellyBean()) {
                expandedViews = new RemoteViews(service.getPackageName(), R.layout.notification_template_expanded_base);
                if (notification == null) {
                    return;
                }
                // bigContentView is assigned before the views are filled, so the expanded layout
                // is part of the notification before the later calls change its content.
                notification.bigContentView = expandedViews;

                expandedViews.setOnClickPendingIntent(R.id.notification_expanded_base_play, createActionIntent(NotificationHelper.NOTIFY_PLAYPAUSE));
                expandedViews.setOnClickPendingIntent(R.id.notification_expanded_base_next, createActionIntent(NotificationHelper.NOTIFY_NEXT));
                expandedViews.setOnClickPendingIntent(R.id.notification_expanded_base_previous, createActionIntent(NotificationHelper.NOTIFY_PREV));
                expandedViews.setOnClickPendingIntent(R.id.notification_expanded_base_collapse, createActionIntent(NotificationHelper.NOTIFY_STOP));

                if (SystemUtils.isLollipop()) {
                    expandedViews.setImageViewResource(R.id.notification_expanded_base_play, isPlaying ? R.drawable.btn_pause_dark_widgets : R.drawable.btn_play_dark_widgets);
                } else {
                    expandedViews.setImageViewResource(R.id.notification_expanded_base_play, isPlaying ? R.drawable.btn_pause_light_widgets : R.drawable.btn_play_light_widgets);
                }
                expandedViews.setTextViewText(R.id.notification_expanded_base_line_one, trackName);
                expandedViews.setTextViewText(R.id.notification_expanded_base_line_two, artistName);
                expandedViews.setTextViewText(R.id.notification_expanded_base_line_three, albumName);
                // queuePosition is shown as given; this text appears only in the expanded layout.
                expandedViews.setTextViewText(R.id.notification_expanded_base_line_count, queuePosition);
                if(bitmap==null){
                    if (!AppSettings.getInstance(service).isLetterPlaceholder()) {
                        expandedViews.setInt(R.id.notification_expanded_base_image, "setColorFilter", AppSettings.getInstance(service).getArtworkTintColor());
                        expandedViews.setImageViewResource(R.id.notification_expanded_base_image, R.drawable.default_artwork);
                    } else {
                        int placeholderSize = (int) AlbumArtLoader.getInstance().dpToPx(100.0F, service);
                        expandedViews.setImageViewBitmap(R.id.notification_expanded_base_image,
                                new LetterTileBuilder().build(trackName,
                                        ImageLoader.getInstance(service).colorFor(trackName),
                                        placeholderSize, placeholderSize));
                    }
                } else {
                    expandedViews.setInt(R.id.notification_expanded_base_image, "setColorFilter", 0);
                    expandedViews.setImageViewBitmap(R.id.notification_expanded_base_image, bitmap);
                }
            }  if (notification != null) {
                // Posts (or re-posts) the finished notification under id 1 and keeps the service
                // in the foreground.
                service.startForeground(1, notification);
            }
        }
    }

    /**
     * Cancel the notification
     * */
    public final void cancel() {
        // true also removes the foreground notification; the explicit cancel(1) and the reset to
        // null then leave isShowing() false and make updatePlayPauseIcon() a no-op until the next
        // show().
        service.stopForeground(true);
        notificationManager.cancel(1);
        notification = null;
    }

    /**
     * Gets whether the notification is visible.
     *
     * @return True if we're built and shown.
     */
    public final boolean isShowing() {
        return notification != null;
    }

    /**
     * Swaps only the play/pause image on the stored views and re-posts, avoiding a rebuild of text
     * and artwork.
     */
    public final void updatePlayPauseIcon(boolean isPlaying) {


        // Before show() or after cancel() there is nothing to update, so the call does nothing.
        if (notification != null && notificationManager != null) {

            if (collapsedViews != null) {

                if (SystemUtils.isLollipop()) {
                    collapsedViews.setImageViewResource(R.id.notification_base_play, isPlaying ? R.drawable.btn_pause_dark_widgets : R.drawable.btn_play_dark_widgets);
                } else {
                    collapsedViews.setImageViewResource(R.id.notification_base_play, isPlaying ? R.drawable.btn_pause_light_widgets : R.drawable.btn_play_light_widgets);
                }

            }

            // The expanded views exist only on Jelly Bean and later, matching the condition used
            // in show().
            if (SystemUtils.isJellyBean()) {

                if (expandedViews != null) {

                    if (SystemUtils.isLollipop()) {
                        expandedViews.setImageViewResource(R.id.notification_expanded_base_play, isPlaying ? R.drawable.btn_pause_dark_widgets : R.drawable.btn_play_dark_widgets);
                    } else {
                        expandedViews.setImageViewResource(R.id.notification_expanded_base_play, isPlaying ? R.drawable.btn_pause_light_widgets : R.drawable.btn_play_light_widgets);
                    }

                }

            } if (notification != null) {
                // Re-posting the same notification under id 1 is what makes the changed icon
                // appear.
                service.startForeground(1, notification);
            }

        }
    }

    /**
     * An existing matching PendingIntent is returned as is, and extras take no part in matching,
     * so the "notify" extra is always the one set on first creation.
     */
    private PendingIntent createContentIntent() {
        final Intent intent = new Intent(service, MainActivity.class);
        intent.putExtra("notify", true);
        // Request code 1 for an activity intent does not clash with the broadcast that also uses
        // code 1, because the two have different kinds.
        return PendingIntent.getActivity(service, 1, intent, PENDING_FLAGS);
    }

    /** The playback notification channel (Android 8 and later). */
    private static final String CHANNEL_ID = "playback";

    /** Android 12 and later require the mutability flag; nothing here fills in these intents. */
    private static final int PENDING_FLAGS = Build.VERSION.SDK_INT >= 23 ? PendingIntent.FLAG_IMMUTABLE : 0;

    /** Toggle playback. */
    private static final int NOTIFY_PLAYPAUSE = 1;
    /** Go to the next track. */
    private static final int NOTIFY_NEXT = 2;
    /** Go to the previous track. */
    private static final int NOTIFY_PREV = 3;
    /** Stop the service. */
    private static final int NOTIFY_STOP = 4;

    /**
     * Create a {@link PendingIntent} for an associated action.
     *
     * @param action
     *            The id of the action.
     * @return The pending intent for the action.
     * @see PendingIntent
     */
    private PendingIntent createActionIntent(final int action) {

        // Stays null for any action id that is not one of the four NOTIFY_ constants.
        PendingIntent intent = null;

        switch (action) {
            case NOTIFY_PLAYPAUSE:
                // The request code equals the action id, so each button gets its own PendingIntent
                // and none of them replaces another.
                intent = PendingIntent.getBroadcast(service, NOTIFY_PLAYPAUSE,
                        new Intent("MusicService.TOGGLEPLAYPAUSE"), PENDING_FLAGS);
                break;

            case NOTIFY_NEXT:
                intent = PendingIntent.getBroadcast(service, NOTIFY_NEXT, new Intent(
                        "MusicService.NEXT"), PENDING_FLAGS);
                break;

            case NOTIFY_PREV:
                intent = PendingIntent.getBroadcast(service, NOTIFY_PREV, new Intent(
                        "MusicService.PREV"), PENDING_FLAGS);
                break;

            case NOTIFY_STOP:
                // Unlike the other three, stop is sent straight to MusicService as a service start
                // with an explicit component, not as a broadcast.
                final Intent stopIntent = new Intent("MusicService.STOP");
                stopIntent.setComponent(new ComponentName(service, MusicService.class));
                intent = PendingIntent.getService(service, NOTIFY_STOP, stopIntent, PENDING_FLAGS);
                break;

            default:
                break;
        }
        return intent;
    }

}
