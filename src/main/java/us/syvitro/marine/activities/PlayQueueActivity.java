/*
 * Runs the music player screen. A sliding panel holds a mini player, which expands to a full
 * player with an artwork pager, a progress slider, a rating bar, embedded lyrics and a play queue
 * that can be reordered and swiped. A navigation drawer swaps library fragments into the main
 * container. onCreate registers two broadcast receivers and binds the playback service; once
 * onServiceConnected stores the service interface, it refreshes the panel, song info and mode
 * icons, starts a background queue load and starts a Handler loop that reschedules itself to move
 * the progress display. Playback state is read and changed through static PlaybackController
 * calls, and many handlers do nothing while musicService is null. The update methods use views and
 * the sliding layout that initViews and setupPanelListener assign, so those two must run before
 * any of them.
 */
package us.syvitro.marine.activities;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.SearchManager;
import android.content.ActivityNotFoundException;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.NinePatchDrawable;
import android.media.AudioManager;
import android.media.MediaExtractor;
import android.media.MediaFormat;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.provider.MediaStore;
import android.provider.Settings;
import android.support.v4.content.ContextCompat;
import android.support.v4.view.ViewPager;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.graphics.Palette;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.PopupMenu;
import android.support.v7.widget.RecyclerView;
import android.util.Log;
import android.view.GestureDetector;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RatingBar;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import com.afollestad.materialdialogs.MaterialDialog;
import com.afollestad.materialdialogs.Theme;
import com.gc.materialdesign.views.Slider;
import com.h6ah4i.android.widget.advrecyclerview.animator.GeneralItemAnimator;
import com.h6ah4i.android.widget.advrecyclerview.animator.SwipeDismissItemAnimator;
import com.h6ah4i.android.widget.advrecyclerview.draggable.RecyclerViewDragDropManager;
import com.h6ah4i.android.widget.advrecyclerview.swipeable.RecyclerViewSwipeManager;
import com.h6ah4i.android.widget.advrecyclerview.touchguard.RecyclerViewTouchActionGuardManager;
import com.h6ah4i.android.widget.advrecyclerview.utils.WrapperAdapterUtils;
import com.musicplayers.musicplayers.R;
import com.readystatesoftware.systembartint.SystemBarTintManager;
import com.sothree.slidinguppanel.SlidingUpPanelLayout;

import java.io.File;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import org.jaudiotagger.audio.AudioFile;
import org.jaudiotagger.audio.AudioFileIO;
import org.jaudiotagger.tag.FieldKey;
import org.jaudiotagger.tag.Tag;

import us.apps.Views.RepeatingImageButton;
import us.syvitro.activities.BaseActivity;
import us.syvitro.gesture.GestureTouchListener;
import us.syvitro.listeners.DataListener;
import us.syvitro.marine.adapter.AlbumArtPagerAdapter;
import us.syvitro.marine.adapter.QueueAdapter;
import us.syvitro.marine.audio.EqualizerStore;
import us.syvitro.marine.cursor.SongIdCursor;
import us.syvitro.marine.dialogs.SleepTimerDialog;
import us.syvitro.marine.fragments.LibraryFragment;
import us.syvitro.marine.fragments.NavigationDrawerFragment;
import us.syvitro.marine.fragments.PersonalizedFragment;
import us.syvitro.marine.image.ImageLoader;
import us.syvitro.marine.model.AlbumArtItem;
import us.syvitro.marine.model.AlbumArtResult;
import us.syvitro.marine.service.CrackService;
import us.syvitro.marine.service.IMusicService;
import us.syvitro.marine.utils.BackgroundUtils;
import us.syvitro.marine.utils.PlaybackController;
import us.syvitro.marine.utils.PlaylistDialogs;
import us.syvitro.marine.utils.ThemeUtils;
import us.syvitro.model.Song;
import us.syvitro.model.TrackInfo;
import us.syvitro.util.ActivityNavigator;
import us.syvitro.util.AppSettings;
import us.syvitro.util.CustomUriBuilder;
import us.syvitro.util.FormatUtils;
import us.syvitro.util.MusicQuery;
import us.syvitro.util.SystemUtils;
import us.syvitro.util.ViewUtils;

/**
 * The activity registers itself as the pager page listener, the click listener, the rating, seek
 * bar and slider listener, the service connection and the drawer callback, so each of those events
 * arrives in a method of this class.
 */
