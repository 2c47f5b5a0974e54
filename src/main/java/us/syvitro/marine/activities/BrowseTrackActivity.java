/*
 * Lists the songs of one album, artist, genre, playlist or folder in a RecyclerView whose first
 * row is a header, with the source picked from the launching intent's extras. onCreate turns those
 * extras into nullable id fields and starts loader 0, then onCreateLoader picks a loader from the
 * same fields. onLoadFinished wraps the result in a new TrackAdapter together with a header from
 * buildHeaderItem. A broadcast receiver, registered in onCreate and unregistered in onDestroy,
 * restarts the loader or refreshes metadata when playlists or the music service change. A long
 * press opens a selection action mode held in actionModeHelper, and while it exists, taps toggle
 * selection instead of starting playback.
 */
package us.syvitro.marine.activities;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.AudioManager;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.Loader;
import android.support.v4.view.MenuItemCompat;
import android.support.v7.app.ActionBar;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.PopupMenu;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.SearchView;
import android.util.Log;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;

import java.util.ArrayList;
import java.util.List;

import us.syvitro.listeners.DataListener;
import us.syvitro.loaders.AlbumCursorLoader;
import us.syvitro.loaders.FavouritesLoader;
import us.syvitro.loaders.PlayCountLoader;
import us.syvitro.loaders.RecentlyAddedLoader;
import us.syvitro.loaders.SongLoader;
import us.syvitro.model.Song;
import us.syvitro.model.SortableItem;
import us.syvitro.util.AppSettings;
import us.syvitro.util.MusicQuery;
import us.syvitro.marine.adapter.TrackAdapter;
import us.syvitro.marine.audio.SelectionActionMode;
import us.syvitro.marine.utils.BackgroundUtils;
import us.syvitro.marine.utils.PlaylistDialogs;
import com.musicplayers.musicplayers.R;

