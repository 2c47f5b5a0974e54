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
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.StaggeredGridLayoutManager;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.musicplayers.musicplayers.R;

import java.util.List;

import us.syvitro.callbacks.AdapterCallback;
import us.syvitro.callbacks.AlbumClickListener;
import us.syvitro.fragments.BaseFragment;
import us.syvitro.listeners.AlbumMenuListener;
import us.syvitro.marine.activities.BrowseTrackActivity;
import us.syvitro.marine.adapter.AlbumAdapter;
import us.syvitro.marine.adapter.SpacingDecoration;
import us.syvitro.model.TrackInfo;
import us.syvitro.util.ActivityNavigator;
import us.syvitro.util.AppSettings;
import us.syvitro.util.MusicQuery;
import us.syvitro.util.StoragePermissions;
import us.syvitro.util.permission.Permission;

/**
 * The albums tab (loader id 2), laid out by "album_layout" and "album_count". A tap on an album,
 * or on its menu button, opens its songs.
 */
public class AlbumFragment extends BaseFragment implements LoaderManager.LoaderCallbacks<List<TrackInfo>>,
        AdapterCallback, AlbumClickListener, AlbumMenuListener {

    private AlbumAdapter albumAdapter;
    private final BroadcastReceiver refreshReceiver = new RefreshReceiver();

    public AlbumFragment() {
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
        AppSettings settings = AppSettings.getInstance(activity);
        if (settings.isTabEnabled("album_layout")) {
            recyclerView.setLayoutManager(new LinearLayoutManager(activity));
        } else if (settings.isTabActive("album_layout")) {
            recyclerView.setLayoutManager(new GridLayoutManager(activity, settings.getLayoutMode(activity, "album_count")));
        } else {
            recyclerView.setLayoutManager(new StaggeredGridLayoutManager(settings.getLayoutMode(activity, "album_count"), StaggeredGridLayoutManager.VERTICAL));
        }
        recyclerView.addItemDecoration(new SpacingDecoration(getResources().getDimensionPixelSize(R.dimen.space)));
        attachScrollListener(recyclerView, activity, this);
        setHasOptionsMenu(true);
        if (StoragePermissions.hasPermission(activity, Permission.WRITE_EXTERNAL_STORAGE))
            activity.getSupportLoaderManager().initLoader(2, null, this);
        IntentFilter filter = new IntentFilter("MusicService.REFRESH");
        filter.addAction("player.refresh");
        activity.registerReceiver(refreshReceiver, filter);
    }

    @Override
    public void onDestroyView() {
        activity.getSupportLoaderManager().destroyLoader(2);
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
                if (albumAdapter != null)
                    albumAdapter.getFilter().filter(query);
            }
        });
    }

    @Override
    public Loader<List<TrackInfo>> onCreateLoader(int id, Bundle args) {
        return new AlbumListLoader(activity);
    }

    @Override
    public void onLoadFinished(Loader<List<TrackInfo>> loader, List<TrackInfo> albums) {
        TextView empty = (TextView) contentView.findViewById(R.id.empty);
        if (albums == null || albums.isEmpty()) {
            empty.setText(activity.getString(R.string.empty_music));
            empty.setVisibility(View.VISIBLE);
            if (albumAdapter != null)
                albumAdapter.clear();
        } else {
            empty.setVisibility(View.GONE);
            if (albumAdapter == null)
                albumAdapter = new AlbumAdapter(activity, albums, this, this);
            else
                albumAdapter.setItems(albums);
            if (recyclerView.getAdapter() == null)
                recyclerView.setAdapter(albumAdapter);
            albumAdapter.notifyDataSetChanged();
        }
    }

    @Override
    public void onLoaderReset(Loader<List<TrackInfo>> loader) {
        if (albumAdapter != null)
            albumAdapter.clear();
    }

    @Override
    public void onItemClick(View view, int position) {
        onTrackClick(view, albumAdapter.getItem(position));
    }

    @Override
    public void onItemLongClick(int position) {
    }

    @Override
    public void onTrackClick(View view, TrackInfo album) {
        Intent intent = new Intent(activity, BrowseTrackActivity.class);
        intent.putExtra("album_id", album.getId());
        intent.putExtra("album", album.getAlbumName());
        intent.putExtra("artist", album.getArtistName());
        ActivityNavigator.startActivityWithTransition(activity, intent);
    }

    @Override
    public void onScrollIdle() {
        if (albumAdapter != null)
            albumAdapter.endSelection();
    }

    @Override
    public void onScrollActive() {
        if (albumAdapter != null)
            albumAdapter.startSelection();
    }

    private final class RefreshReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            activity.getSupportLoaderManager().restartLoader(2, null, AlbumFragment.this);
        }
    }

    private static final class AlbumListLoader extends AsyncTaskLoader<List<TrackInfo>> {

        AlbumListLoader(Context context) {
            super(context);
        }

        @Override
        protected void onStartLoading() {
            forceLoad();
        }

        @Override
        public List<TrackInfo> loadInBackground() {
            return MusicQuery.getAllAlbums(getContext());
        }
    }
}
