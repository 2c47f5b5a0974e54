/*
 * Shows the songs of one playlist, or of the favourites or play-count lists, in a RecyclerView
 * that supports drag-to-reorder, swipe-to-remove, multi-selection, search filtering and playback
 * actions. The intent's playlist_id becomes playlistId, and onCreateLoader reads it to pick a
 * loader. onLoadFinished then stores the result in tracks, hands it to the adapter and sets the
 * title. Reorders and removals update the adapter first and then the playlist's member rows in
 * MediaStore. Broadcasts either restart the loader or refresh the visible rows. onCreate registers
 * the receiver and builds the wrapper managers, and onDestroy releases them, clears the views and
 * unregisters the receiver.
 */
package us.syvitro.marine.activities;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.content.BroadcastReceiver;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.drawable.NinePatchDrawable;
import android.media.AudioManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.MediaStore;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.Loader;
import android.support.v4.view.MenuItemCompat;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.PopupMenu;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.SearchView;
import android.util.Log;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;

import com.h6ah4i.android.widget.advrecyclerview.animator.GeneralItemAnimator;
import com.h6ah4i.android.widget.advrecyclerview.animator.SwipeDismissItemAnimator;
import com.h6ah4i.android.widget.advrecyclerview.decoration.ItemShadowDecorator;
import com.h6ah4i.android.widget.advrecyclerview.decoration.SimpleListDividerDecorator;
import com.h6ah4i.android.widget.advrecyclerview.draggable.RecyclerViewDragDropManager;
import com.h6ah4i.android.widget.advrecyclerview.swipeable.RecyclerViewSwipeManager;
import com.h6ah4i.android.widget.advrecyclerview.touchguard.RecyclerViewTouchActionGuardManager;
import com.h6ah4i.android.widget.advrecyclerview.utils.WrapperAdapterUtils;
import com.musicplayers.musicplayers.R;

import java.util.ArrayList;
import java.util.List;

import us.syvitro.gesture.ScrollStateListener;
import us.syvitro.listeners.DataListener;
import us.syvitro.loaders.AlbumCursorLoader;
import us.syvitro.loaders.FavouritesLoader;
import us.syvitro.loaders.PlayCountLoader;
import us.syvitro.marine.adapter.QueueAdapter;
import us.syvitro.marine.audio.SelectionActionMode;
import us.syvitro.marine.utils.BackgroundUtils;
import us.syvitro.marine.utils.PlaybackController;
import us.syvitro.marine.utils.PlaylistDialogs;
import us.syvitro.marine.utils.ThemeUtils;
import us.syvitro.model.Song;
import us.syvitro.util.AppSettings;
import us.syvitro.util.MusicQuery;
import us.syvitro.util.SystemUtils;

/**
 * Serves as the loader callback, the list and adapter listener and the playback screen for one
 * playlist, building on the panel, queue and song actions of PlayQueueActivity.
 */
