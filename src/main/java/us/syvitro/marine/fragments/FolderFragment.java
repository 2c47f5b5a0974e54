/*
 * Lists a folder-based music library in a RecyclerView and lets the user play, queue, add to
 * playlists, set as the start folder or exclude each row. initialize() sets up the list, reads the
 * starting path from AppSettings, starts loader 4 only when storage write permission is granted,
 * and registers FolderReceiver for three broadcast actions. onCreateLoader shows the progress
 * view, and onLoadFinished hides it and then fills or clears a lazily built FolderAdapter. Row
 * clicks open BrowseTrackActivity, and option clicks open a popup whose actions go to
 * PlaybackController, PlaylistDialogs or AppSettings; onDestroyView unregisters the receiver and
 * destroys loader 4.
 */
package us.syvitro.marine.fragments;

import android.annotation.SuppressLint;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.ContextCompat;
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
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.musicplayers.musicplayers.R;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import us.syvitro.activities.BaseActivity;
import us.syvitro.fragments.BaseFragment;
import us.syvitro.listeners.FolderClickListener;
import us.syvitro.loaders.FolderLoader;
import us.syvitro.marine.adapter.FolderAdapter;
import us.syvitro.marine.activities.BrowseTrackActivity;
import us.syvitro.marine.activities.PlayQueueActivity;
import us.syvitro.marine.utils.PlaybackController;
import us.syvitro.marine.utils.PlaylistDialogs;
import us.syvitro.model.SortableItem;
import us.syvitro.util.ActivityNavigator;
import us.syvitro.util.AppSettings;
import us.syvitro.util.MusicQuery;
import us.syvitro.util.StoragePermissions;
import us.syvitro.util.SystemUtils;
import us.syvitro.util.permission.Permission;

/**
 * Acts as its own loader callback, click listener and row listener for the adapter, so every
 * callback works on the shared fields below.
 */
@SuppressLint("SdCardPath")
public class FolderFragment extends BaseFragment implements LoaderManager.LoaderCallbacks<List<SortableItem>>, View.OnClickListener, FolderClickListener {

    /**
     * Null until the first non-empty load or a layout switch, and replaced by switchLayout() on
     * each layout change, so readers check it for null.
     */
    private FolderAdapter folderAdapter;
    /**
     * One receiver object kept for the fragment's life: initialize() registers it and
     * onDestroyView() unregisters that same object.
     */
    private FolderReceiver folderReceiver = new FolderReceiver();
    /**
     * Set from AppSettings' initial directory in initialize() and moved to the parent folder by
     * navigateUp().
     */
    private String currentPath = "";
    /**
     * Progress row shown while loader 4 runs; it is assigned in initialize(), so the loader
     * callbacks assume initialize() has already run.
     */
    private LinearLayout progressView;

