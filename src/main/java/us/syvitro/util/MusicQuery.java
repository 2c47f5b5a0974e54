/*
 * Reads the Android MediaStore audio tables and the app's favourites SQLite table, and turns
 * cursor rows into song id arrays, Song lists, album, artist, playlist and genre models, and
 * folder listings. Two private builders, querySongIds and querySongs, build a selection from
 * AppSettings (the duration threshold, excluded paths and sort orders) plus one entity filter.
 * They then pick the media, playlist-members or genre-members URI and drop rows whose path appears
 * in the ignored list. Most public methods are thin wrappers that fill exactly one filter
 * argument. Playlist ids -1, -2 and -3 go to the favourites and play-count cursors instead of
 * MediaStore. Apart from the shared empty results, nothing is kept between calls.
 */
package us.syvitro.util;

import android.annotation.SuppressLint;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.Context;
import android.content.res.Resources;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.provider.MediaStore;
import android.widget.Toast;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;

import us.syvitro.R;
import us.syvitro.favourites.FavouritesDatabase;
import us.syvitro.provider.FavouritesCursor;
import us.syvitro.provider.PlayCountCursor;
import us.syvitro.model.ArtistInfo;
import us.syvitro.model.NamedPosition;
import us.syvitro.model.PlaylistEntry;
import us.syvitro.model.SortableItem;
import us.syvitro.model.Song;
import us.syvitro.model.TrackInfo;
import us.syvitro.util.permission.Permission;

/**
 * Holds only static helpers; the fields below are shared return values for queries that produce no
 * cursor.
 */
public final class MusicQuery {
	
	/**
	 * These zero-length results are single shared instances, so a caller that added to one of the
	 * lists would change what every later empty result holds.
	 */
	private static final long[] emptyIds = new long[0];
	private static final List<Song> emptySongs = new ArrayList<Song>(0);
	private static final List<TrackInfo> emptyAlbums = new ArrayList<TrackInfo>(0);
	private static final List<ArtistInfo> emptyArtists = new ArrayList<ArtistInfo>(0);
	private static final List<PlaylistEntry> emptyPlaylists = new ArrayList<PlaylistEntry>(0);
	private static final List<NamedPosition> emptyGenres = new ArrayList<NamedPosition>(0);
	
	/**
	 * Looks up one song by MediaStore id. With a null id no selection is applied and the loop runs
	 * over every audio row. Returns null when the cursor is null or empty. The duration goes into
	 * Song both raw and formatted by FormatUtils, and the art URI is the albumart content URI with
	 * the album id appended.
	 */
	public static Song getSong(Context context, Long id) {
		Song song = null;

		String[] projection = new String[] { "_id", "_display_name",
				"duration", "artist", "title", "track", "_data", "date_added",
				"year", "album", "album_id", "_size", "mime_type", "artist_id" };
		String selection = null;
		String[] selectionArgs = null;

		// The id is bound through a ? placeholder rather than written into the SQL text.
		if (id != null) {
			selection = "_id = ?";
			selectionArgs = new String[] { id.toString() };
		}

		Uri uri = MediaStore.Audio.Media.EXTERNAL_CONTENT_URI;
		Cursor cursor = context.getContentResolver().query(uri, projection,
				selection, selectionArgs, null);

		if (cursor != null) {

			int idColumn = cursor.getColumnIndex("_id");
			int artistColumn = cursor.getColumnIndex("artist");
			int titleColumn = cursor.getColumnIndex("title");
			int trackColumn = cursor.getColumnIndex("track");
			int durationColumn = cursor.getColumnIndex("duration");
			int displayNameColumn = cursor.getColumnIndex("_display_name");
			int data = cursor.getColumnIndex("_data");
			int album = cursor.getColumnIndex("album");
			int album_id = cursor.getColumnIndex("album_id");
			int mime_type = cursor.getColumnIndex("mime_type");
			int size = cursor.getColumnIndex("_size");
			int artistId = cursor.getColumnIndex("artist_id");

			// Each row overwrites song, so with an id the result is the single match, and without
			// one it is the last row the provider returned.
			while (cursor.moveToNext()) {

				song = new Song(cursor.getLong(idColumn),
						cursor.getString(titleColumn),
						cursor.getString(artistColumn),
						cursor.getString(album),
						cursor.getInt(durationColumn),
						cursor.getLong(album_id),
						FormatUtils.formatDuration(cursor.getInt(durationColumn)),
						cursor.getLong(artistId),
						cursor.getString(data),
						ContentUris.withAppendedId(
								Uri.parse("content://media/external/audio/albumart"),
								cursor.getLong(album_id)).toString(),
						cursor.getInt(trackColumn),
						cursor.getString(displayNameColumn),
						cursor.getString(mime_type),
						cursor.getString(size),
						cursor.getPosition());
			}
			cursor.close();
		}

		return song;
	}
	
	/**
	 * Returns ids for all music, through querySongIds with no entity filter, but only when
	 * write-storage permission is held. Otherwise it shows a toast and returns null rather than an
	 * empty array, so callers must check for null.
	 */
	public static long[] getAllSongIds(Context context) {

		// Only return music files
		long[] songIds = null;

		if (StoragePermissions.hasPermission(context,
				Permission.WRITE_EXTERNAL_STORAGE)) {
			songIds = querySongIds(context, null, null, null, null, null, null,
					null);
		} else {
			Toast.makeText(context,
					"Permission Denied,Please open the app and grant the permission", Toast.LENGTH_LONG)
					.show();
		}

		return songIds;
	}
	
	/**
	 * Splits a seconds count into hours, minutes and seconds. For 3725: hours = 1, minutes = 62 -
	 * 60 = 2, seconds = 3725 - 3600 - 120 = 5, and the long pattern is used because hours is not
	 * 0. The same three arguments go to String.format in both cases, so each pattern chooses which
	 * of them it shows.
	 */
	public static final String formatDuration(final Context context,
			final long durationInSeconds) {
		final long hours = durationInSeconds / 60 / 60;
		final long minutes = durationInSeconds / 60 - hours * 60;
		final long seconds = durationInSeconds - hours * 60 * 60 - minutes * 60;
		String durationFormat;

		durationFormat = (hours == 0) ? context.getResources().getString(
				R.string.duration_format_short) : context.getResources().getString(R.string.duration_format_long);

		return String.format(durationFormat, hours, minutes, seconds);
	}
	

	/**
	 * Get all songs that are under a particular path on disk.
	 * 
	 * @param context
	 *            The {@link Context} to use.
	 * @param path
	 *            The path to use.
	 * @return The songs as a long[].
	 */
	public static long[] getSongIdsByPathPrefix(Context context, String path) {
		final String[] songCursorColumns = new String[] { "_id", "_data",
				"_display_name" };

		// The trailing % makes this a prefix match, so files in subfolders count too.
		// getFolderEntries passes a path that ends in the separator so that a sibling folder with
		// a longer name does not match.
		String where = "_data LIKE ?";
		String[] selectionArgs = new String[] { path + "%" };

		final String sortField = "_display_name";

		// Ignored List
		String ignoredList = AppSettings.getInstance(context).getIgnoredList(context);
		// An unset ignored list becomes empty so the contains() test in the loop needs no null
		// check.
		if (ignoredList == null)
			ignoredList = "";

		Cursor c = context.getContentResolver().query(
				MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, songCursorColumns,
				where, selectionArgs, sortField);

		long[] foundIds = null;

		// The array is sized for every row and trimmed after the loop. A null cursor, zero rows or
		// a null path leave foundIds null, not empty.
		if (c != null && c.getCount() != 0 && path != null) {
			foundIds = new long[c.getCount()];
			int idx = c.getColumnIndex("_id");
			int pathIdx = 0;
			while (c.moveToNext()) {
				// Column 1 is _data, by the order of songCursorColumns.
				String songPath = c.getString(1);
				if (songPath != null) {
					// ignoredList is one string and contains() is a substring test, so a song is
					// skipped when its full path appears anywhere in that string.
					if (ignoredList.contains(songPath)){
						continue;
					}
				}
				foundIds[pathIdx] = c.getLong(idx);
				pathIdx++;
			}
			// Ignored rows did not advance pathIdx, so copying to pathIdx drops the unused tail: 4
			// rows with 1 ignored give length 3.
			foundIds = Arrays.copyOf(foundIds, pathIdx);
		}
		if (c != null) {
			c.close();
		}

		return foundIds;
	}
	

	/**
	 * The album id fills querySongIds' first slot, which also switches to the album song sort
	 * order.
	 */
	public static long[] getAlbumSongIds(Context context, Long albumId) {

		return querySongIds(context, albumId, null, null, null, null, null,
				null);
	}
	
