/*
 * Binds album cards and filters them by album or artist name. The adapter holds two lists: albums,
 * which the rows show, and originalAlbums, a snapshot taken on the first filter run that every
 * later query filters. publishResults replaces albums with the result list, so after any filter,
 * getItem and clear work on that result and not on the list the caller passed in. The layout, the
 * palette flag and the artwork flag are fixed in the constructor.
 */
package us.syvitro.marine.adapter;

import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Filter;
import android.widget.Filterable;

import com.musicplayers.musicplayers.R;

import java.util.ArrayList;
import java.util.List;

import us.syvitro.activities.BaseActivity;
import us.syvitro.callbacks.AdapterCallback;
import us.syvitro.callbacks.AlbumClickListener;
import us.syvitro.marine.holders.MediaViewHolder;
import us.syvitro.marine.image.ImageLoader;
import us.syvitro.marine.utils.ThemeUtils;
import us.syvitro.model.TrackInfo;
import us.syvitro.util.AppSettings;

/**
 * Album cards. Filtering matches album or artist name against a copy of the list taken the first
 * time the filter runs.
 */
public final class AlbumCardAdapter extends BaseRecyclerAdapter implements Filterable {

    /**
     * Starts as the caller's list and is replaced by each published filter result.
     */
    private List<TrackInfo> albums;
    /**
     * Null until the first filter run; after that, every query filters this snapshot.
     */
    private List<TrackInfo> originalAlbums;
    /**
     * Boxed from the constructor's long and passed unchanged to bindAlbum for every row.
     */
    private Long parentId;
    private AlbumClickListener albumListener;
    private AdapterCallback optionListener;

    public AlbumCardAdapter(AppCompatActivity activity, List<TrackInfo> albums, long parent,
                         AlbumClickListener listener, AdapterCallback callback) {
        this.albums = albums;
        this.parentId = parent;
        this.albumListener = listener;
        this.optionListener = callback;
        // Both flags are read once here and passed to every bindAlbum call. They change only when
        // the adapter is recreated.
        paletteColors = AppSettings.getInstance(activity).isTabUsed("album_layout");
        loadArtwork = AppSettings.getInstance(activity).isLoadAlbumArt();
        imageLoader = ImageLoader.getInstance(activity);
        // Only the dark theme picks the dark layout; the transparent theme is not checked here.
        if (BaseActivity.isDarkTheme()) {
            layoutRes = R.layout.grid_cards_horizontal_dark;
        } else layoutRes = R.layout.grid_cards_horizontal_light;
    }

    @Override
    public MediaViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View itemView = LayoutInflater.from(parent.getContext()).inflate(layoutRes, parent, false);
        ThemeUtils.isTransparentTheme();
        return new MediaViewHolder(itemView, optionListener, false);
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        final MediaViewHolder mediaViewHolder = (MediaViewHolder) holder;
        final TrackInfo album = getItem(position);
        // The same parentId goes to every row.
        mediaViewHolder.bindAlbum(album, parentId, loadArtwork, paletteColors, imageLoader, albumListener);
    }

    /**
     * Empties the list object in place, which a caller sharing it also sees.
     */
    public void clear() {
        // After a filter this empties the result list; originalAlbums keeps its albums, so an
        // empty query brings them back.
        albums.clear();
        notifyDataSetChanged();
    }

    @Override
    public long getItemId(int position) {
        return albums.get(position).getId();
    }

    public TrackInfo getItem(int position) {
        return albums.get(position);
    }

    @Override
    public int getItemCount() {
        return albums == null ? 0 : albums.size();
    }

    @Override
    public Filter getFilter() {
        return new Filter() {

            @Override
            protected void publishResults(CharSequence constraint,
                                          Filter.FilterResults results) {
                // After an empty query, albums and originalAlbums are the same list object.
                albums = (List<TrackInfo>) results.values;
                notifyDataSetChanged();
            }

            @Override
            protected Filter.FilterResults performFiltering(CharSequence constraint) {

                Filter.FilterResults results = new Filter.FilterResults();
                List<TrackInfo> filteredArrList = new ArrayList<>();
                // Copied only once; later queries filter this copy, and an empty query returns it
                // unchanged.
                if (originalAlbums == null)
                    originalAlbums = new ArrayList<>(albums);

                if (constraint == null || constraint.length() == 0) {
                    results.count = originalAlbums.size();
                    results.values = originalAlbums;

                } else {
                    constraint = constraint.toString().toLowerCase();
                    for (int i = 0; i < originalAlbums.size(); i++) {
                        TrackInfo album = originalAlbums.get(i);
                        // Matches when either name contains the query, ignoring case. For example,
                        // "beat" matches the artist "The Beatles".
                        if (album.getAlbumName().toLowerCase().contains(constraint.toString().toLowerCase())
                                || album.getArtistName().toLowerCase().contains(constraint.toString().toLowerCase())) {
                            filteredArrList.add(album);
                        }
                    }
                    results.count = filteredArrList.size();
                    results.values = filteredArrList;
                }
                return results;
            }
        };
    }

    /**
     * Replaces the list without notifying and leaves any earlier filter copy in place.
     */
    public void setItems(List<TrackInfo> albums) {
        this.albums = albums;
    }
}