    @Override
    public void onLoadFinished(Loader<List<SortableItem>> listLoader, List<SortableItem> sortableItems) {
        progressView.setVisibility(View.GONE);
        recyclerView.setVisibility(View.VISIBLE);
        // A null result is treated like an empty one: existing rows are cleared and the
        // empty-folder text is shown instead.
        if (sortableItems == null || sortableItems.isEmpty()) {
            if (folderAdapter != null)
                folderAdapter.clear();

            TextView textView = (TextView) contentView.findViewById(R.id.empty);
            textView.setText(activity.getString(R.string.empty_folder));
            textView.setVisibility(View.VISIBLE);

        } else {

            contentView.findViewById(R.id.empty).setVisibility(View.GONE);
            // The folder icon is tinted once with the theme's primary color by multiplying, and
            // that one drawable is handed to the adapter for its rows.
            if (folderAdapter == null) {
                Drawable tintDraw = ContextCompat.getDrawable(activity, R.drawable.icon_folderblue);
                tintDraw.setColorFilter(new PorterDuffColorFilter(BaseActivity.primaryColor, PorterDuff.Mode.MULTIPLY));
                folderAdapter = new FolderAdapter(activity, sortableItems, this, tintDraw);
            } else {
                folderAdapter.setItems(sortableItems);
            }

            // Attaches only when nothing is attached yet, so later loads reuse the attached
            // adapter and just notify it.
            if (recyclerView.getAdapter() == null)
                recyclerView.setAdapter(folderAdapter);
            folderAdapter.notifyDataSetChanged();
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        contentView = inflater.inflate(R.layout.fragment_recyclerview, container, false);
        recyclerView = (RecyclerView) contentView.findViewById(R.id.songslist);
        // getActivity() can be null here; in that case onActivityCreated() runs initialize() later
        // instead.
        if (this.getActivity() != null) initialize();
        return contentView;
    }

    /**
     * Needs contentView and recyclerView from onCreateView(), and must run once per view because
     * each call registers folderReceiver again.
     */
    private void initialize() {
        activity = (AppCompatActivity) getActivity();
        setHasOptionsMenu(true);
        recyclerView.setLayoutManager(new LinearLayoutManager(activity));
        // getInstance is called here, and again before each static AppSettings call below.
        AppSettings.getInstance(activity);
        currentPath = AppSettings.getInitialDir(activity);
        progressView = (LinearLayout) contentView.findViewById(R.id.linlaHeaderProgress);
        // Without write-storage permission no loader starts, and the list stays unfilled until
        // loader 4 is restarted by reloadFolders() or navigateUp().
        if (StoragePermissions.hasPermission(activity, Permission.WRITE_EXTERNAL_STORAGE)) {

            activity.getSupportLoaderManager().initLoader(4, null, this);

        }
        // MusicService.REFRESH reloads the list and player.refresh re-tints the icons; see
        // FolderReceiver.
        final IntentFilter filter = new IntentFilter("player.refresh");
        filter.addAction("MusicService.REFRESH");
        filter.addAction("Main1.LIST_CHANGED");

        activity.registerReceiver(folderReceiver, filter);

    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // activity is still null only if onCreateView() skipped initialize(), so this check avoids
        // a second setup and a second receiver registration.
        if (activity == null) {
            initialize();
        }
    }

    @Override
    public final void onOptionClick(View view, final SortableItem folder, final int position) {
        showPopup(view, folder, position);
    }

    /**
     * Folder rows (index 0) get folder_fragment_menu and all other rows get folder_fragment_menu2.
     */
    public void showPopup(View view, final SortableItem folder, final int position) {
        PopupMenu menu = new PopupMenu(activity, view);

        if (folder.getIndex() == 0) {
            menu.inflate(R.menu.folder_fragment_menu);
        } else {
            menu.inflate(R.menu.folder_fragment_menu2);
        }

        menu.show();
        menu.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
            @Override
            public final boolean onMenuItemClick(MenuItem item) {
                // For a folder row, every path through the first branch sets handled to true, even
                // when it has no songs, so only non-folder rows reach the second branch.
                boolean handled = false;
                // Index 0 marks a folder; other entries are single files.
                if (folder.getIndex() == 0) {
                    // Gets the ids of every track whose path starts with the folder path; an empty
                    // result ends in a toast, whichever item was chosen.
                    long[] list = MusicQuery.getSongIdsByPathPrefix(activity, folder.getName());
                    if (list == null || list.length == 0) {
                        SystemUtils.showToastResource(activity, R.string.no_audio_files_in_folder, Toast.LENGTH_LONG);
                        handled = true;
                    } else {
                        switch (item.getItemId()) {

                            case R.id.play:
                                // Action codes passed on: play 0, play next 1 with priority 1, add
                                // to queue 2 with priority 2, shuffle 3.
                                onArtworkClick(folder.getName(), 0);
                                handled = true;
                                break;
                            case R.id.play_next:
                                queueFolder(folder.getName(), 1, 1);
                                handled = true;
                                break;
                            case R.id.add_to_queue:
                                queueFolder(folder.getName(), 2, 2);
                                handled = true;
                                break;
                            case R.id.add_to_playlist:
                                PlaylistDialogs.showAddDialog(activity, list);
                                handled = true;
                                break;
                            case R.id.shuffle_all:
                                onArtworkClick(folder.getName(), 3);
                                handled = true;
                                break;
                            case R.id.set_as_initial:
                                AppSettings.getInstance(activity);
                                AppSettings.setInitialDir(activity, folder.getName());
                                handled = true;
                                break;
                            // Stores the exclusion, removes the clicked row from the adapter at
                            // once instead of reloading, then broadcasts .FOLDER_EXCLUDED.
                            case R.id.exclude_folder:
                                AppSettings.getInstance(activity);
                                AppSettings.addExcluded(folder.getName(), activity);
                                folderAdapter.removeItem(position);
                                activity.sendBroadcast(new Intent(".FOLDER_EXCLUDED"));
                                handled = true;
                                break;
                            default:
                                handled = true;
                                break;
                        }
                    }
                }

                // Example: a file row (index 1) choosing play_next looks up its song id; an id of
                // 0 or below shows a toast and still returns true, otherwise the file is queued
                // with action 1 and priority 1.
                if (!handled) {
                    handled = true;
                    long songId = MusicQuery.getSongIdByPath(activity, folder.getName());
                    // Only audio files are handled.
                    if (songId <= 0) {
                        SystemUtils.showToastResource(activity, R.string.not_a_audio_file, Toast.LENGTH_LONG);
                    } else {
                        switch (item.getItemId()) {

                            case R.id.play:
                                onArtworkClick(folder.getName(), 0);
                                break;
                            case R.id.play_next:
                                queueFolder(folder.getName(), 1, 1);
                                break;
                            case R.id.add_to_queue:
                                queueFolder(folder.getName(), 2, 2);
                                break;
                            // Uses the same prefix query as for folders, so for a file row it
                            // returns the ids whose path starts with that file's path.
                            case R.id.add_to_playlist:
                                long[] list = MusicQuery.getSongIdsByPathPrefix(activity, folder.getName());
                                if (list == null || list.length == 0) {
                                    SystemUtils.showToastResource(activity, R.string.not_a_audio_file, Toast.LENGTH_LONG);
                                } else {
                                    PlaylistDialogs.showAddDialog(activity, list);
                                }
                                break;
                            case R.id.shuffle_all:
                                onArtworkClick(folder.getName(), 3);
                                break;
                            default:
                                // Only an unrecognised item in the file branch makes the listener
                                // return false.
                                handled = false;
                                break;
                        }
                    }
                }
                return handled;
            }
        });
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    /**
     * Restarting discards the current load and runs onCreateLoader() again, which shows the
     * progress view.
     */
    public final void reloadFolders() {
        activity.getSupportLoaderManager().restartLoader(4, null, this);
    }

