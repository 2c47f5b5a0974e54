/*
 * Shows recently played albums in a RecyclerView: a loader delivers a list of TrackInfo that fills
 * an AlbumAdapter, and an empty message replaces the list when nothing comes back. init() runs
 * from onCreateView when an activity is attached, or else from onActivityCreated while the
 * activity field is still null. It starts the loader only if write-storage permission is held,
 * picks the layout manager from saved settings and registers a broadcast receiver that restarts
 * the loader on library or recent-play changes. Tapping an album opens its tracks, a long press
 * starts a multi-selection action mode, and each album's popup offers per-album playback actions.
 */
package us.syvitro.marine.fragments;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.Loader;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.PopupMenu;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.StaggeredGridLayoutManager;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.musicplayers.musicplayers.R;

import java.util.ArrayList;
import java.util.List;

import us.syvitro.fragments.BaseFragment;
import us.syvitro.callbacks.AdapterCallback;
import us.syvitro.callbacks.AlbumClickListener;
import us.syvitro.listeners.ListScrollListener;
import us.syvitro.favourites.RecentDatabase;
import us.syvitro.loaders.RecentAlbumLoader;
import us.syvitro.marine.adapter.AlbumAdapter;
import us.syvitro.marine.adapter.SpacingDecoration;
import us.syvitro.marine.activities.BrowseAlbumActivity;
import us.syvitro.marine.activities.BrowseTrackActivity;
import us.syvitro.marine.activities.MainActivity;
import us.syvitro.marine.activities.PlayQueueActivity;
import us.syvitro.marine.audio.SelectionActionMode;
import us.syvitro.marine.utils.PlaybackController;
import us.syvitro.marine.utils.PlaylistDialogs;
import us.syvitro.model.TrackInfo;
import us.syvitro.util.ActivityNavigator;
import us.syvitro.util.AppSettings;
import us.syvitro.util.MusicQuery;
import us.syvitro.util.StoragePermissions;
import us.syvitro.util.permission.Permission;

/**
 * LoaderCallbacks is used raw, so onLoadFinished receives a plain Object and casts it itself; the
 * fragment also serves as the adapter's click and track callbacks and as the list's scroll
 * listener.
 */
public class RecentAlbumsFragment extends BaseFragment implements LoaderManager.LoaderCallbacks, AlbumClickListener, ListScrollListener, AdapterCallback {
    /**
     * Non-null only while a long-press selection is active; onItemClick checks it to decide
     * between toggling a selection and opening the album, and onSelectionCleared sets it back to
     * null.
     */
    private SelectionActionMode contextMenu;

    /**
     * Created lazily by the first non-empty load or by refreshAdapter, so it can be null before
     * any data arrives; every use outside onLoadFinished checks for that.
     */
    private AlbumAdapter albumAdapter;
    /**
     * Created with the fragment, registered in init() and unregistered in onDestroyView(); those
     * two calls must stay paired.
     */
    private MusicChangeReceiver changeReceiver = new MusicChangeReceiver();