	/**
	 * These three wrappers route a ready-made SQL fragment into the albumFilter, artistFilter or
	 * filter slot of querySongIds, where it is appended to the selection unchanged.
	 */
	private static long[] getSongIdsWithAlbumFilter(Context context, String selection){
		return querySongIds(context, null, null, null, null, null, selection,
				null);
	}
	
	private static long[] getSongIdsWithArtistFilter(Context context, String selection){
		return querySongIds(context, null, null, null, null, null, null,
				selection);
	}
	
	/**
	 * The general filter slot is checked before every id argument in querySongIds, so it decides
	 * the clause whenever it is set.
	 */
	private static long[] getSongIdsWithFilter(Context context, String selection){
		return querySongIds(context, null, null, null, null, selection, null,
				null);
		}

	/**
	 * Negative ids are the built-in lists from getPlaylistsWithDefaults: -1 favourites, -2
	 * recently played (play-count cursor) and -3 the favourites table ordered by play count. Any
	 * other id is a MediaStore playlist read in play_order. playlistId must not be null, because
	 * comparing it with -1 unboxes it.
	 */
	public static long[] getPlaylistSongIds(Context context, Long playlistId) {
		if (playlistId == -1){
			return getFavouriteSongIds(context);
		}else if(playlistId == -2){
			return getRecentSongIds(context);
		}else if(playlistId == -3){	
			// A limit of 0 makes getFavouriteCursor pass no LIMIT clause, so every favourites row
			// comes back ordered by playcount descending.
			Cursor cursor = getFavouriteCursor(context, 0);
			if (cursor != null){
				long[] songIds = readSongIds(cursor);
				cursor.close();
				return songIds;
			}
			
			return emptyIds;
		}
		return querySongIds(context, null, null, playlistId, null, null, null,
				null);
	}
	
	public static long[] getGenreSongIds(Context context, Long genreId) {		
		return querySongIds(context, null, null, null, genreId, null, null,
				null);
	}
	
	public static long[] getArtistSongIds(Context context, Long artistId) {

		return querySongIds(context, null, artistId, null, null, null, null,
				null);
	}
	
	/**
	 * Copies the songid column of every row into an array, starting from the first row, and closes
	 * the cursor itself. A null cursor gives the shared empty array.
	 */
	private static long[] readSongIds(Cursor cursor){
		long [] mSongIDs=null;
		
		 if(cursor==null)
		 {
			 mSongIDs=emptyIds;
		 }
		 else
		 {
		 int size=cursor.getCount();
		 mSongIDs=new long[size];
		 cursor.moveToFirst();
		 int index;
		 // getColumnIndexOrThrow signals a missing column by exception, and the catch turns that
		 // into -1.
		 try {
		      //get the favourites song id column
		      index=cursor.getColumnIndexOrThrow("songid");
		  } catch (Exception e) {
		     index=-1;
		 }
		 // The loop runs getCount() times and advances after each read, matching the moveToFirst
		 // above.
		 for(int i=0;i<size;i++)
		 {//fetch each song id and add to song list
			 mSongIDs[i]=cursor.getLong(index);
		     cursor.moveToNext();
		 }
		 cursor.close();
		 }

		return mSongIDs;
	}
	
	/**
	 * Reads favourite song ids through readSongIds. A null cursor gives the shared empty array
	 * rather than null.
	 */
	public final static long[] getFavouriteSongIds(Context context){
		Cursor cursor = FavouritesCursor.getCursor(context);
		if (cursor != null){
			long[] songIds = readSongIds(cursor);
			cursor.close();
			return songIds;
		}
		
		return emptyIds;
	}
	
	/**
	 * Reads column 0 of each play-count row as the song id, in the cursor's own order.
	 */
	public final static long[] getRecentSongIds(Context context){
		Cursor cursor = PlayCountCursor.getCursor(context);
		if (cursor != null){
			long[] songIds = new long[cursor.getCount()];
		for(int i=0;i<songIds.length;i++)
		 {//fetch each song id and add to song list
		     // The cursor starts before the first row, so moving before reading puts the first
		     // pass on row 0.
		     cursor.moveToNext();
		     songIds[i]=cursor.getLong(0);;
		 }
			cursor.close();
			return songIds;
		}
		
		return emptyIds;
	}
	
	/**
	 * Builds Song objects from the play-count cursor. It reads id, title, artist, album and
	 * duration from columns 0 to 4 and looks up album and artist ids by name. The play count
	 * passed to Song is 0, and the art path is set separately because this Song constructor takes
	 * no art URI.
	 */
	private static List<Song> getRecentSongs(Context context) {
		Cursor cursor = PlayCountCursor.getCursor(context);
		if (cursor != null){
			List<Song> list = new ArrayList<Song>();
			if (cursor.moveToFirst()) {
				do {
					long id = cursor.getLong(0);
					String songName = cursor.getString(1);
					String artistName = cursor.getString(2);
					String albumName = cursor.getString(3);
					int duration = cursor.getInt(4);
					long albumId = cursor.getLong(cursor
							.getColumnIndex("album_id"));
					long artistId = cursor.getLong(cursor
							.getColumnIndex("artist_id"));

					Song song = new Song(id, songName, artistName,
							albumName, duration, albumId, artistId,0, cursor.getPosition());
					song.setImagePath(ContentUris.withAppendedId(Uri.parse("content://media/external/audio/albumart"), albumId).toString());
					list.add(song);
				} while (cursor.moveToNext());
			}
			if (cursor != null) {
				cursor.close();
				cursor = null;
			}
			return list;
		}
		
		return emptySongs;
	}
	
	/**
	 * Builds Song objects in the same way as getRecentSongs, but from the favourites table with no
	 * limit. Rows therefore come in descending play count, and every column is found by name.
	 */
	private static List<Song> getMostPlayedSongs(Context context){
		Cursor cursor = getFavouriteCursor(context, 0);
		if (cursor != null){
			List<Song> list = new ArrayList<Song>();
			if (cursor.moveToFirst()) {
				do {
					long id = cursor.getLong(cursor.getColumnIndexOrThrow("songid"));
					String songName = cursor.getString(cursor.getColumnIndexOrThrow("songname"));
					String artistName = cursor.getString(cursor.getColumnIndexOrThrow("artistname"));
					String albumName = cursor.getString(cursor.getColumnIndexOrThrow("albumname"));
					int duration = cursor.getInt(cursor.getColumnIndexOrThrow("duration"));
					long albumId = cursor.getLong(cursor
							.getColumnIndex("album_id"));
					long artistId = cursor.getLong(cursor
							.getColumnIndex("artist_id"));

					Song song = new Song(id, songName, artistName,
							albumName, duration, albumId, artistId,0, cursor.getPosition());
							song.setImagePath(ContentUris.withAppendedId(Uri.parse("content://media/external/audio/albumart"), albumId).toString());
							list.add(song);
				} while (cursor.moveToNext());
			}
			if (cursor != null) {
				cursor.close();
				cursor = null;
			}
			return list;
		}
		
		return emptySongs;
	}	

	// Get a song id given a full path
	public static long getSongIdByPath(Context context, String songPath) {

		// Returns the _id of the row whose _data equals the path exactly. It returns 0 for a null
		// path, a failed query or no match. When several rows share the path, the first in
		// title_key order wins. getFolderEntries reads any result above 0 as a known song.
		long foundId = 0;

		Uri uri = MediaStore.Audio.Media.EXTERNAL_CONTENT_URI;

		String[] cursorColumns = new String[] { "_id", "_data" };

		String where = "_data = ?";
		String[] selectionArgs = new String[] { songPath };

		final String sortField = "title_key";

		// The check comes before the query, so a null path never reaches the resolver even though
		// the argument array already holds it.
		if (songPath == null) {
			return foundId;
		}

		Cursor cursor = context.getContentResolver().query(uri, cursorColumns,
				where, selectionArgs, sortField);

		if (cursor != null) {
			if (cursor.getCount() != 0) {
				cursor.moveToFirst();
				int index = cursor.getColumnIndex("_id");
				foundId = cursor.getLong(index);
				cursor.close();
			} else {
				cursor.close();
			}
		}
		return foundId;
	}
	