    @Override
    public final void onItemClick(View view, final int position) {
        SortableItem folderItem = folderAdapter.getItem(position);

        Intent intent = new Intent(activity, BrowseTrackActivity.class);
        // The target reads the path from getName(), the title from getSortName() and the count
        // from getCountText().
        intent.putExtra("folder_path", folderItem.getName());
        intent.putExtra("folder", folderItem.getSortName());
        intent.putExtra("count", folderItem.getCountText());

        ActivityNavigator.startActivityWithTransition(activity, intent);
    }


    @Override
    public final void onArtworkClick(String path, int action) {
        // action is the code chosen in the popup: 0 to play, 3 to shuffle.
        PlaybackController.playFolder(activity, path, action);
    }

    /**
     * Called with (1, 1) for play next and (2, 2) for add to queue.
     */
    final void queueFolder(String path, int action, int priority) {
        PlaybackController.queueFolder(activity, path, action, priority);
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        // Casts activity to PlayQueueActivity, so this fragment must be hosted there; view_as is
        // added only while the drawer is closed.
        if (!((PlayQueueActivity) activity).isDrawerOpen() && !"musicplayer".equalsIgnoreCase("pluto")) {
            inflater.inflate(R.menu.view_as, menu);
        }

        MenuItem searchItem = menu.findItem(R.id.action_search);

        //hide up options of player.
        MenuItem upItem = menu.findItem(R.id.up);
        if (upItem != null)
            menu.findItem(R.id.up).setVisible(false);

        // Each query change filters the adapter's rows; before the first load there is no adapter,
        // and the query is ignored.
        setupSearchView(searchItem, new SearchListener() {
            @Override
            public final void onQueryChanged(String query) {
                if (folderAdapter != null)
                    folderAdapter.getFilter().filter(query);
            }
        });
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = true;

        switch (item.getItemId()) {
            case R.id.up:
                navigateUp();
                break;

            // Saves the choice under folder_layout (0 simple, 1 cards) before rebuilding the
            // adapter.
            case R.id.menu_view_as_simple:
                AppSettings.getInstance(activity).setInt("folder_layout", 0);
                switchLayout();
                break;
            case R.id.menu_view_as_cards:
                AppSettings.getInstance(activity).setInt("folder_layout", 1);
                switchLayout();
                break;

            // Unknown items are logged and passed to the base class, whose return value is used.
            default:
                Log.e("BrowseActivity", "Menu item not recognized. FeatureId=" + item.getItemId());
                handled = super.onOptionsItemSelected(item);
        }
        return handled;
    }

