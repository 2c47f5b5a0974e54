/*
 * Passes the play queue list's scroll state on to its adapter, pausing image loading while the
 * list moves and resuming it once the list is idle.
 */
package us.syvitro.marine.activities;

import us.syvitro.gesture.ScrollStateListener;

/**
 * Pauses and resumes image loading of the play queue while its list scrolls
 */
final class QueueScrollListener extends ScrollStateListener {
    /**
     * The queue adapter may still be null, so each callback checks it first.
     */
    final PlayQueueActivity activity;

    QueueScrollListener(PlayQueueActivity activity) {
        this.activity = activity;
    }

    /**
     * Reads activity.queueAdapter on every call, so an adapter set after construction is picked
     * up.
     */
    @Override public final void onScrollIdle() {
        if (activity.queueAdapter != null) {
            activity.queueAdapter.resumeImageLoading();
        }
    }

    @Override public final void onScrollActive() {
        if (activity.queueAdapter != null) {
            activity.queueAdapter.pauseImageLoading();
        }
    }
}
