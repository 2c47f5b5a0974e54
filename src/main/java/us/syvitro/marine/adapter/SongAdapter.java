/*
 * Binds a list of Song objects to RecyclerView rows showing title, artist, duration and, when
 * enabled, artwork from the shared ImageLoader, and passes taps, long presses and option clicks to
 * a DataListener. The song that was playing when the adapter last read PlaybackController is drawn
 * in bold; refresh re-reads it and redraws, while updateCurrentSongId only stores it. Filtering by
 * title or artist works against a copy of the list that setSongs resets and removeSong trims.
 * Songs carry a flag for multi-select, which countChecked and uncheckAll read and clear over the
 * shown list.
 */
package us.syvitro.marine.adapter;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Typeface;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Filter;
import android.widget.Filterable;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import com.musicplayers.musicplayers.R;

import java.util.ArrayList;
import java.util.List;

import us.syvitro.activities.BaseActivity;
import us.syvitro.listeners.DataListener;
import us.syvitro.marine.image.ImageLoader;
import us.syvitro.marine.utils.PlaybackController;
import us.syvitro.marine.utils.ThemeUtils;
import us.syvitro.model.Song;
import us.syvitro.util.AppSettings;
import us.syvitro.util.CustomUriBuilder;

public final class SongAdapter extends RecyclerView.Adapter implements Filterable {

    private List<Song> songs;
    /**
     * Base copy for filtering; it stays null until the first filter run after construction or
     * setSongs.
     */
    private List<Song> originalSongs;
    DataListener listener;
    private ImageLoader imageLoader;
    private int layoutRes;
    /**
     * loadArtwork is read only in the constructor, so a change to that setting needs a new
     * adapter; showArt is re-read by refresh and goes into the artwork key.
     */
    private boolean showArt = false, loadArtwork = false;
    /**
     * Snapshot of the playing song's id; it does not update by itself when playback moves to
     * another song.
     */
    private long currentSongId;

    public SongAdapter(AppCompatActivity activity, List<Song> songs, DataListener listener) {
        this.songs = songs;
        this.listener = listener;
        loadArtwork = AppSettings.getInstance(activity).isLoadAlbumArt();
        showArt = AppSettings.getInstance(activity).isPreferEmbedded();
        currentSongId = PlaybackController.getCurrentAudioId();
        imageLoader = ImageLoader.getInstance(activity);
        int layoutMode = AppSettings.getInstance(activity).getInt("song_layout", 0);
        switch (layoutMode) {
            case 0:
                if (BaseActivity.isDarkTheme() || ThemeUtils.isTransparentTheme()) {
                    layoutRes = R.layout.track_list_item_dark;
                } else {
                    layoutRes = R.layout.track_list_item;
                }
                break;
            default:
                if (BaseActivity.isDarkTheme() || ThemeUtils.isTransparentTheme()) {
                    layoutRes = R.layout.card_list_item_dark;
                } else {
                    layoutRes = R.layout.card_list_item;
                }
                break;
        }
    }

    public long getCurrentSongId() {
        return currentSongId;
    }

    public void refresh(Context context) {
        showArt = AppSettings.getInstance(context).isPreferEmbedded();
        currentSongId = PlaybackController.getCurrentAudioId();
        notifyDataSetChanged();
    }

    /**
     * Stores the new id without redrawing, so rows change their weight only when they are rebound.
     */
    public void updateCurrentSongId() {
        currentSongId = PlaybackController.getCurrentAudioId();
    }

    public void pauseImages() {
        imageLoader.pauseRequests();
    }

    public void resumeImages() {
        imageLoader.resumeRequests();
    }

    public void setSongs(List<Song> songs) {
        this.songs = songs;
        originalSongs = null;
    }

    /**
     * Empties the current list in place, which may be the caller's list or a filter result, and
     * leaves the filter copy untouched.
     */
    public void clearSongs() {
        songs.clear();
        notifyDataSetChanged();
    }

    @Override
    public long getItemId(int position) {
        return songs.get(position).getId();
    }

    public Song getItem(int position) {
        return songs.get(position);
    }

    /**
     * Removes by equality, from the copy first and then from the shown list, so the song does not
     * come back on the next query.
     */
    public void removeSong(Song song) {
        if (originalSongs != null)
            originalSongs.remove(song);
        songs.remove(song);
        notifyDataSetChanged();
    }