    /**
     * Builds a new adapter over the current rows, or over an empty list if none exists yet, with a
     * freshly tinted icon, and detaches the old adapter before attaching the new one.
     */
    private void switchLayout() {
        if (folderAdapter == null) {

            Drawable tintDraw = ContextCompat.getDrawable(activity, R.drawable.icon_folderblue);
            tintDraw.setColorFilter(new PorterDuffColorFilter(BaseActivity.primaryColor, PorterDuff.Mode.MULTIPLY));
            folderAdapter = new FolderAdapter(activity, new ArrayList<SortableItem>(), this, tintDraw);
            if (recyclerView.getAdapter() != null) recyclerView.setAdapter(null);
            recyclerView.setAdapter(folderAdapter);
        } else {
            List<SortableItem> data = folderAdapter.getItems();
            Drawable tintDraw = ContextCompat.getDrawable(activity, R.drawable.icon_folderblue);
            tintDraw.setColorFilter(new PorterDuffColorFilter(BaseActivity.primaryColor, PorterDuff.Mode.MULTIPLY));
            folderAdapter = new FolderAdapter(activity, data, this, tintDraw);
            if (recyclerView.getAdapter() != null) recyclerView.setAdapter(null);
            recyclerView.setAdapter(folderAdapter);
        }
    }

    private void navigateUp() {
        try {
            // At a filesystem root getParentFile() returns null, so this line throws; the
            // exception is logged and currentPath keeps its old value.
            currentPath = new File(currentPath).getParentFile().getCanonicalPath();
        } catch (Exception e) {
            e.printStackTrace();
        }
        // The loader is restarted even when the path did not change.
        if (currentPath != null) {
            activity.getSupportLoaderManager().restartLoader(4, null, this);
        }
    }

    @Override
    public Loader<List<SortableItem>> onCreateLoader(int i, Bundle bundle) {
        // Turns the progress view on and the list off, which onLoadFinished() reverses; the id and
        // bundle are not read.
        progressView.setVisibility(View.VISIBLE);
        recyclerView.setVisibility(View.GONE);
        return new FolderLoader(activity);
    }

    @Override
    public void onDestroyView() {
        // initialize() registers the receiver again for the next view.
        activity.unregisterReceiver(this.folderReceiver);
        // Pairs with initLoader in initialize(), so the next view starts a fresh load.
        activity.getSupportLoaderManager().destroyLoader(4);
        Log.e("destroy", "called");
        super.onDestroyView();
    }


    @Override
    public void onLoaderReset(Loader<List<SortableItem>> listLoader) {
        // Resets only the progress view and the rows; the list's visibility is left as it was.
        progressView.setVisibility(View.GONE);
        if (folderAdapter != null)
            folderAdapter.clear();
    }

    @Override
    public void onClick(View view) {
        // A click on any view that uses this fragment as its listener moves one folder up.
        navigateUp();
    }

    /**
     * Declared as an inner class so it can call reloadFolders() and reach activity and
     * folderAdapter.
     */
    private final class FolderReceiver extends BroadcastReceiver {
        private FolderReceiver() {

        }

        @Override
        public final void onReceive(Context context, Intent intent) {
            Log.d("BrowseActivity", "AudioPlayerBroadCastReceiver.onReceive action=" + intent.getAction());
            // MusicService.REFRESH reloads the folder list.
            if ("MusicService.REFRESH".equals(intent.getAction())) {
                reloadFolders();
            } else if ("player.refresh".equals(intent.getAction())) {
                // player.refresh builds a new icon tinted with the current
                // BaseActivity.primaryColor and hands it to the adapter, so a color change reaches
                // the rows already shown.
                Drawable tintDraw = ContextCompat.getDrawable(activity, R.drawable.icon_folderblue);
                tintDraw.setColorFilter(new PorterDuffColorFilter(BaseActivity.primaryColor, PorterDuff.Mode.MULTIPLY));
                if (folderAdapter != null) {
                    folderAdapter.updateArtwork(activity, tintDraw);
                }
            } else if ("Main1.LIST_CHANGED".equalsIgnoreCase(intent.getAction())) {
            }
        }
    }
}
