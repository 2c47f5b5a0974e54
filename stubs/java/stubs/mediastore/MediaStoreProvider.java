/*
 * Stands in for the device's MediaStore: the system "media" content provider that lists the
 * audio files, albums, artists, genres, playlists, files and images on external storage, and
 * serves the album art (content://media/external/audio/albumart/<album_id>).
 *
 * Register it for the "media" authority (in a Robolectric test:
 * Robolectric.setupContentProvider(MediaStoreProvider.class, "media")) and fill it with
 * scan(folder), which reads the tags of the audio files under the folder with jaudiotagger.
 * The rows live in an in-memory SQLite database; albums, artists, genres and playlist members
 * are SQL views over the audio rows, so any projection, selection and sort order on their
 * column names works. Deleting a row never deletes the file on disk.
 */
package stubs.mediastore;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.UriMatcher;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.net.Uri;
import android.os.ParcelFileDescriptor;
import android.text.TextUtils;

import org.jaudiotagger.audio.AudioFile;
import org.jaudiotagger.audio.AudioFileIO;
import org.jaudiotagger.tag.FieldKey;
import org.jaudiotagger.tag.Tag;
import org.jaudiotagger.tag.images.Artwork;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class MediaStoreProvider extends ContentProvider {

    private static final int AUDIO = 0, AUDIO_ID = 1, ALBUMS = 2, ALBUM_ID = 3, ARTISTS = 4,
            ARTIST_ID = 5, ARTIST_ALBUMS = 6, GENRES = 7, GENRE_ID = 8, GENRE_MEMBERS = 9,
            PLAYLISTS = 10, PLAYLIST_ID = 11, PLAYLIST_MEMBERS = 12, PLAYLIST_MEMBER_ID = 13,
            ALBUMART = 14, ALBUMART_ID = 15, IMAGES = 16, IMAGE_ID = 17, FILES = 18, FILE_ID = 19;

    /**
     * Per URI kind: the table or view that query reads, the table that insert, update and delete
     * write (null: read only), and the condition whose ? are filled, in order, by the numbers in
     * the URI path.
     */
    private static final String[][] TARGETS = {
            {"audio", "files", "media_type = 2"},
            {"audio", "files", "media_type = 2 AND _id = ?"},
            {"albums", null, null},
            {"albums", null, "_id = ?"},
            {"artists", null, null},
            {"artists", null, "_id = ?"},
            {"artist_albums", null, "artist_id = ?"},
            {"genres", null, null},
            {"genres", null, "_id = ?"},
            {"genre_members", null, "genre_id = ?"},
            {"playlists", "playlists", null},
            {"playlists", "playlists", "_id = ?"},
            {"playlist_members", "playlist_map", "playlist_id = ?"},
            {"playlist_members", "playlist_map", "playlist_id = ? AND _id = ?"},
            {"albumart", "albumart", null},
            {"albumart", "albumart", "album_id = ?"},
            {"images", "files", "media_type = 1"},
            {"images", "files", "media_type = 1 AND _id = ?"},
            {"files", "files", null},
            {"files", "files", "_id = ?"},
    };

    private static final UriMatcher MATCHER = new UriMatcher(UriMatcher.NO_MATCH);
    static {
        MATCHER.addURI("media", "external/audio/media", AUDIO);
        MATCHER.addURI("media", "external/audio/media/#", AUDIO_ID);
        MATCHER.addURI("media", "external/audio/albums", ALBUMS);
        MATCHER.addURI("media", "external/audio/albums/#", ALBUM_ID);
        MATCHER.addURI("media", "external/audio/artists", ARTISTS);
        MATCHER.addURI("media", "external/audio/artists/#", ARTIST_ID);
        MATCHER.addURI("media", "external/audio/artists/#/albums", ARTIST_ALBUMS);
        MATCHER.addURI("media", "external/audio/genres", GENRES);
        MATCHER.addURI("media", "external/audio/genres/#", GENRE_ID);
        MATCHER.addURI("media", "external/audio/genres/#/members", GENRE_MEMBERS);
        MATCHER.addURI("media", "external/audio/playlists", PLAYLISTS);
        MATCHER.addURI("media", "external/audio/playlists/#", PLAYLIST_ID);
        MATCHER.addURI("media", "external/audio/playlists/#/members", PLAYLIST_MEMBERS);
        MATCHER.addURI("media", "external/audio/playlists/#/members/#", PLAYLIST_MEMBER_ID);
        MATCHER.addURI("media", "external/audio/albumart", ALBUMART);
        MATCHER.addURI("media", "external/audio/albumart/#", ALBUMART_ID);
        MATCHER.addURI("media", "external/images/media", IMAGES);
        MATCHER.addURI("media", "external/images/media/#", IMAGE_ID);
        MATCHER.addURI("media", "external/file", FILES);
        MATCHER.addURI("media", "external/file/#", FILE_ID);
    }

    private static final Map<String, String> AUDIO_TYPES = new HashMap<String, String>();
    private static final Map<String, String> IMAGE_TYPES = new HashMap<String, String>();
    static {
        AUDIO_TYPES.put("mp3", "audio/mpeg");
        AUDIO_TYPES.put("m4a", "audio/mp4");
        AUDIO_TYPES.put("ogg", "audio/ogg");
        AUDIO_TYPES.put("flac", "audio/flac");
        AUDIO_TYPES.put("wav", "audio/x-wav");
        IMAGE_TYPES.put("png", "image/png");
        IMAGE_TYPES.put("jpg", "image/jpeg");
        IMAGE_TYPES.put("jpeg", "image/jpeg");
    }

    private static final String MEMBER_AUDIO_COLUMNS = "a._data, a._display_name, a._size,"
            + " a.mime_type, a.media_type, a.date_added, a.date_modified, a.title, a.title_key,"
            + " a.artist, a.artist_key, a.artist_id, a.album, a.album_key, a.album_id,"
            + " a.album_artist, a.genre, a.genre_id, a.track, a.year, a.duration, a.is_music,"
            + " a.is_ringtone, a.is_alarm, a.is_notification, a.is_podcast";

    private static final String[] SCHEMA = {
            // media_type: 1 image, 2 audio
            "CREATE TABLE files (_id INTEGER PRIMARY KEY AUTOINCREMENT, _data TEXT,"
                    + " _display_name TEXT, _size INTEGER, mime_type TEXT, media_type INTEGER,"
                    + " date_added INTEGER, date_modified INTEGER, title TEXT, title_key TEXT,"
                    + " artist TEXT, artist_key TEXT, artist_id INTEGER, album TEXT,"
                    + " album_key TEXT, album_id INTEGER, album_artist TEXT, genre TEXT,"
                    + " genre_id INTEGER, track INTEGER, year INTEGER, duration INTEGER,"
                    + " is_music INTEGER DEFAULT 0, is_ringtone INTEGER DEFAULT 0,"
                    + " is_alarm INTEGER DEFAULT 0, is_notification INTEGER DEFAULT 0,"
                    + " is_podcast INTEGER DEFAULT 0)",
            // the ids of artists, albums and genres, kept across scans
            "CREATE TABLE names (_id INTEGER PRIMARY KEY AUTOINCREMENT, kind TEXT, name TEXT,"
                    + " UNIQUE (kind, name))",
            "CREATE TABLE playlists (_id INTEGER PRIMARY KEY AUTOINCREMENT, name TEXT, _data TEXT,"
                    + " date_added INTEGER, date_modified INTEGER)",
            "CREATE TABLE playlist_map (_id INTEGER PRIMARY KEY AUTOINCREMENT,"
                    + " playlist_id INTEGER, audio_id INTEGER, play_order INTEGER)",
            "CREATE TABLE albumart (album_id INTEGER PRIMARY KEY, _data TEXT)",
            "CREATE VIEW audio AS SELECT * FROM files WHERE media_type = 2",
            "CREATE VIEW images AS SELECT _id, _data, _display_name, _size, mime_type, media_type,"
                    + " date_added, date_modified, title FROM files WHERE media_type = 1",
            "CREATE VIEW albums AS SELECT album_id AS _id, album_id, MIN(album) AS album,"
                    + " album_key, COALESCE(MIN(album_artist), MIN(artist)) AS artist,"
                    + " COUNT(*) AS numsongs, MIN(year) AS minyear, MAX(year) AS maxyear"
                    + " FROM audio GROUP BY album_id",
            "CREATE VIEW artist_albums AS SELECT b._id AS _id, b._id AS album_id,"
                    + " a.artist_id AS artist_id, b.album, b.album_key, b.artist, b.numsongs,"
                    + " COUNT(*) AS numsongs_by_artist, b.minyear, b.maxyear"
                    + " FROM audio a JOIN albums b ON b._id = a.album_id"
                    + " GROUP BY a.artist_id, a.album_id",
            "CREATE VIEW artists AS SELECT artist_id AS _id, MIN(artist) AS artist, artist_key,"
                    + " COUNT(DISTINCT album_id) AS number_of_albums, COUNT(*) AS number_of_tracks"
                    + " FROM audio GROUP BY artist_id",
            "CREATE VIEW genres AS SELECT genre_id AS _id, MIN(genre) AS name FROM audio"
                    + " WHERE genre_id IS NOT NULL GROUP BY genre_id",
            "CREATE VIEW genre_members AS SELECT *, _id AS audio_id FROM audio"
                    + " WHERE genre_id IS NOT NULL",
            "CREATE VIEW playlist_members AS SELECT m._id AS _id, m.playlist_id, m.audio_id,"
                    + " m.play_order, " + MEMBER_AUDIO_COLUMNS
                    + " FROM playlist_map m JOIN audio a ON a._id = m.audio_id",
            "CREATE TRIGGER files_cleanup AFTER DELETE ON files BEGIN"
                    + " DELETE FROM playlist_map WHERE audio_id = old._id; END",
            "CREATE TRIGGER playlists_cleanup AFTER DELETE ON playlists BEGIN"
                    + " DELETE FROM playlist_map WHERE playlist_id = old._id; END",
    };

    private static final Pattern LEADING_NUMBER = Pattern.compile("^\\s*(\\d+)");

    private SQLiteOpenHelper helper;

    @Override
    public boolean onCreate() {
        helper = new SQLiteOpenHelper(getContext(), null, null, 1) {
            @Override
            public void onCreate(SQLiteDatabase db) {
                for (String sql : SCHEMA) {
                    db.execSQL(sql);
                }
            }

            @Override
            public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
            }
        };
        return true;
    }

    /**
     * Adds the audio files (mp3, m4a, ogg, flac, wav) and pictures (png, jpg) found in the folder
     * and its subfolders, or the one file given. A file already listed keeps its id and gets its
     * tags read again. Returns the number of audio files read.
     */
    public int scan(File folder) {
        SQLiteDatabase db = helper.getWritableDatabase();
        int count;
        db.beginTransaction();
        try {
            count = scanFile(db, folder);
            db.setTransactionSuccessful();
        } finally {
            db.endTransaction();
        }
        getContext().getContentResolver().notifyChange(Uri.parse("content://media/external"), null);
        return count;
    }

    private int scanFile(SQLiteDatabase db, File file) {
        if (file.isDirectory()) {
            File[] children = file.listFiles();
            int count = 0;
            if (children != null) {
                Arrays.sort(children);
                for (File child : children) {
                    count += scanFile(db, child);
                }
            }
            return count;
        }
        String name = file.getName();
        int dot = name.lastIndexOf('.');
        String extension = dot < 0 ? "" : name.substring(dot + 1).toLowerCase(Locale.ROOT);
        String baseName = dot < 0 ? name : name.substring(0, dot);

        ContentValues values = new ContentValues();
        values.put("_data", file.getAbsolutePath());
        values.put("_display_name", name);
        values.put("_size", file.length());
        values.put("date_modified", file.lastModified() / 1000);
        int count = 0;
        if (IMAGE_TYPES.containsKey(extension)) {
            values.put("media_type", 1);
            values.put("mime_type", IMAGE_TYPES.get(extension));
            values.put("title", baseName);
        } else if (AUDIO_TYPES.containsKey(extension)) {
            AudioFile audioFile;
            try {
                audioFile = AudioFileIO.read(file);
            } catch (Exception e) {
                return 0;
            }
            Tag tag = audioFile.getTag();
            String title = field(tag, FieldKey.TITLE, baseName);
            String artist = field(tag, FieldKey.ARTIST, "<unknown>");
            String album = field(tag, FieldKey.ALBUM, file.getParentFile().getName());
            String albumArtist = field(tag, FieldKey.ALBUM_ARTIST, null);
            String genre = field(tag, FieldKey.GENRE, null);
            // Albums of the same name are told apart by album artist, else by folder.
            String albumOwner = albumArtist != null ? key(albumArtist) : file.getParent();

            values.put("media_type", 2);
            values.put("mime_type", AUDIO_TYPES.get(extension));
            values.put("title", title);
            values.put("title_key", key(title));
            values.put("artist", artist);
            values.put("artist_key", key(artist));
            values.put("artist_id", nameId(db, "artist", key(artist)));
            values.put("album", album);
            values.put("album_key", key(album));
            values.put("album_id", nameId(db, "album", key(album) + "\n" + albumOwner));
            values.put("album_artist", albumArtist);
            values.put("genre", genre);
            values.put("genre_id", genre == null ? null : nameId(db, "genre", key(genre)));
            values.put("track", number(field(tag, FieldKey.TRACK, null)));
            values.put("year", number(field(tag, FieldKey.YEAR, null)));
            values.put("duration", Math.round(audioFile.getAudioHeader().getPreciseTrackLength() * 1000));
            values.put("is_music", 1);
            count = 1;
        } else {
            return 0;
        }

        Cursor cursor = db.query("files", new String[] {"_id"}, "_data = ?",
                new String[] {file.getAbsolutePath()}, null, null, null);
        try {
            if (cursor.moveToFirst()) {
                db.update("files", values, "_id = ?", new String[] {cursor.getString(0)});
            } else {
                values.put("date_added", file.lastModified() / 1000);
                db.insert("files", null, values);
            }
        } finally {
            cursor.close();
        }
        return count;
    }

    private static String field(Tag tag, FieldKey key, String fallback) {
        if (tag == null) {
            return fallback;
        }
        try {
            String value = tag.getFirst(key);
            return value == null || value.trim().isEmpty() ? fallback : value.trim();
        } catch (Exception e) {
            return fallback;
        }
    }

    /** "03/12" gives 3, "2019-05-01" gives 2019. */
    private static Integer number(String value) {
        if (value == null) {
            return null;
        }
        Matcher matcher = LEADING_NUMBER.matcher(value);
        return matcher.find() ? Integer.valueOf(matcher.group(1)) : null;
    }

    private static String key(String name) {
        return name.trim().toLowerCase(Locale.ROOT);
    }

    private static long nameId(SQLiteDatabase db, String kind, String name) {
        String[] args = {kind, name};
        Cursor cursor = db.query("names", new String[] {"_id"}, "kind = ? AND name = ?", args,
                null, null, null);
        try {
            if (cursor.moveToFirst()) {
                return cursor.getLong(0);
            }
        } finally {
            cursor.close();
        }
        ContentValues values = new ContentValues();
        values.put("kind", kind);
        values.put("name", name);
        return db.insert("names", null, values);
    }

    private static int match(Uri uri) {
        int match = MATCHER.match(uri);
        if (match == UriMatcher.NO_MATCH) {
            throw new IllegalArgumentException("Unknown URI " + uri);
        }
        return match;
    }

    /** The numbers in the URI path, in order: the values for the ? of TARGETS[match][2]. */
    private static List<String> pathIds(Uri uri) {
        List<String> ids = new ArrayList<String>();
        for (String segment : uri.getPathSegments()) {
            if (TextUtils.isDigitsOnly(segment)) {
                ids.add(segment);
            }
        }
        return ids;
    }

    private static String where(String condition, String selection) {
        if (TextUtils.isEmpty(selection)) {
            return condition;
        }
        return condition == null ? selection : condition + " AND (" + selection + ")";
    }

    private static String[] args(Uri uri, String[] selectionArgs) {
        List<String> args = pathIds(uri);
        if (selectionArgs != null) {
            args.addAll(Arrays.asList(selectionArgs));
        }
        return args.toArray(new String[args.size()]);
    }

    private static String writeTable(Uri uri, int match) {
        String table = TARGETS[match][1];
        if (table == null) {
            throw new UnsupportedOperationException("Read-only URI " + uri);
        }
        return table;
    }

    private void notifyChange(Uri uri) {
        getContext().getContentResolver().notifyChange(uri, null);
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs,
            String sortOrder) {
        String[] target = TARGETS[match(uri)];
        Cursor cursor = helper.getReadableDatabase().query(target[0], projection,
                where(target[2], selection), args(uri, selectionArgs), null, null, sortOrder);
        cursor.setNotificationUri(getContext().getContentResolver(), uri);
        return cursor;
    }

    @Override
    public Uri insert(Uri uri, ContentValues initialValues) {
        int match = match(uri);
        String table = writeTable(uri, match);
        SQLiteDatabase db = helper.getWritableDatabase();
        ContentValues values = initialValues == null ? new ContentValues() : new ContentValues(initialValues);
        long now = System.currentTimeMillis() / 1000;
        switch (match) {
            case AUDIO:
                values.put("media_type", 2);
                break;
            case IMAGES:
                values.put("media_type", 1);
                break;
            case FILES:
            case ALBUMART:
                break;
            case PLAYLISTS:
                if (!values.containsKey("date_added")) {
                    values.put("date_added", now);
                }
                values.put("date_modified", now);
                break;
            case PLAYLIST_MEMBERS: {
                String playlistId = pathIds(uri).get(0);
                values.put("playlist_id", playlistId);
                if (!values.containsKey("play_order")) {
                    values.put("play_order", DatabaseUtils.longForQuery(db,
                            "SELECT COALESCE(MAX(play_order), 0) + 1 FROM playlist_map WHERE playlist_id = ?",
                            new String[] {playlistId}));
                }
                break;
            }
            default:
                throw new UnsupportedOperationException("Cannot insert into " + uri);
        }
        // An albumart row replaces the one of the same album_id.
        long rowId = db.insertWithOnConflict(table, null, values, SQLiteDatabase.CONFLICT_REPLACE);
        if (rowId < 0) {
            return null;
        }
        Uri newUri = ContentUris.withAppendedId(uri, rowId);
        notifyChange(newUri);
        return newUri;
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        int match = match(uri);
        String table = writeTable(uri, match);
        int count;
        if (match == PLAYLIST_MEMBER_ID && "true".equals(uri.getQueryParameter("move"))) {
            // MediaStore.Audio.Playlists.Members.moveItem: members/<from>?move=true, play_order = to
            List<String> ids = pathIds(uri);
            count = moveMember(ids.get(0), Integer.parseInt(ids.get(1)), values.getAsInteger("play_order"));
        } else {
            count = helper.getWritableDatabase().update(table, values,
                    where(TARGETS[match][2], selection), args(uri, selectionArgs));
        }
        if (count > 0) {
            notifyChange(uri);
        }
        return count;
    }

    /**
     * Moves the member at position from (0-based, in play order) to position to, and numbers the
     * playlist's play_order 1..n again. Returns 1, or 0 when a position is out of range.
     */
    private int moveMember(String playlistId, int from, Integer to) {
        SQLiteDatabase db = helper.getWritableDatabase();
        List<String> rows = new ArrayList<String>();
        Cursor cursor = db.query("playlist_map", new String[] {"_id"}, "playlist_id = ?",
                new String[] {playlistId}, null, null, "play_order, _id");
        try {
            while (cursor.moveToNext()) {
                rows.add(cursor.getString(0));
            }
        } finally {
            cursor.close();
        }
        if (to == null || from < 0 || from >= rows.size() || to < 0 || to >= rows.size()) {
            return 0;
        }
        rows.add(to, rows.remove(from));
        db.beginTransaction();
        try {
            ContentValues values = new ContentValues();
            for (int i = 0; i < rows.size(); i++) {
                values.put("play_order", i + 1);
                db.update("playlist_map", values, "_id = ?", new String[] {rows.get(i)});
            }
            db.setTransactionSuccessful();
        } finally {
            db.endTransaction();
        }
        return 1;
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        int match = match(uri);
        int count = helper.getWritableDatabase().delete(writeTable(uri, match),
                where(TARGETS[match][2], selection), args(uri, selectionArgs));
        if (count > 0) {
            notifyChange(uri);
        }
        return count;
    }

    @Override
    public String getType(Uri uri) {
        int match = MATCHER.match(uri);
        if (match == ALBUMART_ID) {
            return "image/jpeg";
        }
        if (match == AUDIO_ID || match == IMAGE_ID || match == FILE_ID) {
            return column(uri, match, "mime_type");
        }
        return null;
    }

    /** One column of the row the item URI names, or null. */
    private String column(Uri uri, int match, String column) {
        Cursor cursor = helper.getReadableDatabase().query(TARGETS[match][0], new String[] {column},
                TARGETS[match][2], args(uri, null), null, null, null);
        try {
            return cursor.moveToFirst() ? cursor.getString(0) : null;
        } finally {
            cursor.close();
        }
    }

    /**
     * Opens the file of an audio, image or file row, or the art of an album: the file of its
     * albumart row if there is one, else the picture embedded in the first of its songs (in track
     * order) that has one.
     */
    @Override
    public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
        int match = MATCHER.match(uri);
        String path = null;
        if (match == ALBUMART_ID) {
            path = column(uri, match, "_data");
            if (path == null || !new File(path).exists()) {
                path = embeddedArt(pathIds(uri).get(0));
            }
        } else if (match == AUDIO_ID || match == IMAGE_ID || match == FILE_ID) {
            path = column(uri, match, "_data");
        }
        if (path == null || !new File(path).exists()) {
            throw new FileNotFoundException("No file for " + uri);
        }
        return ParcelFileDescriptor.open(new File(path), ParcelFileDescriptor.parseMode(mode));
    }

    /** Writes the album's embedded picture to the cache folder and returns its path, or null. */
    private String embeddedArt(String albumId) {
        Cursor cursor = helper.getReadableDatabase().query("audio", new String[] {"_data"},
                "album_id = ?", new String[] {albumId}, null, null, "track, _id");
        try {
            while (cursor.moveToNext()) {
                byte[] picture = null;
                try {
                    Tag tag = AudioFileIO.read(new File(cursor.getString(0))).getTag();
                    Artwork artwork = tag == null ? null : tag.getFirstArtwork();
                    picture = artwork == null ? null : artwork.getBinaryData();
                } catch (Exception e) {
                    // unreadable file: try the next song
                }
                if (picture != null && picture.length > 0) {
                    File out = new File(getContext().getCacheDir(), "albumart_" + albumId);
                    FileOutputStream stream = new FileOutputStream(out);
                    try {
                        stream.write(picture);
                    } finally {
                        stream.close();
                    }
                    return out.getPath();
                }
            }
        } catch (IOException e) {
            return null;
        } finally {
            cursor.close();
        }
        return null;
    }
}
