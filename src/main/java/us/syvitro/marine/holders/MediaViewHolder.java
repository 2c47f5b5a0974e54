/*
 * One row holder binds an album, an artist or a playlist into the same set of views: three text
 * lines, artwork, an option button and a text background. Row click and long-click are wired once
 * in the constructor and forward the adapter position to the callback. Each bind method sets the
 * texts, replaces the option button's listener for the new item, and loads artwork by a string
 * key, either themed or plain.
 */
package us.syvitro.marine.holders;

import android.support.v4.view.ViewCompat;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import com.musicplayers.musicplayers.R;

import us.syvitro.callbacks.AdapterCallback;
import us.syvitro.callbacks.AlbumClickListener;
import us.syvitro.callbacks.ArtistClickListener;
import us.syvitro.callbacks.PlaylistClickListener;
import us.syvitro.marine.image.ImageLoader;
import us.syvitro.model.ArtistInfo;
import us.syvitro.model.NamedPosition;
import us.syvitro.model.TrackInfo;
import us.syvitro.util.CustomUriBuilder;

public final class MediaViewHolder extends RecyclerView.ViewHolder {
    // these are shared between a few different ones
    private TextView lineOneView;
    private ImageView albumArtView;
    private TextView lineTwoView;
    private TextView lineThreeView;
    private ImageButton optionButton;
    private View textBackgroundView;

    /**
     * Set from the constructor's isAlbum. bindArtist reads it to decide whether the artwork gets a
     * transition name.
     */
    private boolean showAlbumArt = false;

