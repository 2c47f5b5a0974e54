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

import us.syvitro.callbacks.AdapterCallback;
import us.syvitro.callbacks.AlbumClickListener;
import us.syvitro.marine.holders.MediaViewHolder;
import us.syvitro.marine.image2.ImageLoader;
import us.syvitro.model.TrackInfo;
import us.syvitro.util.AppSettings;

/**
 * Albums in the "album_layout" style: 0 simple rows, 1 grid, 2 grid with palette colours, 3 grid
 * cards, 4 staggered grid with palette colours, 5 staggered cards. Filtering matches album or
 * artist name against a copy of the list taken the first time the filter runs.
 */
public final class AlbumAdapter extends BaseAdapter2 implements Filterable {

    private List<TrackInfo> albums;
    private List<TrackInfo> originalAlbums;
    private final AlbumClickListener albumListener;
    private final AdapterCallback callback;

    public AlbumAdapter(AppCompatActivity activity, List<TrackInfo> albums,
                        AlbumClickListener listener, AdapterCallback callback) {
        this.albums = albums;
        this.albumListener = listener;
        this.callback = callback;
        AppSettings settings = AppSettings.getInstance(activity);
        int layout = settings.getInt("album_layout", settings.isProVersion() ? 5 : 3);
        viewMode = layout == 0 ? R.layout.album_list_item : R.layout.album_grid_item;
        headerVisible = layout == 2 || layout == 4;
        footerVisible = settings.isLoadAlbumArt();
        imageLoader = ImageLoader.getInstance(activity);
    }

    @Override
    public MediaViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View itemView = LayoutInflater.from(parent.getContext()).inflate(viewMode, parent, false);
        return new MediaViewHolder(itemView, callback, false);
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        // A negative id makes the row show the album's own song count.
        ((MediaViewHolder) holder).bindSong(getItem(position), -1, footerVisible, headerVisible,
                imageLoader, albumListener);
    }

    public void clear() {
        albums.clear();
        notifyDataSetChanged();
    }

    /**
     * Replaces the list without notifying.
     */
    public void setItems(List<TrackInfo> albums) {
        this.albums = albums;
    }

    public List<TrackInfo> getItems() {
        return albums;
    }

    public TrackInfo getItem(int position) {
        return albums.get(position);
    }

    @Override
    public long getItemId(int position) {
        return albums.get(position).getId();
    }

    @Override
    public int getItemCount() {
        return albums == null ? 0 : albums.size();
    }

    /**
     * The number of flagged albums.
     */
    public int getSelectedIds() {
        int count = 0;
        if (albums != null) {
            for (TrackInfo album : albums) {
                if (album.isFlagged()) {
                    count++;
                }
            }
        }
        return count;
    }

    public void resetSelection() {
        for (TrackInfo album : albums) {
            album.setFlagged(false);
        }
        notifyDataSetChanged();
    }

    /**
     * The list is idle: art loading resumes.
     */
    public void endSelection() {
        imageLoader.resumeRequests();
    }

    /**
     * The list scrolls: art loading pauses.
     */
    public void startSelection() {
        imageLoader.pauseRequests();
    }

    @Override
    public Filter getFilter() {
        return new Filter() {
            @Override
            protected FilterResults performFiltering(CharSequence constraint) {
                FilterResults results = new FilterResults();
                if (originalAlbums == null)
                    originalAlbums = new ArrayList<>(albums);
                if (constraint == null || constraint.length() == 0) {
                    results.values = originalAlbums;
                    results.count = originalAlbums.size();
                } else {
                    String query = constraint.toString().toLowerCase();
                    List<TrackInfo> filtered = new ArrayList<>();
                    for (TrackInfo album : originalAlbums) {
                        if (album.getAlbumName().toLowerCase().contains(query)
                                || album.getArtistName().toLowerCase().contains(query)) {
                            filtered.add(album);
                        }
                    }
                    results.values = filtered;
                    results.count = filtered.size();
                }
                return results;
            }

            @Override
            protected void publishResults(CharSequence constraint, FilterResults results) {
                albums = (List<TrackInfo>) results.values;
                notifyDataSetChanged();
            }
        };
    }
}
