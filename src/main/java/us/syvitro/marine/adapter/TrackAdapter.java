/*
 * Shows the songs of one collection with two view types: an optional header row and song rows.
 * offset() shifts positions by one while the header is on. getSong, getItemId, removeItem and
 * binding all go through it, so callers pass adapter positions, not list indexes. The playing song
 * id is cached at construction and refreshed by onMetaChanged, which rebinds every row. Filtering
 * by title or artist comes from FilterableAdapter.
 */
package us.syvitro.marine.adapter;

import android.app.Activity;
import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.musicplayers.musicplayers.R;

import java.util.List;

import us.syvitro.listeners.DataListener;
import us.syvitro.marine.holders.PlayCountViewHolder;
import us.syvitro.marine.holders.TrackListHeaderViewHolder;
import us.syvitro.marine.image.ImageLoader;
import us.syvitro.marine.utils.PlaybackController;
import us.syvitro.model.Song;
import us.syvitro.model.SortableItem;
import us.syvitro.util.AppSettings;

/**
 * Song rows of one album, artist, genre, playlist or folder. With the header enabled, row 0 shows
 * the header item and every position the rows report is one past the song's index in items.
 */
public class TrackAdapter extends FilterableAdapter<Song, RecyclerView.ViewHolder> {

    protected static final int TYPE_HEADER = 1;
    private static final int TYPE_SONG = 0;

    private SortableItem header;
    private long id;
    private DataListener listener;
    /**
     * setHeaderEnabled does not notify, so a change shows only after the next data-set change.
     */
    private boolean headerEnabled = false;
    private boolean loadArtwork;
    private boolean preferEmbedded;
    private long currentSongId;

    public TrackAdapter(Activity activity, List<Song> items, SortableItem header, long id,
                        DataListener listener) {
        super(items);
        this.header = header;
        this.id = id;
        this.listener = listener;
        imageLoader = ImageLoader.getInstance(activity);
        loadArtwork = AppSettings.getInstance(activity).isLoadAlbumArt();
        preferEmbedded = AppSettings.getInstance(activity).isPreferEmbedded();
        currentSongId = PlaybackController.getCurrentAudioId();
    }

    public void setHeaderEnabled(boolean headerEnabled) {
        this.headerEnabled = headerEnabled;
    }

    private int offset() {
        return headerEnabled ? 1 : 0;
    }

    /**
     * The song at an adapter position.
     */
    public Song getSong(int position) {
        // With the header on, position 1 reads items[0]; position 0 would give index -1, which
        // getItemId and onBindViewHolder never pass.
        return items.get(position - offset());
    }

    public List<Song> getSongs() {
        return items;
    }

    /**
     * The number of flagged songs.
     */
    public int getSelection() {
        int count = 0;
        for (Song song : items) {
            if (song.isFlagged()) {
                count++;
            }
        }
        return count;
    }

    /**
     * Removes the song at an adapter position, from the filter copy too.
     */
    public void removeItem(int position) {
        Song song = getSong(position);
        // Removed by object, so the same song is found in allItems even when its index there
        // differs because of filtering.
        items.remove(song);
        if (allItems != null) {
            allItems.remove(song);
        }
        // RecyclerView is told the adapter position, which includes the header row.
        notifyItemRemoved(position);
    }

    /**
     * The song id at an adapter position; -1 for the header.
     */
    @Override
    public long getItemId(int position) {
        if (headerEnabled && position == 0) {
            // The header has no song, so it gets an id of its own.
            return -1;
        }
        return getSong(position).getId();
    }

    /**
     * Re-reads the playing song, so its row is drawn in bold.
     */
    public void onMetaChanged(Context context) {
        preferEmbedded = AppSettings.getInstance(context).isPreferEmbedded();
        currentSongId = PlaybackController.getCurrentAudioId();
        notifyDataSetChanged();
    }

    @Override
    public int getItemViewType(int position) {
        return headerEnabled && position == 0 ? TYPE_HEADER : TYPE_SONG;
    }

    @Override
    public int getItemCount() {
        // Unlike the base class, this needs items to be non-null.
        return items.size() + offset();
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        LayoutInflater inflater = LayoutInflater.from(parent.getContext());
        if (viewType == TYPE_HEADER) {
            return new TrackListHeaderViewHolder(inflater.inflate(R.layout.track_list_header, parent, false));
        }
        return new PlayCountViewHolder(inflater.inflate(R.layout.play_count_list_item, parent, false),
                listener);
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        // The view type decides the cast, matching the holder that onCreateViewHolder made for the
        // same position.
        if (getItemViewType(position) == TYPE_HEADER) {
            ((TrackListHeaderViewHolder) holder).bind(header, imageLoader, id);
        } else {
            ((PlayCountViewHolder) holder).bind(getSong(position), currentSongId, loadArtwork,
                    preferEmbedded, imageLoader, listener);
        }
    }

    /**
     * Matches the title or the artist.
     */
    @Override
    protected boolean matches(Song song, String query) {
        return song.getTitle().toLowerCase().contains(query)
                || song.getArtistName().toLowerCase().contains(query);
    }
}
