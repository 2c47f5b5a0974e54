/*
 * Passes seek requests from a RemoteControlClient to MusicService.seek, narrowing the millisecond
 * position from long to int.
 */
package us.syvitro.marine.service;

import android.media.RemoteControlClient;

final class PlaybackPositionUpdater implements RemoteControlClient.OnPlaybackPositionUpdateListener {
    final MusicService musicService;

    PlaybackPositionUpdater(final MusicService inMusicService) {
        musicService = inMusicService;
    }

    @Override
    public void onPlaybackPositionUpdate(final long newPositionMs) {
        this.musicService.seek((int) newPositionMs);
    }
}
