/*
 * Builds the header row of an artist page: the artist's name, tinted text and play button, the
 * artist image, and a horizontal strip of that artist's albums. The constructor wires up the strip
 * and starts a loader. The loader's callbacks create an AlbumLoader for the constructor's artist,
 * then either fill the strip and the "albums | songs" line or hide the strip. bind only sets the
 * name, colors and image, so it can run before or after the load finishes. Taps on strip items
 * come back through onItemClick, which opens the track browser for that album.
 */
package us.syvitro.marine.holders;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.Loader;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.graphics.Palette;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.Log;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import com.musicplayers.musicplayers.R;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import us.apps.Views.LetterTileBuilder;
import us.syvitro.activities.BaseActivity;
import us.syvitro.callbacks.AdapterCallback;
import us.syvitro.callbacks.AlbumClickListener;
import us.syvitro.loaders.AlbumLoader;
import us.syvitro.marine.adapter.AlbumCardAdapter;
import us.syvitro.marine.adapter.SpacingDecoration;
import us.syvitro.marine.activities.BrowseTrackActivity;
import us.syvitro.marine.image.ImageLoader;
import us.syvitro.model.ArtistInfo;
import us.syvitro.model.TrackInfo;
import us.syvitro.util.ActivityNavigator;
import us.syvitro.util.AlbumArtLoader;
import us.syvitro.util.CustomUriBuilder;

