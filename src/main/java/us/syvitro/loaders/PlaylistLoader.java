/*
 * Loads the rows of the playlist screen off the main thread. The hide flag is fixed when the
 * loader is built, so changing it means building a new loader.
 */
package us.syvitro.loaders;

import android.content.Context;

import java.util.List;

import us.syvitro.model.PlaylistEntry;
import us.syvitro.util.MusicQuery;

/**
 * The built-in playlists (favourites, recently played and, unless hidden, most played), then the
 * MediaStore playlists.
 */
public final class PlaylistLoader extends ListLoader<PlaylistEntry> {

    private final boolean hideMostPlayed;

    public PlaylistLoader(Context context, boolean hideMostPlayed) {
        super(context);
        this.hideMostPlayed = hideMostPlayed;
    }

    @Override
    public List<PlaylistEntry> loadInBackground() {
        return MusicQuery.getPlaylistsWithDefaults(getContext(), hideMostPlayed);
    }
}
