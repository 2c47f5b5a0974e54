package us.syvitro.loaders;

import android.content.Context;

import java.util.List;

import us.syvitro.model.Song;
import us.syvitro.util.MusicQuery;

/**
 * The songs played, the last played first (built-in playlist -2).
 */
public final class PlayCountCursor extends ListLoader<Song> {

    public PlayCountCursor(Context context) {
        super(context);
    }

    @Override
    public List<Song> loadInBackground() {
        return MusicQuery.getSongsForPlaylist(getContext(), -2L);
    }
}
