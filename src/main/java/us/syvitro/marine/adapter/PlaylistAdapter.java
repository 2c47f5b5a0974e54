/*
 * Binds playlist rows with a title, a song count and artwork requested by a key built from the
 * playlist id. The constructor picks the layout once from "playlist_layout" and the theme, and
 * rows in the transparent theme lose their background when created. Row taps and option-button
 * taps go to PlaylistRowListener with the holder's adapter position. Filtering by title comes from
 * FilterableAdapter.
 */
package us.syvitro.marine.adapter;

import android.graphics.Color;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import com.musicplayers.musicplayers.R;

import java.util.List;

import us.syvitro.activities.BaseActivity;
import us.syvitro.listeners.PlaylistRowListener;
import us.syvitro.marine.image.ImageLoader;
import us.syvitro.marine.utils.ThemeUtils;
import us.syvitro.model.PlaylistEntry;
import us.syvitro.util.AppSettings;

/**
 * Playlist rows, simple or cards by "playlist_layout". Filtering matches the title.
 */
public final class PlaylistAdapter extends FilterableAdapter<PlaylistEntry, RecyclerView.ViewHolder> {

    private final PlaylistRowListener listener;

    public PlaylistAdapter(AppCompatActivity activity, List<PlaylistEntry> items, PlaylistRowListener listener) {
        super(items);
        this.listener = listener;
        imageLoader = ImageLoader.getInstance(activity);
        // The transparent theme counts as dark here, so it also gets the dark layouts.
        boolean dark = BaseActivity.isDarkTheme() || ThemeUtils.isTransparentTheme();
        // The value 0, which is also the default, picks track rows; any other value picks cards.
        if (AppSettings.getInstance(activity).getInt("playlist_layout", 0) == 0) {
            layoutRes = dark ? R.layout.track_list_item_dark : R.layout.track_list_item;
        } else {
            layoutRes = dark ? R.layout.card_list_item_dark : R.layout.card_list_item;
        }
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View itemView = LayoutInflater.from(parent.getContext()).inflate(layoutRes, parent, false);
        if (ThemeUtils.isTransparentTheme()) {
            itemView.setBackgroundColor(Color.TRANSPARENT);
        }
        return new PlaylistViewHolder(itemView);
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        final PlaylistViewHolder playlistHolder = (PlaylistViewHolder) holder;
        final PlaylistEntry playlist = getItem(position);
        // The subtitle below uses getPosition as the count: 1 gives "1 Song" and 3 gives "3
        // Songs".
        playlistHolder.title.setText(playlist.getTitle());
        // Only MediaStore playlists carry a member count; the built-in ones show none.
        playlistHolder.subtitle.setText(playlist.getId() < 0 ? "" : playlist.getPosition()
                + (playlist.getPosition() == 1 ? " Song" : " Songs"));
        playlistHolder.time.setText("");
        // A new listener is set on each bind and captures this row's playlist, so a recycled
        // holder never reports an earlier one; the position is read at click time.
        playlistHolder.optionButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                listener.showPlaylistMenu(view, playlist, playlistHolder.getAdapterPosition());
            }
        });
        // For example, id 12 gives the key "custom:;5;12", and the title is passed alongside it.
        imageLoader.loadImage(playlistHolder.artwork, "custom:;5;" + playlist.getId(), playlist.getTitle());
    }

    @Override
    protected boolean matches(PlaylistEntry playlist, String query) {
        // A null title never matches, so that row appears only under an empty query.
        return playlist.getTitle() != null && playlist.getTitle().toLowerCase().contains(query);
    }

    private final class PlaylistViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {
        final TextView title, subtitle, time;
        final ImageView artwork;
        final ImageButton optionButton;

        PlaylistViewHolder(View itemView) {
            super(itemView);
            title = (TextView) itemView.findViewById(R.id.line_one);
            subtitle = (TextView) itemView.findViewById(R.id.line_two);
            time = (TextView) itemView.findViewById(R.id.time);
            artwork = (ImageView) itemView.findViewById(R.id.albumart);
            optionButton = (ImageButton) itemView.findViewById(R.id.optionbutton);
            itemView.setOnClickListener(this);
        }

        @Override
        public void onClick(View v) {
            // During a removal or a layout change the position can be NO_POSITION; such taps are
            // dropped.
            if (getAdapterPosition() != RecyclerView.NO_POSITION) {
                listener.openPlaylist(getAdapterPosition());
            }
        }
    }
}
