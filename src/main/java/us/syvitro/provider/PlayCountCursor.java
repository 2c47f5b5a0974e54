/*
 * Returns every row of the favourites table with no filter, newest rowid first; adding or moving a
 * column before duration shifts the positions callers read.
 */
package us.syvitro.provider;

import android.content.Context;
import android.database.Cursor;

import us.syvitro.favourites.FavouritesDatabase;

/**
 * The songs played, the last played first: every play re-inserts the song's row in
 * favourites.db, so the newest rowid is the latest play. Callers read columns 0 to 4 by position.
 */
public final class PlayCountCursor {

    public static Cursor getCursor(Context context) {
        return FavouritesDatabase.getInstance(context).getReadableDatabase().query("favourites",
                new String[]{"songid", "songname", "artistname", "albumname", "duration",
                        "album_id", "artist_id"},
                null, null, null, null, "rowid DESC");
    }
}