	/*
	 * Generic query to get song ids from the MediaStore. You can
	 * specify an artist, an album, playlist, or genre id and it will return
	 * songs only from that entity.
	 */
	private static long[] querySongIds(Context context, Long albumId,
			Long artistId, Long playlistId, Long genreId, String filter, String albumFilter, String artistFilter) {

		// ignored list
		String ignoredList = AppSettings.getInstance(context).getIgnoredList(context);
		// An unset ignored list becomes empty so the per-row contains() test can run.
		if (ignoredList == null)
			ignoredList = "";

		String where = null;

		// Show only songs that are 45 seconds or longer
		boolean mShowAllFiles = AppSettings.getInstance(context).isShowAllAudio();
		// The text of mShowFilter is never used; only whether it is empty decides if DURATION_GT
		// starts the selection.
		String mShowFilter = "";
		if (!mShowAllFiles) {
			mShowFilter = " and duration>= 45000";
		}
		final String DURATION_GT = "duration>= 45000";
		if (mShowFilter.length() != 0) {
			where = DURATION_GT;
		}

		// The returned array becomes the selection arguments of the media query, one per NOT LIKE
		// placeholder built below, so its length must match their count.
		String[] path = AppSettings.getInstance(context).getExcludedPaths(context, null);

		String songSortOrder = AppSettings.getInstance(context)
				.getSongSortOrder();

		if (path != null) {

			StringBuilder mSelection = new StringBuilder();
			// With two entries the fragment is "_data NOT LIKE ?  AND _data NOT LIKE ? ", and the
			// path array fills the two placeholders in that order.
			for (int i = 0; i < path.length; i++) {

				mSelection.append(android.provider.MediaStore.Audio.Media.DATA)
						.append(" NOT LIKE ? ");
				if (i < path.length - 1) {
					mSelection.append(" AND ");
				}
			}

			if (where == null) {
				where = mSelection.toString();
			} else {
				where = where + " AND " + mSelection.toString();
			}
		} else {
			path = null;
		}

		// Starting from the shared empty array means a null cursor yields zero ids, not null.
		long[] songIds = emptyIds;

		// These are the columns that we are interested in (the names are
		// defined by android)
		final String[] SONG_CURSOR_COLS = new String[] { "_id", "track",
				"_data", "date_added", "year", "album", "duration", "artist" };

		// Used when querying a playlist
		final String[] PLAYLIST_MEMBER_COLS = new String[] { "audio_id",
				"track", "_data", "date_added", "year", "album", "duration",
				"artist" };

		// Only one entity filter applies. The first non-null of filter, album plus artist, album,
		// artist, playlist, genre, albumFilter and artistFilter, in that order, decides the extra
		// clause and the sort order.
		if (filter != null){
			songSortOrder = AppSettings.getInstance(context).getAlbumSongSortOrder();
			if (where != null) {
				where = where + " AND " + filter;
			} else {
				where = filter;
			}
		}else if (albumId != null && artistId != null) {
			// Ids are written into the SQL text, not bound, so the placeholder count still equals
			// the length of the path array.
			if (where != null) {
				where = where + " AND " + MediaStore.Audio.Media.ALBUM_ID
						+ " = " + albumId.toString() + " AND "
						+ MediaStore.Audio.Media.ARTIST_ID + " = "
						+ artistId.toString();
			} else {
				where = MediaStore.Audio.Media.ALBUM_ID + " = " + albumId.toString()
						+ " AND " + MediaStore.Audio.Media.ARTIST_ID + " = "
						+ artistId.toString();
			}
		} else if (albumId != null) {
			if (where != null) {
				where = where + " AND " + MediaStore.Audio.Media.ALBUM_ID
						+ " = " + albumId.toString();
			} else {
				where = MediaStore.Audio.Media.ALBUM_ID + " = " + albumId.toString();
			}

			songSortOrder = AppSettings.getInstance(context).getAlbumSongSortOrder();
		} else if (artistId != null) {
			if (where != null) {
				where = where + " AND " + MediaStore.Audio.Media.ARTIST_ID
						+ " = " + artistId.toString();
			} else {
				where = MediaStore.Audio.Media.ARTIST_ID + " = " + artistId.toString();
			}
			songSortOrder = AppSettings.getInstance(context).getAlbumSongSortOrder();
		} else if (playlistId != null) {
			// The playlist and genre queries below take no selection, so these branches only set
			// the sort order.
			songSortOrder = "play_order";
		} else if (genreId != null) {

			songSortOrder = AppSettings.getInstance(context).getAlbumSongSortOrder();
		}else if (albumFilter != null){
			songSortOrder = AppSettings.getInstance(context).getAlbumSongSortOrder();
			if (where != null) {
				where = where + " AND " + albumFilter;
			} else {
				where = albumFilter;
			}
		}else if (artistFilter != null){
			songSortOrder = AppSettings.getInstance(context).getAlbumSongSortOrder();
			if (where != null) {
				where = where + " AND " + artistFilter;
			} else {
				where = artistFilter;
			}
		}
		// is_music=1 is always appended, so where is never null when the media query runs.
		if (where != null) {
			where = where + " AND is_music=1";
		} else {
			where = "is_music=1";
		}

		ContentResolver resolver = context.getContentResolver();

		Cursor cursor = null;
		// Playlist and genre queries use their members URIs with no selection or arguments.
		// Duration, excluded paths and is_music therefore restrict only the plain media query.
		if (playlistId != null) {
			// Membership of playlist id
			cursor = resolver.query(MediaStore.Audio.Playlists.Members
					.getContentUri("external", playlistId.longValue()),
					PLAYLIST_MEMBER_COLS, null, null, songSortOrder);
		} else if (genreId != null) {
			// Membership of genre id
			cursor = resolver.query(MediaStore.Audio.Genres.Members
					.getContentUri("external", genreId.longValue()),
					SONG_CURSOR_COLS, null, null, songSortOrder);
		} else {
			cursor = resolver.query(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI,
					SONG_CURSOR_COLS, where, path, songSortOrder);
		}

		if (cursor != null) {

			int colidx = -1;

			// add song ID to list
			if (playlistId != null) {
				colidx = cursor.getColumnIndex("audio_id");
			} else {
				colidx = cursor.getColumnIndex("_id");

			}
			int path_idx = cursor.getColumnIndex("_data");
			// Ignored rows are skipped without moving the write index, and the copy after the loop
			// trims the tail. For 5 rows with 2 ignored, ids fill slots 0 to 2 and the result has
			// length 3.
			songIds = new long[cursor.getCount()];

			int ignoredListIndex = 0;
			while (cursor.moveToNext()) {
				String extracted_value = cursor.getString(path_idx);
				if (extracted_value != null) {
					if (ignoredList != null) {
						if (ignoredList.contains(extracted_value)) {
							continue;
						}
					}
				}
				songIds[ignoredListIndex] = cursor.getLong(colidx);
				ignoredListIndex++;
			}
			cursor.close();
			songIds = Arrays.copyOf(songIds, ignoredListIndex);
		}
		return songIds;
	}

	/*
	 * Returns the ids of all songs in the given list.
	 */
	public static long[] getSongIds(List<Song> list) {
		// Copies ids in list order. A null list gives null, and an empty list gives an empty
		// array.
		if (list == null) {
			return null;
		}
		long[] ids = new long[list.size()];
		int listIndex = 0;
		for (Song item : list) {
			ids[listIndex] = item.getId();
			listIndex++;
		}
		return ids;
	}

	/*
	 * Get all songs on the device.
	 */
	public static List<Song> getAllSongs(Context context) {

		// With every filter null, only the duration, excluded-path and is_music conditions limit
		// the result.
		return querySongs(context, null, null, null, null, null, null, null);
	}
	

	/**
	 * Uses the album branch of querySongs, which also applies the album song sort order.
	 */
	public static List<Song> getSongsByAlbum(Context context, Long albumId) {

		return querySongs(context, albumId, null, null, null, null, null, null);
	}

	/**
	 * With both ids set, querySongs requires album_id and artist_id to match together and uses the
	 * album song sort order.
	 */
	public static List<Song> getSongsByAlbumAndArtist(Context context,
			Long albumId, Long artistId) {

		return querySongs(context, albumId, artistId, null, null, null, null,
				null);
	}
	
