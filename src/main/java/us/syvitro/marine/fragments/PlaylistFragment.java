/*
 * Shows the playlist entries loaded by PlaylistLoader in a RecyclerView and handles playing,
 * queueing, renaming, deleting and opening them. initialize() registers a fresh PlaylistReceiver,
 * sets up the list and starts loader 5 only when storage write permission is granted, and
 * onLoadFinished fills or clears a lazily built PlaylistAdapter. Popup actions fetch a playlist's
 * song ids through MusicQuery and pass them to PlaybackController or open PlaylistDialogs, while
 * row clicks open a track screen chosen by the sign of the playlist id. Broadcasts reload the
 * list, and onDestroyView unregisters the receiver and destroys loader 5.
 */
package us.syvitro.marine.fragments;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.support.v4.content.Loader;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.PopupMenu;
import android.support.v7.widget.RecyclerView;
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
import us.syvitro.listeners.PlaylistRowListener;
import us.syvitro.loaders.PlaylistLoader;
import us.syvitro.marine.activities.BrowseTrackActivity;
import us.syvitro.marine.activities.PlayQueueActivity;
import us.syvitro.marine.activities.PlaylistTrackActivity;
import us.syvitro.marine.adapter.PlaylistAdapter;
import us.syvitro.marine.utils.PlaybackController;
import us.syvitro.marine.utils.PlaylistDialogs;
import us.syvitro.model.PlaylistEntry;
import us.syvitro.util.ActivityNavigator;
import us.syvitro.util.AppSettings;
import us.syvitro.util.MusicQuery;
import us.syvitro.util.StoragePermissions;
import us.syvitro.util.permission.Permission;

/**
 * Acts as the callback for loader 5 and as the adapter's row listener, so row clicks and menu
 * requests come back here.
 */
public class PlaylistFragment extends BaseFragment implements android.support.v4.app.LoaderManager.LoaderCallbacks<List<PlaylistEntry>>, PlaylistRowListener {


    /**
     * Null until the first non-empty load or a layout switch; readers check it for null.
     */
    private PlaylistAdapter playlistAdapter;
    /**
     * initialize() replaces this instance before registering it. The instance that gets registered
     * is therefore the one onDestroyView() unregisters.
     */
    private BroadcastReceiver playlistReceiver = new PlaylistReceiver();

    public PlaylistFragment() {

    }

