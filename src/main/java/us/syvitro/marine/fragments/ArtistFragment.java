package us.syvitro.marine.fragments;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.AsyncTaskLoader;
import android.support.v4.content.Loader;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Filter;
import android.widget.Filterable;
import android.widget.TextView;

import com.musicplayers.musicplayers.R;

import java.util.ArrayList;
import java.util.List;

import us.syvitro.callbacks.AdapterCallback;
import us.syvitro.callbacks.ArtistClickListener;
import us.syvitro.fragments.BaseFragment;
import us.syvitro.marine.activities.BrowseAlbumActivity;
import us.syvitro.marine.holders.MediaViewHolder;
import us.syvitro.marine.image2.ImageLoader;
import us.syvitro.model.ArtistInfo;
import us.syvitro.util.ActivityNavigator;
import us.syvitro.util.AppSettings;
import us.syvitro.util.MusicQuery;
import us.syvitro.util.StoragePermissions;
import us.syvitro.util.permission.Permission;

/**
 * The artists tab (loader id 1). A tap on an artist, or on its menu button, opens its page.
 */
public class ArtistFragment extends BaseFragment implements LoaderManager.LoaderCallbacks<List<ArtistInfo>>,
        AdapterCallback, ArtistClickListener {

    private ArtistAdapter artistAdapter;
    private final BroadcastReceiver refreshReceiver = new RefreshReceiver();

    public ArtistFragment() {
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        contentView = inflater.inflate(R.layout.fragment_recyclerview, container, false);
        recyclerView = (RecyclerView) contentView.findViewById(R.id.songslist);
        if (getActivity() != null)
            init();
        return contentView;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        if (activity == null)
            init();
    }

    private void init() {
        activity = (AppCompatActivity) getActivity();
        recyclerView.setLayoutManager(new LinearLayoutManager(activity));
        setHasOptionsMenu(true);
        if (StoragePermissions.hasPermission(activity, Permission.WRITE_EXTERNAL_STORAGE))
            activity.getSupportLoaderManager().initLoader(1, null, this);
        IntentFilter filter = new IntentFilter("MusicService.REFRESH");
        filter.addAction("player.refresh");
        activity.registerReceiver(refreshReceiver, filter);
    }

    @Override
    public void onDestroyView() {
        activity.getSupportLoaderManager().destroyLoader(1);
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
                if (artistAdapter != null)
                    artistAdapter.getFilter().filter(query);
            }
        });
    }

    @Override
    public Loader<List<ArtistInfo>> onCreateLoader(int id, Bundle args) {
        return new ArtistListLoader(activity);
    }

    @Override
    public void onLoadFinished(Loader<List<ArtistInfo>> loader, List<ArtistInfo> artists) {
        TextView empty = (TextView) contentView.findViewById(R.id.empty);
        if (artists == null || artists.isEmpty()) {
            empty.setText(activity.getString(R.string.empty_music));
            empty.setVisibility(View.VISIBLE);
            if (artistAdapter != null)
                artistAdapter.setItems(new ArrayList<ArtistInfo>());
        } else {
            empty.setVisibility(View.GONE);
            if (artistAdapter == null)
                artistAdapter = new ArtistAdapter(activity, this);
            artistAdapter.setItems(artists);
            if (recyclerView.getAdapter() == null)
                recyclerView.setAdapter(artistAdapter);
        }
    }

    @Override
    public void onLoaderReset(Loader<List<ArtistInfo>> loader) {
        if (artistAdapter != null)
            artistAdapter.setItems(new ArrayList<ArtistInfo>());
    }

    @Override
    public void onItemClick(View view, int position) {
        onArtistClick(view, artistAdapter.items.get(position));
    }

    @Override
    public void onItemLongClick(int position) {
    }

    @Override
    public void onArtistClick(View view, ArtistInfo artist) {
        Intent intent = new Intent(activity, BrowseAlbumActivity.class);
        intent.putExtra("artist_id", artist.getId());
        intent.putExtra("artist", artist.getName());
        ActivityNavigator.startActivityWithTransition(activity, intent);
    }

    private final class RefreshReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            activity.getSupportLoaderManager().restartLoader(1, null, ArtistFragment.this);
        }
    }

    private static final class ArtistListLoader extends AsyncTaskLoader<List<ArtistInfo>> {

        ArtistListLoader(Context context) {
            super(context);
        }

        @Override
        protected void onStartLoading() {
            forceLoad();
        }

        @Override
        public List<ArtistInfo> loadInBackground() {
            return MusicQuery.getAllArtists(getContext());
        }
    }

    /**
     * Artist rows; filtering matches the name against the list last set.
     */
    private static final class ArtistAdapter extends RecyclerView.Adapter<MediaViewHolder> implements Filterable {

        private List<ArtistInfo> items = new ArrayList<>();
        private List<ArtistInfo> allItems = items;
        private final ArtistFragment fragment;
        private final ImageLoader imageLoader;
        private final boolean loadArtwork;

        ArtistAdapter(AppCompatActivity activity, ArtistFragment fragment) {
            this.fragment = fragment;
            imageLoader = ImageLoader.getInstance(activity);
            loadArtwork = AppSettings.getInstance(activity).isLoadAlbumArt();
        }

        void setItems(List<ArtistInfo> artists) {
            items = artists;
            allItems = artists;
            notifyDataSetChanged();
        }

        @Override
        public MediaViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            return new MediaViewHolder(LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.album_list_item, parent, false), fragment, false);
        }

        @Override
        public void onBindViewHolder(MediaViewHolder holder, int position) {
            holder.bindAlbum(items.get(position), imageLoader, loadArtwork, false, fragment);
        }

        @Override
        public int getItemCount() {
            return items.size();
        }

        @Override
        public Filter getFilter() {
            return new Filter() {
                @Override
                protected FilterResults performFiltering(CharSequence constraint) {
                    List<ArtistInfo> filtered = new ArrayList<>();
                    String query = constraint == null ? "" : constraint.toString().toLowerCase();
                    for (ArtistInfo artist : allItems) {
                        if (artist.getName().toLowerCase().contains(query))
                            filtered.add(artist);
                    }
                    FilterResults results = new FilterResults();
                    results.values = filtered;
                    results.count = filtered.size();
                    return results;
                }

                @Override
                protected void publishResults(CharSequence constraint, FilterResults results) {
                    items = (List<ArtistInfo>) results.values;
                    notifyDataSetChanged();
                }
            };
        }
    }
}
