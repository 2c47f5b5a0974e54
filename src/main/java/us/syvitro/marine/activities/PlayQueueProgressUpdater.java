/*
 * Runnable that reads the playback position once and writes it to the activity's progress slider
 * and elapsed-time text. It does not repost itself, so any repeating is up to the code that
 * schedules it.
 */
package us.syvitro.marine.activities;

import us.syvitro.util.FormatUtils;
import us.syvitro.marine.utils.PlaybackController;

final class PlayQueueProgressUpdater implements Runnable {
    final PlayQueueActivity activity;

    PlayQueueProgressUpdater(PlayQueueActivity activity) {
        this.activity = activity;
    }

    @Override public final void run() {
        final int position = PlaybackController.getPosition();
        activity.progressSlider.setValue(position);
        activity.currentTxtDuration.setText(FormatUtils.formatDuration(position));
    }
}
