/*
 * Builds the most-played list from MusicQuery's play-count cursor. Its column names differ from
 * the MediaStore's, so each row is mapped here rather than through the shared row reader. Each
 * song also gets an art URI derived from its album id and keeps its cursor row position.
 */
package us.syvitro.loaders;

import android.content.Context;
import android.database.Cursor;

import java.util.ArrayList;
import java.util.List;

import us.syvitro.model.Song;
import us.syvitro.util.MusicQuery;

/**
 * The most played songs, most plays first; a limit of 0 or less gives them all. Each song's
 * rating holds its play count.
 */
public final class SongLoader extends ListLoader<Song> {

    private final int limit;

    public SongLoader(Context context, int limit) {
        super(context);
        this.limit = limit;
    }

    @Override
    public List<Song> loadInBackground() {
        List<Song> list = new ArrayList<>();
        Cursor cursor = MusicQuery.getFavouriteCursor(getContext(), limit);
        if (cursor == null) {
            return list;
        }
        while (cursor.moveToNext()) {
            // getColumnIndexOrThrow throws as soon as a column is missing, instead of returning
            // -1.
            long albumId = cursor.getLong(cursor.getColumnIndexOrThrow("album_id"));
            Song song = new Song(cursor.getLong(cursor.getColumnIndexOrThrow("songid")),
                    cursor.getString(cursor.getColumnIndexOrThrow("songname")),
                    cursor.getString(cursor.getColumnIndexOrThrow("artistname")),
                    cursor.getString(cursor.getColumnIndexOrThrow("albumname")),
                    cursor.getInt(cursor.getColumnIndexOrThrow("duration")), albumId,
                    cursor.getLong(cursor.getColumnIndexOrThrow("artist_id")),
                    cursor.getInt(cursor.getColumnIndexOrThrow("playcount")), cursor.getPosition());
            song.setImagePath(MusicQuery.getAlbumArtUri(albumId));
            list.add(song);
        }
        cursor.close();
        return list;
    }
}
