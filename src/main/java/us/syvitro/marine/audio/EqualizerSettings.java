/*
 * Stores nine equalizer levels in a private preferences file under the keys "level0" to "level8",
 * through one instance per process built from the application context. getLevels reads all nine on
 * every call, and setLevel writes one of them.
 */
package us.syvitro.marine.audio;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * The stored equalizer levels. Indexes 0 to 6 are the seven band levels, 0 to 31 with 16 for
 * 0 dB; index 7 is unused; index 8 is the bass boost strength, 0 to 1000.
 */
public final class EqualizerSettings {
    private static final int FLAT = 16;
    private static EqualizerSettings instance;

    private final SharedPreferences preferences;

    private EqualizerSettings(Context context) {
        preferences = context.getApplicationContext().getSharedPreferences("equalizer_levels", Context.MODE_PRIVATE);
    }

    public static synchronized EqualizerSettings getInstance(Context context) {
        if (instance == null)
            instance = new EqualizerSettings(context);
        return instance;
    }

    /**
     * A fresh copy: band levels default to flat and the bass strength to 0.
     */
    public int[] getLevels() {
        final int[] levels = new int[9];
        for (int i = 0; i < levels.length; i++) {
            levels[i] = preferences.getInt("level" + i, i < 7 ? FLAT : 0);
        }
        return levels;
    }

    public void setLevel(int index, int value) {
        // apply writes to disk in the background, but a getLevels call right after it already sees
        // the new value.
        preferences.edit().putInt("level" + index, value).apply();
    }
}
