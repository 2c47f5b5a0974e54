/*
 * Searches the library off the main thread. The query is wrapped in % signs for SQL LIKE and
 * matched against three columns, then RecentlyAddedLoader's column list and row reader map the
 * results with no limit and no ignored list. A null query returns an empty list without querying.
 */
package us.syvitro.loaders;

import android.content.Context;
import android.provider.MediaStore;

import java.util.ArrayList;
import java.util.List;

import us.syvitro.model.Song;

/**
 * The music files whose title, artist or album contains the query, ignoring case, by title.
 */
public final class SearchLoader extends ListLoader<Song> {

    private final String query;

    public SearchLoader(Context context, String query) {
        super(context);
        this.query = query;
    }

    @Override
    public List<Song> loadInBackground() {
        if (query == null) {
            return new ArrayList<>();
        }
        String like = "%" + query + "%";
        return RecentlyAddedLoader.readSongs(getContext().getContentResolver().query(
                MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, RecentlyAddedLoader.COLUMNS,
                "is_music = 1 AND (title LIKE ? OR artist LIKE ? OR album LIKE ?)",
                new String[]{like, like, like}, "title_key"), 0, null);
    }
}