	/**
	 * A null id gives the shared empty list. -1 reads the favourites cursor, -2 the play-count
	 * cursor and -3 the favourites table by play count. Other ids go through querySongs on the
	 * playlist members URI.
	 */
	public static List<Song> getSongsForPlaylist(Context context, Long playlistId) {

		if (playlistId == null){
			return emptySongs;
		}else if (playlistId == -1){
			
				// This branch reads album and artist ids as int and fills the play count from the
				// playcount column, unlike the recent and most-played builders, which pass 0.
				Cursor cursor = FavouritesCursor.getCursor(context);
				if (cursor != null){
				List<Song> list = new ArrayList<Song>();
				if (cursor.moveToFirst()) {
					do {
						long id = cursor.getLong(cursor.getColumnIndexOrThrow("songid"));
						String songName = cursor.getString(cursor.getColumnIndexOrThrow("songname"));
						String artistName = cursor.getString(cursor.getColumnIndexOrThrow("artistname"));
						String albumName = cursor.getString(cursor.getColumnIndexOrThrow("albumname"));
						int duration = cursor.getInt(cursor.getColumnIndexOrThrow("duration"));
						int albumId = cursor.getInt(cursor.getColumnIndexOrThrow("album_id"));
						int artistId = cursor.getInt(cursor.getColumnIndexOrThrow("artist_id"));
						int playCount = cursor.getInt(cursor.getColumnIndexOrThrow("playcount"));

						Song song = new Song(id, songName, artistName,
								albumName, duration, albumId, artistId,playCount, cursor.getPosition());
								song.setImagePath(ContentUris.withAppendedId(Uri.parse("content://media/external/audio/albumart"), albumId).toString());
						list.add(song);
					} while (cursor.moveToNext());
				}
				cursor.close();
				return list;
				}
				return emptySongs;
		}else if(playlistId == -2){
			// Id -2 reads the play-count cursor through getRecentSongs, the same source
			// getRecentSongIds uses for the ids.
			return getRecentSongs(context);
		}else if(playlistId == -3){
	         return getMostPlayedSongs(context);
		}
		    return querySongs(context, null, null, playlistId, null, null, null, null);
	}

	/*
	 * Get all the songs of a genre
	 */
	public static List<Song> getSongsByGenre(Context context, Long genreId) {

		// Genre members are read without the duration, excluded-path or is_music conditions,
		// sorted by the album song order.
		return querySongs(context, null, null, null, genreId, null, null, null);
	}

	/*
	 * Get all the songs by an artist
	 */
	public static List<Song> getSongsByArtist(Context context, Long artistId) {

		// The artist branch of querySongs applies only when no album id is given and switches to
		// the album song sort order.
		return querySongs(context, null, artistId, null, null, null, null, null);
	}
	
	public static List<Song> getSongsMatching(Context context, String filter){
		// The filter is passed as folder. The result holds only songs directly
		// in that folder, not in its subfolders.
		return querySongs(context, null, null, null,
				null, null, null, filter);
	}
	
	/**
	 * The filter slot of querySongs matches _data exactly, so the argument is a full file path.
	 * The first row in title_key order is returned, or null if none matches.
	 */
	public static Song getFirstSongMatching(Context context, String filter){
		List<Song> songs = querySongs(context, null, null, null,
				null, filter, null, null);
		if (songs != null && songs.size() > 0){
			return songs.get(0);
		}
		return null;
	}
	
	/**
	 * Queries the given URI in place of the media table, with the default selection of duration,
	 * excluded paths and is_music. It returns the first song or null, so the URI must expose the
	 * projected song columns.
	 */
	public static Song getSongByUri(Context context, Uri uri){
		List<Song> songs = querySongs(context, null, null, null,
				null, null, uri, null);
		if (songs != null && songs.size() > 0){
			return songs.get(0);
		}
		return null;
	}
	

	/*
	 * Generic query to get songs from the MediaStore. You can
	 * specify an artist, an album, playlist, or genre id and it will return
	 * songs only from that entity.
	 */
	private static List<Song> querySongs (Context context,
			Long albumId, 
			Long artistId,
			Long playlistId,
			Long genreId,
			String filter,
			Uri uri,
			String folder) {

		// The two projections carry the same song columns so the lookups after the query work for
		// either, and the playlist one adds audio_id for the song id.
		final String[] SONG_CURSOR_COLS = new String[] { "_id", "_display_name", "duration", "artist", "title", "track",
				"_data", "date_added", "year", "album", "album_id", "_size", "mime_type", "artist_id"};
		
		// Used when querying a playlist
				final String[] PLAYLIST_MEMBER_COLS = new String[] { "_id", "audio_id", "_display_name", "duration", "artist", "title", "track",
						"_data", "date_added", "year", "album", "album_id", "_size", "mime_type", "artist_id"};

		// ignored list
		String ignoredList = AppSettings.getInstance(context).getIgnoredList(context);
		if (ignoredList == null)
			ignoredList = "";

		String where = null;

		// Show only songs that are 45 seconds or longer
		boolean mShowAllFiles = AppSettings.getInstance(context).isShowAllAudio();
		// Only the emptiness of mShowFilter is tested; when show-all is off, the 45 second
		// duration test starts the selection.
		String mShowFilter = "";
		if (!mShowAllFiles) {
			mShowFilter = " and duration>= 45000";
		}
		final String DURATION_GT = "duration>= 45000";
		if (mShowFilter.length() != 0) {
			where = DURATION_GT;
		}

		String songSortOrder = AppSettings.getInstance(context)
				.getSongSortOrder();

		// This array becomes the selection arguments of the media query, so its length must equal
		// the number of ? placeholders built from it here and in the filter branch.
		String[] path = AppSettings.getInstance(context).getExcludedPaths(context, folder);

		if (path != null) {

			StringBuilder mSelection = new StringBuilder();
			for (int i = 0; i < path.length; i++) {

				// When folder is set, the last entry returned by getExcludedPaths is bound to
				// LIKE and every earlier entry to NOT LIKE. The folder pattern therefore has to be
				// the last element, and the placeholders are filled in array order.
				if (folder!= null && i == path.length-1){
					mSelection.append(android.provider.MediaStore.Audio.Media.DATA)
					.append(" LIKE ? ");
				}else{
				mSelection.append(android.provider.MediaStore.Audio.Media.DATA)
						.append(" NOT LIKE ? ");
				}
				if (i < path.length - 1) {
					mSelection.append(" AND ");
				}
			}

			if (where == null) {
				where = mSelection.toString();
			} else {
				where = where + " AND " + mSelection.toString();
			}
			// A folder's songs take the album song order, as in the branch below.
			if (folder != null) {
				songSortOrder = AppSettings.getInstance(context).getAlbumSongSortOrder();
			}
		} else {
			// With no excluded paths, a folder still gets one prefix pattern: folder
			// "/sdcard/Music" binds "/sdcard/Music%" to a single LIKE placeholder.
			if (folder!= null){
				path =new String [1];
				path[0] = folder + "%";
				if (where == null) {
					where = android.provider.MediaStore.Audio.Media.DATA+" LIKE ? ";
				} else {
					where = where + " AND " +android.provider.MediaStore.Audio.Media.DATA  + " LIKE ? ";
				}
				songSortOrder = AppSettings.getInstance(context).getAlbumSongSortOrder();
			}else{
		      path = null;
			}
		}
		
		// A null uri means the standard external audio table; getSongByUri supplies its own.
		if (uri == null){
		    uri = MediaStore.Audio.Media.EXTERNAL_CONTENT_URI;
		}

		if (albumId != null && artistId != null) {
			if (where != null) {
				where = where + " AND " + MediaStore.Audio.Media.ALBUM_ID
						+ " = " + albumId.toString() + " AND "
						+ MediaStore.Audio.Media.ARTIST_ID + " = "
						+ artistId.toString();
			} else {
				where = MediaStore.Audio.Media.ALBUM_ID + " = " + albumId.toString()
						+ " AND " + MediaStore.Audio.Media.ARTIST_ID + " = "
						+ artistId.toString();
			}
			songSortOrder = AppSettings.getInstance(context).getAlbumSongSortOrder();
		} else if (albumId != null) {
			if (where != null) {
				where = where + " AND " + MediaStore.Audio.Media.ALBUM_ID
						+ " = " + albumId.toString();
			} else {
				where = MediaStore.Audio.Media.ALBUM_ID + " = " + albumId.toString();
			}

			songSortOrder = AppSettings.getInstance(context).getAlbumSongSortOrder();
		} else if (artistId != null) {
			if (where != null) {
				where = where + " AND " + MediaStore.Audio.Media.ARTIST_ID
						+ " = " + artistId.toString();
			} else {
				where = MediaStore.Audio.Media.ARTIST_ID + " = " + artistId.toString();
			}
			songSortOrder = AppSettings.getInstance(context).getAlbumSongSortOrder();
		} else if (playlistId != null) {
			// The filter branch ranks below the album, artist and playlist branches, so an exact
			// path filter is ignored whenever one of those ids is given.
			songSortOrder = "play_order";
		
			
		} else if (filter != null) {
			// Here filter is a full file path, matched exactly on _data. It is bound after the
			// excluded folders' patterns, in the order of the placeholders.
			songSortOrder = "title_key";
			if (where != null) {
				where = where + " AND " + MediaStore.Audio.Media.DATA + "=?";
			} else {
				where = MediaStore.Audio.Media.DATA + " =?";
			}
			
			// With two excluded entries the copy has length 3 and the filter path fills index 2.
			// With none, a fresh one-slot array holds it.
			path = path == null ? new String[1] : Arrays.copyOf(path, path.length + 1);
			path[path.length - 1] = filter;
		
		}else if (genreId != null) {

			songSortOrder = AppSettings.getInstance(context).getAlbumSongSortOrder();
		}

		ContentResolver resolver = context.getContentResolver();

		if (where != null) {
			where = where + " AND is_music=1";
		} else {
			where = "is_music=1";
		}

		Cursor cursor = null;
		if (playlistId != null) {
			// Membership of playlist id
			cursor = resolver.query(MediaStore.Audio.Playlists.Members
					.getContentUri("external", playlistId.longValue()),
					PLAYLIST_MEMBER_COLS, null, null, songSortOrder);
		} else if (genreId != null) {
			// Membership of genre id
			cursor = resolver.query(MediaStore.Audio.Genres.Members
					.getContentUri("external", genreId.longValue()),
					SONG_CURSOR_COLS, null, null, songSortOrder);
		} else {
			cursor = resolver.query(uri, SONG_CURSOR_COLS,
					where, path, songSortOrder);
		}

		// A null cursor gives the shared empty list, never null.
		if (cursor == null) {
			return emptySongs;
		}

		int colidx = -1;

		// add song ID to list
		if (playlistId != null) {
			// audio_id is requested only in PLAYLIST_MEMBER_COLS, so this lookup pairs with the
			// playlist projection.
			colidx = cursor.getColumnIndex("audio_id");
		} else {
			colidx = cursor.getColumnIndex("_id");

		}

		// get song title
		int titleColumn = cursor.getColumnIndex("title");
		// get song artist
		int artistColumn = cursor.getColumnIndex("artist");

		int trackColumn = cursor.getColumnIndex("track");

		// get song duration
		int durationColumn = cursor.getColumnIndex("duration");

		int displayNameColumn = cursor.getColumnIndex("_display_name");

		int data = cursor.getColumnIndex("_data");

		int album = cursor.getColumnIndex("album");

		int album_id = cursor.getColumnIndex("album_id");

		int mime_type = cursor.getColumnIndex("mime_type");

		int size = cursor.getColumnIndex("_size");

		int artistIdColumn = cursor.getColumnIndex("artist_id");

		// Capacity is the full row count, though ignored and out-of-folder rows are skipped below.
		ArrayList<Song> list = new ArrayList<Song>(cursor.getCount());

		while (cursor.moveToNext()) {
			String extracted_value = cursor.getString(data);
			// Rows whose path appears anywhere in the ignored list string are dropped before the
			// folder test.
			if (ignoredList != null && extracted_value != null) {
				if (ignoredList.contains(extracted_value)) {
					continue;
				}
			}
			// The LIKE pattern built from folder also matches files in subfolders, so this
			// check keeps only files that sit directly in that folder. It rebuilds the path from
			// the folder and the display name and compares it ignoring case. For example, with
			// folder "/sdcard/Music", "/sdcard/Music/a.mp3" is kept and
			// "/sdcard/Music/Live/b.mp3" is skipped. This relies on _display_name being the file
			// name.
			if (folder!= null && extracted_value!= null && !extracted_value.equalsIgnoreCase(folder + File.separatorChar + cursor.getString(displayNameColumn))){
				continue;
			}
			// The position is the cursor row index, so kept songs can have gaps: if rows 0 and 2
			// are kept, their positions are 0 and 2.
			list.add(new Song(cursor.getLong(colidx),
					cursor.getString(titleColumn),
					cursor.getString(artistColumn),
					cursor.getString(album), cursor.getInt(durationColumn),
					cursor.getLong(album_id),
					FormatUtils.formatDuration(cursor.getInt(durationColumn)), cursor.getLong(artistIdColumn), extracted_value,
					ContentUris.withAppendedId(
							Uri.parse("content://media/external/audio/albumart"),
							cursor.getLong(album_id)).toString(),
					cursor.getInt(trackColumn),
					cursor.getString(displayNameColumn),
					cursor.getString(mime_type),
					cursor.getString(size),
					cursor.getPosition()));
		}

		cursor.close();

		return list;
	}