    @Override
    public void onLoadFinished(Loader<List<PlaylistEntry>> listLoader, List<PlaylistEntry> data) {

        if (data == null || data.isEmpty()) {
            TextView textView = (TextView) contentView.findViewById(R.id.empty);
            textView.setText(activity.getString(R.string.empty_music));
            textView.setVisibility(View.VISIBLE);

            if (playlistAdapter != null) {
                playlistAdapter.clear();
            }
        } else {
            contentView.findViewById(R.id.empty).setVisibility(View.GONE);
            if (playlistAdapter == null) {
                playlistAdapter = new PlaylistAdapter(activity, data, this);
            } else {
                playlistAdapter.setItems(data);
            }

            // Attaches only once; later loads update the attached adapter in place.
            if (recyclerView.getAdapter() == null)
                recyclerView.setAdapter(playlistAdapter);
            playlistAdapter.notifyDataSetChanged();
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        contentView = inflater.inflate(R.layout.fragment_recyclerview, container, false);
        recyclerView = (RecyclerView) contentView.findViewById(R.id.songslist);
        // With no activity yet, onActivityCreated() calls initialize() instead.
        if (this.getActivity() != null) initialize();
        return contentView;
    }

    @Override
    public void onDestroyView() {
        // The receiver that initialize() registered for this view.
        activity.unregisterReceiver(this.playlistReceiver);
        // Pairs with initLoader(5) in initialize(), so a recreated view starts a new load.
        activity.getSupportLoaderManager().destroyLoader(5);
        Log.e("destroy", "called");
        super.onDestroyView();
    }

    /**
     * Needs contentView and recyclerView from onCreateView(); the layout manager and options menu
     * are set before loading starts.
     */
    private void initialize() {
        activity = (AppCompatActivity) getActivity();
        recyclerView.setLayoutManager(new LinearLayoutManager(activity));
        setHasOptionsMenu(true);
        this.playlistReceiver = new PlaylistReceiver();
        IntentFilter playlistFilter = new IntentFilter();
        playlistFilter.addAction("Main1.UPDATE_PLAYLIST_INTENT");
        playlistFilter.addAction("MusicService.REFRESH");
        playlistFilter.addAction("player.refresh");
        playlistFilter.addAction("Main1.LIST_CHANGED");
        activity.registerReceiver(playlistReceiver, playlistFilter);

        // Without the permission loader 5 never starts, and the list stays unfilled until
        // reloadPlaylists() restarts it.
        if (StoragePermissions.hasPermission(activity, Permission.WRITE_EXTERNAL_STORAGE)) {
            activity.getSupportLoaderManager().initLoader(5, null, this);
        }
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // activity is still null only when onCreateView() found no activity, so initialize() runs
        // once for each view.
        if (activity == null) {
            initialize();
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    /**
     * Restarting runs onCreateLoader() again, so each reload builds a new PlaylistLoader.
     */
    public final void reloadPlaylists() {
        activity.getSupportLoaderManager().restartLoader(5, null, this);
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        // Requires the host to be PlayQueueActivity; view_as is added only while its drawer is
        // closed.
        if (!((PlayQueueActivity) activity).isDrawerOpen() && !"musicplayer".equalsIgnoreCase("pluto")) {
            inflater.inflate(R.menu.view_as, menu);
        }

        MenuItem searchItem = menu.findItem(R.id.action_search);

        //hide up options of player.
        MenuItem upItem = menu.findItem(R.id.up);
        // The up item is hidden whenever the inflated menu holds one.
        if (upItem != null)
            menu.findItem(R.id.up).setVisible(false);

        // Filtering is skipped until an adapter exists.
        setupSearchView(searchItem, new SearchListener() {
            @Override
            public final void onQueryChanged(String query) {
                if (playlistAdapter != null)
                    playlistAdapter.getFilter().filter(query);
            }
        });
    }

    @SuppressWarnings("ConstantConditions")
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = true;
        switch (item.getItemId()) {
            // Stores playlist_layout (0 simple, 1 cards) before rebuilding the adapter.
            case R.id.menu_view_as_simple:
                AppSettings.getInstance(activity).setInt("playlist_layout", 0);
                switchLayout();
                break;
            case R.id.menu_view_as_cards:
                AppSettings.getInstance(activity).setInt("playlist_layout", 1);
                switchLayout();
                break;
            // Unlike the folder list, unknown items return false here without calling the base
            // class.
            default:
                handled = false;
                break;
        }
        return handled;
    }


    /**
     * Builds a new adapter over the current rows, or over an empty list before the first load, and
     * attaches it after detaching the old one.
     */
    private void switchLayout() {
        if (playlistAdapter == null) {
            this.playlistAdapter = new PlaylistAdapter(activity, new ArrayList<PlaylistEntry>(), this);
            if (recyclerView.getAdapter() != null) recyclerView.setAdapter(null);
            recyclerView.setAdapter(playlistAdapter);
        } else {
            List<PlaylistEntry> data = playlistAdapter.getItems();
            playlistAdapter = new PlaylistAdapter(activity, data, this);
            if (recyclerView.getAdapter() != null) recyclerView.setAdapter(null);
            recyclerView.setAdapter(playlistAdapter);
        }
    }


    @Override
    public Loader<List<PlaylistEntry>> onCreateLoader(int i, Bundle bundle) {
        return new PlaylistLoader(activity, "musicplayer".equalsIgnoreCase("pluto"));
    }

    @Override
    public void onLoaderReset(Loader<List<PlaylistEntry>> listLoader) {
        // Clears the rows when the loader's data goes away; the empty text is left unchanged.
        if (playlistAdapter != null)
            playlistAdapter.clear();
    }

    @Override
    public final void showPlaylistMenu(View view, final PlaylistEntry entry, final int position) {
        PopupMenu menu = new PopupMenu(activity, view);
        // Negative ids get playlist_fragment_menu2, all others playlist_fragment_menu.
        if (entry.getId() < 0) {
            menu.inflate(R.menu.playlist_fragment_menu2);
        } else {
            menu.inflate(R.menu.playlist_fragment_menu);
        }
        menu.show();

        menu.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {

            @Override
            public final boolean onMenuItemClick(MenuItem item) {
                // Starts as true, so every listed action reports handled even when the id query
                // returns null.
                boolean handled = true;
                switch (item.getItemId()) {
                    case R.id.play:
                        // The openIds arguments per action are: play (0, 0), play next (1, 1),
                        // add to queue (2, 2), shuffle (3, 0). If the query returns null, the
                        // click does nothing.
                        long ids[] = MusicQuery.getPlaylistSongIds(activity, entry.getId());
                        if (ids != null) {
                            PlaybackController.openIds(ids, 0, 0);
                        }
                        break;
                    case R.id.play_next:
                        long nextIds[] = MusicQuery.getPlaylistSongIds(activity, entry.getId());
                        if (nextIds != null) {
                            PlaybackController.openIds(nextIds, 1, 1);
                        }
                        break;
                    case R.id.add_to_queue:
                        long queueIds[] = MusicQuery.getPlaylistSongIds(activity, entry.getId());
                        if (queueIds != null) {
                            PlaybackController.openIds(queueIds, 2, 2);
                        }
                        break;
                    case R.id.shuffle_all:
                        long shuffleIds[] = MusicQuery.getPlaylistSongIds(activity, entry.getId());
                        if (shuffleIds != null) {
                            PlaybackController.openIds(shuffleIds, 3, 0);
                        }
                        break;
                    case R.id.rename_playlist:
                        // The rename and delete dialogs are built from the entry's id (and title
                        // for rename) and shown at once.
                        PlaylistDialogs.showRenameDialog(activity, entry.getId(), entry.getTitle()).show();
                        break;
                    case R.id.delete_playlist_name:
                        PlaylistDialogs.showDeleteDialog(activity, entry.getId()).show();
                        break;
                    default:
                        // Any other item returns false.
                        handled = false;
                        break;
                }

                return handled;
            }
        });


    }

    @Override
    public final void openPlaylist(int position) {

        // Nothing happens before an adapter exists.
        if (playlistAdapter != null) {
            final PlaylistEntry entry = playlistAdapter.getItem(position);

            Intent intent;
            // Negative ids open BrowseTrackActivity and others open PlaylistTrackActivity; both
            // get the same three extras, with no_of_songs taken from getPosition().
            if (entry.getId() < 0) {
                intent = new Intent(activity, BrowseTrackActivity.class);
            } else {
                intent = new Intent(activity, PlaylistTrackActivity.class);
            }
            intent.putExtra("playlist_id", entry.getId());
            intent.putExtra("playlist", entry.getTitle());
            intent.putExtra("no_of_songs", entry.getPosition());
            ActivityNavigator.startActivityWithTransition(activity, intent);
        }

    }


    /**
     * Declared as an inner class so it can call reloadPlaylists() on this fragment.
     */
    private final class PlaylistReceiver extends BroadcastReceiver {
        private PlaylistReceiver() {

        }

        @Override
        public final void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            intent.getStringExtra("command");
            // The id extra defaults to -1 and is only used in the log line.
            long id = intent.getLongExtra("id", -1L);
            Log.d("A", "Received intent for action " + intent.getAction() + " for id: " + id);
            // UPDATE_PLAYLIST_INTENT, player.refresh and MusicService.REFRESH each restart loader
            // 5; any other action does nothing.
            if ("Main1.UPDATE_PLAYLIST_INTENT".equals(action)) {
                reloadPlaylists();
            } else if ("player.refresh".equals(action)) {
                reloadPlaylists();
            } else if ("MusicService.REFRESH".equals(action)) {
                reloadPlaylists();

            }
        }
    }
}
