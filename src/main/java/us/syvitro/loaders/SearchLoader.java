package us.syvitro.loaders;

import android.content.Context;
import android.database.Cursor;
import android.provider.MediaStore;
import android.support.v4.content.AsyncTaskLoader;

import java.util.ArrayList;
import java.util.List;

import us.syvitro.model.Song;

/**
 * The music files whose title, artist or album contains the query, ignoring case, by title.
 */
public final class SearchLoader extends AsyncTaskLoader<List<Song>> {

    private final String query;

    public SearchLoader(Context context, String query) {
        super(context);
        this.query = query;
    }

    @Override
    protected void onStartLoading() {
        forceLoad();
    }

    @Override
    public List<Song> loadInBackground() {
        List<Song> list = new ArrayList<>();
        if (query == null) {
            return list;
        }
        String like = "%" + query + "%";
        Cursor cursor = getContext().getContentResolver().query(
                MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, RecentlyAddedLoader.COLUMNS,
                "is_music = 1 AND (title LIKE ? OR artist LIKE ? OR album LIKE ?)",
                new String[]{like, like, like}, "title_key");
        if (cursor == null) {
            return list;
        }
        while (cursor.moveToNext()) {
            list.add(RecentlyAddedLoader.readSong(cursor));
        }
        cursor.close();
        return list;
    }
}
