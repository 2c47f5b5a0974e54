/*
 * Queries the MediaStore for music files, newest added first, and turns the rows into songs.
 * loadInBackground builds the where clause from the settings. readSongs walks the cursor, skips
 * ignored paths and stops at the limit, and readSong maps a single row. COLUMNS, readSongs and
 * readSong are package-visible so that SearchLoader can reuse them with its own query.
 */
package us.syvitro.loaders;

import android.content.Context;
import android.database.Cursor;
import android.provider.MediaStore;

import java.util.ArrayList;
import java.util.List;

import us.syvitro.model.Song;
import us.syvitro.util.AppSettings;
import us.syvitro.util.FormatUtils;
import us.syvitro.util.MusicQuery;

/**
 * The newest music files by date_added, newest first, leaving out blacklisted and (unless all audio
 * is shown) short files; a limit of 0 or less gives them all.
 */
public final class RecentlyAddedLoader extends ListLoader<Song> {

    private final int limit;

    /**
     * The MediaStore columns readSong needs.
     */
    static final String[] COLUMNS = {"_id", "_display_name", "duration", "artist", "title",
            "track", "_data", "album", "album_id", "_size", "mime_type", "artist_id"};

    public RecentlyAddedLoader(Context context, int limit) {
        super(context);
        this.limit = limit;
    }

    @Override
    public List<Song> loadInBackground() {
        Context context = getContext();
        // As in the library's lists, songs under 45 seconds are left out unless all audio is shown.
        String where = AppSettings.getInstance(context).isShowAllAudio() ? "is_music = ?"
                : "is_music = ? AND duration >= 45000";
        // The single argument "1" fills the is_music placeholder in both forms of the clause.
        return readSongs(context.getContentResolver().query(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI,
                COLUMNS, where, new String[]{"1"}, "date_added DESC"), limit,
                AppSettings.getIgnoredList(context));
    }

    /**
     * The songs of the cursor's rows, up to limit (0 or less: all), leaving out the files in the
     * ignored list (if any); closes the cursor.
     */
    static List<Song> readSongs(Cursor cursor, int limit, String ignored) {
        List<Song> list = new ArrayList<>();
        if (cursor == null) {
            return list;
        }
        // The limit is checked before each move and skipped rows do not count toward it, so limit
        // 10 stops after ten kept songs even when more rows remain.
        while ((limit <= 0 || list.size() < limit) && cursor.moveToNext()) {
            String data = cursor.getString(cursor.getColumnIndex("_data"));
            // ignored is searched as one string, so any entry in it that contains this path leaves
            // the song out.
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
        // The stored position is the cursor's row position, so it counts skipped rows too.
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
