/*
 * Starts playback from a launch intent and then closes. onCreate binds to the music service and
 * title-cases the search query. The real work waits until onServiceConnected picks one of two
 * routes. A play-from-search action runs a SearchLoader, whose results choose a song, album or
 * artist. Any other action reads a mime type and an id from the extras on a background thread and
 * looks up the matching song ids. Both routes fill the shared songIds and pass them to
 * PlaybackController.openIds with both trailing arguments 0, optionally bring MainActivity to the
 * front, and finish.
 */
package us.syvitro.marine.activities;

import android.app.SearchManager;
import android.content.ComponentName;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.IBinder;
import android.provider.MediaStore;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.Loader;
import android.text.TextUtils;

import com.musicplayers.musicplayers.R;

import java.util.ArrayList;
import java.util.List;

import us.syvitro.activities.BaseActivity;
import us.syvitro.loaders.BackgroundTasks;
import us.syvitro.loaders.SearchLoader;
import us.syvitro.marine.utils.PlaybackController;
import us.syvitro.marine.service.IMusicService;
import us.syvitro.model.Song;
import us.syvitro.util.MusicQuery;

/**
 * Шоткут запускается как отдельная активити. Она запускает сервис с переданными параметрами,
 * и это всё, далее закрывается.
 */
public class ShortcutActivity extends BaseActivity implements ServiceConnection {
    /**
     * Name under which the finish flag is read from the launch intent; every route defaults the
     * flag to true when it is absent.
     */
    public static final String finishKey = null;
    /**
     * Set when the binding connects and cleared when it disconnects; the non-search route runs
     * only while it is non-null.
     */
    protected IMusicService musicService;
    private PlaybackController.PlaybackBinding playbackBinding;
    private Intent launchIntent;
    /**
     * Song ids to play. The mime-type route fills them on a background thread, or the search
     * results do; a search leaves ids that are already set untouched.
     */
    private long[] songIds;
    /**
     * Set true for artist, album and genre shortcuts, and false for playlist, favourites and
     * recently added.
     */
    private boolean groupMode;
    /**
     * Search text after title-casing in onCreate; null when the intent carries no query.
     */
    private String query;
    /**
     * Copy of the latest search results; emptied when the loader resets.
     */
    private final ArrayList<Song> queryResults = new ArrayList<>();
    /**
     * Drives the play-from-search route. One SearchLoader runs over query, and its result either
     * falls back to favourites and preset ids or is mapped to the songs to play.
     */
    private final LoaderManager.LoaderCallbacks<List<Song>> loaderCallbacks =
            new LoaderManager.LoaderCallbacks<List<Song>>() {
                @Override
                public final Loader<List<Song>> onCreateLoader(final int id, final Bundle args) {
                    // The loader id and args are ignored; the query comes from the field set in
                    // onCreate.
                    return new SearchLoader(ShortcutActivity.this, query);
                }

                @Override
                public final void onLoadFinished(final Loader<List<Song>> loader, final List<Song> data) {
                    final List<Song> songs = data;
                    // No match: the query may still name the favourites playlist in either of its
                    // two string forms, which then plays favourites directly.
                    if (songs.isEmpty()) {
                        final boolean isFavourite = query.equals(getString(
                                R.string.playlist_favorites)) || query.equals(getString(R.string.
                                playlist_favorite));
                        if (isFavourite)
                            PlaybackController.openIds(MusicQuery.getFavouriteSongIds(
                                    ShortcutActivity.this), 0, 0);
                        final boolean finish = launchIntent.getBooleanExtra(finishKey, true);
                        // Preset songIds are opened after favourites, so when both apply, both
                        // openIds calls run and the preset ids go last.
                        if (songIds != null && songIds.length > 0)
                            PlaybackController.openIds(songIds, 0, 0);
                        if (finish) {
                            final Intent bringMainActivityToFront = new Intent(ShortcutActivity.
                                    this, MainActivity.class);
                            // With CLEAR_TOP, if MainActivity is already in the task, the
                            // activities above it are removed so it comes to the front.
                            bringMainActivityToFront.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                            startActivity(bringMainActivityToFront);
                        }
                        // The activity closes whether or not anything was played.
                        finish();
                    } else {
                        queryResults.clear();
                        // Only the first entry of this copy is read below.
                        for (final Song song : songs)
                            queryResults.add(song);
                        // Only the first result decides what plays, and songIds already set take
                        // priority. The results are songs: a title holding the query means that
                        // song, otherwise an album name holding it means its album, otherwise its
                        // artist.
                        final Song first = queryResults.get(0);
                        // Lowercased once so matching ignores case. For example, the query "Abbey
                        // Road" matches the album name "abbey road (remastered)" when no title
                        // contains it, so that album's ids play.
                        final String q = query.toLowerCase();
                        if (songIds == null && first.getTitle().toLowerCase().contains(q))
                            songIds = new long[] {first.getId()};
                        else if (songIds == null && first.getAlbumName().toLowerCase().contains(q))
                            songIds = MusicQuery.getAlbumSongIds(ShortcutActivity.this, first.getAlbumId());
                        else if (songIds == null)
                            songIds = MusicQuery.getArtistSongIds(ShortcutActivity.this, first.getArtistId());
                        final boolean finish = launchIntent.getBooleanExtra(finishKey, true);
                        // If the album or artist lookup gives null or an empty array, nothing is
                        // opened, but the activity still finishes.
                        if (songIds != null && songIds.length > 0) PlaybackController.openIds(songIds,
                                0, 0);
                        if (finish) {
                            final Intent bringMainActivityToFront = new Intent(ShortcutActivity.
                                    this, MainActivity.class);
                            bringMainActivityToFront.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                            startActivity(bringMainActivityToFront);
                        }
                        ShortcutActivity.this.finish();
                    }
                }

                @Override
                public final void onLoaderReset(final Loader<List<Song>> loader) {
                    // Drops the songs of a loader that is going away.
                    queryResults.clear();
                }
            };