@SuppressLint("InlinedApi")
public class PlayQueueActivity extends BaseMusicActivity implements ServiceConnection, ViewPager.OnPageChangeListener, View.OnClickListener,
        RatingBar.OnRatingBarChangeListener, SeekBar.OnSeekBarChangeListener, Slider.OnValueChangedListener, NavigationDrawerFragment.NavigationDrawerCallbacks {

    /**
     * Message code for the progress loop. scheduleProgressUpdate removes pending messages with
     * this code before it posts, so only one refresh chain is queued at a time.
     */
    private static final int REFRESH = 1;
    public static int audioStream = AudioManager.STREAM_MUSIC;
    /**
     * Holds the last alpha passed to setBackgroundAlpha. It is static, so the value is shared by
     * every instance of the activity rather than kept per screen.
     */
    public static int backgroundAlpha = 0;
    protected NavigationDrawerFragment navigationDrawer;
    protected BroadcastReceiver queueModeReceiver;
    protected SlidingUpPanelLayout slidingLayout;
    protected RecyclerView queueRecycler;
    protected IMusicService musicService;
    protected ImageLoader artworkLoader;
    /**
     * Created with the activity, registered in onCreate for the metadata and play state actions,
     * and unregistered in onDestroy.
     */
    protected PlaybackReceiver playbackReceiver = new PlaybackReceiver();
    ViewPager songPager;
    Slider progressSlider;
    TextView currentTxtDuration;
    QueueAdapter queueAdapter;

    /**
     * The previous ViewPager scroll state; -1 means no state change has been seen yet.
     * onPageScrollStateChanged compares it with the new state to detect a drag that settles.
     */
    private int lastPageState = -1;
    /**
     * True from a DRAGGING to SETTLING transition until the following SETTLING to IDLE. This lets
     * an idle pager change the queue position only after a user swipe, not after a programmatic
     * page change.
     */
    private boolean userSwiping = false;
    private ProgressHandler progressHandler;
    private PlaybackController.PlaybackBinding serviceToken;
    /**
     * The self-reposting task built by scheduleAutoExpand. It removes its own pending posts from
     * uiHandler before deciding whether to post again.
     */
    private Runnable autoExpandRunnable;
    private Handler uiHandler = new Handler();
    /**
     * The playback position captured when a held previous or next button starts repeating. Each
     * later repeat measures its seek offset from this base instead of from the moving current
     * position.
     */
    private long seekBasePosition = 0L;
    /**
     * Whether header and text colors follow the artwork palette. It is re-read from AppSettings in
     * refreshColorMode and applyPaletteColors.
     */
    private boolean useSwatchColors = true;
    /**
     * Set while the user holds the seek bar thumb. updateProgress then returns 500 ms before any
     * blinking or smooth-rate logic runs.
     */
    private boolean seeking = false;
    /**
     * Four action codes read from swipe settings 0 to 3. SwipeGestureListener indexes them by
     * fling direction: 0 is left to right, 1 right to left, 2 top to bottom and 3 bottom to top.
     */
    private int[] gestureActions = new int[4];

    /**
     * The last queue load started. loadQueue checks its status so a second load does not begin
     * while one is still running.
     */
    private QueueLoadTask queueTask;
    private View headerBackground;

    // Panel control buttons
    private ImageButton miniPlayButton;
    private ImageButton playlistButton;
    private TextView titleText;
    private TextView artistText;
    private ImageButton playButton;
    private ImageButton shuffleButton;
    private ImageButton repeatButton;
    private ImageButton playOptionButton;
    private ImageView backArrow;
    private RepeatingImageButton previousButton;
    private RepeatingImageButton nextButton;
    private TextView totalTxtDuration;
    private TextView songCountText;
    private TextView extraInfoText;
    private TextView miniTitleText;
    private RatingBar ratingBar;

    // Mini Player
    private TextView dragTitleText;
    private ImageView miniArtwork;
    private TextView miniArtistText;
    private TextView lyricsText;

    private ScrollView lyricsScroll;
    private View queueContainer;

    private Drawable defaultArtwork;
    private ImageView blurImage;

    private View panelContainer;
    private View miniInfoArea;
    private View dragHandle;

    private RecyclerView.LayoutManager layoutManager;
    /**
     * The queue adapter wrapped first by the drag-drop manager and then by the swipe manager. This
     * outer wrapper is what the RecyclerView holds and what onDestroy releases.
     */
    private RecyclerView.Adapter wrappedAdapter;

    private RecyclerViewDragDropManager dragDropManager;
    private RecyclerViewSwipeManager swipeManager;
    private RecyclerViewTouchActionGuardManager touchGuardManager;

    // Drawables
    private Drawable actionBarDrawable;
    private Drawable statusBarDrawable;

    /**
     * Installed only below API 17 in setupActionBar. When the shared action bar drawable
     * invalidates itself, for example after an alpha change, it is set again as the action bar
     * background so the change shows.
     */
    private Drawable.Callback actionBarCallback = new Drawable.Callback() {
        @Override
        public void invalidateDrawable(final Drawable d) {
            getSupportActionBar().setBackgroundDrawable(d);
        }

        @Override
        public void scheduleDrawable(final Drawable d, final Runnable what, final long when) {
        }

        @Override
        public void unscheduleDrawable(final Drawable d, final Runnable what) {
        }
    };

    /**
     * The status bar counterpart of actionBarCallback. It creates the tint manager on first use if
     * needed, then re-applies the invalidated drawable as the status bar tint.
     */
    private Drawable.Callback statusBarCallback = new Drawable.Callback() {
        @Override
        public void invalidateDrawable(Drawable who) {
            if (statusBarTintManager == null) {
                statusBarTintManager = new SystemBarTintManager(PlayQueueActivity.this);
            }
            statusBarTintManager.setStatusBarTintDrawable(who);
        }

        @Override
        public void scheduleDrawable(Drawable who, Runnable what, long when) {

        }

        @Override
        public void unscheduleDrawable(Drawable who, Runnable what) {

        }
    };

    /**
     * Row listener given to QueueAdapter. Only the option button does anything; long clicks are
     * not consumed and plain item clicks are ignored here.
     */
    private DataListener queueItemListener = new DataListener() {
        @Override
        public void onOptionClick(View v, final Song track, final int position) {
            // Each menu item uses its string resource id as its item id, so
            // PlayQueueItemMenuListener can tell the choices apart by that id.
            PopupMenu popup = new PopupMenu(PlayQueueActivity.this, v);
            popup.getMenu().add(0, R.string.play, 1, R.string.play);
            popup.getMenu().add(0, R.string.add_to_playlist, 1, R.string.add_to_playlist);
            popup.getMenu().add(0, R.string.share, 1, R.string.share);
            popup.getMenu().add(0, R.string.delete, 1, R.string.delete);
            popup.getMenu().add(0, R.string.go_album, 1, R.string.go_album);
            popup.getMenu().add(0, R.string.go_artist, 1, R.string.go_artist);
            popup.getMenu().add(0, R.string.remove, 1, R.string.remove);
            popup.show();
            // The listener receives the row's song and adapter position, so the chosen action
            // applies to that exact queue entry.
            popup.setOnMenuItemClickListener(new PlayQueueItemMenuListener(PlayQueueActivity.this, track, position));
        }

        @Override
        public boolean onItemLongClick(int position) {
            // Returning false leaves the long press unconsumed, so other handlers on the row can
            // still see it.
            return false;
        }

        @Override
        public void onItemClick(View v, int position) {
        }
    };

    @Override
    protected void onStop() {
        super.onStop();
    }

    @Override
    public void onStart() {
        super.onStart();
    }

    public final boolean isDrawerOpen() {
        // Reports false when no drawer fragment has been attached yet by setupNavigationDrawer.
        return navigationDrawer != null && navigationDrawer.isDrawerOpen();
    }

    protected final void closeDrawer() {
        if (navigationDrawer != null) {
            navigationDrawer.closeDrawer();
        }
    }

    /**
     * Refreshes components but does not destroy/recreate the activity to achieve this presently.
     */
    public void refreshTheme(int theme) {
        // Re-tints the player texts, buttons and slider first. The colors pushed in the next lines
        // then match what the screen shows.
        applyAccentTint();
        // Sends the current theme color, with the custom-theme flag taken into account, through
        // PlaybackController under the "theme_color_new" key. The next line sends its palette
        // position under a second key.
        PlaybackController.pushSetting("theme_color_new",
                AppSettings.getInstance(this).getThemeColor(ThemeUtils.isCustomThemeEnabled()));
        PlaybackController.pushSetting("theme_color_position", AppSettings.getInstance(this).getThemeColorPosition());
        getSupportActionBar();
        // Refresh the drawer
        refreshAccentViews();
        // Refresh player view components
        sendBroadcast(new Intent("player.refresh"));
    }

    /**
     * When palette coloring is off, the fixed theme colors are applied straight away. When it is
     * on, the artwork is reloaded so its swatch can recolor the header in applyPaletteColors.
     */
    public final void refreshColorMode() {
        // Set initial background color
        useSwatchColors = AppSettings.getInstance(this).isAlbumArtColorPlayer();
        if (!useSwatchColors){
            applyTextColors();
        } else {
            loadArtwork();
        }
    }

    /**
     * Looks up the MediaStore artist row whose name equals artistName exactly. It returns that
     * row's _id, or 0 when the cursor is null or has no rows; the cursor is closed on both paths.
     */
    public static long getArtistId(Activity context, String artistName){
        Cursor mCursor = context.getContentResolver().query(MediaStore.Audio.Artists.EXTERNAL_CONTENT_URI,
                new String[] {"_id"}, "artist = ?",
                new String[] {artistName}, null);
        long mArtistId = 0;
        if (mCursor != null && mCursor.getCount() != 0) {
            mCursor.moveToFirst();
            mArtistId = mCursor.getLong(mCursor.getColumnIndex("_id"));
            mCursor.close();
            return mArtistId;
        }
        if (mCursor != null) {
            mCursor.close();
        }

        return mArtistId;
    }

    public final void shuffleAll() {
        // Loads every song id into playback with action code 3 and mode 0. PlaybackController
        // interprets these codes.
        PlaybackController.openIds(MusicQuery.getAllSongIds(this), 3, 0);
    }

    private void loadArtwork() {
        // The cache key combines the embedded-art preference with the current album id, artist,
        // album, file path and art URI, so a change in any of them leads to a different image
        // lookup.
        String autoKey = CustomUriBuilder.buildAlbumKey(AppSettings.getInstance(this).isPreferEmbedded(),
                PlaybackController.getAlbumId(),
                PlaybackController.getArtistName(),
                PlaybackController.getAlbumName(),
                PlaybackController.getFilePath(),
                PlaybackController.getAlbumArtUri());

        // The pager is moved to the current queue entry before the load. A cancelled or failed
        // load then still leaves the right page showing.
        showPagerPage(PlaybackController.getQueuePosition());
        // Drops any request still pending for the previous track, so a slow earlier result cannot
        // overwrite the new track's artwork.
        artworkLoader.cancelRequest();
        artworkLoader.loadBitmap(autoKey, new ImageLoader.BitmapLoadListener() {
            @Override
            public void onPrepare() {
                // A placeholder is drawn only when the mini artwork is empty. Otherwise the
                // previous track's image stays up until the new bitmap or the failure path
                // replaces it.
                if (miniArtwork.getDrawable() == null){
                    if (artworkLoader.isPlaceholderEnabled()){
                        try{
                            miniArtwork.setImageDrawable(ImageLoader.placeholderFor(PlaybackController.getTrackName()));
                        } catch (Exception ex){
                            ex.printStackTrace();
                        }
                    } else {
                        miniArtwork.setImageDrawable(defaultArtwork);
                    }
                }
            }

            @Override
            public void onSuccess(Bitmap bitmap, Palette.Swatch swatch) {
                miniArtwork.setImageBitmap(bitmap);
                if (ThemeUtils.isCustomThemeEnabled()) {
                    // Only custom themes show the blurred artwork backdrop; other themes keep the
                    // header colors set by applyPaletteColors.
                    us.syvitro.marine.image.blur.ImageLoader.getInstance().displayBlurred(blurImage, bitmap);
                }

                applyPaletteColors(swatch);

                // The drawer header gets the same bitmap together with an artist key built from
                // the artist id and name, so both views show the same now-playing art.
                if (navigationDrawer != null){
                    String artistName = PlaybackController.getArtistName();
                    String artistKey = CustomUriBuilder.buildArtistKeyById(
                            PlaybackController.getArtistId(),
                            artistName
                    );
                    String trackName = PlaybackController.getTrackName();
                    navigationDrawer.setNowPlaying(bitmap, artistKey,
                            trackName, artistName);
                }
            }

            @Override
            public void onFailed() {
                // Without a bitmap, the drawer is handed only the artist key, track and artist
                // name through setNowPlayingRemote.
                if (navigationDrawer != null){
                    String artistName = PlaybackController.getArtistName();
                    String trackName = PlaybackController.getTrackName();
                    String artistKey = CustomUriBuilder.buildArtistKeyById(
                            PlaybackController.getArtistId(),
                            artistName
                    );
                    navigationDrawer.setNowPlayingRemote(artistKey, trackName, artistName);
                }
                if (artworkLoader.isPlaceholderEnabled()){
                    try{
                        miniArtwork.setImageDrawable(ImageLoader.placeholderFor(PlaybackController.getTrackName()));
                    } catch (NullPointerException ex){
                        ex.printStackTrace();
                    }
                } else {
                    miniArtwork.setImageDrawable(defaultArtwork);
                }

                // Hides the blurred backdrop so it does not keep showing the previous track's art
                // after a failed load.
                if (blurImage.getVisibility() == View.VISIBLE){
                    blurImage.setVisibility(View.INVISIBLE);
                }

                // No swatch is available on failure, so the header and text fall back to the theme
                // colors.
                applyTextColors();
            }
        });
    }

    protected final void applyTextColors() {
        // A custom theme paints only the header with the primary color. Other themes use black on
        // light themes and white on dark ones, and tint the slider and all player texts with the
        // accent color.
        if (ThemeUtils.isCustomThemeEnabled()){
            headerBackground.setBackgroundColor(primaryColor);
        } else {
            int themedColor = isLightTheme() ? getResources().getColor(R.color.black) :
                    getResources().getColor(R.color.white);
            headerBackground.setBackgroundColor(themedColor);
            progressSlider.setBackgroundColor(accentColor);
            currentTxtDuration.setTextColor(accentColor);
            totalTxtDuration.setTextColor(accentColor);
            extraInfoText.setTextColor(accentColor);
            titleText.setTextColor(accentColor);
            artistText.setTextColor(accentColor);
            songCountText.setTextColor(accentColor);
        }
    }

    /**
     * With a non-empty queue, an expanded panel tints the playlist button when the queue view is
     * visible and clears the status bar tint, while a collapsed or hidden panel is shown. An empty
     * queue hides the panel, but only once the service is bound.
     */
    final void updatePanelButtons() {
        if (PlaybackController.getQueueSize() > 0) {
            if (slidingLayout.isPanelExpanded()) {
                if (queueContainer.getVisibility() == View.VISIBLE) {
                    setButtonIcon(playlistButton, R.drawable.btn_playlist, new PorterDuffColorFilter(accentColor,
                            PorterDuff.Mode.MULTIPLY));
                } else {
                    playlistButton.setImageResource(R.drawable.btn_playlist);
                }

                if (statusBarTintManager == null) {
                    statusBarTintManager = new SystemBarTintManager(this);
                }
                statusBarTintManager.setStatusBarAlpha(0f);
            } else {
                showPanel();
            }
        } else {
            if (musicService != null) {
                // The panel is hidden after the next layout pass, and the listener removes itself
                // so the hide runs once rather than on every layout.
                slidingLayout.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
                    @Override
                    public void onGlobalLayout() {
                        hidePanel();
                        ViewTreeObserver obs = slidingLayout.getViewTreeObserver();
                        // removeOnGlobalLayoutListener exists only from API 16. Older releases use
                        // the deprecated removeGlobalOnLayoutListener name.
                        if (SystemUtils.isJellyBean()) {
                            obs.removeOnGlobalLayoutListener(this);
                        } else {
                            obs.removeGlobalOnLayoutListener(this);
                        }
                    }
                });
            }
        }
    }

    protected final void showPanel() {
        // Both the sliding panel and its content container must be shown. hidePanel sets the
        // container to GONE, and showing only the panel would leave it empty.
        slidingLayout.showPanel();
        panelContainer.setVisibility(View.VISIBLE);
    }

    private void hidePanel() {
        // hidePanel is skipped on a null or already hidden layout. The container is still set to
        // GONE in every case.
        if (slidingLayout != null && !slidingLayout.isPanelHidden()) {
            slidingLayout.hidePanel();
        }
        
        panelContainer.setVisibility(View.GONE);
    }

    final void updateSongInfo() {
        // Nothing is refreshed while the queue is empty, so the views keep their last contents.
        if (PlaybackController.getQueueSize() > 0) {
            String trackName = PlaybackController.getTrackName();
            // Song Info Panel
            String totalTime = FormatUtils.formatDuration(PlaybackController.getDuration());
            // The slider maximum is the track duration as returned by getDuration, so slider
            // values, getPosition and seekTo all share one scale.
            progressSlider.setMax(PlaybackController.getDuration());
            // With a leading slash the two labels read as one. For example, a 3:45 track shows
            // "/3:45" next to the current time.
            totalTime = "/" + totalTime;
            totalTxtDuration.setText(totalTime);
            updateTrackCount();

            // Show audio info when toggled on
            if (extraInfoText.getVisibility() == View.VISIBLE) {
                showAudioInfo();
            }

            titleText.setText(trackName);
            // The stars come from the song file's own rating tag through readRating, not from the
            // media database.
            ratingBar.setRating(readRating());

            String artistName = PlaybackController.getArtistName();
            artistText.setText(artistName);

            // Song info in mini player
            miniTitleText.setText(trackName);
            miniArtistText.setText(artistName);

            // Hide lyrics if present
            lyricsScroll.setVisibility(View.INVISIBLE);

            // Show album art
            loadArtwork();

            // Update play/pause icons
            updatePlayIcons();

            // With the "launch_player_view" setting on, a track change while playing opens the
            // full player automatically.
            if (AppSettings.getInstance(this).getBoolean2("launch_player_view", false)) {
                if (slidingLayout != null && !slidingLayout.isPanelExpanded() && PlaybackController.isPlaying()) {
                    slidingLayout.expandPanel();
                }
            }
            
            // Update current play queue item
            if (queueAdapter != null) {
                // Lets the adapter re-draw the rows on screen so the marking of the current queue
                // entry follows the new track.
                queueAdapter.refreshVisibleItems(this, queueRecycler);
            }
        }
    }

    @Override
    public void onPageScrolled(int i, float v, int i2) {
    }

    @Override
    public void onPageSelected(int i) {
    }

    @Override
    public void onPageScrollStateChanged(int state) {
        switch (state) {
            case ViewPager.SCROLL_STATE_IDLE:
                // When the pager comes to rest on a page that differs from the playing entry, the
                // queue jumps there only if a user swipe caused the move.
                if (PlaybackController.getQueuePosition() != songPager.getCurrentItem()) {
                    if (userSwiping) {
                        PlaybackController.setQueuePosition(songPager.getCurrentItem());
                    }
                }
                break;
        }

        // The flag is updated after the switch above. At the SETTLING to IDLE transition it is
        // therefore still true while the idle case runs, and is cleared right afterwards.
        if (lastPageState == ViewPager.SCROLL_STATE_DRAGGING
                && state == ViewPager.SCROLL_STATE_SETTLING) {
            userSwiping = true;
        } else if (lastPageState == ViewPager.SCROLL_STATE_SETTLING
                && state == ViewPager.SCROLL_STATE_IDLE) {
            userSwiping = false;
        }

        lastPageState = state;
    }

    private void scheduleProgressUpdate(long delayMillis) {
        // The message is obtained before removeMessages and then sent, which replaces any pending
        // refresh rather than adding a second one.
        Message msg = progressHandler.obtainMessage(REFRESH);
        progressHandler.removeMessages(REFRESH);
        progressHandler.sendMessageDelayed(msg, delayMillis);
    }

    /**
     * Keeps only a weak reference to the activity, so a queued refresh message does not hold a
     * destroyed activity in memory.
     */
    private static final class ProgressHandler extends Handler {
        private final WeakReference<PlayQueueActivity> activityRef;

        public ProgressHandler(PlayQueueActivity activity) {
            activityRef = new WeakReference<>(activity);
        }

        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case REFRESH:
                    // Each refresh runs updateProgress and uses its return value as the delay of
                    // the next refresh, so the loop keeps itself going for as long as messages are
                    // processed.
                    activityRef.get().scheduleProgressUpdate(activityRef.get().updateProgress());
                    break;
                default:
                    break;
            }
        }
    }

    /**
     * Updates the current time and the progress bar.
     *
     * @return The delay in milliseconds until the next update
     */
    public final long updateProgress() {
        long position = 0;

        if (musicService != null) {
            try {
                position = PlaybackController.getPosition();
                // A negative position or a zero duration takes the else branch and shows
                // placeholder text instead of a time.
                if (position >= 0 && PlaybackController.getDuration() > 0) {
                    currentTxtDuration.setText(MusicQuery.formatDuration(
                            this, position / 1000));
                    // The slider takes a fresh getPosition reading rather than the value captured
                    // above, so it may differ from the text by the time between the two calls.
                    progressSlider.setValue((PlaybackController.getPosition()));

                    if (seeking) {
                        return 500;
                    }

                    // While paused, the current time label blinks by switching visibility on every
                    // 500 ms refresh. Playing again makes it visible at once in the branch below.
                    if (!PlaybackController.isPlaying()) {
                        int visibility = currentTxtDuration.getVisibility();
                        // Blink the current time
                        currentTxtDuration.setVisibility(visibility != View.INVISIBLE ?
                                View.INVISIBLE : View.VISIBLE);
                        return 500;
                    } else if (currentTxtDuration.getVisibility() != View.VISIBLE) {
                        currentTxtDuration.setVisibility(View.VISIBLE);
                    }
                } else {
                    // Without a valid position or duration, the label shows dashes and the slider
                    // value is set to 1000.
                    currentTxtDuration.setText("--:--");
                    progressSlider.setValue(1000);
                }

                // The time left until the next whole second. For example, at 12,345 ms this is
                // 1000 - 345 = 655 ms, so the time label updates right as the second changes.
                long remaining = 1000 - (position % 1000);
                int width = progressSlider.getWidth();
                // Before the slider has been laid out its width is 0. A width of 320 is then
                // assumed so the division below has a nonzero divisor.
                if (width == 0) {
                    width = 320;
                }
                // The time one slider pixel represents. For example, a 200,000 ms track on a 500
                // px slider gives 400 ms.
                long smoothRefreshTime = PlaybackController.getDuration() / width;

                // The shorter of the two delays wins. With 655 ms remaining, 400 ms is returned; a
                // 1,000,000 ms track would give 2000 ms, so 655 ms is returned to keep the seconds
                // accurate.
                if (smoothRefreshTime > remaining) {
                    return remaining;
                }

                // The delay has a floor of 20 ms, so very short tracks or very wide sliders do not
                // refresh faster than that.
                if (smoothRefreshTime < 20) {
                    return 20;
                }

                return smoothRefreshTime;
            } catch (Exception e) {
                // Any failure while reading the position falls back to a 500 ms retry instead of
                // ending the loop.
                return 500;
            }
        }

        // While the service is unbound nothing is drawn, but the loop continues at 500 ms so it
        // picks up once a connection arrives.
        return 500;
    }

    private void seekToPosition(int position) {
        PlaybackController.seekTo(position);
        // Refreshes the time display right away on the UI thread, without waiting for the next
        // scheduled tick.
        runOnUiThread(new PlayQueueProgressUpdater(this));
    }

    @Override
    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
        // Only user-made changes seek. Programmatic updates of the bar do not feed back into
        // playback.
        if (fromUser) {
            if (musicService != null) {
                seekToPosition(progress);
            }
        }
    }

    @Override
    public void onStartTrackingTouch(SeekBar seekBar) {
        seeking = true;
        // The label may have been hidden by the pause blink, so it is made visible for the whole
        // drag.
        currentTxtDuration.setVisibility(View.VISIBLE);
    }

    @Override
    public void onStopTrackingTouch(SeekBar seekBar) {
        seeking = false;
    }

    /**
     * Repeats from the held previous button go to seekBackward, passing on the repeat count and
     * how long the button has been held.
     */
    private final RepeatingImageButton.RepeatListener rewindListener = new RepeatingImageButton.RepeatListener() {
        @Override
        public void onRepeat(long duration, int repeatedCount) {
            seekBackward(repeatedCount, duration);
        }
    };

    /**
     * The offset of the last seek actually sent. seekBackward and seekForward compare against it
     * to limit how often seeks are issued.
     */
    private long seekLastOffset;
    /**
     * A repeat count of 0 marks the start of a hold, so the current position is captured as the
     * base. Later repeats seek back from that base by an offset that grows the longer the button
     * is held.
     */
    private void seekBackward(int repeatCount, long repeatedDuration) {
        if (musicService == null) {
            return;
        }

        if (repeatCount == 0) {
            seekBasePosition = PlaybackController.getPosition();
            seekLastOffset = 0;
        } else {
            long offset;
            // For the first 5 seconds held, the offset grows ten times as fast as the hold: 3,000
            // ms held gives 30,000 ms. Beyond that it grows 40 times as fast: 8,000 ms held gives
            // 50,000 + 3,000 * 40 = 170,000 ms.
            if (repeatedDuration < 5000) {
                offset = 10 * repeatedDuration;
            } else {
                offset = 50000 + (repeatedDuration - 5000) * 40;
            }

            long pos = seekBasePosition - offset;
            // Seeking past the start moves to the previous track. Its duration is added to both
            // the base and the target, so the seek lands that far back from the end of the
            // previous track.
            if (pos < 0) {
                PlaybackController.previous();
                long duration = PlaybackController.getDuration();
                seekBasePosition += duration;
                pos += duration;
            }

            // A seek is sent only when the offset has grown by more than 250 ms since the last
            // one, or when the repeat count is negative. Short steps between repeats are merged
            // into the next seek.
            if (offset - seekLastOffset > 250 || repeatCount < 0) {
                PlaybackController.seekTo((int) pos);
                seekLastOffset = offset;
            }

            // Redraws the time and slider at once rather than waiting for the scheduled tick.
            updateProgress();
        }
    }

    private final RepeatingImageButton.RepeatListener forwardListener = new RepeatingImageButton.RepeatListener() {
        @Override
        public void onRepeat(long duration, int repeatedCount) {
            seekForward(repeatedCount, duration);
        }
    };

    /**
     * Mirrors seekBackward with the same offset growth, adding the offset to the base instead of
     * subtracting it.
     */
    private void seekForward(int repeatCount, long repeatedDuration) {
        if (musicService == null) {
            return;
        }
        if (repeatCount == 0) {
            seekBasePosition = PlaybackController.getPosition();
            seekLastOffset = 0;
        } else {
            long offset;
            if (repeatedDuration < 5000) {
                offset = 10 * repeatedDuration;
            } else {
                offset = 50000 + (repeatedDuration - 5000) * 40;
            }

            long pos = seekBasePosition + offset;
            long duration = PlaybackController.getDuration();
            // Reaching or passing the end moves to the next track. The current duration is taken
            // off the base and the target, so the seek continues into the new track by the
            // overshoot.
            if (pos >= duration) {
                PlaybackController.next();
                seekBasePosition -= duration;
                pos -= duration;
            }

            if (offset - seekLastOffset > 250 || repeatCount < 0) {
                PlaybackController.seekTo((int) pos);
                seekLastOffset = offset;
            }

            updateProgress();
        }
    }

    /**
     * Plays the queue item shown by the given view
     */
    final void playQueueItem(View view) {
        // RecyclerView reports -1 for a view that is not bound to an adapter position, and such a
        // view leaves the queue position unchanged.
        int position = queueRecycler.getChildAdapterPosition(view);
        if (position != -1) {
            PlaybackController.setQueuePosition(position);
        }
    }

    private void updateRepeatIcon(int mode) {
        // Mode 0 shows the plain themed icon without a tint. Mode 1 shows the repeat icon and mode
        // 2 the repeat-one icon, both tinted with the accent color. Any other value leaves the
        // icon as it is.
        switch (mode) {
            case 0:
                setThemedIcon(repeatButton, R.drawable.btn_repeat_dark, R.drawable.btn_repeat_light);
                break;
            case 1:
                setButtonIcon(repeatButton, R.drawable.btn_repeat_light,
                        new PorterDuffColorFilter(accentColor, PorterDuff.Mode.MULTIPLY));
                break;
            case 2:
                setButtonIcon(repeatButton, R.drawable.btn_repeat_one_light,
                        new PorterDuffColorFilter(accentColor, PorterDuff.Mode.MULTIPLY));
                break;
        }
    }

    public final void loadQueue() {
        if (musicService != null) {
            // A new load starts only when no previous load is still running. A refresh asked for
            // during a running load is dropped, not queued.
            if (queueTask == null || AsyncTask.Status.RUNNING != queueTask.getStatus()) {
                queueTask = new QueueLoadTask(this);
                // From Honeycomb on, the task runs on the thread pool executor, so it does not
                // wait behind other AsyncTasks on the serial executor.
                if (SystemUtils.isHoneycomb()) {
                    queueTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                } else {
                    queueTask.execute();
                }
            }
        }
    }

    public final void updateShuffleIcon(int mode) {
        // Mode 0 shows the themed untinted shuffle icon and mode 1 the accent-tinted one. Other
        // values leave the icon unchanged.
        switch (mode) {
            case 0:
                setThemedIcon(shuffleButton, R.drawable.btn_shuffle_dark, R.drawable.btn_shuffle_light);
                break;
            case 1:
                setButtonIcon(shuffleButton, R.drawable.btn_shuffle_light,
                        new PorterDuffColorFilter(accentColor, PorterDuff.Mode.MULTIPLY));
                break;
        }
    }

    public final void setBackgroundAlpha(int alpha) {
        // Both drawables need setupActionBar to have run first. An alpha of 0 leaves the bars
        // transparent and 255 fully tinted.
        actionBarDrawable.setAlpha(alpha);
        statusBarDrawable.setAlpha(alpha);

        PlayQueueActivity.backgroundAlpha = alpha;
    }

    public final void setupActionBar(ActionBar actionBar) {
        actionBar.setDisplayHomeAsUpEnabled(true);
        actionBar.setHomeButtonEnabled(true);

        if (statusBarTintManager == null) {
            statusBarTintManager = new SystemBarTintManager(this);
        }

        // Two separate drawables are loaded from the same resource. The action bar and the status
        // bar can then be tinted and faded through separate objects.
        actionBarDrawable = getResources().getDrawable(R.drawable.ab_background);
        statusBarDrawable = getResources().getDrawable(R.drawable.ab_background);

        // Custom themes tint the bars with the accent color, and other themes with the primary
        // color.
        int tintColor = ThemeUtils.isCustomThemeEnabled() ? BaseActivity.accentColor : BaseActivity.primaryColor;
        PorterDuffColorFilter colorFilter = new PorterDuffColorFilter(tintColor, PorterDuff.Mode.MULTIPLY);
        actionBarDrawable.setColorFilter(colorFilter);
        statusBarDrawable.setColorFilter(colorFilter);

        // The invalidate callbacks are installed only below API 17. On newer releases the alpha
        // changes reach the bars without them.
        if (Build.VERSION.SDK_INT < 17) {
            actionBarDrawable.setCallback(actionBarCallback);
            statusBarDrawable.setCallback(statusBarCallback);
        }

        // Both bars start fully transparent. setBackgroundAlpha later fades them in.
        actionBarDrawable.setAlpha(0);
        statusBarDrawable.setAlpha(0);

        actionBar.setBackgroundDrawable(actionBarDrawable);

        AppSettings.getInstance(this);
        SystemUtils.isKitKat();
        statusBarTintManager.setStatusBarTintEnabled(true);
        statusBarTintManager.setStatusBarTintDrawable(statusBarDrawable);
    }

    @Override
    public void onServiceConnected(final ComponentName name, final IBinder service) {
        Log.d("PlayQueueActivity", "MusicUtilsServiceConnection: Service connected");
        musicService = IMusicService.MusicServiceStub.asInterface(service);
        // Trigger a UI update
        updatePanelButtons();
        updateSongInfo();
        updateShuffleIcon(PlaybackController.getShuffleMode());
        updateRepeatIcon(PlaybackController.getRepeatMode());
        loadQueue();
        // A 1 ms delay starts the progress loop almost at once. From then on, each step chooses
        // its own next delay.
        scheduleProgressUpdate(1);
    }

    @Override
    public void onServiceDisconnected(final ComponentName name) {
        Log.d("PlayQueueActivity", "MusicUtilsServiceConnection: Service disconnected");
        // Clearing the reference makes the click, seek and popup handlers do nothing until a new
        // connection arrives.
        musicService = null;
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
    }

    public void showActionBarTitle() {
        ActionBar mActionBar = getSupportActionBar();
        // Does nothing when the activity has no support action bar.
        if (mActionBar != null){
            mActionBar.setDisplayShowTitleEnabled(true);
        }
    }

    @SuppressLint("ClickableViewAccessibility")
    public final void initViews() {
        // The default artwork is loaded here so that loadArtwork has a fallback drawable ready
        // when placeholders are turned off.
        defaultArtwork = ContextCompat.getDrawable(this, R.drawable.default_artwork_small);
        // Three text fields
        titleText = (TextView) findViewById(R.id.songTitle);
        currentTxtDuration = (TextView) findViewById(R.id.songCurrentDuration);
        totalTxtDuration = (TextView) findViewById(R.id.songTotalDuration);
        songCountText = (TextView) findViewById(R.id.total_song_count);
        extraInfoText = (TextView) findViewById(R.id.txt_extra_info);
        // This must come after extraInfoText is found, because it sets that view's visibility from
        // the settings.
        updateExtraInfoVisibility();
        miniTitleText = (TextView) findViewById(R.id.mini_songTitle);
        dragTitleText = (TextView) findViewById(R.id.asongTitle);
        lyricsText = (TextView) findViewById(R.id.lyrics);
        lyricsScroll = (ScrollView) findViewById(R.id.lyrics_scroll);
        queueRecycler = (RecyclerView) findViewById(R.id.play_queue);
        dragHandle = findViewById(R.id.drag);

        // Playback buttons
        repeatButton = (ImageButton) findViewById(R.id.btnRepeat);
        shuffleButton = (ImageButton) findViewById(R.id.btnShuffle);
        playButton = (ImageButton) findViewById(R.id.btnPlay);
        playlistButton = (ImageButton) findViewById(R.id.btnPlaylist);
        miniPlayButton = (ImageButton) findViewById(R.id.mini_btnPlay);
        // Set background ripple on buttons
        ViewUtils.setButtonBackground(shuffleButton, SystemUtils.createRippleBackground(ContextCompat.getColor(this, R.color.transparent_40)));
        ViewUtils.setButtonBackground(repeatButton, SystemUtils.createRippleBackground(ContextCompat.getColor(this, R.color.transparent_40)));
        ViewUtils.setButtonBackground(miniPlayButton, SystemUtils.createRippleBackground(ContextCompat.getColor(this, R.color.transparent_40)));

        songPager = (ViewPager) findViewById(R.id.songimage);
        // The pager starts with an empty adapter. QueueLoadTask can then update that adapter in
        // place through setAlbumArts instead of creating a new one.
        songPager.setAdapter(new AlbumArtPagerAdapter(this, new ArrayList<AlbumArtItem>(0)));
        songPager.addOnPageChangeListener(this);
        blurImage = (ImageView) findViewById(R.id.blurimage);
        panelContainer = findViewById(R.id.bg);
        miniInfoArea = findViewById(R.id.drag1);
        headerBackground = findViewById(R.id.player_header_bg);
        playOptionButton = (ImageButton) findViewById(R.id.playoption);

        backArrow = (ImageView) findViewById(R.id.back_arrow);
        artistText = (TextView) findViewById(R.id.curr_artist);
        miniArtwork = (ImageView) findViewById(R.id.mini_curr_icon);
        ratingBar = (RatingBar) findViewById(R.id.songrating);
        miniArtistText = (TextView) findViewById(R.id.mini_curr_artist);
        queueContainer = findViewById(R.id.playqueue_not_empty);

        previousButton = (RepeatingImageButton) findViewById(R.id.btnPrevious);
        nextButton = (RepeatingImageButton) findViewById(R.id.btnNext);
        progressSlider = (Slider) findViewById(R.id.songProgressBar);

        // Compensate the Status bar height
        LinearLayout toolbarLp = (LinearLayout) findViewById(R.id.title);
        try{
            // From KitKat on, the title row gets a top margin equal to the status bar height. On
            // older releases the margin is reset to zero.
            if (SystemUtils.isKitKat()) {
                if (toolbarLp.getLayoutParams() instanceof ViewGroup.MarginLayoutParams) {
                    ((ViewGroup.MarginLayoutParams) toolbarLp.getLayoutParams()).setMargins(0, SystemUtils.getStatusBarHeight(this), 0, 0);
                    toolbarLp.requestLayout();
                }
            } else {
                if (toolbarLp.getLayoutParams() instanceof ViewGroup.MarginLayoutParams) {
                    ((ViewGroup.MarginLayoutParams) toolbarLp.getLayoutParams()).setMargins(0, 0, 0, 0);
                    toolbarLp.requestLayout();
                }
            }
        } catch (Exception ex){
            ex.printStackTrace();
        }

        // Holding the previous or next button sends repeats to the seek listeners, while a plain
        // tap still reaches onClick through the click listeners set below.
        previousButton.setRepeatListener(rewindListener);
        nextButton.setRepeatListener(forwardListener);

        progressSlider.setOnValueChangedListener(this);

        miniPlayButton.setOnClickListener(this);
        playOptionButton.setOnClickListener(this);
        backArrow.setOnClickListener(this);

        // QueueScrollListener receives the activity, and the anonymous listener added next handles
        // the status bar fade on direction changes.
        queueRecycler.addOnScrollListener(new QueueScrollListener(this));
        queueRecycler.addOnScrollListener(new RecyclerView.OnScrollListener() {
            private int lastDirection = -1;
            private int direction = -1;

            @Override
            public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
                switch (newState) {
                    case RecyclerView.SCROLL_STATE_IDLE:
                        lastDirection = direction;
                        break;
                    case RecyclerView.SCROLL_STATE_DRAGGING:
                    case RecyclerView.SCROLL_STATE_SETTLING:
                        lastDirection = direction;

                        break;
                }
            }

            @Override
            public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                // Direction is 1 when scrolling down and 0 when scrolling up; lastDirection is -1 until
                // the first scroll. On a change of direction the status bar becomes transparent
                // when scrolling up and opaque (255) when scrolling down.
                direction = dy > 0 ? 1 : 0;

                if (lastDirection != -1 && lastDirection != direction) {
                    // changed direction
                    if (direction == 0) {
                        if (statusBarTintManager == null) {
                            statusBarTintManager = new SystemBarTintManager(PlayQueueActivity.this);
                        }

                        statusBarTintManager.setStatusBarAlpha(0f);
                    } else {
                        statusBarTintManager.setStatusBarAlpha(255);
                    }
                } else if (lastDirection == -1) {
                    lastDirection = direction;
                }
            }
        });

        previousButton.setOnClickListener(this);
        nextButton.setOnClickListener(this);
        playButton.setOnClickListener(this);
        playlistButton.setOnClickListener(this);
        repeatButton.setOnClickListener(this);
        shuffleButton.setOnClickListener(this);

        ratingBar.setOnRatingBarChangeListener(this);
        // Set up the play queue
        layoutManager = new LinearLayoutManager(this);

        // The guard intercepts vertical scrolling while a swipe or drag animation is running, so a
        // scroll cannot start in the middle of one.
        touchGuardManager = new RecyclerViewTouchActionGuardManager();
        touchGuardManager.setInterceptVerticalScrollingWhileAnimationRunning(true);
        touchGuardManager.setEnabled(true);

        dragDropManager = new RecyclerViewDragDropManager();
        // The nine-patch is drawn as the shadow under a row while it is being dragged.
        dragDropManager.setDraggingItemShadowDrawable(
                (NinePatchDrawable) getResources().getDrawable(R.drawable.material_shadow_z3));

        swipeManager = new RecyclerViewSwipeManager();

        // The adapter starts empty. QueueLoadTask fills it with setItems once the service is bound
        // and the queue has been read.
        queueAdapter = new QueueAdapter(this, new ArrayList<Song>(), queueItemListener);
        // PlayQueueItemListener receives the activity to act on swipe and drag results.
        queueAdapter.setOnItemActionListener(new PlayQueueItemListener(this));

        // The order of wrapping matters: the drag-drop wrapper sits inside and the swipe wrapper
        // outside, and that outer adapter is the one handed to the RecyclerView.
        wrappedAdapter = dragDropManager.createWrappedAdapter(queueAdapter);
        wrappedAdapter = swipeManager.createWrappedAdapter(wrappedAdapter);   // wrap for swiping

        // Change animations are disabled
        final GeneralItemAnimator animator = new SwipeDismissItemAnimator();
        animator.setSupportsChangeAnimations(false);

        queueRecycler.setLayoutManager(layoutManager);
        queueRecycler.setAdapter(wrappedAdapter);  // requires *wrapped* adapter
        queueRecycler.setItemAnimator(animator);

        // The three managers are attached only after the layout manager, wrapped adapter and
        // animator are set on the recycler.
        touchGuardManager.attachRecyclerView(queueRecycler);
        swipeManager.attachRecyclerView(queueRecycler);
        dragDropManager.attachRecyclerView(queueRecycler);

        // Colors and gesture settings are applied once the views exist, because both methods touch
        // the fields found above.
        applyAccentTint();
        loadGestureActions();

        final GestureDetector gestureDetector = new GestureDetector(this, new SwipeGestureListener());
        // Flings on the expanded panel go to SwipeGestureListener, which looks the direction up in
        // gestureActions.
        panelContainer.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                return gestureDetector.onTouchEvent(event);
            }
        });
        miniInfoArea.setOnClickListener(this);
        // On the mini player, a tap runs the click listener, which expands the panel through
        // onClick. A swipe up expands directly, a swipe left goes to the previous track and a
        // swipe right to the next one.
        miniInfoArea.setOnTouchListener(new GestureTouchListener(this) {
            @Override
            public void onSingleTap() {
                super.onSingleTap();
                miniInfoArea.performClick();
            }

            @Override
            public void onSwipeUp() {
                super.onSwipeUp();
                expandPanel();
            }

            @Override
            public void onSwipeLeft() {
                super.onSwipeLeft();
                PlaybackController.previous();
            }

            @Override
            public void onSwipeRight() {
                super.onSwipeRight();
                PlaybackController.next();
            }
        });

        // The hardware volume keys control the music stream while this activity is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
    }

    /**
     * Update audio info
     */
    protected final void showAudioInfo() {
        MediaExtractor extractor = new MediaExtractor();
        try {
            String sampleRateTxt;
            String bitrateTxt;
            // Without a file path nothing is read, and the text keeps whatever it showed before.
            String path = PlaybackController.getFilePath();
            if (path != null) {
                extractor.setDataSource(path);
                // Only the first track in the file is read for its bit rate and sample rate, which
                // are shown as frequency and bit rate text separated by a space.
                MediaFormat format = extractor.getTrackFormat(0);
                int bitrate = format.getInteger(MediaFormat.KEY_BIT_RATE);
                int sampleRate = format.getInteger(MediaFormat.KEY_SAMPLE_RATE);
                sampleRateTxt = FormatUtils.formatFrequency(sampleRate);
                bitrateTxt = FormatUtils.formatBitrate(bitrate);
                extraInfoText.setText(sampleRateTxt + " " + bitrateTxt);
            }
        } catch (NoSuchMethodError | Exception ex) {
            ex.printStackTrace();
            extraInfoText.setText("");
        } catch (Throwable ex) {
            ex.printStackTrace();
            extraInfoText.setText("");
        } finally {
            // The extractor is released in the finally block, so its native resources are freed on
            // both the success and the failure paths.
            extractor.release();
        }
    }

    protected final void updateTrackCount() {
        int queueSize = PlaybackController.getQueueSize();
        // The queue position is 0-based, so a non-empty queue shows it plus one. For example,
        // position 4 of 10 displays "5/10"; an empty queue shows the raw position over 0.
        if (queueSize == 0){
            String trackCountStr = PlaybackController.getQueuePosition() + "/" + queueSize;
            songCountText.setText(trackCountStr);
        } else {
            String trackCountStr = PlaybackController.getQueuePosition() + 1 + "/" + queueSize;
            songCountText.setText(trackCountStr);
        }

    }

    protected final void updateExtraInfoVisibility() {
        AppSettings settings = AppSettings.getInstance(this);
        // The line shows only when both checks pass: the pro version flag and the
        // "show_extra_info" setting, which defaults to true.
        boolean showExtra = settings.isProVersion() && settings.getBoolean2("show_extra_info", true);
        if (showExtra) {
            extraInfoText.setVisibility(View.VISIBLE);
        } else {
            extraInfoText.setVisibility(View.GONE);
        }
    }

    public final void deleteSelectedSongs(int checkedItemsCount, List<Song> selectedItems) {
        // A count of zero only shows a toast. A null id array from the lookup also deletes
        // nothing.
        if (checkedItemsCount == 0) {
            SystemUtils.showToast(this, "Please select atLeast one Song", Toast.LENGTH_LONG);
        } else {
            long[] songs = MusicQuery.getSongIdsFromSelected(
                    this, selectedItems);
            if (songs != null) {
                PlaybackController.deleteSongs(this, songs);
            }
        }
    }

    public final void addSongsToPlaylist(List<Song> selectedItems) {
        // The selected songs are turned into ids, and the add-to-playlist dialog gets all of them
        // at once.
        long[] selected =
                MusicQuery.getSongIdsFromSelected(this, selectedItems);
        PlaylistDialogs.showAddDialog(this, selected);
    }

    public final void queueSelectedSongs(int checkedItemsCount, List<Song> selectedItems,
                                 int mode, int queueAction) {
        if (checkedItemsCount == 0) {
            SystemUtils.showToast(this, "Please select atLeast one Album", Toast.LENGTH_LONG);
        } else {
            long[] songs = MusicQuery.getSongIdsFromSelected(
                    this, selectedItems);
            if (songs != null) {
                PlaybackController.openIds(songs, queueAction, mode);
            }
        }
    }

    public final void deleteSelectedAlbums(int checkedCount, List<TrackInfo> albumlist) {
        // Album deletion expands each selected album into its song ids and deletes those songs.
        if (checkedCount == 0) {
            SystemUtils.showToast(this, getString(R.string.select_one_album), Toast.LENGTH_LONG);
        } else {
            long[] albumSongs = MusicQuery.getAlbumSongIdsFromList(
                    this, albumlist);
            if (albumSongs != null){
                PlaybackController.deleteSongs(this, albumSongs);
            }
        }
    }

    public final void addAlbumsToPlaylist(List<TrackInfo> selectedItems) {
        long[] selected =
                MusicQuery.getAlbumSongIdsFromList(this, selectedItems);
        PlaylistDialogs.showAddDialog(this, selected);
    }

    public final void queueSelectedAlbums(int checkedCount, List<TrackInfo> albumlist,
                                      int mode, int queueAction) {
        if (checkedCount == 0) {
            SystemUtils.showToast(this, getString(R.string.select_one_album), Toast.LENGTH_LONG);
        } else {
            long[] albumarray = MusicQuery.getAlbumSongIdsFromList(
                    this, albumlist);
            if (albumarray != null) {
                PlaybackController.openIds(albumarray, queueAction, mode);
            }
        }
    }

    public final void applyPrimaryQueueAction(int position) {
        // Swipe setting 4 holds the action for the primary swipe on a queue row.
        applyQueueAction(
                AppSettings.getInstance(this).getSwipeMode(4),
                position);
    }

    private void applyQueueAction(int action, int position) {
        // Action 0 removes the row, 1 moves it right after the playing entry, 2 opens its artist
        // and 3 moves it to the end. The adapter and the pager are changed in the same way each
        // time so their indices stay aligned.
        switch (action) {
            case 0:
                // Remove the item
                queueAdapter.deleteItem(position);
                ((AlbumArtPagerAdapter) songPager.getAdapter()).removeItem(position);
                // Close the player view if no tracks remain
                if (queueAdapter.getItemCount() == 0) {
                    // Removing the last entry restarts the progress loop, hides the panel, clears
                    // the drawer's now-playing header and stops playback.
                    scheduleProgressUpdate(1);
                    hidePanel();
                    if (navigationDrawer != null){
                        navigationDrawer.clearNowPlaying();
                    }
                    PlaybackController.stopPlayback();
                } else {
                    updateTrackCount();
                }
                break;
            case 1:
                // Move the item next to the one currently playing
                int currPos = PlaybackController.getQueuePosition();
                if (position != currPos) {
                    // The target depends on which side of the playing entry the row is on. From 5
                    // with the current at 2, the row goes to 3. From 1 with the current at 4, it
                    // goes to 4: the current entry shifts down to 3, and the moved row ends up
                    // right after it.
                    int adjustedPos = position > currPos ?
                            currPos + 1 : currPos;
                    queueAdapter.moveItem(
                            queueAdapter.getItem(position),
                            position, adjustedPos);
                    ((AlbumArtPagerAdapter) songPager.getAdapter())
                            .moveItem(position, adjustedPos);
                    // The pager jumps to the index returned by moveQueueItem.
                    showPagerPage(PlaybackController.moveQueueItem(position,
                            adjustedPos));
                }
                break;
            case 2:
                // The row is redrawn first, which returns a swiped row to its place before the
                // artist screen opens.
                queueAdapter.notifyItemChanged(position);
                goToArtist(queueAdapter.getItem(position));
                break;
            case 3:
                // Move the item to the end of the queue
                if (position != PlaybackController.getQueuePosition()) {
                    // The last index comes from the service's queue size, not the adapter's item
                    // count.
                    int lastPosition = PlaybackController.getQueueSize() - 1;
                    queueAdapter.moveItem(
                            queueAdapter.getItem(position),
                            position, lastPosition);
                    ((AlbumArtPagerAdapter) songPager.getAdapter())
                            .moveItem(position, lastPosition);
                    showPagerPage(PlaybackController.moveQueueItem(
                            position, lastPosition));
                }
                break;
        }
    }

    public final void applySecondaryQueueAction(int position) {
        // Swipe setting 5 holds the action for the secondary swipe on a queue row.
        applyQueueAction(
                AppSettings.getInstance(this).getSwipeMode(5),
                position);
    }

    /**
     * Sets up gesture controls for the player
     */
    protected final void loadGestureActions() {
        // Swipe settings 0 to 3 fill the fling slots in order: left to right, right to left, top
        // to bottom and bottom to top.
        gestureActions[0] =
                AppSettings.getInstance(this).getSwipeMode(0);
        gestureActions[1] =
                AppSettings.getInstance(this).getSwipeMode(1);
        gestureActions[2] =
                AppSettings.getInstance(this).getSwipeMode(2);
        gestureActions[3] =
                AppSettings.getInstance(this).getSwipeMode(3);
    }

    public final void applyAccentTint() {
        // Without a custom theme, the player texts take the accent color. With one, they turn
        // white over a translucent black header so they stay readable on the blurred art.
        if (!ThemeUtils.isCustomThemeEnabled()) {
            // Text fields
            currentTxtDuration.setTextColor(accentColor);
            totalTxtDuration.setTextColor(accentColor);
            extraInfoText.setTextColor(accentColor);
            titleText.setTextColor(accentColor);
            artistText.setTextColor(accentColor);
            dragTitleText.setTextColor(accentColor);
            songCountText.setTextColor(accentColor);
        } else {
            headerBackground.setBackgroundColor(ContextCompat.getColor(this,
                    R.color.transparent_black));
            currentTxtDuration.setTextColor(Color.WHITE);
            totalTxtDuration.setTextColor(Color.WHITE);
            extraInfoText.setTextColor(Color.WHITE);
            titleText.setTextColor(Color.WHITE);
            artistText.setTextColor(Color.WHITE);
            dragTitleText.setTextColor(Color.WHITE);
            songCountText.setTextColor(Color.WHITE);
        }

        applyDragTint();
        // Other colors
        miniTitleText.setTextColor(Color.WHITE);
        miniArtistText.setTextColor(Color.WHITE);
        // Tints the play button's background, not its icon, so that updatePlayIcons can swap the
        // play and pause images without losing the color.
        playButton.getBackground()
                .setColorFilter(new PorterDuffColorFilter(accentColor, PorterDuff.Mode.MULTIPLY));
        progressSlider.setBackgroundColor(accentColor);
        // Re-reading both modes redraws the shuffle and repeat icons with the new accent color.
        updateShuffleIcon(PlaybackController.getShuffleMode());
        updateRepeatIcon(PlaybackController.getRepeatMode());
        applySeekbarThumb();
        applyKeepScreenOn();
    }

    public final void applyDragTint() {
        // The drag panel gets the primary color through BackgroundUtils.
        BackgroundUtils.applyBackground(panelContainer, primaryColor);
    }

    /**
     * Enables or disables KEEP_SCREEN_ON
     */
    public final void applyKeepScreenOn() {
        // The "keep_screen_on" setting defaults to false; the window flag is added or cleared to
        // match it each time this runs.
        if (AppSettings.getInstance(this).getBoolean2("keep_screen_on", false)) {
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        } else {
            getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        }
    }

    public final void applySeekbarThumb() {
        // Does nothing before initViews has found the slider. The "show_seekbar_thumb" setting
        // defaults to true.
        if (progressSlider != null) {
            if (!AppSettings.getInstance(this).getBoolean2("show_seekbar_thumb", true)) {
                progressSlider.setThumbVisibility(View.GONE);
            } else {
                progressSlider.setThumbVisibility(View.VISIBLE);
            }
        }
    }

    @Override
    public void onNavigationDrawerItemSelected(int position) {
        // Positions 1 and 3 replace the main container with a fragment. Position 2 opens the
        // player, and the others launch outside screens, dialogs or share intents.
        switch (position) {
            case 1:
                getSupportFragmentManager().beginTransaction()
                        .replace(R.id.container, new LibraryFragment())
                        .commit();
                break;
            case 2:
                // Show player option
                if (PlaybackController.getQueueSize() > 0) {
                    if (slidingLayout != null && !slidingLayout.isPanelExpanded()) {
                        if (slidingLayout.isPanelHidden()) {
                            showPanel();
                        }
                        slidingLayout.expandPanel();
                    }
                } else {
                    SystemUtils.showToastResource(this,  R.string
                            .nothing_is_playing_or_queued_play_songs_to_see_this, Toast.LENGTH_LONG);
                }
                break;
            case 3:
                getSupportFragmentManager().beginTransaction()
                        .replace(R.id.container, new PersonalizedFragment())
                        .commit();
                break;
            case 4:
                // Start Music Tagger, or open its store page if not installed
                PackageManager manager = getPackageManager();
                Intent taggerIntent;
                try {
                    // getPackageInfo throws NameNotFoundException when the tagger package is
                    // missing, and that sends control to the store page branch below.
                    manager.getPackageInfo("us.syvitro.musictagger", PackageManager.GET_ACTIVITIES);
                    taggerIntent = getPackageManager().getLaunchIntentForPackage("us.syvitro.musictagger");
                    try {
                        // The launch intent is null for a package without a launcher activity, so
                        // an intent carrying the package name as its action is tried instead.
                        if (taggerIntent != null) {
                            ActivityNavigator.startActivityWithTransition(this, taggerIntent);
                        } else {
                            ActivityNavigator.startActivityWithTransition(this, new Intent("us.syvitro.musictagger"));
                        }
                    } catch (ActivityNotFoundException ex) {
                        Toast.makeText(this, "Error launching app", Toast.LENGTH_SHORT).show();
                    }
                } catch (PackageManager.NameNotFoundException e) {
                    // The tagger is not installed, so its store listing is opened through a market
                    // URI.
                    taggerIntent = new Intent(Intent.ACTION_VIEW);
                    taggerIntent.setData(Uri.parse("market://details?id=us.syvitro.musictagger"));
                    ActivityNavigator.startActivityWithTransition(this, taggerIntent);
                }
                break;
            case 5:
                ActivityNavigator.startActivityWithTransition(this, new Intent(this, SettingsActivity.class));
                break;
            case 6:
                ActivityNavigator.startActivityWithTransition(this, new Intent(this, EqualizerActivity.class));
                break;
            case 7:
                // Pro users get a toast message; others are sent to the store page of the package
                // named by R.string.pro_package_name.
                if (AppSettings.getInstance(this).isProVersion()){
                    Toast.makeText(this, R.string.appturbo_popup, Toast.LENGTH_LONG).show();
                } else {
                    Intent proIntent = new Intent(Intent.ACTION_VIEW);
                    proIntent.setData(Uri.parse("market://details?id=" +
                            getString(R.string.pro_package_name)));
                    ActivityNavigator.startActivityWithTransition(this, proIntent);
                }
                break;
            case 8:
                showSleepTimer();
                break;

            case 9:
                String urlToShare = getPackageName();
                // The message is built by concatenation and passed to String.format with no
                // arguments. It carries the app label and two store links built from this package
                // name.
                String description = String.format(
                        "Recommend you download this app named " + getApplicationInfo().loadLabel(getPackageManager()).toString() + " from link:https://play.google.com/store/apps/details?id="
                                + urlToShare + " or Google play link:market://details?id=" + urlToShare
                );
                Intent i = new Intent(android.content.Intent.ACTION_SEND);
                i.setType("text/plain");
                i.putExtra(android.content.Intent.EXTRA_TEXT, description);
                startActivity(Intent.createChooser(i, getResources().getString(R.string.share_via)));
                break;

            case 10:
                String packageName = getPackageName();
                Intent rateIntent = new Intent(Intent.ACTION_VIEW);
                rateIntent.setData(Uri.parse("market://details?id=" + packageName));
                ActivityNavigator.startActivityWithTransition(this, rateIntent);
                break;
            case 11:
                Intent viewIntent = new Intent(Intent.ACTION_VIEW);
                viewIntent.setData(Uri.parse("market://search?q=pub:"
                        + getString(R.string.dev_name)));
                ActivityNavigator.startActivityWithTransition(this, viewIntent);
                break;
            case 12:
                // The mail chooser is pre-filled with the address from R.string.dev_email and a
                // fixed subject.
                Intent emailIntent = new Intent(Intent.ACTION_SEND);
                emailIntent.putExtra(Intent.EXTRA_EMAIL,
                        new String[]{getString(R.string.dev_email)});
                emailIntent.putExtra(Intent.EXTRA_SUBJECT, "Feedback for Music Player");
                emailIntent.setType("text/html");
                emailIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                ActivityNavigator.startActivityWithTransition(this, Intent.createChooser(emailIntent, "Send mail"));
                break;
        }
    }

    public final void setStatusBarAlpha(int alpha) {
        // Creates the tint manager lazily, since this can run from panel callbacks before
        // setupActionBar has created it.
        if (statusBarTintManager == null) {
            statusBarTintManager = new SystemBarTintManager(this);
        }
        statusBarTintManager.setStatusBarAlpha(alpha);
    }

    public final void setupPanelListener() {
        // Finds the sliding layout and listens to its panel states. Expanding clears the status
        // bar tint and makes the title the drag handle; collapsing restores full tint and the
        // original handle.
        slidingLayout = (SlidingUpPanelLayout) findViewById(R.id.sliding_layout);
        slidingLayout.setPanelSlideListener(new SlidingUpPanelLayout.PanelSlideListener() {
            @Override
            public void onPanelSlide(View panel, float slideOffset) {
                Log.i("PlayQueueActivity", "onPanelSlide, offset " + slideOffset);
            }

            @Override
            public void onPanelExpanded(View panel) {
                Log.i("PlayQueueActivity", "onPanelExpanded");
                setStatusBarAlpha(0);

                if (queueContainer.getVisibility() == View.VISIBLE) {
                    setButtonIcon(playlistButton, R.drawable.btn_playlist, new PorterDuffColorFilter(BaseActivity.accentColor,
                            PorterDuff.Mode.MULTIPLY));
                } else {
                    // When the queue view is not showing, the expanded panel shows the plain,
                    // untinted playlist button.
                    resetPlaylistButton(playlistButton);
                }

                // While expanded, the panel is dragged by its title text, so the queue list and
                // controls below can take touches themselves.
                slidingLayout.setDragView(dragTitleText);
            }

            @Override
            public void onPanelCollapsed(View panel) {
                Log.i("PlayQueueActivity", "onPanelCollapsed");
                setStatusBarAlpha(255);
                // While collapsed, the separate drag handle view is what drags the panel.
                slidingLayout.setDragView(dragHandle);
            }

            @Override
            public void onPanelAnchored(View panel) {
                Log.i("PlayQueueActivity", "onPanelAnchored");
            }

            @Override
            public void onPanelHidden(View panel) {
                Log.i("PlayQueueActivity", "onPanelHidden");
            }
        });
    }

    public final void setupNavigationDrawer(int[] aboutPositions, String[] aboutTexts) {
        // The cast assumes the fragment with id navigation_drawer is a NavigationDrawerFragment.
        // setUp receives the drawer layout and the about texts with their positions.
        navigationDrawer = (NavigationDrawerFragment) getSupportFragmentManager()
                .findFragmentById(R.id.navigation_drawer);
        navigationDrawer.setUp(
                (DrawerLayout) findViewById(R.id.drawer_layout),
                aboutPositions, aboutTexts
        );
    }

    public static void populateEqualizerPresets(EqualizerStore store) {
        // Presets are inserted only into an empty store, so later launches keep existing and
        // edited presets. Each preset passes a name, seven integers and a short zero to
        // insertPreset.
        Cursor cursor = store.query();
        if (cursor != null) {
            if (cursor.getCount() == 0) {
                store.insertPreset("Flat", 16, 16, 16, 16, 16, 16, 16, (short) 0);
                store.insertPreset("Bass Only", 31, 31, 31, 0, 0, 0, 31, (short) 0);
                store.insertPreset("Treble Only", 0, 0, 0, 31, 31, 31, 0, (short) 0);
                store.insertPreset("Rock", 16, 18, 16, 17, 19, 20, 22, (short) 0);
                store.insertPreset("Grunge", 13, 16, 18, 19, 20, 17, 13, (short) 0);
                store.insertPreset("Metal", 12, 16, 16, 16, 20, 24, 16, (short) 0);
                store.insertPreset("Dance", 14, 18, 20, 17, 16, 20, 23, (short) 0);
                store.insertPreset("Country", 16, 16, 18, 20, 17, 19, 20, (short) 0);
                store.insertPreset("Jazz", 16, 16, 18, 18, 18, 16, 20, (short) 0);
                store.insertPreset("Speech", 14, 16, 17, 14, 13, 15, 16, (short) 0);
                store.insertPreset("Classical", 16, 18, 18, 16, 16, 17, 18, (short) 0);
                store.insertPreset("Blues", 16, 18, 19, 20, 17, 18, 16, (short) 0);
                store.insertPreset("Opera", 16, 17, 19, 20, 16, 24, 18, (short) 0);
                store.insertPreset("Swing", 15, 16, 18, 20, 18, 17, 16, (short) 0);
                store.insertPreset("Acoustic", 17, 18, 16, 19, 17, 17, 14, (short) 0);
                store.insertPreset("New Age", 16, 19, 15, 18, 16, 16, 18, (short) 0);
            }
        }
        // The cursor is closed whether or not presets were inserted.
        if (cursor != null) {
            cursor.close();
        }
    }

    public static void skipToNext() {
        PlaybackController.next();
    }

    public static void skipToPrevious() {
        PlaybackController.previous();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // The theme is applied and the status bar colored before any views are touched.
        super.onCreate(savedInstanceState);
        applyTheme(ThemeUtils.isCustomThemeEnabled());
        updateStatusBarColor();
        // Initialize album art loader
        artworkLoader = ImageLoader.getInstance(this);
        // The handler must exist before the service connects, because onServiceConnected starts
        // the progress loop through it.
        progressHandler = new ProgressHandler(this);
        IntentFilter playbackFilter = new IntentFilter();
        playbackFilter.addAction("MusicService.META_CHANGED");
        playbackFilter.addAction("MusicService.PLAYSTATE_CHANGED");
        // Metadata changes refresh the song info, and play state changes the play icons; see
        // PlaybackReceiver.
        registerReceiver(playbackReceiver, playbackFilter);

        // Binding is asynchronous. The UI update happens in onServiceConnected, not here.
        bindMusicService();

        // Queue changes reload the list and mode changes redraw the shuffle and repeat icons; see
        // QueueModeReceiver.
        queueModeReceiver = new QueueModeReceiver();
        IntentFilter queueFilter = new IntentFilter();
        queueFilter.addAction("MusicService.QUEUE_CHANGED");
        queueFilter.addAction("MusicService.MODE_CHANGED");
        registerReceiver(queueModeReceiver, queueFilter);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // The main menu is used with the drawer closed and the global menu with it open. Both
        // paths show the action bar title.
        if (!isDrawerOpen()) {
            // Inflate the menu; this adds items to the action bar if it is present.
            getMenuInflater().inflate(R.menu.main_menu, menu);
            showActionBarTitle();
        } else {
            getMenuInflater().inflate(R.menu.global, menu);
            showActionBarTitle();
        }
        return super.onCreateOptionsMenu(menu);
    }

    /**
     * Refreshes the sidebar
     */
    public final void refreshAccentViews() {
        if (navigationDrawer != null) {
            NavigationDrawerFragment drawer = navigationDrawer;
            // Rebinds the drawer rows so they pick up the new colors, then clears the placeholder
            // art in its header.
            if (drawer.drawerAdapter != null) {
                drawer.drawerAdapter.notifyDataSetChanged();
            }
            navigationDrawer.clearPlaceholderArt();
        }
    }

    public final void collapsePanel() {
        // Collapses only a layout that exists and is expanded.
        if (slidingLayout != null) {
            if (slidingLayout.isPanelExpanded()) {
                slidingLayout.collapsePanel();
            }
        }
    }

    public final void expandPanel() {
        // Expands only a layout that exists and is not already expanded.
        if (slidingLayout != null) {
            if (!slidingLayout.isPanelExpanded()) {
                slidingLayout.expandPanel();
            }
        }
    }

    public final void scheduleAutoExpand(boolean state) {
        // A false argument does nothing, and any runnable already posted keeps running.
        if (state) {
            uiHandler = new Handler();
            autoExpandRunnable = new Runnable() {
                @Override
                public void run() {
                    uiHandler.removeCallbacks(autoExpandRunnable);
                    // A collapsed panel is expanded only while music plays, and the task then
                    // stops without posting again. While the layout is still null it re-checks
                    // every second; once the panel is expanded it stops.
                    if (slidingLayout != null && !slidingLayout.isPanelExpanded()) {
                        if (PlaybackController.isPlaying()) {
                            slidingLayout.expandPanel();
                        }
                    } else {
                        if (slidingLayout == null || !slidingLayout.isPanelExpanded()) {
                            uiHandler.postDelayed(autoExpandRunnable, 1000);
                        }
                    }
                }
            };

            uiHandler.postDelayed(autoExpandRunnable, 1000);
        }
    }

    public final void removeQueueItem(int itemDeleted) {
        if (queueAdapter != null) {
            // Removes the entry with action 0 no matter which swipe action is configured.
            applyQueueAction(0, itemDeleted);
        }
    }

    public final void goToArtist(Song mSong) {
        long mArtistId = mSong.getArtistId();
        String mArtistName = mSong.getArtistName();
        // Opens the artist screen with the song's artist id and name.
        openArtistAlbums(mArtistId, mArtistName);
    }

    private void openArtistAlbums(long artistId, String artistName) {
        // BrowseAlbumActivity receives the artist under the "artist_id" and "artist" extras.
        Intent mIntent = new Intent(this, BrowseAlbumActivity.class);
        mIntent.putExtra("artist_id", artistId);
        mIntent.putExtra("artist", artistName);
        ActivityNavigator.startActivityWithTransition(this, mIntent);
    }

    public final void goToAlbum(Song mSong) {
        long mAlbumId = mSong.getAlbumId();
        String mAlbumName = mSong.getAlbumName();
        String artistName = mSong.getArtistName();
        openAlbumTracks(mAlbumId, mAlbumName, artistName);
    }

    private void openAlbumTracks(long albumId, String albumName, String artistName) {
        // BrowseTrackActivity receives the album id, the album name and the artist name as extras.
        Intent mIntent = new Intent(this, BrowseTrackActivity.class);
        mIntent.putExtra("album_id", albumId);
        mIntent.putExtra("album", albumName);
        mIntent.putExtra("artist", artistName);
        ActivityNavigator.startActivityWithTransition(this, mIntent);
    }

    public final void playAll() {
        // Plays every song with action and mode 0.
        PlaybackController.openIds(MusicQuery.getAllSongIds(
                this), 0, 0);
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    public final void ensureServiceBound() {
        // Binds only when no binding token is held. onDestroy clears the token after unbinding.
        if (serviceToken == null) {
            bindMusicService();
        }
    }

    private void bindMusicService() {
        // The returned token is kept for unbindFromService. The activity's current intent is
        // passed along with the binding.
        serviceToken = PlaybackController.bindToService(this, this,
                getIntent());
    }

    @Override
    protected void onPause() {
        // An unfinished row drag is cancelled before the activity leaves the foreground.
        if (dragDropManager != null) {
            dragDropManager.cancelDrag();
        }
        super.onPause();
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
    }

    @Override
    public void onNewIntent(final Intent intent) {
        // Storing the new intent means later getIntent calls, such as the one in bindMusicService,
        // see it rather than the launch intent.
        setIntent(intent);
    }

    @Override
    protected void onDestroy() {
        // Pending refresh messages are dropped first, so no progress update runs against views
        // being torn down.
        progressHandler.removeMessages(REFRESH);
        unregisterReceiver(playbackReceiver);
        unregisterReceiver(queueModeReceiver);
        queueModeReceiver = null;

        if (serviceToken != null) {
            // Unbinding needs the token returned at bind time. Clearing it lets ensureServiceBound
            // tell that no binding is held.
            PlaybackController.unbindFromService(serviceToken);
            serviceToken = null;
        }

        if (dragDropManager != null) {
            // Each manager is released and its field cleared, so a second teardown skips it.
            dragDropManager.release();
            dragDropManager = null;
        }

        if (swipeManager != null) {
            swipeManager.release();
            swipeManager = null;
        }

        if (touchGuardManager != null) {
            touchGuardManager.release();
            touchGuardManager = null;
        }

        if (queueRecycler != null) {
            // The recycler lets go of its animator and adapter before the wrapper chain is
            // released below.
            queueRecycler.setItemAnimator(null);
            queueRecycler.setAdapter(null);
            queueRecycler = null;
        }

        if (wrappedAdapter != null) {
            // Releases every layer of the drag and swipe wrapper chain.
            WrapperAdapterUtils.releaseAll(wrappedAdapter);
            wrappedAdapter = null;
        }

        queueAdapter = null;
        layoutManager = null;

        super.onDestroy();
    }

    /**
     * A background task that loads queue items off the main thread
     */
    public final class QueueLoadTask
            extends AsyncTask<Void, Void, Object> {

        /**
         * The context is used to open SongIdCursor. loadQueue passes the activity, so the task
         * keeps a reference to it until it finishes.
         */
        private Context context;

        public QueueLoadTask(Context c) {
            context = c;
        }

        @Override
        protected final void onPreExecute() {
        }

        @Override
        protected final Object doInBackground(Void... args) {
            // Reads the queue rows into two lists of equal length in the same order, songs for the
            // list and artwork items for the pager, so index n in one matches index n in the
            // other.
            SongIdCursor cursor = new SongIdCursor(context);
            List<Song> queue = new ArrayList<>(cursor.getCount());
            List<AlbumArtItem> albumArt = new ArrayList<>(cursor.getCount());
            if (cursor.moveToFirst()) {
                do {
                    // Columns 0 to 4 are read by position as id, title, artist, album and
                    // duration; album id, artist id and file path are looked up by name.
                    long songId = cursor.getLong(0);
                    String trackName = cursor.getString(1);
                    String artistName = cursor.getString(2);
                    String albumName = cursor.getString(3);
                    int songDuration = cursor.getInt(4);
                    long albumId = cursor.getLong(cursor
                            .getColumnIndex("album_id"));
                    long artistId = cursor.getLong(cursor
                            .getColumnIndex("artist_id"));
                    String songPath = cursor.getString(cursor
                            .getColumnIndex("_data"));
                    // The album art URI is the MediaStore album art content URI with the album id
                    // appended, and it is stored on the Song.
                    Uri uri = ContentUris.withAppendedId(
                            Uri.parse("content://media/external/audio/albumart"), albumId);
                    String albumArtUri = uri.toString();

                    // The pager key is built with the embedded-art preference forced to false and
                    // the song id in the id slot.
                    String autoKey = CustomUriBuilder.buildAlbumKey(false, songId,
                            artistName, albumName, songPath, albumArtUri);
                    AlbumArtItem artItem = new AlbumArtItem(autoKey,
                            trackName);
                    // The cursor row index is stored with each Song as its place in the queue.
                    queue.add(new Song(songId, trackName, artistName, albumName, songDuration, albumId, FormatUtils.formatDuration(songDuration), artistId, songPath, albumArtUri,
                            cursor.getPosition()));
                    albumArt.add(artItem);
                } while (cursor.moveToNext());
            }

            // The cursor is closed once both lists are filled, and the result object carries them
            // to the UI thread.
            cursor.close();
            return new AlbumArtResult(queue, albumArt);
        }

        @Override
        protected final void onPostExecute(Object result) {
            AlbumArtResult artResult = (AlbumArtResult) result;
            super.onPostExecute(artResult);
            // A null or empty artwork list clears both the queue list and the pager.
            if (artResult.albumArts == null
                    || artResult.albumArts.isEmpty()) {
                if (queueAdapter != null) {
                    queueAdapter.setItems(new ArrayList<Song>());
                }

                ((AlbumArtPagerAdapter) songPager.getAdapter()).setAlbumArts(
                        new ArrayList<AlbumArtItem>());
            } else {
                // initViews normally sets an adapter, so the existing one usually gets the new
                // artwork in place; a new adapter is made only if none is set.
                if (songPager.getAdapter() == null) {
                    songPager
                            .setAdapter(new AlbumArtPagerAdapter(PlayQueueActivity.this, artResult.albumArts));
                } else {
                    ((AlbumArtPagerAdapter) songPager.getAdapter())
                            .setAlbumArts(artResult.albumArts);
                }

                // Keeps up to three pages on each side of the current one, so nearby covers stay
                // loaded while swiping.
                songPager.setOffscreenPageLimit(3);

                if (queueAdapter != null) {
                    queueAdapter.setItems(artResult.songs);
                }

                // A negative queue position leaves the pager and the list where they are.
                // Otherwise both jump to the playing entry.
                if (PlaybackController.getQueuePosition() >= 0
                        && queueAdapter != null) {
                    // Update the position
                    showPagerPage(PlaybackController.getQueuePosition());
                    queueRecycler.getLayoutManager()
                            .scrollToPosition(PlaybackController.getQueuePosition());
                    queueAdapter.notifyDataSetChanged();
                }
            }
        }
    }

    /**
     * Shows the options menu for a track
     */
    public void showPopup(final Context context, View v, final Song song, final int songPosition) {
        // The song is copied into a final local so the anonymous menu listener can use it.
        final Song mSong = song;

        PopupMenu popup = new PopupMenu(context, v);
        Menu menu = popup.getMenu();
        // Each item's id is its string resource, and the switch below matches on those same
        // resources.
        menu.add(0, R.string.play, 1, R.string.play);
        menu.add(0, R.string.play_next, 1, R.string.play_next);
        menu.add(0, R.string.add_to_queue, 1, R.string.add_to_queue);
        menu.add(0, R.string.add_to_playlist, 1, R.string.add_to_playlist);
        menu.add(0, R.string.add_to_blacklist, 1, R.string.add_to_blacklist);
        menu.add(0, R.string.share, 1, R.string.share);
        menu.add(0, R.string.delete, 1, R.string.delete);
        menu.add(0, R.string.details, 1, R.string.details);
        menu.add(0, R.string.go_album, 1, R.string.go_album);
        menu.add(0, R.string.go_artist, 1, R.string.go_artist);
        menu.add(0, R.string.ringtone, 1, R.string.ringtone);
        menu.add(0, R.string.action_search, 1, R.string.action_search);
        popup.show();
        popup.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
            @Override
            public boolean onMenuItemClick(MenuItem item) {
                switch (item.getItemId()) {
                    case R.string.play:
                        playSong(mSong);
                        break;
                    case R.string.play_next:
                        // "Play next" passes 1 for both arguments and "add to queue" passes 2 for
                        // both, so the swapped parameter order in enqueueSong gives the same
                        // openIds call.
                        enqueueSong(mSong, 1, 1);
                        break;
                    case R.string.add_to_queue:
                        enqueueSong(mSong, 2, 2);
                        break;
                    case R.string.add_to_playlist:
                        PlaylistDialogs.showAddDialog(PlayQueueActivity.this,
                                mSong.getId());
                        break;
                    case R.string.add_to_blacklist:
                        // The song is added to the ignore list first; the broadcast afterwards
                        // asks listeners to reload.
                        AppSettings.ignoreItem(mSong, PlayQueueActivity.this, "musicplayer".equalsIgnoreCase("pluto"));
                        // The lists reload without the song.
                        sendBroadcast(new Intent("MusicService.REFRESH"));
                        break;
                    case R.string.share:
                        shareSong(mSong);
                        break;
                    case R.string.delete:
                        confirmDeleteSong(mSong);
                        break;
                    case R.string.details:
                        editSongInfo(mSong);
                        break;
                    case R.string.go_album:
                        goToAlbum(mSong);
                        break;
                    case R.string.go_artist:
                        goToArtist(mSong);
                        break;
                    case R.string.ringtone:
                        setAsRingtone(PlayQueueActivity.this, mSong);
                        break;
                    case R.string.action_search:
                        searchSong(mSong);
                        break;
                }

                // Returning false marks the click as not consumed, after the action has already
                // run.
                return false;
            }
        });
    }

    @Override
    public void onBackPressed() {
        if (slidingLayout != null) {
            // Back collapses an expanded or anchored panel. Only a collapsed panel, or no panel,
            // passes back on to the default handling.
            if (slidingLayout.isPanelExpanded() || slidingLayout
                    .isPanelAnchored()) {
                slidingLayout.collapsePanel();
            } else {
                super.onBackPressed();
            }
        } else {
            super.onBackPressed();
        }
    }

    /**
     * Clears the queue and resets the UI
     */
    protected final void clearQueue() {
        // The queue is cleared first, then the progress loop restarts and shows the placeholder
        // time, the panel hides and the drawer's now-playing header is cleared.
        PlaybackController.clearQueue();
        scheduleProgressUpdate(1);
        hidePanel();
        if (navigationDrawer != null){
            navigationDrawer.clearNowPlaying();
        }
        SystemUtils.showToastResource(this, R.string.queue_cleared_successfully, Toast.LENGTH_LONG);
    }

    public final void editSongInfo(Song mSong) {
        long mid = mSong.getId();
        // EditInfoActivity receives only the song id, under the "id" extra.
        Intent mIntent = new Intent(this, EditInfoActivity.class);
        mIntent.putExtra("id", mid);
        ActivityNavigator.startActivityWithTransition(this, mIntent);
    }

    public final void searchSong(final Song song) {
        // The media search intent carries title, artist and album as separate extras. Its main
        // query is artist and album joined by a space, for example "Artist Album".
        Intent search = new Intent();
        search.setAction(MediaStore.INTENT_ACTION_MEDIA_SEARCH);
        String name = song.getTitle();
        String artist = song.getArtistName();
        String album = song.getAlbumName();
        String query = artist + " " + album;
        search.putExtra(SearchManager.QUERY, query);
        search.putExtra(MediaStore.EXTRA_MEDIA_TITLE, song.getTitle());
        search.putExtra(MediaStore.EXTRA_MEDIA_ARTIST, song.getArtistName());
        search.putExtra(MediaStore.EXTRA_MEDIA_ALBUM, song.getAlbumName());
        search.putExtra(MediaStore.EXTRA_MEDIA_FOCUS, "audio/*");
        String title = getString(R.string.mediasearch, name);
        ActivityNavigator.startActivityWithTransition(this, Intent.createChooser(search, title));
    }

    public final void setAsRingtone(AppCompatActivity context, final Song song) {
        // From Marshmallow on, changing system settings needs the write-settings grant. Without
        // it, the user is sent to that settings page and shown a toast, and no ringtone is set.
        if (SystemUtils.isMarshmallow() && !Settings.System.canWrite(context)) {
            String packageName = context.getPackageName();
            if (SystemUtils.isMarshmallow()) {
                try {
                    ActivityNavigator.startActivityWithTransition(context,
                            new Intent(android.provider.Settings.ACTION_MANAGE_WRITE_SETTINGS,
                                    Uri.parse("package:" + packageName)));
                } catch (Exception ex) {
                    ex.printStackTrace();
                }
            }

            SystemUtils.showToastResource(context, R.string.grant_write_setting_msg, Toast.LENGTH_LONG);
        } else {
            long mid = song.getId();
            ContentResolver resolver = context.getContentResolver();
            // Set the flag in the database to mark this as a ringtone
            Uri uri = ContentUris.withAppendedId(
                    MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, mid);
            try {
                // The song's MediaStore row is flagged as both ringtone and alarm, and its content
                // URI then becomes the system ringtone setting.
                ContentValues values = new ContentValues(2);
                values.put(MediaStore.Audio.AudioColumns.IS_RINGTONE, "1");
                values.put(MediaStore.Audio.AudioColumns.IS_ALARM, "1");
                resolver.update(uri, values, null, null);
                // Save the ringtone
                Settings.System.putString(resolver, Settings.System.RINGTONE,
                        uri.toString());

                SystemUtils.showToast(this, String.format(getResources()
                        .getString(R.string.set_ringtone_success), song.getTitle()),
                        Toast.LENGTH_LONG);
            } catch (UnsupportedOperationException ex) {
                SystemUtils.showToastResource(this, R.string.error_setting_as_ringtone,
                        Toast.LENGTH_LONG);
            }
        }
    }

    public final void confirmDeleteSong(final Song song) {
        // The dialog follows the dark or light theme. Only the positive button deletes, passing
        // the single song id in an array.
        Theme theme = isDarkTheme() ? Theme.DARK : Theme.LIGHT;
        new MaterialDialog.Builder(this)
                .title(R.string.confirm_delete)
                .content(String.format(Locale.getDefault(),
                        getResources().getString(R.string.delete_summary), song.getTitle()))
                .positiveText(R.string.delete)
                .negativeText(R.string.cancel)
                .theme(theme)
                .callback(new MaterialDialog.ButtonCallback() {
                    @Override
                    public void onPositive(MaterialDialog dialog) {
                        long[] ids = new long[]{song.getId()};
                        PlaybackController.deleteSongs(PlayQueueActivity.this, ids);
                    }

                    @Override
                    public void onNegative(MaterialDialog dialog) {
                    }
                })
                .show();
    }

    public final void shareSong(final Song song) {
        String name = song.getTitle();
        String artist = song.getArtistName();
        shareSongText(name, artist);
    }

    private void shareSongText(String name, String artist) {
        // The text lists name and artist on their own lines, followed by a string resource filled
        // with the app name and package name.
        String message = String.format("Name : %s", name) + "\n" +
                String.format("Artist: %s", artist) + "\n" +
                getString(R.string.listening_via_music_player_link, getString(R.string.app_name),
                        getPackageName());

        Intent intent = new Intent(Intent.ACTION_SEND);
        intent.setType("text/plain");
        intent.putExtra(Intent.EXTRA_TEXT, message);
        ActivityNavigator.startActivityWithTransition(this, Intent.createChooser(intent,
                getString(R.string.share_via)));
    }

    public static void playSong(Song song) {
        // Plays the song with action and mode 0, the same codes as playAll.
        long[] id = MusicQuery.getSongId(song);
        PlaybackController.openIds(id, 0, 0);
    }

    public static void enqueueSong(Song song, final int action, final int append) {
        long[] id = MusicQuery.getSongId(song);
        // The third parameter is passed in the second slot of openIds and the second parameter in
        // the third.
        PlaybackController.openIds(id, append, action);
    }

    public static void enqueueSongs(List<Song> songList, int mode) {
        // A null or empty list does nothing. Otherwise the given mode goes in the second slot of
        // openIds, with 0 in the third.
        if (songList != null && songList.size() != 0) {
            PlaybackController.openIds(MusicQuery.getSongIdsFromList(songList), mode, 0);
        }
    }

    public final void playFromPosition(int mode, List<Song> songList, long id) {
        // If the chosen id is already the current track, playback resumes when paused and the
        // player opens; the queue is not reloaded.
        if (songList != null && songList.size() != 0) {
            // The list is already active: just show the player
            if (PlaybackController.getCurrentAudioId() == id) {
                if (PlaybackController.isPlaying()) {
                    expandPanel();
                } else {
                    PlaybackController.play();
                    expandPanel();
                }
            } else {
                long[] ids = MusicQuery.getSongIdsFromList(songList);
                if (ids != null) {
                    PlaybackController.openIds(ids, 0, mode);
                }
            }
        }
    }

    protected static void queueSongList(int mode, List<Song> songList, int action) {
        // A null or empty list returns at once; a null id array also does nothing.
        if (songList == null || songList.size() == 0) {
            return;
        }

        long[] ids = MusicQuery.getSongIdsFromList(songList);
        if (ids != null) {
            PlaybackController.openIds(ids, action, mode);
        }
    }

    /**
     * Shows the options menu of the player view
     */
    public void showPlayviewPopup(View v) {

        // The lyrics and favourite items show the opposite of the current state, so one menu entry
        // serves as a toggle for each.
        PopupMenu popup = new PopupMenu(PlayQueueActivity.this, v);
        popup.getMenu().add(0, R.string.equalizer, 1, R.string.equalizer);

        if (lyricsScroll.getVisibility() == View.VISIBLE) {
            popup.getMenu().add(0, R.string.hide_embedded_lyrics, 1, R.string.hide_embedded_lyrics);
        } else {
            popup.getMenu().add(0, R.string.show_embedded_lyrics, 1, R.string.show_embedded_lyrics);
        }

        if (!PlaybackController.isFavourite()) {
            popup.getMenu().add(0, R.string.menu_add_to_favourite, 1, R.string.menu_add_to_favourite);
        } else {
            popup.getMenu().add(0, R.string.menu_remove_from_favourite, 1, R.string.menu_remove_from_favourite);
        }

        popup.getMenu().add(0, R.string.sleep_timer, 1, R.string.sleep_timer);
        popup.getMenu().add(0, R.string.share, 1, R.string.share);
        popup.getMenu().add(0, R.string.add_to_playlist, 1, R.string.add_to_playlist);
        popup.getMenu().add(0, R.string.search_youtube, 1, R.string.search_youtube);
        popup.getMenu().add(0, R.string.library, 1, R.string.library);
        popup.getMenu().add(0, R.string.go_album, 1, R.string.go_album);
        popup.getMenu().add(0, R.string.go_artist, 1, R.string.go_artist);
        popup.getMenu().add(0, R.string.clear_queue, 1, R.string.clear_queue);
        popup.getMenu().add(0, R.string.save_queue, 1, R.string.save_queue);
        popup.show();
        popup.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
            @Override
            public boolean onMenuItemClick(MenuItem item) {
                final long[] list;
                // Every choice needs the service. While unbound, a toast is shown and no action
                // runs.
                if (musicService == null) {
                    SystemUtils.showToastResource(PlayQueueActivity.this, R.string
                            .no_songs_to_show_options, Toast.LENGTH_LONG);
                    return false;
                }

                switch (item.getItemId()) {
                    case R.string.clear_queue:
                        clearQueue();
                        break;
                    case R.string.share:
                        shareSongText(PlaybackController.getTrackName(), PlaybackController.getArtistName());
                        break;
                    case R.string.save_queue:
                        // Saving the queue hands the dialog every id currently queued, while add
                        // to playlist below passes only the current audio id.
                        list = PlaybackController.getQueue();
                        PlaylistDialogs.showAddDialog(
                                PlayQueueActivity.this, list);
                        break;
                    case R.string.add_to_playlist:
                        PlaylistDialogs.showAddDialog(
                                PlayQueueActivity.this, PlaybackController.getCurrentAudioId());
                        break;
                    case R.string.go_album:
                        final long albumId = PlaybackController.getAlbumId();
                        final String albumName = PlaybackController.getAlbumName();
                        final String artistName = PlaybackController.getArtistName();
                        openAlbumTracks(albumId, albumName, artistName);
                        break;
                    case R.string.go_artist:
                        final long artistId = PlaybackController.getArtistId();
                        openArtistAlbums(artistId, PlaybackController.getArtistName());
                        break;
                    case R.string.search_youtube:
                        String trackName = PlaybackController.getTrackName();
                        try {
                            // The search is first sent to the YouTube app. If launching it throws,
                            // the website search opens instead with the track name URL-encoded.
                            Intent intent = new Intent(Intent.ACTION_SEARCH);
                            intent.setPackage("com.google.android.youtube");
                            intent.putExtra("query", trackName);
                            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                            ActivityNavigator.startActivityWithTransition(PlayQueueActivity.this, intent);
                        } catch (Exception ex) {
                            // Fall back to the YouTube website
                            ActivityNavigator.startActivityWithTransition(PlayQueueActivity.this, new Intent(Intent.ACTION_VIEW,
                                    Uri.parse("https://www.youtube.com/results?search_query=" + Uri.encode(trackName))));
                        }
                        break;
                    case R.string.library:
                        // "Library" collapses the player panel to show the content below it.
                        if (slidingLayout != null && slidingLayout.isPanelExpanded()) {
                            slidingLayout.collapsePanel();
                        }
                        break;
                    case R.string.sleep_timer:
                        showSleepTimer();
                        break;
                    case R.string.show_embedded_lyrics:
                        loadLyrics();
                        break;
                    case R.string.hide_embedded_lyrics:
                        lyricsScroll.setVisibility(View.INVISIBLE);
                        break;
                    case R.string.equalizer:
                        ActivityNavigator.startActivityWithTransition(PlayQueueActivity.this, new Intent(
                                PlayQueueActivity.this, EqualizerActivity.class));
                        break;
                    case R.string.menu_add_to_favourite:
                        // Adding and removing a favourite both call the same toggle, because the
                        // menu showed whichever one matches the current state.
                        PlaybackController.toggleFavourite();
                        break;
                    case R.string.menu_remove_from_favourite:
                        PlaybackController.toggleFavourite();
                        break;
                }

                return false;
            }
        });
    }

    /**
     * Reads the lyrics tag of the playing file off the UI thread, then shows the result in place
     * of the queue view.
     */
    final class LyricsLoadTask extends AsyncTask<Boolean, Void, Boolean> {

        /**
         * Starts as an empty string, so a failed read also ends up showing the not-found message.
         */
        String lyrics = "";

        @Override
        protected final Boolean doInBackground(Boolean... voids) {
            return readLyrics();
        }

        @Override
        public final void onPostExecute(Boolean success) {
            super.onPostExecute(success);
            // A null or empty tag value is replaced with the not-found text, so the lyrics view
            // never opens blank.
            if (lyrics == null || lyrics.isEmpty()) {
                lyrics = getResources().getString(R.string.no_embedded_lyrics_found);
                lyricsText.setText(lyrics);
            } else {
                lyricsText.setText(lyrics);
            }

            // Lyrics and queue share the same space, so showing lyrics hides the queue and clears
            // the playlist button tint.
            lyricsScroll.setVisibility(View.VISIBLE);
            queueContainer.setVisibility(View.INVISIBLE);
            resetPlaylistButton(playlistButton);
        }

        private Boolean readLyrics() {
            AudioFile f;
            Tag tag;
            String path = PlaybackController.getFilePath();
            // With no file path there is nothing to read, and lyrics stays empty.
            if (path == null) {
                return false;
            }
            try {
                f = AudioFileIO.read(new File(path));
                if (f == null) {
                    return false;
                }
                tag = f.getTag();
                if (tag == null) {
                    return false;
                }
                // Only the first value of the lyrics field is kept when the tag holds more than
                // one.
                lyrics = tag.getFirst(FieldKey.LYRICS);
            } catch (Exception e) {
                e.printStackTrace();
                return false;
            } catch (OutOfMemoryError e) {
                return false;
            }

            return true;
        }
    }

    protected final void loadLyrics() {
        PlayQueueActivity.LyricsLoadTask mLyricsLoadTask = new LyricsLoadTask();

        // From Honeycomb on, the task runs on the thread pool executor, so it is not held up
        // behind a running queue load.
        if (SystemUtils.isHoneycomb()) {
            mLyricsLoadTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        } else {
            mLyricsLoadTask.execute();
        }
    }

    public final void showSleepTimer() {
        // The timer dialog is shown with the fragment tag "Diag".
        new SleepTimerDialog().show(getSupportFragmentManager(), "Diag");
    }

    @Override
    public void onClick(View view) {
        // Check if service is running
        if (musicService != null) {
            boolean handled = false;

            switch (view.getId()) {
                case R.id.btnPlay:
                case R.id.mini_btnPlay:
                    // After toggling, the icons are redrawn straight away rather than waiting for
                    // the play state broadcast.
                    PlaybackController.togglePlayback();
                    updatePlayIcons();
                    break;
                case R.id.btnNext:
                    PlaybackController.next();
                    break;
                case R.id.btnPrevious:
                    PlaybackController.previous();
                    break;
                case R.id.btnfloating: {
                    // Starts CrackService with an explicit intent.
                    Intent intent = new Intent(this, CrackService.class);
                    startService(intent);
                }
                break;
                case R.id.btnRepeat:
                    PlaybackController.toggleRepeat();
                    break;
                case R.id.btnShuffle:
                    PlaybackController.toggleShuffle();
                    break;
                case R.id.btnPlaylist:
                    // Acts as play/pause while the panel is collapsed
                    if (!slidingLayout.isPanelExpanded()) {
                        PlaybackController.togglePlayback();
                        updatePlayIcons();
                    } else {
                        handled = true;
                    }

                    if (!handled) {
                        return;
                    }
                    togglePlaylistPanel();
                    break;
                case R.id.drag1:
                    // Tapping the mini player info area expands the panel, reached through the
                    // performClick call in its gesture listener.
                    if (slidingLayout != null && !slidingLayout.isPanelExpanded()) {
                        slidingLayout.expandPanel();
                    }
                    break;
                case R.id.songimage:
                    togglePlaylistPanel();
                    break;

                case R.id.playoption:
                    // The options popup and the back arrow work only while the panel is expanded.
                    if (slidingLayout.isPanelExpanded()) {
                        showPlayviewPopup(view);
                    }
                    break;
                case R.id.back_arrow:
                    if (slidingLayout.isPanelExpanded()) {
                        slidingLayout.collapsePanel();
                    }
                    break;
                default:
                    break;
            }
        }
    }

    private void togglePlaylistPanel() {
        // An invisible or gone queue is reloaded and shown, hiding the lyrics and tinting the
        // button. A visible one is hidden and the button is reset.
        if (queueContainer.getVisibility() == View.INVISIBLE ||
                queueContainer.getVisibility() == View.GONE) {
            loadQueue();
            queueContainer.setVisibility(View.VISIBLE);
            lyricsScroll.setVisibility(View.INVISIBLE);

            // Highlight the playlist button
            setButtonIcon(playlistButton, R.drawable.btn_playlist, new PorterDuffColorFilter(accentColor,
                    PorterDuff.Mode.MULTIPLY));
        } else {
            resetPlaylistButton(playlistButton);
            queueContainer.setVisibility(View.INVISIBLE);
        }
    }

    private void setButtonIcon(ImageButton button, int drawableId, PorterDuffColorFilter filter) {
        Drawable icon = ContextCompat.getDrawable(this, drawableId);
        // The filter is set before the image, and it stays on the button until resetPlaylistButton
        // or setThemedIcon clears it.
        button.setColorFilter(filter);
        button.setImageDrawable(icon);
    }

    public final void togglePlaybackAndUpdate() {
        PlaybackController.togglePlayback();
        updatePlayIcons();
    }

    public final void updatePlayIcons() {
        // Both play buttons switch between the pause and play images following the service state.
        if (PlaybackController.isPlaying()) {
            miniPlayButton.setImageResource(R.drawable.btn_pause_light);
            playButton.setImageResource(R.drawable.btn_pause_light);
        } else {
            miniPlayButton.setImageResource(R.drawable.btn_play_light);
            playButton.setImageResource(R.drawable.btn_play_light);
        }
    }

    private static void resetPlaylistButton(ImageButton playlistButton) {
        // Restores the plain image and removes any accent tint left by setButtonIcon.
        playlistButton.setImageResource(R.drawable.btn_playlist);
        playlistButton.clearColorFilter();
    }

    private static void setThemedIcon(ImageButton button, int dark, int light) {
        // Dark themes get the dark icon and light themes the light one, and any earlier accent
        // tint is removed.
        if (!isLightTheme()) {
            button.setImageResource(dark);
        } else {
            button.setImageResource(light);
        }

        button.clearColorFilter();
    }

    final void showPagerPage(int position) {
        // Negative positions and the page already showing are ignored.
        if (position >= 0) {
            if (position != songPager.getCurrentItem()) {
                // The listener is removed around setCurrentItem so this programmatic move does not
                // reach onPageScrollStateChanged and set the queue position.
                songPager.removeOnPageChangeListener(this);
                songPager.setCurrentItem(position);
                songPager.addOnPageChangeListener(this);
            }
        }
    }

    @Override
    public void onRatingChanged(RatingBar ratingBar, float rating, boolean fromUser) {
        if (fromUser) {
            // Written to the song file's rating tag, 51 a star (ID3's 0-255 scale).
            try {
                AudioFile file = AudioFileIO.read(new File(PlaybackController.getFilePath()));
                // The star count is rounded and multiplied by 51. For example, 3 stars are written
                // as 153; a file without a tag gets a default one created.
                file.getTagOrCreateAndSetDefault().setField(FieldKey.RATING, String.valueOf(Math.round(rating) * 51));
                file.commit();
            } catch (Exception e) {
                e.printStackTrace();
                // The file keeps its rating, and the bar shows it again.
                ratingBar.setRating(readRating());
            }
        }
    }

    /**
     * The current song file's rating tag in stars, a part star rounded up; 0 where it has none.
     */
    private static float readRating() {
        try {
            String value = AudioFileIO.read(new File(PlaybackController.getFilePath())).getTag().getFirst(FieldKey.RATING);
            // The stored number is divided by 51 and rounded up. For example, 153 gives 3 stars
            // and 128 gives 2.51, so 3 stars; an empty value, a missing tag or file, or a
            // non-numeric value give 0.
            return value.isEmpty() ? 0 : (float) Math.ceil(Integer.parseInt(value) / 51f);
        } catch (Exception e) {
            return 0;
        }
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // On devices whose Build.BRAND matches the checked brand, the menu key press is consumed
        // here, and onKeyUp opens the options menu instead.
        if (keyCode == KeyEvent.KEYCODE_MENU && "LGE".equalsIgnoreCase(Build.BRAND)) {
            return true;
        }

        return super.onKeyDown(keyCode, event);
    }

    @Override
    public boolean onKeyUp(int keyCode, KeyEvent event) {
        boolean handled = false;
        // Before Honeycomb, any menu key release opens the options menu. From Honeycomb on, only
        // the brand checked in onKeyDown does.
        if (!SystemUtils.isHoneycomb()) {
            if (event.getAction() == KeyEvent.ACTION_UP) {
                if (keyCode == KeyEvent.KEYCODE_MENU) {
                    openOptionsMenu();
                    handled = true;
                }
            }
        } else {
            // On 3.0+ the menu key is only handled on LG devices
            if (keyCode == KeyEvent.KEYCODE_MENU && "LGE".equalsIgnoreCase(Build.BRAND)) {
                openOptionsMenu();
                handled = true;
            }
        }

        if (!handled) {
            // Keys not handled here go to the default handling.
            handled = super.onKeyUp(keyCode, event);
        }

        return handled;
    }

    private final class SwipeGestureListener extends GestureDetector.SimpleOnGestureListener {

        @Override
        public boolean onFling(final MotionEvent e1, final MotionEvent e2, final float velocityX,
                               final float velocityY) {

            // A fling counts only when it travels more than 120 px along an axis at more than 200
            // px/s. Horizontal moves are checked first, so a diagonal fling that passes both tests
            // runs the horizontal action.
            if (e1.getX() - e2.getX() > 120 && Math.abs(velocityX) > 200) {
                // Right to left
                performFlingAction(1);
            } else if (e2.getX() - e1.getX() > 120 && Math.abs(velocityX) > 200) {
                // Left to right
                performFlingAction(0);
            } else if (e1.getY() - e2.getY() > 120 && Math.abs(velocityY) > 200) {
                // Bottom to top
                performFlingAction(3);
            } else if (e2.getY() - e1.getY() > 120 && Math.abs(velocityY) > 200) {
                // Top to bottom
                performFlingAction(2);
            }
            // Returning false leaves the touch stream unconsumed even after an action ran.
            return false;
        }

        private void performFlingAction(int index) {
            // The setting values map to actions: 0 previous, 1 next, 2 collapse, 3 toggle queue, 4
            // play or pause, 5 equalizer, 6 sleep timer, 7 settings, 8 lyrics and 9 share. Any
            // other value does nothing.
            switch (gestureActions[index]) {
                case 0:
                    skipToPrevious();
                    break;
                case 1:
                    skipToNext();
                    break;
                case 2:
                    collapsePanel();
                    break;
                case 3:
                    togglePlaylistPanel();
                    break;
                case 4:
                    togglePlaybackAndUpdate();
                    break;
                case 5:
                    // CLEAR_TOP together with SINGLE_TOP reuses an existing equalizer or settings
                    // screen in the task instead of stacking a new copy.
                    Intent intent = new Intent(PlayQueueActivity.this, EqualizerActivity.class)
                            .addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
                    startActivity(intent);
                    break;
                case 6:
                    showSleepTimer();
                    break;
                case 7:
                    Intent settingsIntent = new Intent(PlayQueueActivity.this, SettingsActivity.class)
                            .addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
                    startActivity(settingsIntent);
                    break;
                case 8:
                    loadLyrics();
                    break;
                case 9:
                    shareSongText(PlaybackController.getTrackName(), PlaybackController.getArtistName());
                    break;
            }
        }
    }

    private final class PlaybackReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            intent.getStringExtra("command");
            // The id extra defaults to -1 and is only logged.
            long id = intent.getLongExtra("id", -1);
            Log.d("A", "Received intent for action " + intent.getAction() + " for id: " + id);

            // A metadata change refreshes the panel and all song info, which includes the artwork
            // and the current queue row.
            if ("MusicService.META_CHANGED".equals(action)) {
                updatePanelButtons();
                updateSongInfo();
            }

            if ("MusicService.PLAYSTATE_CHANGED".equals(action)) {
                updatePlayIcons();
            }
        }
    }

    final class QueueModeReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            Log.d("PlayQueueActivity",
                    "MusicUtilsBroadCastReceiver.onReceive action=" + intent.getAction());

            if ("MusicService.QUEUE_CHANGED".equals(intent.getAction())) {
                loadQueue();
                updateTrackCount();
            }

            if ("MusicService.MODE_CHANGED".equals(intent.getAction())) {
                // Missing extras default to 0, which draws the plain themed shuffle and repeat
                // icons.
                int repMode = intent.getIntExtra("repeat_mode", 0);
                int shfMode = intent.getIntExtra("shuffle_mode", 0);
                updateShuffleIcon(shfMode);
                updateRepeatIcon(repMode);
            }
        }
    }

    private void applyPaletteColors(Palette.Swatch swatch){
        // Custom themes use a slightly translucent header. The swatch only colors the header when
        // palette coloring is on and the swatch is not null; a null swatch leaves the colors
        // unchanged.
        if (ThemeUtils.isCustomThemeEnabled()){
            headerBackground.setBackgroundColor(ContextCompat.getColor(this,
                    R.color.transparent_little));
        } else {
            useSwatchColors = AppSettings.getInstance(this).isAlbumArtColorPlayer();
            if (swatch != null){
                System.out.println("" + useSwatchColors);
                if (useSwatchColors){
                    try{
                        // The swatch color becomes the header background, and its title text color
                        // is used for the player texts, so they stay readable on it.
                        int[] colors = {swatch.getRgb(), swatch.getTitleTextColor()};
                        headerBackground.setBackgroundColor(colors[0]);
                        currentTxtDuration.setTextColor(colors[1]);
                        totalTxtDuration.setTextColor(colors[1]);
                        extraInfoText.setTextColor(colors[1]);
                        songCountText.setTextColor(colors[1]);
                        titleText.setTextColor(colors[1]);
                        artistText.setTextColor(colors[1]);
                    } catch (IllegalArgumentException | IllegalStateException e){
                        e.printStackTrace();
                    }
                } else {
                    // With palette coloring off, the header is white on dark themes and black on
                    // light ones.
                    if (!isLightTheme()){
                        headerBackground.setBackgroundResource(R.color.white);
                    } else {
                        headerBackground.setBackgroundResource(R.color.black);
                    }
                }
            }
        }
    }

    @Override
    public final void onValueChanged(int position) {
        // Slider moves seek only while the service is connected, using the same path as the seek
        // bar.
        if (musicService != null) {
            seekToPosition(position);
        }
    }

}
