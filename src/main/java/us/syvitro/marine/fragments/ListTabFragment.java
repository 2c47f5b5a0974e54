/*
 * Base class for library tabs that show a searchable list of one item type. A subclass supplies
 * the loader id, the background query, the name used for search, the row binding and the open
 * action. This class owns the recycler view, the loader and an inner filterable adapter. init runs
 * from onCreateView or onActivityCreated, whichever first has an activity. It starts the loader
 * when storage permission is granted and registers the refresh receiver. onLoadFinished fills or
 * clears the adapter, the receiver restarts the loader, and the loader is destroyed with the view.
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
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.musicplayers.musicplayers.R;

import java.util.ArrayList;
import java.util.List;

import us.syvitro.callbacks.AdapterCallback;
import us.syvitro.fragments.BaseFragment;
import us.syvitro.loaders.ListLoader;
import us.syvitro.marine.adapter.FilterableAdapter;
import us.syvitro.marine.holders.MediaViewHolder;
import us.syvitro.marine.image.ImageLoader;
import us.syvitro.util.AppSettings;
import us.syvitro.util.StoragePermissions;
import us.syvitro.util.permission.Permission;

/**
 * A library tab listing named items (artists, genres) from its own loader, with a search by name.
 * It reloads on "MusicService.REFRESH" and "player.refresh". A tap on an item, or on its menu
 * button, opens it.
 */
public abstract class ListTabFragment<T> extends BaseFragment implements LoaderManager.LoaderCallbacks<List<T>>,
        AdapterCallback {

    /**
     * Null until the first non-empty load, then kept for later reloads. That is why the search,
     * reset and load paths check it for null.
     */
    private ItemAdapter adapter;
    private final BroadcastReceiver refreshReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // restartLoader drops any load in progress and runs loadItems again, so fresh items
            // arrive through onLoadFinished. With no loader yet, for example when permission was
            // missing at init, it starts one.
            activity.getSupportLoaderManager().restartLoader(loaderId(), null, ListTabFragment.this);
        }
    };

    protected abstract int loaderId();

    protected abstract List<T> loadItems(Context context);

    protected abstract String nameOf(T item);

    protected abstract void bind(MediaViewHolder holder, T item, ImageLoader imageLoader, boolean loadArtwork);

    protected abstract void open(T item);

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        contentView = inflater.inflate(R.layout.fragment_recyclerview, container, false);
        recyclerView = (RecyclerView) contentView.findViewById(R.id.songslist);
        // getActivity may be null if the view is created before the fragment is attached.
        // onActivityCreated then runs init instead.
        if (getActivity() != null)
            init();
        return contentView;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // init sets activity, so a null here means init has not run from onCreateView.
        if (activity == null)
            init();
    }

    private void init() {
        activity = (AppCompatActivity) getActivity();
        recyclerView.setLayoutManager(new LinearLayoutManager(activity));
        setHasOptionsMenu(true);
        // Without the permission no load starts and the list stays empty until a refresh broadcast
        // restarts the loader.
        if (StoragePermissions.hasPermission(activity, Permission.WRITE_EXTERNAL_STORAGE))
            activity.getSupportLoaderManager().initLoader(loaderId(), null, this);
        IntentFilter filter = new IntentFilter("MusicService.REFRESH");
        filter.addAction("player.refresh");
        activity.registerReceiver(refreshReceiver, filter);
    }

    @Override
    public void onDestroyView() {
        // The loader belongs to this view. A new view runs init again, which calls initLoader.
        activity.getSupportLoaderManager().destroyLoader(loaderId());
        super.onDestroyView();
    }

    @Override
    public void onDestroy() {
        activity.unregisterReceiver(refreshReceiver);
        super.onDestroy();
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        if (menu.findItem(R.id.up) != null)
            menu.findItem(R.id.up).setVisible(false);
        setupSearchView(menu.findItem(R.id.action_search), new SearchListener() {
            @Override
            public void onQueryChanged(String query) {
                // Typing before the first load finishes has no adapter to filter, so that query is
                // not applied.
                if (adapter != null)
                    adapter.getFilter().filter(query);
            }
        });
    }

    @Override
    public Loader<List<T>> onCreateLoader(int id, Bundle args) {
        return new ListLoader<T>(activity) {
            @Override
            public List<T> loadInBackground() {
                return loadItems(getContext());
            }
        };
    }

    @Override
    public void onLoadFinished(Loader<List<T>> loader, List<T> items) {
        TextView empty = (TextView) contentView.findViewById(R.id.empty);
        // A null or empty result shows the empty text and clears earlier items, so stale rows do
        // not stay on screen.
        if (items == null || items.isEmpty()) {
            empty.setText(activity.getString(R.string.empty_music));
            empty.setVisibility(View.VISIBLE);
            if (adapter != null)
                adapter.clear();
        } else {
            empty.setVisibility(View.GONE);
            if (adapter == null)
                adapter = new ItemAdapter(AppSettings.getInstance(activity).isLoadAlbumArt());
            adapter.setItems(items);
            adapter.notifyDataSetChanged();
            // The adapter is attached only once. Later loads swap its items and refresh it through
            // notifyDataSetChanged.
            if (recyclerView.getAdapter() == null)
                recyclerView.setAdapter(adapter);
        }
    }

    @Override
    public void onLoaderReset(Loader<List<T>> loader) {
        // Only clears the rows. The adapter object stays for the next load.
        if (adapter != null)
            adapter.clear();
    }

    @Override
    public void onItemClick(View view, int position) {
        // Rows exist only after the adapter has been made, so adapter is non-null when a click
        // arrives.
        open(adapter.getItem(position));
    }

    @Override
    public void onItemLongClick(int position) {
    }

    /**
     * Starts with an empty list that onLoadFinished fills through setItems. matches decides which
     * items a search keeps.
     */
    private final class ItemAdapter extends FilterableAdapter<T, MediaViewHolder> {

        ItemAdapter(boolean loadArtwork) {
            super(new ArrayList<T>());
            this.loadArtwork = loadArtwork;
            // imageLoader and loadArtwork are inherited from FilterableAdapter and set here for
            // onBindViewHolder to pass on.
            imageLoader = ImageLoader.getInstance(activity);
        }

        @Override
        public MediaViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            return new MediaViewHolder(LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.album_list_item, parent, false), ListTabFragment.this, false);
        }

        @Override
        public void onBindViewHolder(MediaViewHolder holder, int position) {
            // The subclass binds the row, using the adapter's shared image loader and artwork
            // setting.
            bind(holder, getItem(position), imageLoader, loadArtwork);
        }

        @Override
        protected boolean matches(T item, String query) {
            // Only the name is searched, lowercased before the substring test. For example, "Abba"
            // becomes "abba" and matches the query "bb".
            return nameOf(item).toLowerCase().contains(query);
        }
    }
}
