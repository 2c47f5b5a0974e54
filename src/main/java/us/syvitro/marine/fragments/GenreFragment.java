/*
 * Feeds ListTabFragment with genres, which are NamedPosition items drawn with the playlist row
 * binding. Because of that binding, clicks from the holder come back through onPlaylistClick. A
 * tap on the list and a holder click both reach open, which starts the track browser with the
 * genre's id and name as extras.
 */
package us.syvitro.marine.fragments;

import android.content.Context;
import android.content.Intent;
import android.view.View;

import java.util.List;

import us.syvitro.callbacks.PlaylistClickListener;
import us.syvitro.marine.activities.BrowseTrackActivity;
import us.syvitro.marine.holders.MediaViewHolder;
import us.syvitro.marine.image.ImageLoader;
import us.syvitro.model.NamedPosition;
import us.syvitro.util.ActivityNavigator;
import us.syvitro.util.MusicQuery;

/**
 * The genres tab (loader id 3). A genre opens its songs.
 */
public class GenreFragment extends ListTabFragment<NamedPosition> implements PlaylistClickListener {

    public GenreFragment() {
    }

    @Override
    protected int loaderId() {
        // Must differ from the other tabs' loader ids (1 for artists, 2 for albums), because they
        // share the activity's loader manager.
        return 3;
    }

    @Override
    protected List<NamedPosition> loadItems(Context context) {
        return MusicQuery.getGenres(context);
    }

    @Override
    protected String nameOf(NamedPosition genre) {
        return genre.getName();
    }

    @Override
    protected void bind(MediaViewHolder holder, NamedPosition genre, ImageLoader imageLoader, boolean loadArtwork) {
        // Genres reuse the playlist row binding. Passing this as the listener makes the holder
        // call onPlaylistClick.
        holder.bindPlaylist(genre, imageLoader, loadArtwork, false, this);
    }

    @Override
    protected void open(NamedPosition genre) {
        Intent intent = new Intent(activity, BrowseTrackActivity.class);
        intent.putExtra("genre_id", genre.getId());
        intent.putExtra("genre", genre.getName());
        ActivityNavigator.startActivityWithTransition(activity, intent);
    }

    @Override
    public void onPlaylistClick(View view, NamedPosition genre) {
        // A click on a genre row opens it the same way as a tap on the list.
        open(genre);
    }
}
