/*
 * Turns queue-adapter events into PlayQueueActivity calls. Remove and swipe map to the activity's
 * primary and secondary queue actions, and a click plays the item. A move is applied to the queue
 * adapter, the playback queue and the album art pager in turn; the pager then shows the position
 * returned by the controller and the track count is refreshed.
 */
package us.syvitro.marine.activities;

import android.view.View;

import us.syvitro.marine.adapter.AlbumArtPagerAdapter;
import us.syvitro.marine.adapter.QueueAdapter;
import us.syvitro.marine.utils.PlaybackController;
import us.syvitro.model.Song;

/**
 * Forwards play queue item actions to the activity
 */
final class PlayQueueItemListener implements QueueAdapter.QueueActionListener {
    final PlayQueueActivity activity;

    PlayQueueItemListener(PlayQueueActivity activity) {
        this.activity = activity;
    }

    @Override public final void onRemoveItem(final int position) {
        activity.applyPrimaryQueueAction(position);
    }

    @Override
    public final void onItemSwipe(final int position) {
        activity.applySecondaryQueueAction(position);
    }

    @Override
    public final void onItemClick(final View anchor) {
        activity.playQueueItem(anchor);
    }

    @Override public final void onItemMove(final Song wantedSong,
                                           final int itemPosition, final int curPosition) {
        activity.queueAdapter.moveItem(wantedSong, itemPosition, curPosition);
        // The controller returns the position to show after the move. It is used below rather than
        // curPosition.
        final int newPosition = PlaybackController.moveQueueItem(itemPosition, curPosition);
        ((AlbumArtPagerAdapter) activity.songPager.getAdapter()).moveItem(
                itemPosition, curPosition);
        activity.showPagerPage(newPosition);
        activity.updateTrackCount();
    }
}
