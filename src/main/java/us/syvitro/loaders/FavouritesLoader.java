/*
 * Loads the favourites off the main thread through the same query as ordinary playlists; only the
 * reserved id tells them apart.
 */
package us.syvitro.loaders;

import android.content.Context;

import java.util.List;

import us.syvitro.model.Song;
import us.syvitro.util.MusicQuery;

/**
 * The songs marked as favourites (built-in playlist -1).
 */
public final class FavouritesLoader extends ListLoader<Song> {

    public FavouritesLoader(Context context) {
        super(context);
    }

    @Override
    public List<Song> loadInBackground() {
        return MusicQuery.getSongsForPlaylist(getContext(), -1L);
    }
}
