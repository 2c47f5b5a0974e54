package us.syvitro.loaders;

import android.content.Context;
import android.support.v4.content.AsyncTaskLoader;

import java.util.List;

import us.syvitro.model.Song;
import us.syvitro.util.MusicQuery;

/**
 * The songs marked as favourites (built-in playlist -1).
 */
public final class FavouritesCursor extends AsyncTaskLoader<List<Song>> {

    public FavouritesCursor(Context context) {
        super(context);
    }

    @Override
    protected void onStartLoading() {
        forceLoad();
    }

    @Override
    public List<Song> loadInBackground() {
        return MusicQuery.getSongsForPlaylist(getContext(), -1L);
    }
}