@SuppressLint({"ClickableViewAccessibility", "DefaultLocale"})
public class PlaylistTrackActivity extends PlayQueueActivity
        implements LoaderManager.LoaderCallbacks, AdapterView.OnItemClickListener,
        DataListener {

    // Null while no selection bar is shown. The first long click creates it, and
    // onSelectionCleared sets it back to null, so its being non-null is what switches taps from
    // playing to flagging.
    private SelectionActionMode selectionMode;
    private AppCompatActivity activity;
    private SearchView searchView;
    // The instance created here is replaced in onCreate before registration, and onDestroy
    // unregisters whichever instance the field then holds.
    private BroadcastReceiver receiver = new PlaylistReceiver();
    private RecyclerView recyclerView;
    // Null when the extra is missing or below -2. -1 picks the favourites loader, -2 picks the
    // play-count loader, and any other kept value goes to AlbumCursorLoader.
    Long playlistId;
    // The inner, unwrapped adapter that holds the rows. onDestroy sets it to null, which is why
    // the scroll, receiver and selection callbacks test it first.
    QueueAdapter adapter;
    // The song list from the last load. Play, shuffle, queue and add-to-playlist actions read it,
    // and each load replaces it with a new reference.
    List<Song> tracks = new ArrayList<>();
    // One id is used for initLoader and for every restartLoader call, so a reload or sort change
    // replaces the same loader.
    private int loaderId = 0;

    // For swipe and drag
    private RecyclerView.LayoutManager layoutManager;
    private RecyclerViewTouchActionGuardManager touchGuardManager;
    // Holds the outermost wrapper: the swipe wrapper around the drag wrapper around adapter.
    private RecyclerView.Adapter wrappedAdapter;
    private RecyclerViewDragDropManager dragDropManager;
    private RecyclerViewSwipeManager swipeManager;

    @Override
    @SuppressLint({"InlinedApi", "NewApi"})
    @TargetApi(Build.VERSION_CODES.HONEYCOMB)
    public void onCreate(Bundle savedInstanceState) {

        // Runs before super.onCreate and before either layout is inflated. isDarkTheme then picks
        // the dark or light layout.
        applyTheme(this);
        super.onCreate(savedInstanceState);
        if (isDarkTheme()) {
            setContentView(R.layout.activity_browse_playlist_dark);
        } else {
            setContentView(R.layout.activity_browse_playlist);
        }
        setupViews();
        BackgroundUtils.applyBackground(
                getSupportActionBar(),
                findViewById(R.id.background), primaryColor);

        applyColorScheme(ThemeUtils.getColorScheme());
        activity = this;
        getSupportActionBar().setHomeButtonEnabled(true);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        setupPanelListener();
        this.recyclerView = (RecyclerView) findViewById(R.id.recyclerview_items);
        // A local alias of the field, used for the setup calls below.
        RecyclerView recyclerView = this.recyclerView;

        layoutManager = new LinearLayoutManager(this);

        touchGuardManager = new RecyclerViewTouchActionGuardManager();
        // Stops vertical scroll gestures while an item animation is running, so a touch can't
        // start a swipe or drag in the middle of an animation.
        touchGuardManager.setInterceptVerticalScrollingWhileAnimationRunning(true);
        touchGuardManager.setEnabled(true);

        dragDropManager = new RecyclerViewDragDropManager();
        // The cast throws ClassCastException if the resource is not a nine-patch drawable.
        dragDropManager.setDraggingItemShadowDrawable(
                (NinePatchDrawable) ContextCompat.getDrawable(this, R.drawable.material_shadow_z3));

        swipeManager = new RecyclerViewSwipeManager();

        // Starts with an empty list. Rows appear only after onLoadFinished calls setItems.
        adapter = new QueueAdapter(this, new ArrayList<Song>(), this);
        adapter.setOnItemActionListener(new QueueAdapter.QueueActionListener() {
            @Override
            public void onItemClick(View v) {
                onChildClick(v);
            }

            @Override
            public void onItemMove(Song song, int newPosition, int fromPosition) {
                adapter.moveItem(song, newPosition, fromPosition);
                MediaStore.Audio.Playlists.Members.moveItem(
                        getContentResolver(),
                        playlistId,
                        newPosition,
                        fromPosition);
            }

            @Override
            public void onRemoveItem(int position) {
                removeTrackAt(position);
            }

            @Override
            public void onItemSwipe(int position) {
                removeSwipedTrackAt(position);
            }
        });

        // Order matters: the swipe wrapper wraps the drag wrapper. The RecyclerView gets the
        // outermost one, and onDestroy releases all of them through it.
        wrappedAdapter = dragDropManager.createWrappedAdapter(adapter);
        wrappedAdapter = swipeManager.createWrappedAdapter(wrappedAdapter);

        GeneralItemAnimator animator = new SwipeDismissItemAnimator();
        // With change animations off, the notifyItemChanged calls used for flagging redraw the row
        // in place without a cross-fade.
        animator.setSupportsChangeAnimations(false);

        recyclerView.setLayoutManager(layoutManager);
        recyclerView.setAdapter(wrappedAdapter);  // requires *wrapped* adapter
        recyclerView.setItemAnimator(animator);

        // The item shadow is drawn only when SystemUtils.isLollipop() returns false.
        if (!SystemUtils.isLollipop()) {
            recyclerView.addItemDecoration(
                    new ItemShadowDecorator(
                            (NinePatchDrawable) ContextCompat.getDrawable(this, R.drawable.material_shadow_z1)));
        }
        recyclerView.addItemDecoration(
                new SimpleListDividerDecorator(
                        ContextCompat.getDrawable(this, R.drawable.list_divider), true));
        // The managers attach only after the adapter, layout manager and animator are set on the
        // view.
        touchGuardManager.attachRecyclerView(recyclerView);
        swipeManager.attachRecyclerView(recyclerView);
        dragDropManager.attachRecyclerView(recyclerView);

        initViews();

        // Image loading is paused while the list scrolls and resumed once it settles. The null
        // checks cover callbacks that arrive after onDestroy.
        this.recyclerView.addOnScrollListener(new ScrollStateListener() {
            @Override
            public void onScrollIdle() {
                if (adapter != null)
                    adapter.resumeImageLoading();
            }

            @Override
            public void onScrollActive() {
                if (adapter != null)
                    adapter.pauseImageLoading();
            }
        });

        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        // Handle our incoming intents
        long integer = getIntent().getLongExtra("playlist_id", -3);
        playlistId = integer < -2 ? null : integer;
        // Must follow the playlistId assignment, because onCreateLoader reads it. initLoader
        // reuses a loader that already exists under id 0 rather than starting a new one.
        getSupportLoaderManager().initLoader(loaderId, null, this);
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        // The three actions match the strings checked in PlaylistReceiver.onReceive.
        receiver = new PlaylistReceiver();
        IntentFilter f = new IntentFilter();
        f.addAction("Main1.UPDATE_PLAYLIST_TRACK");
        f.addAction("MusicService.REFRESH");
        f.addAction("MusicService.META_CHANGED");
        registerReceiver(receiver, f);
    }

    // Turns broadcasts into list updates. Either playlist-change action restarts the loader, while
    // a META_CHANGED action, matched ignoring case, only redraws the rows on screen. The id extra,
    // defaulting to -1, is read just for the log line.
    private final class PlaylistReceiver extends BroadcastReceiver {
        @Override
        public final void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            String cmd = intent.getStringExtra("command");
            long id = intent.getLongExtra("id", -1);
            Log.d("A", "Received intent for action " + intent.getAction() +
                    " for id: " + id);
            if ("Main1.UPDATE_PLAYLIST_TRACK".equals(action)) {
                reloadTracks();
            } else if ("MusicService.REFRESH".equals(action)) {
                reloadTracks();
            } else if ("MusicService.META_CHANGED".equalsIgnoreCase(action)) {
                if (adapter != null) adapter.refreshVisibleItems(PlaylistTrackActivity.this, recyclerView);
            }
        }
    }

    // Flags the pressed row, redraws it, builds the selection bar on first use and updates it with
    // the flagged count. For example, a first long press with nothing flagged shows a count of 1.
    // The method returns false only when the adapter is gone.
    @Override
    public final boolean onItemLongClick(int position) {
        if (adapter == null) {
            return false;
        } else {
            adapter.getItem(position).setFlagged(true);
            adapter.notifyItemChanged(position);
            if (selectionMode == null)
                selectionMode = new SelectionActionMode(
                        new SelectionActionMode.SelectionListener() {
                            @Override
                            public final boolean onMenuItemSelected(MenuItem menuItem) {
                                boolean consumed = true;
                                // The menu ids are string resource ids. Each handled action passes
                                // the adapter's whole item list, along with the selected count
                                // where the callee takes it, and then closes the bar. Unmatched
                                // ids return false.
                                switch (menuItem.getItemId()) {
                                    case R.string.add_to_playlist:
                                        if (adapter != null) {
                                            addSongsToPlaylist(adapter.getItems());
                                        }
                                        if (selectionMode != null) {
                                            selectionMode.finishSelection();
                                        }
                                        break;
                                    case R.string.add_to_queue:
                                        if (adapter != null) {
                                            // Type 2 with priority 2 means add to queue, the same
                                            // pair onOptionsItemSelected uses for add_to_queue.
                                            // Play next below uses 1 and 1.
                                            queueSelectedSongs(
                                                    adapter.countSelected(),
                                                    adapter.getItems(),
                                                    2,
                                                    2);
                                        }
                                        if (selectionMode != null) {
                                            selectionMode.finishSelection();
                                        }
                                        break;
                                    case R.string.add_to_blacklist:

                                        break;
                                    case R.string.delete:
                                        if (adapter != null) {
                                            deleteSelectedSongs(adapter.countSelected(), adapter.getItems());
                                        }
                                        if (selectionMode != null) {
                                            selectionMode.finishSelection();
                                        }
                                        break;
                                    case R.string.play_next:
                                        if (adapter != null) {
                                            queueSelectedSongs(
                                                    adapter.countSelected(),
                                                    adapter.getItems(),
                                                    1,
                                                    1);
                                        }
                                        if (selectionMode != null) {
                                            selectionMode.finishSelection();
                                        }
                                        break;
                                    default:
                                        consumed = false;
                                        break;
                                }
                                return consumed;
                            }

                            @Override
                            public final void onSelectionCleared() {
                                if (adapter != null) {
                                    adapter.clearSelection();
                                }
                                // Clearing the field lets the next onItemLongClick create a new
                                // mode.
                                selectionMode = null;
                            }
                        });
            selectionMode.updateSelectionMode(this, adapter.countSelected());

        }
        return true;
    }

    @Override
    public final void onItemClick(View v, int position) {

    }

    // Hands the ids of the whole loaded list, not just the flagged songs, to the add-to-playlist
    // dialog.
    protected final void addTracksToPlaylist() {
        PlaylistDialogs.showAddDialog(this, MusicQuery.getSongIds(tracks));
    }

    protected final void onChildClick(View v) {
        if (adapter != null) {
            // Takes the position from the RecyclerView rather than from a stored index, so it
            // matches the row as it stands after drags and removals.
            int position = recyclerView.getChildAdapterPosition(v);
            // While the selection bar is up, a tap flags or unflags the song, as in the other
            // lists.
            if (selectionMode != null) {
                Song song = adapter.getItem(position);
                song.setFlagged(!song.isFlagged());
                adapter.notifyItemChanged(position);
                selectionMode.updateSelectionMode(this, adapter.countSelected());
                return;
            }
            // With no selection bar showing, a tap starts playback at that row, using the
            // adapter's list and the song id of that row.
            playFromPosition(position, adapter.getItems(), adapter.getSongId(position));
        }
    }

    @Override
    public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {
        // Shifts the AdapterView position down by one before indexing tracks, so position 1 plays
        // tracks index 0.
        playFromPosition(position - 1, tracks, id);
    }

    public final void reloadTracks() {
        // restartLoader drops the current loader and calls onCreateLoader again, so the current
        // playlistId is read anew.
        getSupportLoaderManager().restartLoader(loaderId, null, this);
    }

    // Reads the song before removing the row, because removal shifts every later position. The
    // delete matches on audio id, so every member row with that song's id is removed from the
    // stored playlist.
    public final void removeTrackAt(int position) {
        final Song song = adapter.getItem(position);
        adapter.removeItemAt(position);
        Uri uri = MediaStore.Audio.Playlists.Members.getContentUri("external", playlistId);
        ContentResolver resolver = getContentResolver();
        String where = MediaStore.Audio.Playlists.Members.AUDIO_ID + "=" + song.getId();
        resolver.delete(uri, where, null);
    }

    public final void removeSwipedTrackAt(int position) {
        // Same steps as removeTrackAt: read the song, drop the row, then delete every playlist
        // member row with its audio id. getContentUri unboxes playlistId, so a null id throws.
        final Song song = adapter.getItem(position);
        adapter.removeItemAt(position);
        Uri uri = MediaStore.Audio.Playlists.Members.getContentUri("external", playlistId);
        ContentResolver resolver = getContentResolver();
        String where = MediaStore.Audio.Playlists.Members.AUDIO_ID + "=" + song.getId();
        resolver.delete(uri, where, null);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Checks the service binding on every resume, not only the first.
        ensureServiceBound();
    }

    @Override
    protected void onPause() {
        // Cancels any drag in progress before the activity pauses, so a half-finished move is not
        // left pending.
        dragDropManager.cancelDrag();
        super.onPause();
    }

    public void onclick(View v) {
        // R.id.play passes 3 and the album art passes 0, the same numbers onOptionsItemSelected
        // gives playTracks for shuffle_all and play.
        switch (v.getId()) {
            case R.id.play:
                enqueueSongs(tracks, 3);
                break;
            case R.id.albumart:
                enqueueSongs(tracks, 0);
                break;

            case R.id.option:
                PopupMenu menu = new PopupMenu(PlaylistTrackActivity.this, v);
                menu.inflate(R.menu.activity_popup_menu);
                menu.show();
                // The listener is set after show(), which still works because clicks arrive later.
                // It returns false for every item.
                menu.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {

                    @Override
                    public final boolean onMenuItemClick(MenuItem menuItem) {
                        switch (menuItem.getItemId()) {
                            case R.id.play:
                                enqueueSongs(tracks, 0);
                                break;
                            case R.id.play_next:
                                // The same type and priority pairs as the action-bar entries: 1
                                // and 1 for play next, 2 and 2 for add to queue.
                                queueSongList(1, tracks, 1);
                                break;
                            case R.id.add_to_queue:
                                queueSongList(2, tracks, 2);
                                break;
                            case R.id.add_to_playlist:
                                addTracksToPlaylist();
                                break;
                            default:
                                Log.e("BrowseActivity", "Unknown menu item pressed");
                                break;
                        }
                        return false;
                    }
                });
                break;
        }
    }


    @Override
    public void onDestroy() {
        // The managers are released first. Then the view drops its animator and adapter, and the
        // wrapper chain is released. Nulling the fields makes any later callback skip its work
        // through the null checks.
        if (dragDropManager != null) {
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

        if (recyclerView != null) {
            recyclerView.setItemAnimator(null);
            recyclerView.setAdapter(null);
            recyclerView = null;
        }

        if (wrappedAdapter != null) {
            WrapperAdapterUtils.releaseAll(wrappedAdapter);
            wrappedAdapter = null;
        }

        adapter = null;
        layoutManager = null;
        // Unregisters the receiver registered in onCreate, just before the base class tears down.
        unregisterReceiver(receiver);
        super.onDestroy();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        // Both menu resources are inflated into one menu. The search item must come from one of
        // them, or the cast below receives null.
        inflater.inflate(R.menu.global, menu);
        inflater.inflate(R.menu.playlist_fragment_menu2, menu);
        final MenuItem searchItem = menu.findItem(R.id.action_search);
        searchView = (SearchView) MenuItemCompat.getActionView(searchItem);
        searchView.setQuery("", true);
        searchView.setOnQueryTextFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public final void onFocusChange(View v, boolean hasFocus) {
                if (!hasFocus) {
                    MenuItemCompat.collapseActionView(searchItem);
                    // Resetting the text goes through onQueryTextChange, so losing focus also
                    // clears the adapter's filter along with collapsing the field.
                    searchView.setQuery("", true);
                }
            }
        });
        searchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
            @Override
            public final boolean onQueryTextSubmit(String search) {
                // Submitting applies the text, as typing already has through onQueryTextChange.
                if (adapter != null)
                    adapter.getFilter().filter(search);
                // Returning false leaves SearchView's default handling in place after the filter
                // runs.
                return false;
            }

            @Override
            public final boolean onQueryTextChange(String newText) {
                if (adapter != null)
                    adapter.getFilter().filter(newText);
                return false;
            }
        });
        return true;
    }

    @Override
    public void onBackPressed() {
        // An expanded or anchored panel is collapsed first. Only when neither holds does back
        // leave the screen.
        if ((slidingLayout != null && slidingLayout.isPanelExpanded()) || slidingLayout.isPanelAnchored()) {
            slidingLayout.collapsePanel();
        } else {
            super.onBackPressed();
        }
    }

    @Override
    public Loader<List<Song>> onCreateLoader(int id, Bundle args) {
        // For example, a playlistId of -1 gives FavouritesLoader and -2 gives PlayCountLoader.
        // Anything else, including null, goes to AlbumCursorLoader along with the id.
        return playlistId != null && playlistId == -1 ? new FavouritesLoader(activity) :
                playlistId != null && playlistId == -2 ? new PlayCountLoader(activity) :
                        new AlbumCursorLoader(activity, null, null, playlistId, null, null, null);
    }

    @Override
    public void onLoadFinished(Loader loader, Object data) {
        // An unchecked cast: whatever the loader delivers is treated as a List of Song.
        List<Song> songList = (List<Song>) data;
        if (songList == null || songList.isEmpty()) {
            if (playlistId != null) {
                String playlistName = getIntent().getStringExtra("playlist");
                // With no songs the title reads "name - 0 song", and it changes only when
                // playlistId is non-null.
                String text = String.format("%d %s", 0, "song");
                getSupportActionBar().setTitle(playlistName + " - " + text);
            }
            // A null or empty result shows "0 song" and empties the list, keeping the wrapped
            // adapter and its listeners.
            tracks = new ArrayList<>();
            adapter.setItems(tracks);
        } else {
            tracks = songList;
            adapter.setItems(songList);
            if (playlistId != null) {
                String playlistName = getIntent().getStringExtra("playlist");
                int numSongs = tracks.size();
                // The plural applies only above one. For example, 1 gives "name - 1 song" and 3
                // gives "name - 3 songs".
                String text = String.format("%d %s", numSongs, numSongs > 1 ? "songs" : "song");
                getSupportActionBar().setTitle(playlistName + " - " + text);
            }
        }
    }

    @Override
    public void onLoaderReset(Loader loader) {
        if (adapter != null) {
            adapter.notifyDataSetChanged();
        }
    }

    // Turns the songs into an id array and passes type and priority through unchanged. A null
    // array queues nothing.
    private static void sendToQueue(List<Song> songList, int type, int priority) {
        long[] list = MusicQuery.getSongIdsFromList(songList);
        if (list != null) PlaybackController.openIds(list, type, priority);
    }

    // The second argument is handed to openIds unchanged, with priority 0. Play passes 0 and
    // shuffle passes 3. A null id array enqueues nothing.
    private static void playTracks(List<Song> songList, int action) {
        long[] list = MusicQuery.getSongIdsFromList(songList);
        if (list != null) PlaybackController.openIds(list, action, 0);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Unhandled ids fall through to the superclass, whose answer is returned.
        boolean consumed = true;
        switch (item.getItemId()) {
            case android.R.id.home:
                finish();
                break;
            case R.id.play:
                playTracks(tracks, 0);
                break;
            case R.id.play_next:
                sendToQueue(tracks, 1, 1);
                break;
            case R.id.add_to_queue:
                sendToQueue(tracks, 2, 2);
                break;
            case R.id.shuffle_all:
                playTracks(tracks, 3);
                break;

            case R.id.menu_sort_by_album:
                setSortOrder(MediaStore.Audio.Playlists.Members.ALBUM);
                break;
            case R.id.menu_sort_by_album_za:
                setSortOrder(MediaStore.Audio.Playlists.Members.ALBUM + " DESC");
                break;
            case R.id.menu_sort_by_artist:
                setSortOrder(MediaStore.Audio.Playlists.Members.ARTIST);
                break;

            case R.id.menu_sort_by_artist_za:
                setSortOrder(MediaStore.Audio.Playlists.Members.ARTIST + " DESC");
                break;

            case R.id.menu_sort_by_duration:
                // Duration and year always sort descending. Album, artist and title have ascending
                // and descending entries, and filename has only ascending.
                setSortOrder(MediaStore.Audio.Playlists.Members.DURATION + " DESC");
                break;

            case R.id.menu_sort_by_filename:
                setSortOrder(MediaStore.Audio.Playlists.Members.DATA);
                break;

            case R.id.menu_sort_by_az:
                setSortOrder(MediaStore.Audio.Playlists.Members.TITLE_KEY);
                break;

            case R.id.menu_sort_by_za:
                setSortOrder(MediaStore.Audio.Playlists.Members.TITLE_KEY + " DESC");
                break;

            case R.id.menu_sort_by_year:
                setSortOrder(MediaStore.Audio.Playlists.Members.YEAR + " DESC");
                break;

            case R.id.playall:
                // playAll is inherited, and unlike the entries above it takes no song list.
                playAll();
                break;

            default:
                consumed = super.onOptionsItemSelected(item);
                break;
        }
        return consumed;
    }

    // Stores the order under "song_sort_order" and then restarts loader 0 so the list is queried
    // again after the setting changes.
    private void setSortOrder(String sortOrder) {
        AppSettings.getInstance(activity).setString("song_sort_order", sortOrder);
        activity.getSupportLoaderManager().restartLoader(loaderId, null, this);
    }

    // Builds the per-song popup in code. Each item id is its string resource id, and every item
    // has order 1, so they appear in the order they are added.
    @Override
    public final void onOptionClick(final View view, final Song song, final int position) {
        PopupMenu menu = new PopupMenu(activity, view);
        android.view.Menu resources = menu.getMenu();
        resources.add(
                Menu.NONE,
                R.string.play,
                1,
                R.string.play);
        resources.add(
                Menu.NONE,
                R.string.play_next,
                1,
                R.string.play_next);
        resources.add(
                Menu.NONE,
                R.string.add_to_queue,
                1,
                R.string.add_to_queue);
        resources.add(
                Menu.NONE,
                R.string.add_to_playlist,
                1,
                R.string.add_to_playlist);
        resources.add(
                Menu.NONE,
                R.string.add_to_blacklist,
                1,
                R.string.add_to_blacklist);
        resources.add(
                Menu.NONE,
                R.string.share,
                1,
                R.string.share);

        resources.add(
                Menu.NONE,
                R.string.delete,
                1,
                R.string.delete);
        resources.add(
                Menu.NONE,
                R.string.details,
                1,
                R.string.details);
        resources.add(
                Menu.NONE,
                R.string.go_album,
                1,
                R.string.go_album);
        resources.add(
                Menu.NONE,
                R.string.go_artist,
                1,
                R.string.go_artist);
        resources.add(
                Menu.NONE,
                R.string.ringtone,
                1,
                R.string.ringtone);
        resources.add(
                Menu.NONE,
                R.string.action_search,
                1,
                R.string.action_search);
        menu.show();
        menu.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
            @Override
            public final boolean onMenuItemClick(MenuItem menuItem) {
                switch (menuItem.getItemId()) {
                    case R.string.play:
                        playSong(song);
                        break;
                    case R.string.play_next:
                        enqueueSong(song, 1, 1);
                        break;
                    case R.string.add_to_queue:
                        enqueueSong(song, 2, 2);
                        break;
                    case R.string.add_to_playlist:
                        PlaylistDialogs.showAddDialog(PlaylistTrackActivity.this, song.getId());
                        break;
                    case R.string.add_to_blacklist:
                        // Passes the song to AppSettings.ignoreItem, whose third argument always
                        // evaluates to false, and then removes the row from the adapter only. The
                        // stored playlist is not changed.
                        AppSettings.getInstance(activity);
                        AppSettings.ignoreItem(song, PlaylistTrackActivity.this, "musicplayer".equalsIgnoreCase("pluto"));
                        adapter.removeItemAt(position);
                        break;
                    case R.string.share:
                        shareSong(song);
                        break;

                    case R.string.delete:
                        // Delete asks for confirmation first, through confirmDeleteSong, rather
                        // than removing the song directly.
                        confirmDeleteSong(song);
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
                        setAsRingtone(PlaylistTrackActivity.this, song);
                        break;
                    case R.string.action_search:
                        searchSong(song);
                        break;
                }
                return false;
            }
        });
    }
}