public final class AlbumListHeaderViewHolder extends
        RecyclerView.ViewHolder implements AdapterCallback {

    public TextView titleView;
    public TextView artistView;
    public TextView totalView;
    public ImageView albumArtView;
    public ImageButton playButton;
    public ImageButton optionButton;
    public RecyclerView albumList;
    private AppCompatActivity activity;
    private AlbumCardAdapter albumAdapter;
    private ArtistInfo artist;

    public AlbumListHeaderViewHolder(AppCompatActivity activity, View v,
                                     ArtistInfo artist, AlbumClickListener listener) {
        super(v);
        this.activity = activity;
        // The loader and the click extras use this artist, not the one passed to bind.
        this.artist = artist;
        titleView = (TextView) v.findViewById(R.id.cur_songTitle);
        artistView = (TextView) v.findViewById(R.id.cur_artist);
        totalView = (TextView) v.findViewById(R.id.total);

        albumArtView = (ImageView) v.findViewById(R.id.albumart);

        playButton = (ImageButton) v.findViewById(R.id.play);
        optionButton = (ImageButton) v.findViewById(R.id.option);
        albumList = (RecyclerView) v.findViewById(R.id.albumlist);

        // The gap between album cards comes from the R.dimen.space resource, read in pixels.
        albumList.addItemDecoration(new SpacingDecoration(activity.getResources()
                .getDimensionPixelSize(R.dimen.space)));

        // A grid with span count 1 and horizontal orientation lays the albums out as one scrolling
        // row.
        GridLayoutManager gridLayoutManager = new GridLayoutManager(activity, 1,
                LinearLayoutManager.HORIZONTAL, false);
        // The adapter starts empty and gets this holder as its callback, so item taps arrive in
        // onItemClick. Its list is replaced in onLoadFinished.
        albumAdapter = new AlbumCardAdapter(activity, new ArrayList<TrackInfo>(), artist.getId(),
                listener, this);

        albumList.setVisibility(View.VISIBLE);
        albumList.setLayoutManager(gridLayoutManager);

        // The LoaderManager belongs to the activity. If a loader with this id already exists,
        // initLoader reuses it and delivers its result again instead of starting a new load.
        activity.getSupportLoaderManager().initLoader(9, null, loaderCallbacks);
    }

    /**
     * Sets the name and colors at once, then asks the image loader for the artist image by key.
     * The image view is updated through the listener below.
     */
    public void bind(final ArtistInfo curArtist, final ImageLoader imageLoader) {
        titleView.setText(curArtist.getName());
        titleView.setTextColor(BaseActivity.primaryColor);
        artistView.setTextColor(BaseActivity.primaryColor);
        Drawable d = playButton.getBackground();
        // MULTIPLY blends the play button's background drawable with the theme's primary color.
        d.setColorFilter(new PorterDuffColorFilter(BaseActivity.primaryColor, PorterDuff.Mode.MULTIPLY));

        totalView.setVisibility(View.GONE);


        String loadImage = CustomUriBuilder.buildArtistKey(curArtist);
        imageLoader.loadBitmap(loadImage, new ImageLoader.BitmapLoadListener() {
            @Override
            public void onSuccess(Bitmap bitmap, Palette.Swatch swatch) {
                albumArtView.setImageBitmap(bitmap);
                // Removes any color filter set in onPrepare, so the loaded bitmap shows in its own
                // colors.
                albumArtView.clearColorFilter();
            }

            @Override
            public void onFailed() {
                Log.e("failed", "failed");
            }

            @Override
            public void onPrepare() {
                try {
                    if (imageLoader.isPlaceholderEnabled()) {
                        // The placeholder is a square letter tile 300 dp on each side, converted
                        // to pixels for this screen and colored from the artist's name.
                        int sizeHigh = (int) AlbumArtLoader.getInstance()
                                .dpToPx(300.0f, activity);
                        albumArtView.setImageBitmap(
                                new LetterTileBuilder().build(
                                        curArtist.getName(),
                                        ImageLoader.colorFor(curArtist.getName()), sizeHigh,
                                        sizeHigh));
                    } else {
                        // Without placeholders, the default artwork is shown through the loader's
                        // color filter.
                        albumArtView.setColorFilter(imageLoader.getColorFilter());
                        albumArtView.setImageResource(R.drawable.default_artwork);
                    }
                } catch (NullPointerException e) {
                    e.printStackTrace();
                }
            }
        });
    }

    @Override
    public void onItemClick(View view, int position) {
        // The strip can report NO_POSITION after its item is gone.
        if (albumAdapter == null || position == RecyclerView.NO_POSITION) {
            return;
        }
        Intent intent = new Intent(activity, BrowseTrackActivity.class);
        // The album id comes from the tapped strip item. The artist id comes from this header's
        // artist.
        intent.putExtra("album_id", albumAdapter.getItemId(position));
        intent.putExtra("artist_id", artist.getId());
        intent.putExtra("album", albumAdapter.getItem(position).getAlbumName());
        intent.putExtra("artist", albumAdapter.getItem(position).getArtistName());
        // Starts the track browser through the shared transition helper.
        ActivityNavigator.startActivityWithTransition(activity, intent);
    }

    @Override
    public void onItemLongClick(int position) {

    }

    /**
     * The callbacks are raw-typed, so onLoadFinished casts the result back to a list of TrackInfo.
     */
    private LoaderManager.LoaderCallbacks<List<TrackInfo>> loaderCallbacks = new LoaderManager.LoaderCallbacks() {

        @Override
        public void onLoaderReset(Loader loader) {

        }

        @Override
        public Loader<List<TrackInfo>> onCreateLoader(int id, Bundle args) {
            // Uses the artist passed to the constructor, so rebinding with another artist does not
            // change which albums load.
            return new AlbumLoader(activity, artist.getId(), artist.getName());
        }

        @Override
        public void onLoadFinished(Loader loader, Object data) {
            List<TrackInfo> albums = (List<TrackInfo>) data;
            if (albums != null && !albums.isEmpty()) {

                // The album count comes from the loaded list. The song count comes from the artist
                // given to the constructor, for example "3 Albums | 1 Song".
                String albumCount = String.format(Locale.ENGLISH, "%d %s", albums.size(),
                        albums.size() > 1 ? "Albums" : "Album");
                String songCount = String.format(Locale.ENGLISH, "%d %s", artist.getSongCount(),
                        artist.getSongCount() > 1 ? "Songs" : "Song");
                albumCount = albumCount + " | " +songCount;
                artistView.setText(albumCount);
                // The adapter is attached to the strip only here, once there are items.
                // notifyDataSetChanged then redraws the strip with the new list.
                albumAdapter.setItems(albums);
                albumList.setAdapter(albumAdapter);
                albumAdapter.notifyDataSetChanged();
            } else {
                // A null or empty result clears any items left in the adapter and shows zero
                // albums with the artist's song count, for example "0 Albums | 12 Songs". It then
                // hides the strip.
                if (albumAdapter != null) {
                    albumAdapter.clear();
                }
                String albumCount = String.format(Locale.ENGLISH, "%d %s", 0,
                        "Albums");
                String songCount = String.format(Locale.ENGLISH, "%d %s", artist.getSongCount(),
                        artist.getSongCount() > 1 ? "Songs" : "Song");
                albumCount = albumCount + " | " +songCount;
                artistView.setText(albumCount);
                albumList.setVisibility(View.GONE);
            }

        }
    };

}