    @Override
    public Filter getFilter() {
        return new Filter() {

            @Override
            protected void publishResults(CharSequence constraint,
                                          Filter.FilterResults results) {

                // The published list replaces songs; after an empty query this is the copy list
                // itself rather than a new list.
                songs = (List<Song>) results.values;
                notifyDataSetChanged();
            }

            @Override
            protected Filter.FilterResults performFiltering(CharSequence constraint) {

                Filter.FilterResults results = new Filter.FilterResults();
                List<Song> filteredArrList = new ArrayList<>();

                // Copied on the first filter after setSongs; an empty query returns this copy
                // as-is.
                if (originalSongs == null)
                    originalSongs = new ArrayList<>(songs);

                if (constraint == null || constraint.length() == 0) {
                    results.count = originalSongs.size();
                    results.values = originalSongs;

                } else {
                    constraint = constraint.toString().toLowerCase();
                    for (int i = 0; i < originalSongs.size(); i++) {
                        Song data = originalSongs.get(i);
                        // A song matches when its title or its artist name contains the query,
                        // ignoring case; for example, beat matches the title Beat It and the
                        // artist The Beatles.
                        if (data.getTitle().toLowerCase().contains(constraint.toString().toLowerCase())
                                || data.getArtistName().toLowerCase().contains(constraint.toString().toLowerCase())) {
                            filteredArrList.add(data);
                        }
                    }

                    results.count = filteredArrList.size();
                    results.values = filteredArrList;
                }
                return results;
            }
        };
    }

    public List<Song> getSongs() {
        return songs;
    }

    @Override
    public int getItemCount() {
        return songs == null ? 0 : songs.size();
    }

    // Check how many songs are checked
    public int countChecked() {
        // Counts only the shown list, so flagged songs hidden by a filter are not counted; a null
        // list gives 0.
        int checked = 0;
        if (songs != null) {
            for (Song s : songs) {
                if (s.isFlagged()) {
                    checked++;
                }
            }
        }
        return checked;
    }

    // Uncheck all items
    public void uncheckAll() {
        // Clears flags on the shown list only, so songs hidden by the current filter keep their
        // flags.
        for (Song s : songs) {
            s.setFlagged(false);
        }
        notifyDataSetChanged();
    }

    @Override
    public SongViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View itemView = LayoutInflater.from(parent.getContext()).inflate(layoutRes, parent, false);
        // The transparent-theme check is passed as the holder's darkTheme argument.
        return new SongViewHolder(itemView, ThemeUtils.isTransparentTheme());
    }

    @Override
    public void onBindViewHolder(final RecyclerView.ViewHolder holder, final int position) {
        final SongViewHolder songViewHolder = (SongViewHolder) holder;
        final Song song = getItem(position);
        songViewHolder.title.setText(song.getTitle());
        songViewHolder.duration.setText(song.getDurationText());
        // The typeface is set both ways on every bind because a recycled holder may still carry
        // bold from another song.
        if (currentSongId == song.getId()) {
            songViewHolder.title.setTypeface(Typeface.DEFAULT_BOLD);
        } else {
            songViewHolder.title.setTypeface(Typeface.DEFAULT);
        }
        songViewHolder.subtitle.setText(song.getArtistName());
        songViewHolder.optionButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View view) {
                listener.onOptionClick(view, song, songViewHolder.getAdapterPosition());
            }

        });

        // The key is built from showArt and the song; with loadArtwork off, no load starts and the
        // artwork view keeps what the layout gives it.
        String songKey = CustomUriBuilder.buildSongKey(showArt, song);
        if (loadArtwork) {
            imageLoader.loadImage(songViewHolder.artwork, songKey, song.getTitle());
        }
    }

    public final class SongViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {
        TextView duration, title, subtitle;
        ImageView artwork;
        ImageButton optionButton;

        public SongViewHolder(View itemView, boolean darkTheme) {
            super(itemView);
            this.title = (TextView) itemView.findViewById(R.id.line_one);
            this.duration = (TextView) itemView.findViewById(R.id.time);
            this.subtitle = (TextView) itemView.findViewById(R.id.line_two);
            this.artwork = (ImageView) itemView.findViewById(R.id.albumart);
            this.optionButton = (ImageButton) itemView.findViewById(R.id.optionbutton);
            if (darkTheme) {
                itemView.setBackgroundColor(Color.TRANSPARENT);
            }
            itemView.setOnClickListener(this);
            itemView.setOnLongClickListener(new View.OnLongClickListener() {
                @Override
                public boolean onLongClick(View v) {
                    // The listener is asked first, and the long press counts as consumed only when
                    // the listener returns true and the row still has an adapter position.
                    // Returning false lets Android also deliver the normal click when the press
                    // ends.
                    return listener != null
                            && listener.onItemLongClick(getLayoutPosition())
                            && (getAdapterPosition() != RecyclerView.NO_POSITION);
                }
            });
        }

        @Override
        public void onClick(View v) {
            // Clicks on a row that is being removed (NO_POSITION) are ignored.
            if (listener != null && getAdapterPosition() != RecyclerView.NO_POSITION) {
                listener.onItemClick(v, getAdapterPosition());
            }
        }
    }
}
