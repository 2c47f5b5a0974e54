/*
 * Binds album rows for a RecyclerView and picks the row layout and palette colouring once, in the
 * constructor, from the "album_layout" setting. Filtering comes from FilterableAdapter through
 * matches. Selection is a flag on each TrackInfo: countSelected counts the flags and
 * resetSelection clears them all. pauseImages and resumeImages only forward to the ImageLoader.
 */
package us.syvitro.marine.adapter;

import android.support.v7.app.AppCompatActivity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.musicplayers.musicplayers.R;

import java.util.List;

import us.syvitro.callbacks.AdapterCallback;
import us.syvitro.callbacks.AlbumClickListener;
import us.syvitro.marine.holders.MediaViewHolder;
import us.syvitro.marine.image.ImageLoader;
import us.syvitro.model.TrackInfo;
import us.syvitro.util.AppSettings;

/**
 * Albums in the "album_layout" style: 0 simple rows, 1 grid, 2 grid with palette colours, 3 grid
 * cards, 4 staggered grid with palette colours, 5 staggered cards. Filtering matches album or
 * artist name.
 */
public final class AlbumAdapter extends FilterableAdapter<TrackInfo, MediaViewHolder> {

    private final AlbumClickListener albumListener;
    private final AdapterCallback callback;

    public AlbumAdapter(AppCompatActivity activity, List<TrackInfo> albums,
                        AlbumClickListener listener, AdapterCallback callback) {
        super(albums);
        this.albumListener = listener;
        this.callback = callback;
        AppSettings settings = AppSettings.getInstance(activity);
        // With no stored value, a pro install gets 5 and others get 3; both lead to the grid item
        // without palette colours.
        int layout = settings.getInt("album_layout", settings.isProVersion() ? 5 : 3);
        layoutRes = layout == 0 ? R.layout.album_list_item : R.layout.album_grid_item;
        // Values 1, 3 and 5 give the same settings here: the grid item with no palette colours.
        // Layout 4, for example, gives the grid item with paletteColors true.
        paletteColors = layout == 2 || layout == 4;
        loadArtwork = settings.isLoadAlbumArt();
        imageLoader = ImageLoader.getInstance(activity);
    }

    @Override
    public MediaViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View itemView = LayoutInflater.from(parent.getContext()).inflate(layoutRes, parent, false);
        return new MediaViewHolder(itemView, callback, false);
    }

    @Override
    public void onBindViewHolder(MediaViewHolder holder, int position) {
        // A negative id makes the row show the album's own song count.
        holder.bindAlbum(getItem(position), -1, loadArtwork, paletteColors,
                imageLoader, albumListener);
    }

    @Override
    public long getItemId(int position) {
        // Reads items directly, so once a filter has published, the id follows the filtered list.
        return items.get(position).getId();
    }

    /**
     * The number of flagged albums.
     */
    public int countSelected() {
        int count = 0;
        // A null list counts as zero selected.
        if (items != null) {
            for (TrackInfo album : items) {
                if (album.isFlagged()) {
                    count++;
                }
            }
        }
        return count;
    }

    public void resetSelection() {
        for (TrackInfo album : items) {
            album.setFlagged(false);
        }
        // Every row is rebound after the flags change.
        notifyDataSetChanged();
    }

    /**
     * The list is idle: art loading resumes.
     */
    public void resumeImages() {
        imageLoader.resumeRequests();
    }

    /**
     * The list scrolls: art loading pauses.
     */
    public void pauseImages() {
        imageLoader.pauseRequests();
    }

    @Override
    protected boolean matches(TrackInfo album, String query) {
        // The query arrives already lower-cased from FilterableAdapter, so only the names are
        // lowered here.
        return album.getAlbumName().toLowerCase().contains(query)
                || album.getArtistName().toLowerCase().contains(query);
    }
}
