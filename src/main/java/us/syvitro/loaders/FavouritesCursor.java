package us.syvitro.loaders;

import android.content.Context;

import java.util.List;

import us.syvitro.model.Song;
import us.syvitro.util.MusicQuery;

/**
 * The songs marked as favourites (built-in playlist -1).
 */
public final class FavouritesCursor extends ListLoader<Song> {

    public FavouritesCursor(Context context) {
        super(context);
    }

    @Override
    public List<Song> loadInBackground() {
        return MusicQuery.getSongsForPlaylist(getContext(), -1L);
    }
}
