/*
 * Positions are adapter positions, so a screen with a header row subtracts one before it indexes
 * its songs.
 */
package us.syvitro.listeners;

import android.view.View;

import us.syvitro.model.Song;

/**
 * Taps on a song row: the row, a long press (true when it was handled) and the row's menu button.
 */
public interface DataListener {
    void onItemClick(View view, int position);

    boolean onItemLongClick(int position);

    void onOptionClick(View view, Song song, int position);
}