    public MediaViewHolder(View itemView, final AdapterCallback callback,
            boolean isAlbum) {
        super(itemView);
        this.showAlbumArt = isAlbum;

        lineOneView = (TextView) itemView.findViewById(R.id.line_one);
        albumArtView = (ImageView) itemView.findViewById(R.id.albumart);
        lineTwoView = (TextView) itemView.findViewById(R.id.line_two);
        lineThreeView = (TextView) itemView.findViewById(R.id.line_three);
        optionButton = (ImageButton) itemView.findViewById(R.id.optionbutton);
        textBackgroundView = itemView.findViewById(R.id.text_background);

        // Taps are ignored while the holder has no adapter position, for example while its item is
        // being removed. The callback receives the artwork view, not the row that was tapped.
        itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (callback != null && getAdapterPosition() != RecyclerView.NO_POSITION) {
                    callback.onItemClick(albumArtView, getAdapterPosition());
                }
            }
        });
        itemView.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                if (callback != null && getAdapterPosition() != RecyclerView.NO_POSITION) {
                    callback.onItemLongClick(getAdapterPosition());
                }
                // Always returns true, so the long press is consumed even when no callback is set.
                return true;
            }
        });

    }

    /**
     * A negative parentId means the row is not under an artist, so it shows the album's own song
     * count. Otherwise it shows the artist's song count for that album. For example, 12 gives "12
     * Songs" and 1 gives "1 Song".
     */
    public void bindAlbum(final TrackInfo album, final long parentId,
            boolean loadArtwork, final boolean themeIt,
            final ImageLoader imageLoader, final AlbumClickListener listener) {
        String songCount;
        if (parentId < 0) {
            songCount = album.getSongCount() > 1 ? album
                    .getSongCount() + " Songs" : album
                    .getSongCount() + " Song";
        } else {
            songCount = album.getArtistSongCount() > 1 ? album.getArtistSongCount()
                    + " Songs" : album.getArtistSongCount() + " Song";
        }
        lineOneView.setText(album.getAlbumName());
        lineTwoView.setText(album.getArtistName());
        lineTwoView.setVisibility(View.VISIBLE);
        lineThreeView.setText(songCount);

        optionButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                getLayoutPosition();
                listener.onTrackClick(v, album);
            }
        });

        // Key for an album image: the album art URI, the artist and the album.
        String loadImage = "custom:;2;" + album.getArtUri() + ";" + album.getArtistName()
                + ";" + album.getAlbumName();

        // When loadArtwork is false the image view keeps whatever image it already had.
        if (loadArtwork) {
            // themeIt passes all three text views and the text background to the loader, so it can
            // style them along with the image. Otherwise only the image is loaded.
            if (themeIt) {
                imageLoader.loadThemedImage(albumArtView, loadImage,
                        album.getAlbumName(), lineOneView, lineTwoView,
                        lineThreeView, textBackgroundView, themeIt);
            } else {
                imageLoader.loadImage(albumArtView, loadImage, album.getAlbumName());
            }
        }
    }

    public void bindArtist(final ArtistInfo artist,
            final ImageLoader imageLoader, boolean loadArtwork, final boolean themeIt,
                          final ArtistClickListener listener) {

        String albumCount;
        // The album and song labels use the singular only for exactly 1. For example, 3 albums
        // give "3 Albums" and 1 song gives "1 Song".
        if (artist.getAlbumCount() == 1) {
            albumCount = artist.getAlbumCount() + " Album";
        } else {
            albumCount = artist.getAlbumCount() + " Albums";
        }

        String songCount;
        if (artist.getSongCount() == 1) {
            songCount = artist.getSongCount() + " Song";
        } else {
            songCount = artist.getSongCount() + " Songs";
        }

        // The transition name is the album_art string followed by the adapter position, so each
        // row's artwork gets a distinct name.
        if (showAlbumArt) {
            ViewCompat.setTransitionName(albumArtView, albumArtView.getContext().getString(R.string.album_art) +
                    getAdapterPosition());
        }

        lineOneView.setText(artist.getName());
        lineTwoView.setText(albumCount);
        lineTwoView.setVisibility(View.VISIBLE);
        lineThreeView.setText(songCount);
        // The listener is replaced on every bind, so a recycled row reports the artist it shows
        // now.
        optionButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (listener != null &&
                        getAdapterPosition() !=
                                RecyclerView.NO_POSITION) {
                    getAdapterPosition();
                    listener.onArtistClick(v, artist);
                }
            }
        });


        String loadImage = CustomUriBuilder.buildArtistKey(artist);

        // As in bindAlbum, artwork loads only when loadArtwork is true. Otherwise the previous
        // image stays.
        if (loadArtwork) {
            if (themeIt) {
                imageLoader.loadThemedImage(albumArtView, loadImage, artist.getName(),
                        lineOneView, lineTwoView, lineThreeView, textBackgroundView, themeIt);
            } else {
                imageLoader.loadImage(albumArtView, loadImage, artist.getName());
            }
        }

    }

    public void bindPlaylist(final NamedPosition playlist,
            final ImageLoader imageLoader, boolean loadArtwork, final boolean themeIt,
                             final PlaylistClickListener listener) {

        // The playlist's position value is shown as its song count. For example, 7 gives "7
        // Songs".
        String songCount = playlist.getPosition() > 1 ? playlist
                .getPosition() + " Songs" : playlist.getPosition()
                + " Song";

        lineOneView.setText(playlist.getName());
        lineThreeView.setText(songCount);
        // Line two is hidden for playlists. The other bind methods show it again.
        lineTwoView.setVisibility(View.GONE);

        optionButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (listener != null &&
                        getAdapterPosition() !=
                                RecyclerView.NO_POSITION) {
                    getAdapterPosition();
                    listener.onPlaylistClick(v, playlist);
                }
            }
        });


        // The playlist artwork key is built from the playlist id alone.
        String loadImage = "custom:;4;" + Long.toString(playlist.getId());

        if (loadArtwork) {
            if (themeIt) {
                imageLoader.loadThemedImage(albumArtView, loadImage,
                        playlist.getName(), lineOneView, lineTwoView,
                        lineThreeView, textBackgroundView, themeIt);
            } else {
                imageLoader.loadImage(albumArtView, loadImage,
                        playlist.getName());
            }
        }
    }

}
