package us.syvitro.loaders;

import android.content.Context;
import android.database.Cursor;
import android.provider.MediaStore;
import android.support.v4.content.AsyncTaskLoader;

import java.util.ArrayList;
import java.util.List;

import us.syvitro.model.Song;
import us.syvitro.util.AppSettings;
import us.syvitro.util.FormatUtils;
import us.syvitro.util.MusicQuery;

/**
 * The newest music files by date_added, newest first, leaving out blacklisted files. Like the
 * most played section next to it, it keeps the first 5.
 */
public final class RecentlyAddedLoader extends AsyncTaskLoader<List<Song>> {

    private static final int LIMIT = 5;

    /**
     * The MediaStore columns readSong needs.
     */
    static final String[] COLUMNS = {"_id", "_display_name", "duration", "artist", "title",
            "track", "_data", "album", "album_id", "_size", "mime_type", "artist_id"};

    public RecentlyAddedLoader(Context context) {
        super(context);
    }

    @Override
    protected void onStartLoading() {
        forceLoad();
    }

    @Override
    public List<Song> loadInBackground() {
        List<Song> list = new ArrayList<>();
        Context context = getContext();
        String ignored = AppSettings.getIgnoredList(context);
        Cursor cursor = context.getContentResolver().query(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI,
                COLUMNS, "is_music = ?", new String[]{"1"}, "date_added DESC");
        if (cursor == null) {
            return list;
        }
        while (list.size() < LIMIT && cursor.moveToNext()) {
            String data = cursor.getString(cursor.getColumnIndex("_data"));
            if (ignored != null && data != null && ignored.contains(data)) {
                continue;
            }
            list.add(readSong(cursor));
        }
        cursor.close();
        return list;
    }

    /**
     * The song at the cursor's row, with the fields MusicQuery gives its songs.
     */
    static Song readSong(Cursor cursor) {
        int duration = cursor.getInt(cursor.getColumnIndex("duration"));
        long albumId = cursor.getLong(cursor.getColumnIndex("album_id"));
        return new Song(cursor.getLong(cursor.getColumnIndex("_id")),
                cursor.getString(cursor.getColumnIndex("title")),
                cursor.getString(cursor.getColumnIndex("artist")),
                cursor.getString(cursor.getColumnIndex("album")), duration, albumId,
                FormatUtils.formatDuration(duration),
                cursor.getLong(cursor.getColumnIndex("artist_id")),
                cursor.getString(cursor.getColumnIndex("_data")),
                MusicQuery.getAlbumArtUri(albumId),
                cursor.getInt(cursor.getColumnIndex("track")),
                cursor.getString(cursor.getColumnIndex("_display_name")),
                cursor.getString(cursor.getColumnIndex("mime_type")),
                cursor.getString(cursor.getColumnIndex("_size")),
                cursor.getPosition());
    }
}
