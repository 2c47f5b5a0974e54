/*
 * SQLite helper, shared as one instance, over a single favourites table that holds song details, a
 * play count and an is_favourite flag. saveSong replaces a song's row inside a transaction,
 * carrying the old count forward plus one. isFavourite and getPlayCount read that row back.
 * Raising VERSION drops the table and all its data.
 */
package us.syvitro.favourites;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

/**
 * Database of favourite songs and their play counts
 */
public final class FavouritesDatabase extends SQLiteOpenHelper {
	private static final int VERSION = 3;
	private static FavouritesDatabase sInstance = null;
	
	private FavouritesDatabase(Context context) {
		super(context, "favourites.db", null, VERSION);
	}
	@Override
	public void onCreate(final SQLiteDatabase db) {
		// songid has no unique constraint; one row per song holds only because saveSong deletes
		// before inserting.
		db.execSQL("CREATE TABLE IF NOT EXISTS "
				+ "favourites (songid LONG NOT NULL,songname TEXT NOT NULL,albumname TEXT NOT NULL,artistname TEXT NOT NULL,playcount LONG NOT NULL,duration LONG NOT NULL,album_id LONG NOT NULL, artist_id LONG NOT NULL, is_favourite INTEGER DEFAULT 0);");
	}
	
	@Override
	public void onUpgrade(final SQLiteDatabase db, int oldVersion, int newVersion) {
		// On upgrade the data is discarded and the table recreated
		db.execSQL("DROP TABLE IF EXISTS favourites");
		onCreate(db);
	}
	
	public static final synchronized FavouritesDatabase getInstance(final Context context) {
		if (sInstance == null) {
			// The application context keeps the singleton from holding on to an activity.
			sInstance = new FavouritesDatabase(context.getApplicationContext());
		}
		return sInstance;
	}

	public final void saveSong(final Long id, final String songName, final String albumName, final String artistName,
			final long duration, final long albumId, final boolean isFav, final long artistID) {
		// A null id or name skips the write, leaving the play count unchanged.
		if (id == null || songName == null || albumName == null || artistName == null) {
			return;
		}
		// Read before the transaction opens: a stored 4 becomes 5, and a missing row (0) becomes
		// 1.
		final Long currentCount= getPlayCount(id);
		final SQLiteDatabase database = getWritableDatabase();
		final ContentValues values = new ContentValues(8);
		database.beginTransaction();

		values.put("songid", id);
		values.put("songname", songName);
		values.put("albumname", albumName);
		values.put("artistname", artistName);
		long newPlayCount;
		if(currentCount != 0) {
			newPlayCount = currentCount + 1;
		}else{
			newPlayCount = 1;
		}
		values.put("playcount", newPlayCount);
		values.put("duration", duration);
		values.put("album_id", albumId);
		values.put("artist_id", artistID);
		values.put("is_favourite", isFav ? 1 : 0);


		// Replace any existing row for this song
			database.delete("favourites", "songid = ?", new String[]{String.valueOf(id)});
			database.insert("favourites", null, values);

			// Marking success before endTransaction commits both statements together.
			database.setTransactionSuccessful();
			database.endTransaction();
	}

	public boolean isFavourite(final Long id) {
		boolean isFav = false;
		// Ids of -1 or below return false without a query; only a stored 1 counts as favourite.
		if(id <= -1) return false;
		final SQLiteDatabase database = getReadableDatabase();
		String []columns = {"songid", "is_favourite"};

		String whereClause = "songid=?";

		final Cursor cursor = database.query("favourites", columns, whereClause, new String[]{String.valueOf(id)}, null, null, null, null);
		if(cursor != null && cursor.moveToFirst()) {
			isFav = cursor.getInt(cursor.getColumnIndexOrThrow("is_favourite")) == 1 ? true : false;
			cursor.close();
		}
		else if(cursor != null) cursor.close();
		return isFav;
	}

	public long getPlayCount(final Long id) {
		long playCount = 0;
		// Negative ids and songs with no row both give 0.
		if(id <= -1) return 0;
		final SQLiteDatabase database = getReadableDatabase();
		String []columns = {"songid", "playcount"};

		String whereClause = "songid=?";

		final Cursor cursor = database.query("favourites", columns, whereClause, new String[]{String.valueOf(id)}, null, null, null, null);
		if(cursor != null && cursor.moveToFirst()) {
			playCount = cursor.getLong(cursor.getColumnIndexOrThrow("playcount"));
			cursor.close();
		}
		else if(cursor != null) cursor.close();
		return playCount;
	}
}
