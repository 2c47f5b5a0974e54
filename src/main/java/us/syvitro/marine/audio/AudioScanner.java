/*
 * Loads every song through MusicQuery.getAllSongs and returns the result cast to whatever type the
 * caller assigns it to. The private constructor leaves only the static method.
 */
package us.syvitro.marine.audio;

import android.content.Context;

import us.syvitro.util.MusicQuery;

/**
 * Reads the whole song library once at start-up, off the main thread, so later list loads find
 * the media store warm.
 */
public final class AudioScanner {

    private AudioScanner() {
    }

    /**
     * The library's songs, as a {@code List<Song>}; the caller's type decides what it is held as.
     */
    @SuppressWarnings("unchecked")
    public static <T> T scanAll(Context context) {
        return (T) MusicQuery.getAllSongs(context);
    }
}
