/*
 * Lets a playlist adapter report a row tap by position alone, or a menu tap with its anchor view
 * and its entry.
 */
package us.syvitro.listeners;

import android.view.View;

import us.syvitro.model.PlaylistEntry;

/**
 * Taps on a playlist row: its menu button and the row.
 */
public interface PlaylistRowListener {
    void showPlaylistMenu(View view, PlaylistEntry playlist, int position);

    void openPlaylist(int position);
}