	/*
	 * Get the albums on the device, or only those of one artist, optionally
	 * filtered by artist name.
	 */
	private static List<TrackInfo> queryAlbums(Context context, Long id, String filter) {
		
		// With an artist id the query goes to that artist's albums URI, whose projection adds
		// minyear and the per-artist song count.
		final String [] ALBUM_PROJECTION = new String [] {"_id", "artist", "album", "numsongs"};
		
		// Used when we only want to get the albums that belong to a particular
		// artist
		final String [] ALBUM_MIN_YEAR_PROJECTION = new String [] {"_id", "artist", "album", "numsongs", "minyear", "numsongs_by_artist"};
		
		String artistId = "artist_id";

		String where = null;
		String whereVal[] = null;
		
		// The sort order comes from the album_sort_order setting and falls back to MediaStore's
		// default album order.
		String songSortOrder = AppSettings.getInstance(context).getString2("album_sort_order", MediaStore.Audio.Albums.DEFAULT_SORT_ORDER);
		// where and whereVal are set only when id is non-null, but that case queries the artist
		// albums URI without them. The plain albums query therefore always gets null for both.
		if (id != null) {
			where = artistId + " = ?";
			whereVal = new String[] { id.toString() };
			
		}
		ContentResolver resolver = context.getContentResolver();
		Cursor cursor = null;
		if (id != null) {
			cursor = resolver.query(MediaStore.Audio.Artists.Albums
					.getContentUri("external", id.longValue()),
					ALBUM_MIN_YEAR_PROJECTION, null, null, songSortOrder);
		} else {
			cursor = resolver.query(MediaStore.Audio.Albums.EXTERNAL_CONTENT_URI,
					ALBUM_PROJECTION, where, whereVal, songSortOrder);
		}

		if (cursor == null) {
			return emptyAlbums;
		}

		int idIdx = cursor.getColumnIndex("_id");
		int artistIdx = cursor.getColumnIndex("artist");
		int albumIdx = cursor.getColumnIndex("album");
		int numIdx = cursor.getColumnIndex("numsongs");
		// Stays 0 for the all-albums query, where the per-artist count is never read.
		int numArtistIdx = 0;
		if (id != null) {
			numArtistIdx = cursor.getColumnIndex("numsongs_by_artist");
		}

		List<TrackInfo> list = new ArrayList<TrackInfo>(cursor.getCount());
		while (cursor.moveToNext()) {
			String artistName = cursor.getString(artistIdx);
			// Missing names and MediaStore's "<unknown>" marker both become Unknown Artist. The
			// filter below compares against this normalised name, so "Unknown Artist" matches
			// those albums.
			if (artistName == null
					|| artistName.equalsIgnoreCase("<unknown>")) {
				artistName = "Unknown Artist";
			}


			// The filter is an exact, case-sensitive match on the artist name, and null keeps
			// every album.
			if (filter != null && !artistName.equals(filter)){
				continue;
			}
			
			TrackInfo album = new TrackInfo(cursor.getLong(idIdx));
			album.setArtistName(artistName);

			// If reading the album column throws IllegalStateException, the localised
			// unknown-album string is used instead.
			try {
				album.setAlbumName(cursor.getString(albumIdx));
			} catch (IllegalStateException e) {
				album.setAlbumName(context.getResources().getString(R.string.unknown_album));
			}
			
			album.setSongCount(cursor.getInt(numIdx));

			if (id != null) {
				album.setArtistSongCount(cursor.getInt(numArtistIdx));
			}

			// The art URI is built from the album id.
			album.setArtUri(ContentUris.withAppendedId(Uri.parse("content://media/external/audio/albumart"), album.getId()).toString());
			list.add(album);
		}

		cursor.close();

		return list;
	}
	
	/**
	* Gives the URI to album art for an album from its album id.
	*
	* The specified album art may not exist.
	*
	* @param albumId The ID of the album for which to return album art.
	* @return A URI to the album art.
	*/
	public static String getAlbumArtUri(long albumId) {
	       // The URI is built from the id alone; no query checks that art exists for it.
	       return ContentUris.withAppendedId(Uri.parse("content://media/external/audio/albumart"), albumId).toString();
	}

	/*
	 * Get all albums on the device.
	 */
	public static List<TrackInfo> getAllAlbums(Context context) {
		// Passing null id and filter queries the albums table with no selection, in the configured
		// album sort order.
		return queryAlbums(context, null, null);
	}


