/*
 * Handles clicks in a queue item's popup menu. Menu item ids are string resource ids, and the song
 * and queue position are fixed when the listener is built. Album, artist, delete, remove, share
 * and add-to-playlist go to the activity or to PlaylistDialogs; Play jumps the controller to the
 * stored position.
 */
package us.syvitro.marine.activities;

import android.support.v7.widget.PopupMenu;
import android.view.MenuItem;

import com.musicplayers.musicplayers.R;

import us.syvitro.marine.utils.PlaybackController;
import us.syvitro.marine.utils.PlaylistDialogs;
import us.syvitro.model.Song;

/**
 * Handles the popup menu of a play queue item
 */
final class PlayQueueItemMenuListener implements PopupMenu.OnMenuItemClickListener {
    /**
     * This is the queue position at the time the menu was built; Play and Remove use it.
     */
    final int position;
    /**
     * The song the menu was opened for, used by every option except Remove and Play.
     */
    final Song song;
    final PlayQueueActivity activity;

    PlayQueueItemMenuListener(PlayQueueActivity activity, Song song, int position) {
        this.activity = activity;
        this.song = song;
        this.position = position;
    }

    @Override public final boolean onMenuItemClick(MenuItem menuItem) {
        switch (menuItem.getItemId()) {
            case R.string.go_album:
                activity.goToAlbum(song);
                break;

            case R.string.go_artist:
                activity.goToArtist(song);
                break;

            case R.string.delete:
                activity.confirmDeleteSong(song);
                break;

            case R.string.remove:
                activity.removeQueueItem(position);
                break;

            case R.string.share:
                activity.shareSong(song);
                break;

            case R.string.play:
                PlaybackController.setQueuePosition(position);
                break;

            case R.string.add_to_playlist:
                // The playlist dialog receives only the song's id.
                PlaylistDialogs.showAddDialog(activity, song.getId());
                break;
        }
        // Returns false for every item, including those handled above.
        return false;
    }
}
