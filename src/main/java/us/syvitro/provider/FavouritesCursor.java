/*
 * Queries the favourites table for rows whose is_favourite column equals 1 and returns eight song
 * columns in a fixed order; with no sort order given, rows come back in the database's own order.
 */
package us.syvitro.provider;

import android.content.Context;
import android.database.Cursor;

import us.syvitro.favourites.FavouritesDatabase;

/**
 * The songs marked as favourites in favourites.db.
 */
public final class FavouritesCursor {

    public static Cursor getCursor(Context context) {
        return FavouritesDatabase.getInstance(context).getReadableDatabase().query("favourites",
                new String[]{"songid", "songname", "artistname", "albumname", "duration",
                        "album_id", "artist_id", "playcount"},
                "is_favourite = ?", new String[]{"1"}, null, null, null);
    }
}