    @SuppressWarnings("unchecked")
    @Override
    public void onLoadFinished(Loader loader, Object data) {
        // The cast holds because onCreateLoader returns a RecentAlbumLoader typed as
        // Loader<List<TrackInfo>>.
        final List<TrackInfo> tracks = (List<TrackInfo>) data;

        // Null and empty are treated alike: the empty text is shown, with a message chosen by
        // isRecent(), and any existing adapter is cleared so albums from an earlier load do not
        // stay visible under it.
        if (tracks == null || tracks.isEmpty()) {
            final TextView emptyTextView = (TextView) contentView.findViewById(R.id.empty);
            emptyTextView.setText(activity.getString(isRecent() ? R.string.empty_recent : R.string.empty_music));
            emptyTextView.setVisibility(View.VISIBLE);

            if (albumAdapter != null)
                albumAdapter.clear();
        } else {
            contentView.findViewById(R.id.empty).setVisibility(View.GONE);
            // The adapter is reused across reloads and attached to the RecyclerView only the first
            // time, so later loads just swap its items.
            if (albumAdapter == null)
                albumAdapter = new AlbumAdapter(activity, tracks, this, this);
            else
                albumAdapter.setItems(tracks);
            if (recyclerView.getAdapter() == null)
                recyclerView.setAdapter(albumAdapter);
            // Needed after setItems so the RecyclerView redraws with the new list.
            albumAdapter.notifyDataSetChanged();
        }
    }

    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // contentView and recyclerView are not declared in this class and come from BaseFragment;
        // they must be set before init(), which uses recyclerView.
        contentView = inflater.inflate(R.layout.fragment_recyclerview, container, false);
        recyclerView = (RecyclerView) contentView.findViewById(R.id.songslist); // Initializing Views
        // Before attachment getActivity() is null; in that case activity stays null and
        // onActivityCreated runs init() instead.
        if (getActivity() != null)
            init();
        return contentView;
    }

    /**
     * The loader sits in the activity's LoaderManager, so it outlives this view and must be
     * destroyed here to stop results reaching a view that is gone. The receiver init() registered
     * for this view goes too, so no broadcast restarts the loader.
     */
    public void onDestroyView() {
        activity.unregisterReceiver(changeReceiver);
        activity.getSupportLoaderManager().destroyLoader(loaderId());
        Log.e("destroy", "called");
        super.onDestroyView();
    }

    /**
     * The recent albums; AlbumFragment, the albums tab, lists every album instead, and its menu has
     * no "remove from recent".
     */
    protected boolean isRecent() {
        return true;
    }

    /**
     * Loader 7 (the albums tab: 2), used by init(), onDestroyView() and reloadAlbums().
     */
    private int loaderId() {
        return isRecent() ? 7 : 2;
    }

    private void init() {
        activity = (AppCompatActivity) getActivity();

        // Without the permission no loader is started here, but a later reloadAlbums() call still
        // starts one through restartLoader.
        if (StoragePermissions.hasPermission(activity, Permission.WRITE_EXTERNAL_STORAGE))
            activity.getSupportLoaderManager().initLoader(loaderId(), null, this);
        // Required for onCreateOptionsMenu and onOptionsItemSelected to be called for this
        // fragment.
        setHasOptionsMenu(true);
        updateLayoutManager();

        recyclerView.addItemDecoration(new SpacingDecoration(getResources().getDimensionPixelSize(R.dimen.space)));
        // The listener reports scroll state back to onScrollActive and onScrollIdle, which pause
        // and resume the adapter's image loading.
        attachScrollListener(recyclerView, activity, this);
        IntentFilter filter = new IntentFilter();
        filter.addAction("MusicService.REFRESH");
        filter.addAction("MusicService.META_CHANGED_RECENT");
        filter.addAction("Main1.LIST_CHANGED");
        // Registered on the activity, not the fragment, so it stays active until onDestroyView()
        // unregisters it.
        activity.registerReceiver(changeReceiver, filter);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // A null activity means onCreateView skipped init(), so it runs here once the activity
        // exists.
        if (activity == null) {
            init();
        }
    }


    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    @Override
    public final void onItemClick(View v, int position) {
        // While a selection is active a tap toggles that album's flag and the action-mode title is
        // updated with the new selected count.
        if (contextMenu != null) {
            final TrackInfo track = albumAdapter.getItem(position);
            track.setFlagged(!track.isFlagged());
            albumAdapter.notifyItemChanged(position);
            contextMenu.updateTitle(activity, albumAdapter.countSelected());
        } else {

            // Outside selection mode the tap opens the album's track list, passing its id, album
            // name and artist name as extras.
            final TrackInfo album = albumAdapter.getItem(position);

            Intent intent = new Intent(activity, BrowseTrackActivity.class);
            intent.putExtra("album_id", album.getId());
            intent.putExtra("album", album.getAlbumName());
            intent.putExtra("artist", album.getArtistName());

            ActivityNavigator.startActivityWithTransition(activity, intent);
        }
    }

    @Override
    public final void onItemLongClick(int position) {
        if (albumAdapter != null) {
            // A long press always sets the flag rather than toggling it, so long-pressing an
            // already selected album keeps it selected.
            albumAdapter.getItem(position).setFlagged(true);
            albumAdapter.notifyItemChanged(position);

            // Only the first long press creates the action mode; later ones just refresh its count
            // at the end of this method.
            if (contextMenu == null) {
                contextMenu = new SelectionActionMode(new SelectionActionMode.SelectionListener() {

                    public final boolean onMenuItemSelected(MenuItem item) {
                        // Handled items return true; unknown ids fall to the default branch and
                        // return false.
                        final boolean consumed = true;
                        switch (item.getItemId()) {
                            case R.string.add_to_blacklist:
                                break;
                            case R.string.add_to_playlist:
                                // Each action passes the adapter's whole item list, along with the
                                // selected count where needed, to the hosting activity cast to
                                // PlayQueueActivity, and then ends the selection mode.
                                if (albumAdapter != null) {
                                    ((PlayQueueActivity)activity).addAlbumsToPlaylist(albumAdapter.getItems());
                                }
                                if (contextMenu != null) {
                                    contextMenu.finishSelection();
                                }
                                break;
                            case R.string.add_to_queue:
                                if (albumAdapter != null) {
                                    ((PlayQueueActivity)activity).queueSelectedAlbums(albumAdapter.countSelected(), albumAdapter.getItems(), 2, 2);
                                }
                                if (contextMenu != null) {
                                    contextMenu.finishSelection();
                                }
                                break;
                            case R.string.delete:
                                if (albumAdapter != null) {
                                    ((PlayQueueActivity)activity).deleteSelectedAlbums(albumAdapter.countSelected(), albumAdapter.getItems());
                                }
                                if (contextMenu != null) {
                                    contextMenu.finishSelection();
                                }
                                break;
                            case R.string.play_next:
                                if (albumAdapter != null) {
                                    ((PlayQueueActivity)activity).queueSelectedAlbums(albumAdapter.countSelected(), albumAdapter.getItems(), 1, 1);
                                }
                                if (contextMenu != null) {
                                    contextMenu.finishSelection();
                                }
                                break;

                            default:
                                return false;

                        }
                        return consumed;
                    }


                    // Resets every flag in the adapter and drops the action mode, so the next tap
                    // opens an album again instead of selecting it.
                    public final void onSelectionCleared() {
                        if (albumAdapter != null) {
                            albumAdapter.resetSelection();
                        }
                        contextMenu = null;
                    }
                });
            }
            contextMenu.updateSelectionMode(activity, albumAdapter.countSelected());
        }
    }


    public final void reloadAlbums() {
        // restartLoader discards the existing loader's data and loads afresh under the same id,
        // which initLoader would not do for a loader that already exists.
        activity.getSupportLoaderManager().restartLoader(loaderId(), null, this);
    }

    public void onResume() {
        super.onResume();
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        // The view-style and column menus are added only while the drawer is closed; the search
        // setup below runs either way.
        if (!((PlayQueueActivity) activity).isDrawerOpen() && !"musicplayer".equalsIgnoreCase("pluto")) {
            inflater.inflate(R.menu.views_as1, menu);
            inflater.inflate(R.menu.no_of_columns, menu);
        }
        final MenuItem searchItem = menu.findItem(R.id.action_search);
        if (menu.findItem(R.id.up) != null) {
            menu.findItem(R.id.up).setVisible(false);
        }
        // Each query change filters the adapter's list in place; nothing happens before the first
        // load has created the adapter.
        setupSearchView(searchItem, new SearchListener() {
            @Override
            public final void onQueryChanged(String query) {
                if (albumAdapter != null) {
                    albumAdapter.getFilter().filter(query);
                }
            }
        });
    }

    @Override
    public Loader<List<TrackInfo>> onCreateLoader(int id, Bundle args) {
        // The id and args are ignored, so every id handled by this fragment gets the same loader
        // type.
        return new RecentAlbumLoader(activity, 0);
    }

    @Override
    public void onLoaderReset(Loader loader) {
        // Clears the adapter so it holds no data from a loader that has been reset.
        if (albumAdapter != null) {
            albumAdapter.clear();

        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The column items store a count from 2 to 7 under "album_count", and the view-as items
        // further down store a style from 0 to 5 under "album_layout"; each then calls
        // refreshAdapter() to apply it.
        if (item.getItemId() == R.id.menu_two_columns) {
            AppSettings.getInstance(activity).setInt("album_count", 2);
            refreshAdapter();
            return true;
        } else if (item.getItemId() == R.id.menu_three_columns) {
            AppSettings.getInstance(activity).setInt("album_count", 3);
            refreshAdapter();
            return true;
        } else if (item.getItemId() == R.id.menu_four_columns) {
            AppSettings.getInstance(activity).setInt("album_count", 4);
            refreshAdapter();
            return true;
        } else if (item.getItemId() == R.id.menu_five_columns) {
            AppSettings.getInstance(activity).setInt("album_count", 5);
            refreshAdapter();
            return true;
        } else if (item.getItemId() == R.id.menu_six_columns) {
            AppSettings.getInstance(activity).setInt("album_count", 6);
            refreshAdapter();
            return true;
        } else if (item.getItemId() == R.id.menu_seven_columns) {
            AppSettings.getInstance(activity).setInt("album_count", 7);
            refreshAdapter();
            return true;
        } else if (item.getItemId() == R.id.menu_view_as_simple) {
            AppSettings.getInstance(activity).setInt("album_layout", 0);
            refreshAdapter();
            return true;
        } else if (item.getItemId() == R.id.menu_view_as_grid) {
            AppSettings.getInstance(activity).setInt("album_layout", 1);
            refreshAdapter();
            return true;
        } else if (item.getItemId() == R.id.menu_view_as_grid_palette) {
            AppSettings.getInstance(activity).setInt("album_layout", 2);
            refreshAdapter();
            return true;
        } else if (item.getItemId() == R.id.menu_view_as_grid_cards) {
            AppSettings.getInstance(activity).setInt("album_layout", 3);
            refreshAdapter();
            return true;
        } else if (item.getItemId() == R.id.menu_view_as_stag_grid_palette) {
            AppSettings.getInstance(activity).setInt("album_layout", 4);
            refreshAdapter();
            return true;
        } else if (item.getItemId() == R.id.menu_view_as_stag_grid_cards) {
            AppSettings.getInstance(activity).setInt("album_layout", 5);
            refreshAdapter();
            return true;
        } else {
            return super.onOptionsItemSelected(item);
        }
    }

    /**
     * The layout manager is rebuilt from settings and a new adapter replaces the old one, so the
     * RecyclerView creates every item view afresh; the current items carry over to the new
     * adapter.
     */
    private void refreshAdapter() {
        updateLayoutManager();
        if (albumAdapter == null) {
            // With no load finished yet an empty adapter is attached; the next onLoadFinished
            // fills it through setItems.
            albumAdapter = new AlbumAdapter(activity, new ArrayList<TrackInfo>(), this, this);
            if (recyclerView.getAdapter() != null) {
                recyclerView.setAdapter(null);
            }
            recyclerView.setAdapter(albumAdapter);
        } else {
            List<TrackInfo> tracks = albumAdapter.getItems();
            albumAdapter = new AlbumAdapter(activity, tracks, this, this);
            if (recyclerView.getAdapter() != null) {
                recyclerView.setAdapter(null);
            }
            recyclerView.setAdapter(albumAdapter);
        }
    }

    private void updateLayoutManager() {
        // Three outcomes from the "album_layout" settings: a vertical list, a fixed grid, or a
        // vertical staggered grid, the last two with the column count stored under "album_count".
        if (AppSettings.getInstance(activity).isTabEnabled("album_layout")) {
            recyclerView.setLayoutManager(new LinearLayoutManager(activity));
        } else if (AppSettings.getInstance(activity).isTabActive("album_layout")) {
            recyclerView.setLayoutManager(new GridLayoutManager(activity, AppSettings.getInstance(activity).getLayoutMode(activity, "album_count")));
        } else {
            recyclerView.setLayoutManager(new StaggeredGridLayoutManager(AppSettings.getInstance(activity).getLayoutMode(activity, "album_count"), StaggeredGridLayoutManager.VERTICAL));
        }
    }

    @Override
    public final void onTrackClick(View v, final TrackInfo track) {
        // The popup's "remove from recent" item is shown only when isRecent() is true.
        PopupMenu popupMenu = new PopupMenu(activity, v);
        popupMenu.inflate(R.menu.recent_fragment_menu);
        popupMenu.getMenu().findItem(R.id.remove_from_recent).setVisible(isRecent());
        popupMenu.show();

        popupMenu.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {

            public boolean onMenuItemClick(MenuItem item) {
                final boolean consumed = true;

                switch (item.getItemId()) {
                    case R.string.share:
                        break;

                    default:
                        Log.e("BrowseAlbums", "Unknown menu item pressed");
                        return false;
                    case R.id.delete: {
                        // The album's songs are looked up by album id and their ids deleted
                        // through PlaybackController.
                        PlaybackController.deleteSongs(activity, MusicQuery.getSongIdsFromList(MusicQuery.getSongsByAlbum(activity, track.getId())));
                        break;
                    }

                    case R.id.go_artist: {

                        Intent intent = new Intent(activity, BrowseAlbumActivity.class);
                        // The artist id is looked up from the album's artist name, since the
                        // TrackInfo only supplies the name here.
                        intent.putExtra("artist_id", MainActivity.getArtistId(activity, track.getArtistName()));
                        intent.putExtra("artist", track.getArtistName());
                        ActivityNavigator.startActivityWithTransition(activity, intent);
                        break;
                    }

                    case R.id.shuffle_all: {
                        // Each playback action fetches the album's song ids and does nothing when
                        // the lookup returns null; the cases differ only in the two numbers passed
                        // to openIds.
                        final long[] ids = MusicQuery.getAlbumSongIds(activity, track.getId());
                        if (ids != null) {
                            PlaybackController.openIds(ids, 3, 0);
                        }
                        break;
                    }

                    case R.id.add_to_playlist:
                        PlaylistDialogs.addAlbumToPlaylist(activity, track.getId());
                        break;

                    case R.id.add_to_queue: {
                        final long[] ids = MusicQuery.getAlbumSongIds(activity, track.getId());
                        if (ids != null) {
                            PlaybackController.openIds(ids, 2, 0);
                        }
                        break;
                    }

                    case R.id.play_next: {
                        final long[] ids = MusicQuery.getAlbumSongIds(activity, track.getId());
                        if (ids != null) {
                            PlaybackController.openIds(ids, 1, 1);
                        }
                        break;
                    }

                    case R.id.play: {
                        final long[] ids = MusicQuery.getAlbumSongIds(activity, track.getId());
                        if (ids != null) {
                            PlaybackController.openIds(ids, 0, 0);
                        }
                        break;
                    }

                    case R.id.remove_from_recent: {
                        // The album is removed from the recent database and the loader restarted
                        // so the list drops it immediately.
                        RecentDatabase.getInstance(getActivity()).removeRecent(track.getId());
                        reloadAlbums();

                        break;
                    }

                }
                return consumed;
            }

        });
    }

    @Override
    public final void onScrollIdle() {
        // Images load again once scrolling stops; onScrollActive below pauses them while the list
        // moves.
        if (albumAdapter != null) {
            albumAdapter.resumeImages();
        }
    }

    @Override
    public final void onScrollActive() {
        if (albumAdapter != null) {
            albumAdapter.pauseImages();
        }
    }

    // Reloads or re-lays out the list when the player or the library reports a change.
    private final class MusicChangeReceiver extends BroadcastReceiver {

        /**
         * REFRESH always reloads, META_CHANGED_RECENT reloads only when isRecent() is true, and
         * LIST_CHANGED, matched ignoring case, only reattaches the scroll listener without
         * reloading.
         */
        public final void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();
            Log.d("BrowseAlbums", "AudioPlayerBroadCastReceiver.onReceive action=" + action);
            if ("MusicService.REFRESH".equals(action)) {
                reloadAlbums();
            } else if (isRecent() && "MusicService.META_CHANGED_RECENT".equals(action)) {
                reloadAlbums();
            } else if ("Main1.LIST_CHANGED".equalsIgnoreCase(action)) {
                attachScrollListener(recyclerView, activity, RecentAlbumsFragment.this);
            }
        }
    }
}