    @Override
    protected void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Replaces the default window animation with a fade in both directions.
        overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);
        // Binding starts here, and the routes run only in onServiceConnected. The returned binding
        // is kept so onDestroy can release it.
        playbackBinding = PlaybackController.bindToService(this, this, getIntent());
        launchIntent = getIntent();
        // capitalize the first letter of every word in the query
        String q = launchIntent.getStringExtra(SearchManager.QUERY);
        if (!TextUtils.isEmpty(q)) {
            // For example, "the beatles" becomes "The Beatles". Letters after the first in a word
            // keep their case, so "mcCARTNEY" becomes "McCARTNEY".
            final char[] chars = q.toCharArray();
            boolean capitalizeNext = true;
            for (int i = 0, mLength = chars.length; i < mLength; i++) {
                final char ch = chars[i];
                // Any whitespace, including tabs and newlines, starts a new word.
                if (Character.isWhitespace(ch)) {
                    capitalizeNext = true;
                } else if (capitalizeNext) {
                    // toTitleCase differs from toUpperCase for characters that have a distinct
                    // title-case form.
                    chars[i] = Character.toTitleCase(ch);
                    capitalizeNext = false;
                }
            }
            q = new String(chars);
        }
        query = q;
    }

    @Override
    public void onServiceConnected(final ComponentName name, final IBinder service) {
        // Wraps the binder in the service interface for the life of the connection.
        musicService = IMusicService.MusicServiceStub.asInterface(service);
        // The search branch runs without checking musicService; the other branch runs only when
        // asInterface gave a non-null interface.
        if (launchIntent.getAction().equals(MediaStore.INTENT_ACTION_MEDIA_PLAY_FROM_SEARCH)) {
            getSupportLoaderManager().initLoader(0, null, loaderCallbacks);
        } else if (musicService != null) {
            // The lookups and the hand-off run on the BackgroundTasks executor, and startActivity
            // and finish are called from there as well.
            BackgroundTasks.execute(new Runnable() {
                @Override
                public final void run() {
                    // The mime type decides which kind of group the "id" extra names. An
                    // unrecognised mime leaves songIds as it was (null on first connect), so
                    // nothing plays but the activity still closes.
                    final String mime = launchIntent.getExtras().getString("mime_type");
                    if ("vnd.android.cursor.dir/artists".equals(mime)) {
                        groupMode = true;
                        songIds = MusicQuery.getArtistSongIds(ShortcutActivity.this, launchIntent.getExtras()
                                .getLong("id"));
                    } else if ("vnd.android.cursor.dir/albums".equals(mime)) {
                        groupMode = true;
                        songIds = MusicQuery.getAlbumSongIds(ShortcutActivity.this, launchIntent.getExtras()
                                .getLong("id"));
                    } else if ("vnd.android.cursor.dir/genre".equals(mime)) {
                        groupMode = true;
                        songIds = MusicQuery.getGenreSongIds(ShortcutActivity.this, launchIntent.getExtras()
                                .getLong("id"));
                    } else if ("vnd.android.cursor.dir/playlist".equals(mime)) {
                        groupMode = false;
                        songIds = MusicQuery.getPlaylistSongIds(ShortcutActivity.this, launchIntent.getExtras()
                                .getLong("id"));
                    } else if (getString(R.string.playlist_favorites).equals(mime)) {
                        groupMode = false;
                        songIds = MusicQuery.getFavouriteSongIds(ShortcutActivity.this);
                    } else if (getString(R.string.playlist_last_added).equals(mime)) {
                        groupMode = false;
                        songIds = MusicQuery.getRecentSongIds(ShortcutActivity.this);
                    }
                    final boolean finish = launchIntent.getBooleanExtra(finishKey, true);
                    if (songIds != null && songIds.length > 0) PlaybackController.openIds(songIds, 0,
                            0);
                    if (finish) {
                        final Intent bringMainActivityToFront = new Intent(ShortcutActivity.this,
                                MainActivity.class);
                        bringMainActivityToFront.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                        startActivity(bringMainActivityToFront);
                    }
                    ShortcutActivity.this.finish();
                }
            });
        }
    }

    @Override
    public void onServiceDisconnected(final ComponentName name) {
        // Only the reference is dropped; a background task that has already started keeps running.
        musicService = null;
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // The null check and the reset mean the unbind happens at most once.
        if (playbackBinding != null) {
            PlaybackController.unbindFromService(playbackBinding);
            playbackBinding = null;
        }
    }
}