	/*
	 * Get all the albums on the device that belong to the specified artist id.
	 */
	public static List<TrackInfo> getAlbumsByArtist(Context context, Long artistId, String filter) {
		// A null or negative artist id returns null rather than an empty list.
		if (artistId != null && artistId >= 0) {
			return queryAlbums(context, artistId, filter);
		}
		return null;
	}

	/**
	 * Fallback artist query used when getAllArtists runs below Ice Cream Sandwich. It reads id,
	 * name, album count and track count by column position. A row whose read throws is logged and
	 * left out.
	 */
	private static List<ArtistInfo> getArtists(Context context) {

		String projection[] = { "_id", "artist", "number_of_albums", "number_of_tracks"
		};

		String sortOrder = AppSettings.getInstance(context).getArtistSortOrder();
		
		Cursor cursor = context.getContentResolver().query(MediaStore.Audio.Artists.EXTERNAL_CONTENT_URI, projection, null, null,
				sortOrder);

		if (cursor == null) {
		
			return emptyArtists;
		}

		List<ArtistInfo> list = new ArrayList<ArtistInfo>(cursor.getCount());
	
		while (cursor.moveToNext()) {
			try {
				ArtistInfo info = new ArtistInfo(cursor.getLong(0));
				info.setName(cursor.getString(1));
				info.setAlbumCount(cursor.getInt(2));
				info.setSongCount(cursor.getInt(3));
				list.add(info);
			} catch (Exception e) {

				e.printStackTrace();
			}
		}

		cursor.close();

		return list;
	}

	/**
	 * Counts rows of the albums table per artist name. For album rows by A, A and B the map is
	 * {A=2, B=1}. An artist credited on tracks but on no album row gets no entry.
	 */
	private static HashMap<String, Integer> getArtistAlbumCounts(Context context){
		ContentResolver contentresolver = context.getContentResolver();
		String[] projection = { "artist" };
		Uri uri = MediaStore.Audio.Albums.EXTERNAL_CONTENT_URI;
		String sortorder = MediaStore.Audio.Artists.ARTIST;
		Cursor cursor = contentresolver.query(uri, projection, null, null, sortorder);
		HashMap<String, Integer> map;


		if (cursor == null) {
			return new HashMap<String, Integer>();
		}

		int artistColumn = cursor.getColumnIndex("artist");	
	    map= new HashMap<String, Integer>();
		Integer count;
		while (cursor.moveToNext()) {		
			count = map.get(cursor.getString(artistColumn));
			if(count == null){
					 map.put(cursor.getString(artistColumn), 1);
				}else{
					map.put(cursor.getString(artistColumn), count+1);
				}
		}
		
		cursor.close();
		return map;
	}
	/*
	 * Get all the artists on the device
	 */
	public static List<ArtistInfo> getAllArtists(Context context) {
		// On Ice Cream Sandwich and later, reads artists with track counts and fills album counts
		// by name from getArtistAlbumCounts. Otherwise it delegates to getArtists. With the
		// album_artist setting on, artists with no album row of their own are left out. Without
		// it, they are kept with an album count of 0.
		if (SystemUtils.isIceCreamSandwich()) {

			String projection[] = { "artist", "_id", "number_of_tracks"
			};

			String sortOrder = AppSettings.getInstance(context).getArtistSortOrder();

			Cursor cursor = context.getContentResolver().query(
					MediaStore.Audio.Artists.EXTERNAL_CONTENT_URI, projection, null,
					null, sortOrder);

			if (cursor == null) {
				return emptyArtists;
			}
			
			int id = cursor.getColumnIndex("_id");
			int artist = cursor.getColumnIndex("artist");
			int trackCountColumn = cursor.getColumnIndex("number_of_tracks");

			List<ArtistInfo> list = new ArrayList<ArtistInfo>(cursor.getCount());

			boolean isAlbumArtist = AppSettings.getInstance(context)
					.getBoolean2("album_artist", false);

			// Album counts come from one extra query of the albums table, matched by artist name
			// rather than id.
			HashMap<String, Integer> map = getArtistAlbumCounts(context);
			
			while (cursor.moveToNext()) {
				
				if (isAlbumArtist) {

					// Skip artists that have no album of their own
					if (map.get(cursor.getString(artist)) == null) {
						continue;
					}

					ArtistInfo info = new ArtistInfo(cursor.getLong(id));
					info.setName(cursor.getString(artist));
					
					if (map.get(cursor.getString(artist)) != null){
					info.setAlbumCount(map.get(cursor.getString(artist)));
					}else{
						info.setAlbumCount(0);
					}
					info.setSongCount(cursor.getInt(trackCountColumn));
					list.add(info);

				} else {
					ArtistInfo info = new ArtistInfo(cursor.getLong(id));
					info.setName(cursor.getString(artist));
					if (map.get(cursor.getString(artist)) != null){
						info.setAlbumCount(map.get(cursor.getString(artist)));
					}else{
						info.setAlbumCount(0);
					}
					info.setSongCount(cursor.getInt(trackCountColumn));
					list.add(info);
				}
			}

		cursor.close();

			return list;
		} else {

			return getArtists(context);
		}
	}

	/**
	 * Puts the built-in favourites (-1), recently played (-2) and, unless hidden, most played (-3)
	 * entries ahead of the MediaStore playlists. getPlaylistSongIds and getSongsForPlaylist route
	 * these negative ids to the local cursors.
	 */
	public static List<PlaylistEntry> getPlaylistsWithDefaults(Context context, boolean hideMostPlayed) {
		Resources res = context.getResources();
		ArrayList<PlaylistEntry> defaultPlaylists = new ArrayList<PlaylistEntry>();
		   
	    PlaylistEntry favourites = new PlaylistEntry(-1L);
	    favourites.setTitle(res.getString(R.string.favourites));
	    defaultPlaylists.add(favourites);
	    
	    PlaylistEntry recentlyPlayed = new PlaylistEntry(-2L);
	    recentlyPlayed.setTitle(res.getString(R.string.recently_played));
	    defaultPlaylists.add(recentlyPlayed);
	    
	    if (!hideMostPlayed){
	    	PlaylistEntry mostPlayed = new PlaylistEntry(-3L);
		    mostPlayed.setTitle(res.getString(R.string.most_played));
		    defaultPlaylists.add(mostPlayed);
	    }
	    defaultPlaylists.addAll(queryPlaylists(context));
	    return defaultPlaylists.size() == 0 ? null : defaultPlaylists;
	}
	

	/**
	 * Returns null instead of an empty list when there are no playlists, including when the query
	 * fails and the shared empty list comes back.
	 */
	public static List<PlaylistEntry> getPlaylists(Context context) {
		List<PlaylistEntry> list = queryPlaylists(context);

		return list.size() == 0 ? null : list;
	}

	/**
	 * Lists playlists by name, with the playlist file path as subtitle and the member count as
	 * position. One extra members query runs per playlist just to count rows; if it returns null,
	 * the position is not set.
	 */
	private static List<PlaylistEntry> queryPlaylists(Context context) {

		final String[] PLAYLIST_PROJECTION = { "name",
				"_id" , "_data"};
		
		ContentResolver resolver = context.getContentResolver();

		Cursor cursor = resolver.query(
				android.provider.MediaStore.Audio.Playlists.EXTERNAL_CONTENT_URI, PLAYLIST_PROJECTION,  null,
				null, "name");

		if (cursor == null) {
			return emptyPlaylists;
		}

		int idIdx, nameIdx, dataIdx;
		idIdx = cursor.getColumnIndex("_id");
		nameIdx = cursor.getColumnIndex("name");
		dataIdx = cursor.getColumnIndex("_data");

		List<PlaylistEntry> list = new ArrayList<PlaylistEntry>(cursor.getCount());
		String[] memberProjection = new String[] { "_display_name" };
		while (cursor.moveToNext()) {
			PlaylistEntry playlist = new PlaylistEntry(cursor.getLong(idIdx));
			playlist.setTitle(cursor.getString(nameIdx));
			playlist.setSubtitle(cursor.getString(dataIdx));
			Cursor memberCursor = resolver.query(MediaStore.Audio.Playlists.Members
					.getContentUri("external", cursor.getLong(idIdx)),
					memberProjection, null, null, "title_key");
			if (memberCursor != null) {
			    playlist.setPosition(memberCursor.getCount());
			    memberCursor.close();
			}
			
			list.add(playlist);
		}
				
		cursor.close();

		return list;
	}

