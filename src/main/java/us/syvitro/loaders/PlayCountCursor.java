package us.syvitro.loaders;

import android.content.Context;
import android.support.v4.content.AsyncTaskLoader;

import java.util.List;

import us.syvitro.model.Song;
import us.syvitro.util.MusicQuery;

/**
 * The songs played, the last played first (built-in playlist -2).
 */
public final class PlayCountCursor extends AsyncTaskLoader<List<Song>> {

    public PlayCountCursor(Context context) {
        super(context);
    }

    @Override
    protected void onStartLoading() {
        forceLoad();
    }

    @Override
    public List<Song> loadInBackground() {
        return MusicQuery.getSongsForPlaylist(getContext(), -2L);
    }
}
