/*
 * Stores equalizer presets in a SQLite table called presets. Each row holds a name, one integer
 * column per band and a bass column. onCreate builds the table once, at database version 1. query
 * reads the rows back, and insertPreset writes one row, with BANDS linking each band index to its
 * column.
 */
package us.syvitro.marine.audio;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

/**
 * The equalizer presets: a name, the seven band levels (0 to 31, 16 for 0 dB) and the bass boost
 * strength.
 */
public final class EqualizerStore extends SQLiteOpenHelper {
    /**
     * Index i is the column name for band i. The CREATE TABLE statement and insertPreset's loop
     * both rely on this order and on there being exactly seven bands.
     */
    public static final String[] BANDS = {"band0", "band1", "band2", "band3", "band4", "band5", "band6"};

    public EqualizerStore(Context context) {
        super(context.getApplicationContext(), "equalizer.db", null, 1);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        db.execSQL("CREATE TABLE presets (_id INTEGER PRIMARY KEY AUTOINCREMENT, name TEXT NOT NULL,"
                + " band0 INTEGER, band1 INTEGER, band2 INTEGER, band3 INTEGER, band4 INTEGER,"
                + " band5 INTEGER, band6 INTEGER, bass INTEGER)");
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
    }

    /**
     * Every preset in the order it was added.
     */
    public Cursor query() {
        // A null column list returns every column, and ordering by the autoincrement _id gives
        // insertion order. The caller owns the returned Cursor and has to close it.
        return getReadableDatabase().query("presets", null, null, null, null, null, "_id");
    }

    public long insertPreset(String name, int b0, int b1, int b2, int b3, int b4, int b5, int b6, short bass) {
        // Putting the seven levels in an array lets the loop pair level i with the column name
        // BANDS[i].
        final int[] levels = {b0, b1, b2, b3, b4, b5, b6};
        final ContentValues values = new ContentValues(9);
        values.put("name", name);
        for (int i = 0; i < levels.length; i++) {
            values.put(BANDS[i], levels[i]);
        }
        values.put("bass", bass);
        // SQLiteDatabase.insert returns the new row's _id, or -1 when the row is rejected, for
        // example a null name against the NOT NULL column.
        return getWritableDatabase().insert("presets", null, values);
    }
}