	/**
	 * Lists genres with a non-empty name, ordered by name, and stores the member count as
	 * position. A genre whose members query is null or empty is not added, so every returned genre
	 * has at least one member.
	 */
	public static List<NamedPosition> getGenres(Context context) {
		final String[] genrecols = new String[] { "_id", "name" };

		String where = null;
		where = MediaStore.Audio.Genres.NAME + " != ''";

		ContentResolver resolver = context.getContentResolver();
		Cursor cursor = resolver.query(MediaStore.Audio.Genres.EXTERNAL_CONTENT_URI,
				genrecols, where, null, "name");
		if (cursor == null) {
			return emptyGenres;
		}

		List<NamedPosition> list = new ArrayList<NamedPosition>(cursor.getCount());
		Cursor associatedCursor;
		// Only the row count of each members cursor is used, so one narrow column is enough.
		String[] projection = new String[] { "_display_name" };

		while (cursor.moveToNext()) {
			NamedPosition genre = new NamedPosition(cursor.getLong(0));
			genre.setName(cursor.getString(1));
			associatedCursor = resolver.query(
					MediaStore.Audio.Genres.Members.getContentUri("external", cursor.getLong(0)),
					projection, null, null, null);
			if (associatedCursor == null) {
				genre.setPosition(0);
			} else {
				if (associatedCursor.getCount() == 0) {
					genre.setPosition(0);
					associatedCursor.close();
				} else {
					genre.setPosition(associatedCursor.getCount());
					list.add(genre);
					associatedCursor.close();
				}

			}
		}
		
		try {
			cursor.close();
		} catch (Exception e) {
			e.printStackTrace();
		}

		return list;
	}
	
	/**
	 * Compares two filenames
	 * 
	 */
	public final static class FileNameComparator implements Comparator {
		/**
		 * Casts both arguments to File and orders them by name, ignoring case; anything else
		 * passed in throws ClassCastException.
		 */
		@Override
		public final int compare(Object f, Object s) {
			return ((File) f).getName().compareToIgnoreCase(
					((File) s).getName());
		}
	}

	/**
	 * Get the list of entries for the specified directory
	 */
	public static ArrayList<SortableItem> getFolderEntries(File dir, Context context) {

		// On Honeycomb and later, dir is ignored and the MediaStore-based list from
		// getMusicFolders is returned. Otherwise dir is listed on disk, sorted by name, and only
		// folders holding music and known song files are returned. Index 0 marks folders, 1 songs
		// and 2 other files. Returns null when the directory cannot be listed or is empty.
		if(SystemUtils.isHoneycomb()){
			return getMusicFolders(context);
		}
		
		// Get list of files
		File[] files = dir.listFiles();

	
		// Excluded Folder
		ArrayList<String> exclude = AppSettings.getInstance(context)
				.getExcludedFolders(context);

		// Ignored List
		String ignoredList = AppSettings.getInstance(context)
				.getIgnoredList(context);

		if ((files == null) || (files.length < 1))
			return null;
		ArrayList<SortableItem> items = new ArrayList<SortableItem>(files.length);
		Arrays.sort(files, new FileNameComparator());

		int numSongs = 0;
		
		for (int i = 0; i < files.length; i++) {
			
			// Hidden or unreadable entries are skipped before any query runs.
			if (files[i].isHidden() || !files[i].canRead())
				continue;
			SortableItem item = new SortableItem(files[i].getAbsolutePath());
			if (files[i].isDirectory()) {
				item.setIndex(0);
				
				// Exclude
				boolean isExcluded = false;
				if (exclude != null){
				// The exclusion test compares the whole absolute path, ignoring case, so
				// subfolders of an excluded folder are still listed.
				for (int index = 0; index < exclude.size(); index++) {
					if (exclude.get(index).equalsIgnoreCase(
							files[i].getAbsolutePath())) {
						isExcluded = true;
						break;
					}
				}
				}
				if (isExcluded) {
					continue;
				}
				// Each directory costs one MediaStore prefix query, and the appended separator
				// keeps sibling folders with longer names from matching.
				long[] songIds = getSongIdsByPathPrefix(context, files[i].getAbsolutePath() + File.separator);
				numSongs = songIds == null ? 0 : songIds.length;
			} else {
				if (getSongIdByPath(context, files[i].getAbsolutePath()) > 0) {
					item.setIndex(1);
					// Don't show the ignored songs
					if (ignoredList != null) {

						if (ignoredList.contains(files[i].getAbsolutePath())) {
							continue;
						}
					}
					numSongs = 1;
				} else {
					// Files unknown to MediaStore get index 2 and a count of 0, so the check below
					// leaves them out of the result.
					item.setIndex(2);
					numSongs = 0;
				}
			}

			// Directories carry the count of the songs under them
			if (numSongs > 0) {
				// Song files show their size as count text, and folders show "1 Song" or "N
				// Songs".
				if (files[i].isFile()) {
					item.setCountText(FormatUtils.formatBytes(files[i].length()));
				} else if (numSongs == 1){
					item.setCountText(numSongs + " Song");
				}else{
					item.setCountText(numSongs + " Songs");
				}

				item.setSortName(files[i].getName());
				items.add(item);
			}

		}

		return items;
	}
	
	/**
	 * Builds folder entries from the parent path of every music file in the MediaStore Files
	 * table. It keeps one SortableItem per folder in a map keyed by path, and the count text holds
	 * the running number of files. Excluded folders are matched by exact path, ignoring case. The
	 * list is sorted in SortableItem's natural order, and null is returned when the query fails.
	 */
	@SuppressLint("NewApi")
	private static ArrayList<SortableItem> getMusicFolders(Context context){
		ContentResolver resolver = context.getContentResolver();
        Uri uri = MediaStore.Files.getContentUri("external");
        String[] projection = new String[] {
                MediaStore.Files.FileColumns.DATA,
                MediaStore.Files.FileColumns.TITLE
        };

       HashMap<String, SortableItem> map = new HashMap<String, SortableItem>();
        ArrayList<SortableItem> folders = null;
        
        ArrayList<String> exclude = AppSettings.getInstance(context)
				.getExcludedFolders(context);
        
        // Query only audio files that are music
        Cursor cursor = resolver.query(uri, projection,
                MediaStore.Files.FileColumns.MEDIA_TYPE + "="
                + MediaStore.Files.FileColumns.MEDIA_TYPE_AUDIO + " AND "
                + MediaStore.Audio.AudioColumns.IS_MUSIC + "=1",
                null, "title ASC");
        
        if (cursor == null){
        	return null;
        }else {
        	while (cursor.moveToNext()) {
        		String path = cursor.getString(0);
        		if (path != null) {
        			int lastFileSeparator = path.lastIndexOf(File.separator);
        			if (lastFileSeparator >= 0){

        				// The folder is everything before the last separator:
        				// "/sdcard/Music/a.mp3" gives "/sdcard/Music".
        				String folderPath = path.substring(0, lastFileSeparator);

        				boolean isExcluded = false;
        				if (exclude != null){
        					for (int index = 0; index < exclude.size(); index++) {
        						if (exclude.get(index).equalsIgnoreCase(
        								folderPath)) {
        							isExcluded = true;
        							break;
        						}
        					}
        				}

        				if (!isExcluded){

        					SortableItem folder = map.get(folderPath);

        					if (folder == null){
        						folder = new SortableItem(folderPath);
        						map.put(folderPath, folder);
        						folder.setIndex(0);
        						// The name is the last segment of the folder path. For
        						// "/sdcard/Music" the separator is at index 7, so the name is
        						// "Music". The substring is taken from path, which starts with
        						// folderPath.
        						int lastValidFolderSeparator = folderPath.lastIndexOf(File.separator);
        						if (lastValidFolderSeparator >= 0){
        							folder.setSortName(path.substring(lastValidFolderSeparator + 1, folderPath.length()));
        						}else{
        							// With no separator in the folder path, the file's title
        							// becomes the folder name.
        							folder.setSortName(cursor.getString(1));
        						}
        						folder.setCountText("1");

        					}else{
        						// The count is stored as text on the item, so it is parsed,
        						// increased and written back. Text that fails to parse counts as 0
        						// and becomes 1.
        						folder.setCountText("" + (parseIntSafe(folder.getCountText()) + 1));
        					}
        				}
        			}
        		}
            }
            try {
            	folders = new ArrayList<SortableItem>(map.values());
                Collections.sort(folders);
            	cursor.close();
            }catch(Exception e){
            	e.printStackTrace();
            }
        }
        
       
        return folders;
	}
	
