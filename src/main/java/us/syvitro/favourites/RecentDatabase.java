/*
 * Keeps an SQLite history of played album ids, in which the AUTOINCREMENT _id records play order.
 * addAlbum replaces any earlier row, so each album appears once, and getAlbumIds reads the ids
 * back by descending _id. Every caller shares one helper through getInstance.
 */
package us.syvitro.favourites;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import java.util.ArrayList;
import java.util.List;

/**
 * Database of recently played albums: one row per album, the latest play last.
 */
public final class RecentDatabase extends SQLiteOpenHelper {
	/**
	 * Schema version; raising it makes onUpgrade drop the table, so the history is lost.
	 */
	private static final int VERSION = 1;
	private static RecentDatabase sInstance = null;

	private RecentDatabase(Context context) {
		super(context, "recent.db", null, VERSION);
	}

	@Override
	public void onCreate(final SQLiteDatabase db) {
		// UNIQUE keeps one row per album. AUTOINCREMENT never reuses the _id of a deleted row, so
		// a re-added album always sorts as the newest.
		db.execSQL("CREATE TABLE IF NOT EXISTS recent (_id INTEGER PRIMARY KEY AUTOINCREMENT, albumid LONG NOT NULL UNIQUE);");
	}

	@Override
	public void onUpgrade(final SQLiteDatabase db, int oldVersion, int newVersion) {
		db.execSQL("DROP TABLE IF EXISTS recent");
		onCreate(db);
	}

	public static final synchronized RecentDatabase getInstance(final Context context) {
		if (sInstance == null) {
			// The application context is kept rather than the caller's, so the shared instance
			// does not hold on to an activity.
			sInstance = new RecentDatabase(context.getApplicationContext());
		}
		return sInstance;
	}

	/**
	 * Moves the album to the front: its old row goes and a new one, with the highest _id, comes
	 * in.
	 */
	public final void addAlbum(final long albumId) {
		final SQLiteDatabase database = getWritableDatabase();
		final ContentValues values = new ContentValues(1);
		values.put("albumid", albumId);
		// The delete and the insert commit together, so a failure between them cannot leave the
		// album out of the history.
		database.beginTransaction();
		try {
			database.delete("recent", "albumid = ?", new String[]{String.valueOf(albumId)});
			database.insert("recent", null, values);
			database.setTransactionSuccessful();
		} finally {
			database.endTransaction();
		}
	}

	/**
	 * The album ids, newest first; a limit of 0 or less returns them all.
	 */
	public final List<Long> getAlbumIds(final int limit) {
		final List<Long> ids = new ArrayList<Long>();
		final Cursor cursor = getReadableDatabase().query("recent", new String[]{"albumid"}, null, null,
				null, null, "_id DESC", limit > 0 ? String.valueOf(limit) : null);
		if (cursor != null) {
			while (cursor.moveToNext()) {
				ids.add(cursor.getLong(0));
			}
			cursor.close();
		}
		return ids;
	}

	public final void removeRecent(final long albumId) {
		getWritableDatabase().delete("recent", "albumid = ?", new String[]{String.valueOf(albumId)});
	}
}
