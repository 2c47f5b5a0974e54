/*
 * Turns the recent-album history into album objects. It reads the ids, newest first, from
 * RecentDatabase, then queries the MediaStore once per id for the artist, the album name and the
 * song count. An id with no matching row, or whose query returns no cursor, is skipped, so the
 * list can be shorter than the limit.
 */
package us.syvitro.loaders;

import android.content.Context;
import android.database.Cursor;
import android.provider.MediaStore;

import java.util.ArrayList;
import java.util.List;

import us.syvitro.favourites.RecentDatabase;
import us.syvitro.model.TrackInfo;
import us.syvitro.util.MusicQuery;

/**
 * The recently played albums, the latest first; a limit of 0 or less gives them all. Albums no
 * longer in the MediaStore are left out. Each album holds its song count and art URI, as
 * MusicQuery's albums do.
 */
public final class RecentAlbumLoader extends ListLoader<TrackInfo> {

    private final int limit;

    public RecentAlbumLoader(Context context, int limit) {
        super(context);
        this.limit = limit;
    }

    @Override
    public List<TrackInfo> loadInBackground() {
        Context context = getContext();
        List<TrackInfo> list = new ArrayList<>();
        // The limit is applied to the history before the look-ups, so limit 5 with two deleted
        // albums returns only three.
        for (Long albumId : RecentDatabase.getInstance(context).getAlbumIds(limit)) {
            Cursor cursor = context.getContentResolver().query(
                    MediaStore.Audio.Albums.EXTERNAL_CONTENT_URI,
                    new String[]{"artist", "album", "numsongs"}, "_id = ?",
                    new String[]{String.valueOf(albumId)}, null);
            if (cursor == null) {
                continue;
            }
            if (cursor.moveToFirst()) {
                TrackInfo album = new TrackInfo(albumId);
                album.setArtistName(cursor.getString(0));
                album.setAlbumName(cursor.getString(1));
                album.setSongCount(cursor.getInt(2));
                album.setArtUri(MusicQuery.getAlbumArtUri(albumId));
                list.add(album);
            }
            // Closed whether or not a row was found.
            cursor.close();
        }
        return list;
    }
}