public class BrowseTrackActivity extends PlayQueueActivity implements
        LoaderManager.LoaderCallbacks<List<Song>>, DataListener {
    /**
     * Assigned in onCreate before the loader starts, because buildHeaderItem sets the action bar
     * title when the load finishes and the scroll listener reads its height.
     */
    protected ActionBar actionBar;
    /**
     * Each id is null when its extra is missing or out of range, and several methods test them in
     * the same order: album, then artist, then genre, then playlist.
     */
    private Long albumId;
    private Long artistId;
    /**
     * Holds the raw artist_id extra, with -1 when it is absent, and is never turned into null; it
     * is passed to AlbumCursorLoader next to the filtered artistId.
     */
    private Long artistIdExtra;
    private Long playlistId;
    private Long genreId;
    /**
     * When present, the folder path is used by buildHeaderItem and AlbumCursorLoader, but it is
     * not a source of the adapter id in onLoadFinished.
     */
    private String folderPath;

    TrackAdapter adapter;
    private RecyclerView recyclerView;
    /**
     * The single loader id shared by initLoader, restartLoader in reloadTracks and setSortOrder,
     * so each restart replaces the same load.
     */
    private int loaderId = 0;

    /**
     * Non-null exactly while a selection mode is active; onItemClick uses this to choose between
     * toggling selection and playing.
     */
    private us.syvitro.marine.audio.SelectionActionMode actionModeHelper;

    private SearchView searchView;

    @Override
    @TargetApi(Build.VERSION_CODES.HONEYCOMB)
    public void onLoadFinished(final Loader<List<Song>> loader,
            final List<Song> data) {

        // A null or empty result still builds an adapter with an empty list, a header counting 0
        // songs and id -1, so the header stays visible.
        if (data != null && !data.isEmpty()) {

            SortableItem item = buildHeaderItem(data.size());

            // The adapter id follows the same priority as buildHeaderItem, and folder browsing
            // leaves it at 0; for example, album 5 with artist 9 also set gives id 5.
            long id = 0;
            if (albumId != null) {
                id = albumId;
            } else if (artistId != null) {
                id = artistId;
            } else if (genreId != null) {
                id = genreId;
            } else if (playlistId != null) {
                id = playlistId;
            }

            // A fresh adapter is built on every load, so flags and filters set on the old adapter
            // do not carry over after reloadTracks.
            adapter = new TrackAdapter(this, data, item, id, this);
            adapter.setHeaderEnabled(true);
            recyclerView.setAdapter(adapter);
            adapter.notifyDataSetChanged();

        } else {

            SortableItem item = buildHeaderItem(0);
            adapter = new TrackAdapter(this, new ArrayList(), item, -1, this);
            adapter.setHeaderEnabled(true);
            recyclerView.setAdapter(adapter);
            adapter.notifyDataSetChanged();

        }
    }

    @Override
    @SuppressLint({ "InlinedApi", "NewApi" })
    @TargetApi(Build.VERSION_CODES.HONEYCOMB)
    public void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);


        // The dark and light layouts must both hold the background, the recyclerview_items list
        // and the other views looked up below.
        if (isDarkTheme()) {
            setContentView(R.layout.activity_browse_dark);
        } else {
            setContentView(R.layout.activity_browse);
        }
        initOverlayToolbar();
        BackgroundUtils.applyBackground(null, findViewById(R.id.background), backgroundColor);
        actionBar = getSupportActionBar();
        setupActionBar(actionBar);

        setupPanelListener();

        recyclerView = (RecyclerView) findViewById(R.id.recyclerview_items);
        recyclerView.setLayoutManager(new LinearLayoutManager(this));
        initViews();

        // Listen for the scrolling to fade the colour.
        recyclerView.addOnScrollListener(scrollListener);

        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        // A missing or negative album_id leaves albumId null; for example, 12 is kept as 12, while
        // the default -1 becomes null.
        final long albumId = getIntent().getLongExtra("album_id", -1);
        this.albumId = (albumId < 0) ? null : albumId;

        final long artistId = getIntent().getLongExtra("artist_id", -1);
        this.artistId = (artistId < 0) ? null : artistId;

        // The playlist default is -10 rather than -1 because -1 to -4 are kept as special
        // playlists for onCreateLoader. Anything below -4, including the default, becomes null.
        final long playlistId = getIntent().getLongExtra("playlist_id", -10);
        this.playlistId = (playlistId < -4) ? null : playlistId;

        final long genreId = getIntent().getLongExtra("genre_id", -1);
        this.genreId = (genreId < 0) ? null : genreId;

        this.folderPath = getIntent().getStringExtra("folder_path");
        // Reads the same artist_id extra again without the null mapping, so a missing extra gives
        // -1 here while artistId is null.
        this.artistIdExtra = getIntent().getLongExtra("artist_id", -1);
        // This runs only after every id field and folderPath is set, because onCreateLoader reads
        // them straight away to pick a loader.
        getSupportLoaderManager().initLoader(loaderId, null, this);
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        // Get notified of meta data changes.
        updateReceiver = new MusicUpdateReceiver();
        final IntentFilter filter = new IntentFilter();

        filter.addAction("Main1.UPDATE_PLAYLIST_TRACK");
        filter.addAction("MusicService.REFRESH");
        filter.addAction("MusicService.META_CHANGED");
        // The receiver stays registered until onDestroy, so updates arrive while the activity is
        // paused as well.
        registerReceiver(updateReceiver, filter);
    }

    @Override
    public final boolean onItemLongClick(final int position) {
        if (adapter == null) {
            return false;
        }

        final Song song = adapter.getSong(position);
        song.setFlagged(true);
        adapter.notifyItemChanged(position);

        // Start action mode.
        if (actionModeHelper == null) {
            actionModeHelper = new us.syvitro.marine.audio.SelectionActionMode(
                    new SelectionActionMode.SelectionListener() {
                        @Override
                        public boolean onMenuItemSelected(final MenuItem item) {
                            boolean handled = true;
                            // Each handled action is followed by finishSelection, which leads back
                            // to onSelectionCleared through the listener.
                            switch (item.getItemId()) {
                            case R.string.add_to_playlist:
                                if (adapter != null) {
                                    addSongsToPlaylist(adapter.getSongs());
                                }
                                if (actionModeHelper != null) {
                                    actionModeHelper.finishSelection();
                                }
                                break;
                            case R.string.add_to_queue:
                                if (adapter != null) {
                                    queueSelectedSongs(adapter.getSelection(), adapter.getSongs(), 2, 2);
                                }
                                if (actionModeHelper != null) {
                                    actionModeHelper.finishSelection();
                                }
                                break;
                            case R.string.delete:
                                if (adapter != null) {
                                    deleteSelectedSongs(adapter.getSelection(), adapter.getSongs());
                                }
                                if (actionModeHelper != null) {
                                    actionModeHelper.finishSelection();
                                }
                                break;
                            case R.string.play_next:
                                if (adapter != null) {
                                    queueSelectedSongs(adapter.getSelection(), adapter.getSongs(), 1, 1);
                                }
                                if (actionModeHelper != null) {
                                    actionModeHelper.finishSelection();
                                }
                                break;
                            case R.string.add_to_blacklist:
                                break;
                            default:
                                handled = false;
                                break;
                            }

                            return handled;
                        }

                        @Override
                        public void onSelectionCleared() {
                            if (adapter != null) {
                                // Every song in the adapter is unflagged, not only the visible
                                // ones, so the next selection starts empty.
                                for (final Song item : adapter.items) {
                                    item.setFlagged(false);
                                }
                                adapter.notifyDataSetChanged();
                            }
                            // Clearing the helper lets the next onItemLongClick build a fresh
                            // selection mode.
                            actionModeHelper = null;
                        }
                    });
        }

        // Runs on every long press, even when the mode already exists, so the mode always reflects
        // the newly flagged song.
        actionModeHelper.updateSelectionMode(this, adapter.getSelection());
        return true;
    }

    @Override
    protected void onResume() {
        super.onResume();

        // The playback service binding is checked again each time the activity returns to the
        // foreground.
        ensureServiceBound();
    }

    /**
     * Restarting the same loader makes onCreateLoader read the current id fields again and makes
     * onLoadFinished install a new adapter.
     */
    public final void reloadTracks() {
        getSupportLoaderManager().restartLoader(loaderId, null, this);
    }

    @Override
    protected void onPause() {
        super.onPause();
    }

    @Override
    public final void onOptionClick(final View v, final Song song,
            final int position) {

        // The menu item ids reuse the string resource ids that serve as their titles, and the
        // click listener below switches on those same ids.
        final PopupMenu popupMenu = new PopupMenu(this, v);

        final Menu menu = popupMenu.getMenu();
        menu.add(0, R.string.play, 1, R.string.play);
        menu.add(0, R.string.play_next, 1, R.string.play_next);
        menu.add(0, R.string.add_to_queue, 1, R.string.add_to_queue);
        menu.add(0, R.string.add_to_playlist, 1,
                R.string.add_to_playlist);
        menu.add(0, R.string.add_to_blacklist, 1,
                R.string.add_to_blacklist);
        menu.add(0, R.string.share, 1, R.string.share);
        menu.add(0, R.string.delete, 1, R.string.delete);
        menu.add(0, R.string.details, 1, R.string.details);
        menu.add(0, R.string.go_album, 1, R.string.go_album);
        menu.add(0, R.string.go_artist, 1, R.string.go_artist);
        menu.add(0, R.string.ringtone, 1, R.string.ringtone);
        menu.add(0, R.string.action_search, 1, R.string.action_search);

        // Handles item selections
        popupMenu.show();

        // The listener is attached right after show on the UI thread, before any tap can be
        // delivered to the menu.
        popupMenu
                .setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
                    @Override
                    public boolean onMenuItemClick(final MenuItem item) {
                        switch (item.getItemId()) {

                        case R.string.action_search:
                            searchSong(song);
                            break;
                        case R.string.play:
                            playSong(song);
                            break;
                        case R.string.add_to_playlist:
                            PlaylistDialogs.showAddDialog(BrowseTrackActivity.this, song.getId());
                            break;
                        case R.string.add_to_queue:
                            enqueueSong(song, 2, 2);
                            break;
                        case R.string.delete:
                            confirmDeleteSong(song);
                            break;
                        case R.string.share:
                            shareSong(song);
                            break;
                        case R.string.details:
                            editSongInfo(song);
                            break;
                        case R.string.go_album:
                            goToAlbum(song);
                            break;
                        case R.string.go_artist:
                            goToArtist(song);
                            break;
                        case R.string.ringtone:
                            setAsRingtone(BrowseTrackActivity.this, song);
                            break;
                        case R.string.play_next:
                            enqueueSong(song, 1, 1);
                            break;

                        case R.string.add_to_blacklist:
                            AppSettings setting = AppSettings
                                    .getInstance(BrowseTrackActivity.this);
                            setting.ignoreItem(song, BrowseTrackActivity.this, "musicplayer".equalsIgnoreCase("pluto"));
                            // The song is removed from the adapter at the popup's position right
                            // away, so the list updates without a reload.
                            adapter.removeItem(position);
                            break;
                        default:
                            break;
                        }
                        // Returns false for every item, the handled ones included.
                        return false;
                    }
                });
    }

    /**
     * Opens the add-to-playlist dialog for every song in the list.
     */
    protected final void addAllToPlaylist() {

        // Does nothing before the first load has created an adapter.
        if (adapter != null) {
            PlaylistDialogs.showAddDialog(this, MusicQuery.getSongIds(adapter.getSongs()));
        }
    }

    /**
     * Click handler for the header and option views, switched on view id; the play and album-art
     * views both enqueue the full list, with different mode arguments.
     */
    public void onclick(final View v) {
        final int id = v.getId();
        switch (id) {
        case R.id.play:
            if (adapter != null) {
                enqueueSongs(adapter.getSongs(), 3);
            }
            break;
        case R.id.albumart:
            if (adapter != null) {
                enqueueSongs(adapter.getSongs(), 0);
            }
            break;
        case R.id.option:

            final PopupMenu popupMenu = new PopupMenu(this, v);

            popupMenu.inflate(R.menu.activity_popup_menu);

            // Handles item selections
            popupMenu.show();

            popupMenu
                    .setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
                        @Override
                        public boolean onMenuItemClick(final MenuItem item) {
                            // With no adapter yet, every choice is ignored and nothing is logged.
                            if (adapter != null) {
                                switch (item.getItemId()) {
                                case R.id.play:
                                    enqueueSongs(adapter.getSongs(), 0);
                                    break;
                                case R.id.play_next:
                                    queueSongList(1, adapter.getSongs(), 1);
                                    break;
                                case R.id.add_to_queue:
                                    queueSongList(2, adapter.getSongs(), 2);
                                    break;
                                case R.id.add_to_playlist:
                                    addAllToPlaylist();
                                    break;
                                default:
                                    Log.e("BrowseActivity",
                                            "Unknown menu item pressed");
                                    break;
                                }

                            }
                            return false;
                        }
                    });
            break;
        default:
            break;
        }
    }

    @SuppressLint("DefaultLocale")
    private SortableItem buildHeaderItem(final int size) {
        final SortableItem item = new SortableItem();

        if (albumId != null) {
            final String albumName = getIntent().getStringExtra("album");
            item.setSortName(albumName);
            item.setName(getIntent().getStringExtra("artist"));
            // Index values 2 to 6 tell the sources apart in the order they are tested here.
            item.setIndex(2);
            actionBar.setTitle(albumName);

        } else if (artistId != null) {
            final String artistName = getIntent().getStringExtra("artist");
            item.setSortName(artistName);
            item.setName(getResources().getString(R.string.all_songs_of) + " "
                    + artistName);
            item.setIndex(3);
            actionBar.setTitle(artistName);

        } else if (genreId != null) {
            final String genreName = getIntent().getStringExtra("genre");
            item.setSortName(genreName);
            item.setName(getResources().getString(R.string.all_songs_of) + " "
                    + genreName);
            item.setIndex(4);
            actionBar.setTitle(genreName);

        } else if (playlistId != null) {
            final String playlistName = getIntent().getStringExtra("playlist");
            item.setSortName(playlistName);
            item.setName(getResources().getString(R.string.all_songs_of) + " "
                    + playlistName);
            item.setIndex(5);
            actionBar.setTitle(playlistName);
        } else if (folderPath != null) {
            final String folderName = getIntent().getStringExtra("folder");
            item.setSortName(folderName);
            item.setName(folderPath);
            item.setIndex(6);
            actionBar.setTitle(folderName);
        }

        // Only counts above 1 are pluralised, so 12 gives "12 songs", while both 1 and 0 give
        // "song".
        final String songText = (size > 1) ? "songs" : "song";
        item.setCountText(String.format("%d %s", size, songText));

        return item;
    }

    /**
     * Created and registered in onCreate; onDestroy unregisters it before the base class tears
     * down.
     */
    private BroadcastReceiver updateReceiver;

    @Override
    public void onDestroy() {
        unregisterReceiver(updateReceiver);
        super.onDestroy();
    }

    @Override
    public final void onItemClick(final View v, final int position) {
        if (adapter != null) {
            // With a selection mode open, a tap toggles the song's flag and refreshes the mode;
            // without one, playback starts from the tapped song.
            if (actionModeHelper != null) {
                final Song song = adapter.getSong(position);
                song.setFlagged(!song.isFlagged());
                adapter.notifyItemChanged(position);
                actionModeHelper.updateSelectionMode(this, adapter.getSelection());
            } else {
                // Position 0 is the header row.
                playFromPosition(position - 1, adapter.getSongs(), adapter.getItemId(position));
            }
        }
    }

    private final class MusicUpdateReceiver extends BroadcastReceiver {
        @Override
        public final void onReceive(final Context context, final Intent intent) {
            // The command and id extras are read only for the log line; the choice of action
            // depends on the action string alone.
            final String action = intent.getAction();
            final String what = intent.getStringExtra("command");
            final long id = intent.getLongExtra("id", -1);
            Log.d("A",
                    "Received intent for action " + intent.getAction()
                            + " for id: " + id);

            if ("Main1.UPDATE_PLAYLIST_TRACK".equals(action)) {
                reloadTracks();
            }

            else if ("MusicService.REFRESH".equals(action)) {
                reloadTracks();
            }

            else if ("MusicService.META_CHANGED".equalsIgnoreCase(action)) {
                // A metadata change does not reload the list; the current adapter is told to
                // update in place, and nothing happens when there is no adapter.
                if (adapter != null) {
                    adapter.onMetaChanged(context);
                }
            }
        }
    }

    @Override
    public void onLoaderReset(final Loader<List<Song>> loader) {
        // Clears the existing adapter instead of replacing it, so the list goes blank until the
        // next onLoadFinished.
        if (adapter != null) {
            adapter.clear();
            adapter.notifyDataSetChanged();
        }
    }

    @Override
    public boolean onOptionsItemSelected(final MenuItem item) {
        switch (item.getItemId()) {
        case android.R.id.home:
        	
            finish();
            break;
        case R.id.menu_sort_by_az:
            setSortOrder("title_key");
            break;
        case R.id.menu_sort_by_za:
            setSortOrder("title_key DESC");
            break;
        case R.id.menu_sort_by_duration:
            setSortOrder("duration DESC");
            break;
        case R.id.menu_sort_by_track_list:
            setSortOrder("track, title_key");
            break;
        case R.id.menu_sort_by_filename:
            setSortOrder("_data");
            break;
        case R.id.playall:
        	
            playAll();
            break;
        default:
            return super.onOptionsItemSelected(item);
        }
		return true;
    }
    
    /**
     * Saves the order under the album_song_sort_order setting before restarting, so the new load
     * runs after the setting is written.
     */
    private void setSortOrder(final String sortOrder) {
        final AppSettings appSettings = AppSettings.getInstance(this);
        appSettings.setString("album_song_sort_order",
                sortOrder);
        getSupportLoaderManager().restartLoader(loaderId, null, this);
    }

    
    /**
     * The lid and bundle arguments are ignored; only the id fields from onCreate decide which
     * loader is built.
     */
    @Override
    public Loader<List<Song>> onCreateLoader(int lid,
                                                                Bundle bundle) {

            // Playlist ids -1, -2, -3 and -4 (the last added, from For You) each get their own
            // loader. Every other case, including a null playlist, goes to AlbumCursorLoader with
            // all filters.
            if (playlistId != null && playlistId.longValue() == -1) {
                return new FavouritesLoader(this);
            } else if (playlistId != null && playlistId.longValue() == -2) {
                return new PlayCountLoader(this);
            } else if (playlistId != null && playlistId.longValue() == -3) {
                return new SongLoader(this, 0);
            } else if (playlistId != null && playlistId.longValue() == -4) {
                return new RecentlyAddedLoader(this, 0);
            } else {
                return new AlbumCursorLoader(this, artistId, albumId, playlistId,
                        genreId, artistIdExtra, folderPath);
            }

    }

	@Override
    public void onBackPressed() {
        if(slidingLayout !=null  && (slidingLayout.isPanelExpanded() || slidingLayout
				.isPanelAnchored())){
        	slidingLayout.collapsePanel();
		}else{
			 super.onBackPressed();
		}
        
    }

    @Override
    public boolean onCreateOptionsMenu(final Menu menu) {
        final MenuInflater menuInflater = getMenuInflater();
        menuInflater.inflate(R.menu.global, menu);
        menuInflater.inflate(R.menu.album_song_sort_by, menu);

        final MenuItem searchItem = menu.findItem(R.id.action_search);

        searchView = (SearchView) MenuItemCompat.getActionView(searchItem);
        // The query is reset each time the menu is built, so a new adapter does not start out
        // looking filtered.
        searchView.setQuery("", true);
        searchView
                .setOnQueryTextFocusChangeListener(new View.OnFocusChangeListener() {
                    @Override
                    public void onFocusChange(View view, boolean hasFocus) {
                        if (!hasFocus) {
                            MenuItemCompat.collapseActionView(searchItem);
                            searchView.setQuery("", true);
                        }
                    }
                });
        searchView
                .setOnQueryTextListener(new SearchView.OnQueryTextListener() {

                    @Override
                    public boolean onQueryTextSubmit(final String query) {
                        if (adapter != null) {
                            adapter.getFilter().filter("");
                        }

                        return false;
                    }

                    @Override
                    public boolean onQueryTextChange(final String newText) {
                        if (adapter != null) {
                            adapter.getFilter().filter(newText);
                        }
                        return false;
                    }
                });
        return true;
    }

    /**
     * Fades the action bar background and pauses artwork loading while scrolling.
     */
    private final RecyclerView.OnScrollListener scrollListener = new RecyclerView.OnScrollListener() {

        @Override
        public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
            View topView = recyclerView.getChildAt(0);
            final int header = topView.getHeight() - actionBar.getHeight();

            View secondView = recyclerView.getChildAt(1);

            int y = 0;
            if (secondView != null) {
            	LinearLayoutManager layoutManager = ((LinearLayoutManager) recyclerView.getLayoutManager());
                // Once the header row is off screen, the negated top is zero or less and clamps to
                // 0, so the bar stays fully opaque at 255.
                if (layoutManager.findFirstVisibleItemPosition() == 0) {
                    y = secondView.getTop();
                } else {
                    y = -secondView.getTop();
                }

            }

            y = Math.max(y, 0);
            y = Math.min(y, header);

            float f = y / (float) header;
            setBackgroundAlpha((int) (255 * (1 - f)));
        }

        @Override
        public void onScrollStateChanged(final RecyclerView view,
                final int scrollState) {
            // Drag and settle pause requests on the shared artworkLoader; the idle state resumes
            // them.
            switch (scrollState) {
                // Artwork loading pauses while the list is dragged or settling and resumes
                // otherwise.
                case RecyclerView.SCROLL_STATE_DRAGGING:
                case RecyclerView.SCROLL_STATE_SETTLING:
                    artworkLoader.pauseRequests();
                    break;
                default:
                    artworkLoader.resumeRequests();
                    break;
            }
        }
    };

}
