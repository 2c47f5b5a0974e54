package us.syvitro.marine.holders;

import android.annotation.SuppressLint;
import android.graphics.Color;
import android.graphics.Typeface;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import com.musicplayers.musicplayers.R;

import us.syvitro.activities.BaseActivity;
import us.syvitro.listeners.DataListener;
import us.syvitro.marine.image.ImageLoader;
import us.syvitro.marine.utils.ThemeUtils;
import us.syvitro.model.Song;
import us.syvitro.util.CustomUriBuilder;

/**
 * Row showing a song with a badge taken from getPlayCount. Clicks report the layout position, which
 * can differ from the adapter position while updates are pending.
 */
public final class PlayCountViewHolder extends
        RecyclerView.ViewHolder implements View.OnClickListener {

    private TextView titleView;
    private TextView timeView;
    private TextView playCountView;
    private TextView lineTwoView;
    private ImageView albumArtView;
    private ImageButton optionButton;
    private DataListener listener;

    public PlayCountViewHolder(View itemView, final DataListener listener) {
        super(itemView);
        titleView = (TextView) itemView.findViewById(R.id.line_one);
        timeView = (TextView) itemView.findViewById(R.id.time);
        playCountView = (TextView) itemView.findViewById(R.id.play_count);
        lineTwoView = (TextView) itemView.findViewById(R.id.line_two);
        albumArtView = (ImageView) itemView.findViewById(R.id.albumart);
        optionButton = (ImageButton) itemView.findViewById(R.id.optionbutton);
        this.listener = listener;
        playCountView.setBackgroundColor(BaseActivity.primaryColor);
        // Transparent themes drop the row background so the window background shows through.
        if (ThemeUtils.isTransparentTheme() ) {
            itemView.setBackgroundColor(Color.TRANSPARENT);
        }
        itemView.setOnClickListener(this);
        itemView.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                // Returns false when there is no listener, so the long press is not consumed.
                return listener != null && listener.onItemLongClick(getLayoutPosition());
            }
        });
    }

    @Override
    public void onClick(View v) {
        if (listener != null) {
            listener.onItemClick(v, getLayoutPosition());
        }
    }

    /**
     * Updates view with given data.
     */
    @SuppressLint("SetTextI18n")
    public void bind(final Song song, long currentSongId, boolean loadArtwork,
            boolean preferEmbedded, final ImageLoader imageLoader, final DataListener listener) {

        titleView.setText(song.getTitle());
        timeView.setText(song.getDurationText());
        // The row whose song id equals currentSongId gets a bold title. Every other row is reset to
        // the normal typeface, so recycled rows do not stay bold.
        if (currentSongId == song.getId()) {
            titleView.setTypeface(Typeface.DEFAULT_BOLD);
        } else {
            titleView.setTypeface(Typeface.DEFAULT);
        }
        // The badge shows only for values above 0. Otherwise it is removed from the layout.
        if (song.getPlayCount() > 0) {
            playCountView.setText(Integer.toString(song.getPlayCount()));
            playCountView.setVisibility(View.VISIBLE);
        } else {
            playCountView.setVisibility(View.GONE);
        }
        lineTwoView.setText(song.getArtistName());

        // This uses the listener passed to bind, which may be a different object from the one
        // given to the constructor.
        optionButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                listener.onOptionClick(v, song, getAdapterPosition());
            }
        });

        String loadImage = CustomUriBuilder.buildSongKey(preferEmbedded, song);

        // When loadArtwork is false the current image is kept and no load starts.
        if (loadArtwork) {
            imageLoader.loadImage(albumArtView, loadImage,
                    song.getTitle());
        }
    }

}
