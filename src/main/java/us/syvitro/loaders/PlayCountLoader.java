/*
 * Loads the play history off the main thread through the playlist query, using a reserved id
 * instead of a MediaStore playlist.
 */
package us.syvitro.loaders;

import android.content.Context;

import java.util.List;

import us.syvitro.model.Song;
import us.syvitro.util.MusicQuery;

/**
 * The songs played, the last played first (built-in playlist -2).
 */
public final class PlayCountLoader extends ListLoader<Song> {

    public PlayCountLoader(Context context) {
        super(context);
    }

    @Override
    public List<Song> loadInBackground() {
        return MusicQuery.getSongsForPlaylist(getContext(), -2L);
    }
}
