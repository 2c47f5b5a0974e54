/*
 * Feeds ListTabFragment with artists: the loader id, the background query, the name that search
 * matches, the row binding and what opening an artist does. A tap can arrive through the list's
 * onItemClick or through the holder's onArtistClick callback. Both go to open, which starts the
 * album browser with the artist's id and name.
 */
package us.syvitro.marine.fragments;

import android.content.Context;
import android.content.Intent;
import android.view.View;

import java.util.List;

import us.syvitro.callbacks.ArtistClickListener;
import us.syvitro.marine.activities.BrowseAlbumActivity;
import us.syvitro.marine.holders.MediaViewHolder;
import us.syvitro.marine.image.ImageLoader;
import us.syvitro.model.ArtistInfo;
import us.syvitro.util.ActivityNavigator;
import us.syvitro.util.MusicQuery;

/**
 * The artists tab (loader id 1). An artist opens its page.
 */
public class ArtistFragment extends ListTabFragment<ArtistInfo> implements ArtistClickListener {

    public ArtistFragment() {
    }

    @Override
    protected int loaderId() {
        // All tabs share the activity's loader manager, so this id must differ from the other
        // tabs' ids (2 for albums, 3 for genres).
        return 1;
    }

    @Override
    protected List<ArtistInfo> loadItems(Context context) {
        return MusicQuery.getAllArtists(context);
    }

    @Override
    protected String nameOf(ArtistInfo artist) {
        return artist.getName();
    }

    @Override
    protected void bind(MediaViewHolder holder, ArtistInfo artist, ImageLoader imageLoader, boolean loadArtwork) {
        // Passing this as the listener sends the holder's artist clicks back to onArtistClick.
        holder.bindArtist(artist, imageLoader, loadArtwork, false, this);
    }

    @Override
    protected void open(ArtistInfo artist) {
        Intent intent = new Intent(activity, BrowseAlbumActivity.class);
        intent.putExtra("artist_id", artist.getId());
        intent.putExtra("artist", artist.getName());
        // The browser reads the "artist_id" and "artist" extras put just above.
        ActivityNavigator.startActivityWithTransition(activity, intent);
    }

    @Override
    public void onArtistClick(View view, ArtistInfo artist) {
        open(artist);
    }
}
