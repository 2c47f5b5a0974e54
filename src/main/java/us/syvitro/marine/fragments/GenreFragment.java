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
import us.syvitro.callbacks.PlaylistClickListener;
import us.syvitro.fragments.BaseFragment;
import us.syvitro.marine.activities.BrowseTrackActivity;
import us.syvitro.marine.holders.MediaViewHolder;
import us.syvitro.marine.image2.ImageLoader;
import us.syvitro.model.NamedPosition;
import us.syvitro.util.ActivityNavigator;
import us.syvitro.util.AppSettings;
import us.syvitro.util.MusicQuery;
import us.syvitro.util.StoragePermissions;
import us.syvitro.util.permission.Permission;

/**
 * The genres tab (loader id 3). A tap on a genre, or on its menu button, opens its songs.
 */
public class GenreFragment extends BaseFragment implements LoaderManager.LoaderCallbacks<List<NamedPosition>>,
        AdapterCallback, PlaylistClickListener {

    private GenreAdapter genreAdapter;
    private final BroadcastReceiver refreshReceiver = new RefreshReceiver();

    public GenreFragment() {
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
            activity.getSupportLoaderManager().initLoader(3, null, this);
        IntentFilter filter = new IntentFilter("MusicService.REFRESH");
        filter.addAction("player.refresh");
        activity.registerReceiver(refreshReceiver, filter);
    }

    @Override
    public void onDestroyView() {
        activity.getSupportLoaderManager().destroyLoader(3);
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
                if (genreAdapter != null)
                    genreAdapter.getFilter().filter(query);
            }
        });
    }

    @Override
    public Loader<List<NamedPosition>> onCreateLoader(int id, Bundle args) {
        return new GenreListLoader(activity);
    }

    @Override
    public void onLoadFinished(Loader<List<NamedPosition>> loader, List<NamedPosition> genres) {
        TextView empty = (TextView) contentView.findViewById(R.id.empty);
        if (genres == null || genres.isEmpty()) {
            empty.setText(activity.getString(R.string.empty_music));
            empty.setVisibility(View.VISIBLE);
            if (genreAdapter != null)
                genreAdapter.setItems(new ArrayList<NamedPosition>());
        } else {
            empty.setVisibility(View.GONE);
            if (genreAdapter == null)
                genreAdapter = new GenreAdapter(activity, this);
            genreAdapter.setItems(genres);
            if (recyclerView.getAdapter() == null)
                recyclerView.setAdapter(genreAdapter);
        }
    }

    @Override
    public void onLoaderReset(Loader<List<NamedPosition>> loader) {
        if (genreAdapter != null)
            genreAdapter.setItems(new ArrayList<NamedPosition>());
    }

    @Override
    public void onItemClick(View view, int position) {
        onPlaylistClick(view, genreAdapter.items.get(position));
    }

    @Override
    public void onItemLongClick(int position) {
    }

    @Override
    public void onPlaylistClick(View view, NamedPosition genre) {
        Intent intent = new Intent(activity, BrowseTrackActivity.class);
        intent.putExtra("genre_id", genre.getId());
        intent.putExtra("genre", genre.getName());
        ActivityNavigator.startActivityWithTransition(activity, intent);
    }

    private final class RefreshReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            activity.getSupportLoaderManager().restartLoader(3, null, GenreFragment.this);
        }
    }

    private static final class GenreListLoader extends AsyncTaskLoader<List<NamedPosition>> {

        GenreListLoader(Context context) {
            super(context);
        }

        @Override
        protected void onStartLoading() {
            forceLoad();
        }

        @Override
        public List<NamedPosition> loadInBackground() {
            return MusicQuery.getGenres(getContext());
        }
    }

    /**
     * Genre rows; filtering matches the name against the list last set.
     */
    private static final class GenreAdapter extends RecyclerView.Adapter<MediaViewHolder> implements Filterable {

        private List<NamedPosition> items = new ArrayList<>();
        private List<NamedPosition> allItems = items;
        private final GenreFragment fragment;
        private final ImageLoader imageLoader;
        private final boolean loadArtwork;

        GenreAdapter(AppCompatActivity activity, GenreFragment fragment) {
            this.fragment = fragment;
            imageLoader = ImageLoader.getInstance(activity);
            loadArtwork = AppSettings.getInstance(activity).isLoadAlbumArt();
        }

        void setItems(List<NamedPosition> genres) {
            items = genres;
            allItems = genres;
            notifyDataSetChanged();
        }

        @Override
        public MediaViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            return new MediaViewHolder(LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.album_list_item, parent, false), fragment, false);
        }

        @Override
        public void onBindViewHolder(MediaViewHolder holder, int position) {
            holder.bindPlaylist(items.get(position), imageLoader, loadArtwork, false, fragment);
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
                    List<NamedPosition> filtered = new ArrayList<>();
                    String query = constraint == null ? "" : constraint.toString().toLowerCase();
                    for (NamedPosition genre : allItems) {
                        if (genre.getName().toLowerCase().contains(query))
                            filtered.add(genre);
                    }
                    FilterResults results = new FilterResults();
                    results.values = filtered;
                    results.count = filtered.size();
                    return results;
                }

                @Override
                protected void publishResults(CharSequence constraint, FilterResults results) {
                    items = (List<NamedPosition>) results.values;
                    notifyDataSetChanged();
                }
            };
        }
    }
}