	/**
	 * Returns 0 for any text that is not an integer, null included, after logging the exception.
	 */
	private static int parseIntSafe (String number){
		try {
			return Integer.parseInt(number);
		} catch (NumberFormatException e) {
			e.printStackTrace();
			return 0;
		}

	}
	
	/**
	 * quantity is passed both to choose the plural form and as the format argument, so a pattern
	 * such as "%d songs" shows the same number.
	 */
	public static final String getQuantityText(final Context context,
			final int resourceId, final int quantity) {
		return context.getResources().getQuantityString(resourceId, quantity,
				quantity);
	}
	
	/**
	 * Returns null instead of throwing when the resolver is missing or the provider throws
	 * UnsupportedOperationException; other exceptions still propagate.
	 */
	public static Cursor safeQuery(final Context context, final Uri uri,
			final String[] projection, final String selection,
			final String[] selectionArgs, final String sortOrder) {
		Cursor returnCursor = null;
		try {
			final ContentResolver resolver = context.getContentResolver();
			if (resolver == null) {
				return returnCursor;
			}
			returnCursor = resolver.query(uri, projection, selection,
					selectionArgs, sortOrder);
		} catch (final UnsupportedOperationException exc) {
			// Ignore
		}
		return returnCursor;
	}
	
	/**
	 * Queries the favourites table ordered by playcount descending. songid is also aliased as _id,
	 * the column name Android's CursorAdapter requires. A limit above 0 becomes a LIMIT clause,
	 * and 0 or less returns every row. Any exception is logged and gives null, and the caller owns
	 * and closes the cursor.
	 */
	public static Cursor getFavouriteCursor(Context context, int limit){
		Cursor cursor=null;
        try 
        {
                String limitAmount = null;
                if (limit > 0){
                	limitAmount = String.valueOf(limit);
                }

               SQLiteDatabase database=FavouritesDatabase.getInstance(context).getReadableDatabase();

          	   String[] projection = new String[] {
          			   "songid as _id",
          			   "songid",
           				 "songname",
           				 "albumname",
           				 "artistname",
           				 "playcount",
           				 "duration",
           				 "album_id",
           				 "is_favourite",
           				 "artist_id"
           		 };
               
                String orderBy = "playcount DESC";
          	             
                //get readable cursor from database
                cursor=database.query("favourites", projection, null, null,null, null, orderBy, limitAmount);
        } catch (Exception e) {
        	e.printStackTrace();
        	cursor = null;
        }
          //pass back the database cursor
       return cursor;
		
	}

	/**
	 * Reads numsongs for one album by appending its id to the albums URI and returns it as text.
	 * An id of -1, or no matching row, gives null.
	 */
	public static final String getAlbumSongCount(final Context context,
			final long albumId) {

		if (albumId == -1) {
			return null;
		}

		String number = null;

		final Uri uri = ContentUris.withAppendedId(
				MediaStore.Audio.Albums.EXTERNAL_CONTENT_URI, albumId);
		Cursor cursor = context.getContentResolver().query(uri,
				new String[] { "numsongs" }, null, null, null);
		if (cursor != null) {
			cursor.moveToFirst();
			if (!cursor.isAfterLast()) {
				number = cursor.getString(0);
			}
			cursor.close();
			cursor = null;
		}
		return number;
	}
	
	/**
	 * Same lookup as getAlbumSongCount, for the minyear column.
	 */
	public static final String getAlbumMinYear(final Context context,
			final long albumId) {

		String minYear = null;
		if (albumId == -1) {
			return minYear;
		}

		final Uri uri = ContentUris.withAppendedId(
				MediaStore.Audio.Albums.EXTERNAL_CONTENT_URI, albumId);
		Cursor cursor = context.getContentResolver().query(uri,
				new String[] { "minyear" }, null, null, null);
		if (cursor != null) {
			cursor.moveToFirst();
			if (!cursor.isAfterLast()) {
				minYear = cursor.getString(0);
			}
			cursor.close();
			cursor = null;
		}
		return minYear;
	}
	
	
	/**
	 * Gives the same result as getSongIds: null for a null list, otherwise ids in list order, read
	 * by index.
	 */
	public static long[] getSongIdsFromList(List<Song> list){

		  long[] ids;
		  int n;
		  Song song;
		  
		  if(list==null)
		  {
			  //do nothing
			  ids=null;
		  }
		  else
		  {
			  //get the selected size and create array from it
			  n=list.size();
			  ids=new long[n];
			  
			  //get ids for each item
			  for(int i=0; i<n; i++)
			  {
				  //get each song and save id
				  song=list.get(i);
				  ids[i]=song.getId();
			  }
		  }
		  
		return ids;
	}
	
	/**
	 * Wraps one song's id in a one-element array, or returns null for a null song.
	 */
	public static long[] getSongId(Song song){
	    long id[];
		if (song == null){
			id = null;
		}else {
			id = new long[1];
			id[0] = song.getId();
		}
		return id;
	}
	
	 //get a list of song ids
	 public static long[] getAlbumSongIds(Context context, long albumId){
		 // Boxing picks the Long overload, so this primitive version does not call itself.
		 return getAlbumSongIds(context, Long.valueOf(albumId));
	 }
	 
	 public static long[] getAlbumSongIdsFromList(Context context, List<TrackInfo> albums){

		 // Only flagged albums are written into the IN list; unflagged entries are left out.
		 StringBuilder where = new StringBuilder();
		  where.append(MediaStore.Audio.Media.ALBUM_ID+" IN (");
		  
		  //get the selected size
		  int n=albums.size();
		  
		  for(int i=0; i<n; i++)
		  {
			  if (albums.get(i).isFlagged()){
			  //get each album
			  where.append(albums.get(i).getId());
			  where.append(",");
			  }
		  }
		  where.deleteCharAt(where.length()-1);
		  where.append(")");
			// Album ids travel as albumFilter in querySongIds, so the album song sort order is used.
			// At least one album must be flagged, because the last character removed is expected
			// to be a trailing comma. For example, flagged ids 5 and 9 give "album_id IN (5,9)".
			return getSongIdsWithAlbumFilter(context, where.toString());
	 }
	 
	 public static long[] getArtistSongIdsFromList(Context context, List<ArtistInfo> artists){

		 // Only flagged artists contribute their ids to the IN list.
		 StringBuilder where = new StringBuilder();
		  where.append(MediaStore.Audio.Media.ARTIST_ID+" IN (");
		  
		  //get the selected size
		  int n=artists.size();
		  
		  for(int i=0; i<n; i++)
		  {
			  
			  if (artists.get(i).isFlagged()){
			  //get each artist
			  where.append(artists.get(i).getId());
			  where.append(",");
			  }
		  }
		  where.deleteCharAt(where.length()-1);
		  where.append(")");
			// Artist ids travel as artistFilter in querySongIds. At least one artist must be
			// flagged, so that the removed character is the trailing comma.
			return getSongIdsWithArtistFilter(context, where.toString());
	 }
	 
	 /**
	  * Builds "_id IN (...)" from the flagged songs and sends it through the general filter slot,
	  * which querySongIds checks before every id argument and sorts by the album song order. At
	  * least one song must be flagged so that the removed last character is a comma. Flagged ids 3
	  * and 7 give "_id IN (3,7)".
	  */
	 public static long[] getSongIdsFromSelected(Context context, List<Song> songs){
		 StringBuilder where = new StringBuilder();
		  where.append(MediaStore.Audio.Media._ID+" IN (");

		  //get the selected size
		  int n=songs.size();
		  
		  for(int i=0; i<n; i++)
		  {
			  
			  if (songs.get(i).isFlagged()){
				  where.append(songs.get(i).getId());
			   where.append(",");
			  }
		  }
		  where.deleteCharAt(where.length()-1);;
		  where.append(")");
		  return getSongIdsWithFilter(context, where.toString());
	 }
	 
	 //get a list of song ids
	 public static long[] getArtistSongIds(Context context, long artistId){
		 // Boxes the primitive id so the Long overload, which queries by artist, is the one
		 // called.
		 return getArtistSongIds(context, Long.valueOf(artistId));
	 }
	 
	 //get array of song ids for genre
	 public static long[] getGenreSongIds(Context context, long genreId){
		 // Boxes the id and calls the Long overload, which reads the genre members URI without the
		 // duration or path conditions.
		 return  getGenreSongIds(context, Long.valueOf(genreId));
	 }
	 
	 //get array of song ids for playlist
	 public static long[] getPlaylistSongIds(Context context, long playlist){
		 // Boxes the id and calls the Long overload, so -1, -2 and -3 still reach the built-in
		 // lists.
		 return  getPlaylistSongIds(context, Long.valueOf(playlist));
	 }
	
}
