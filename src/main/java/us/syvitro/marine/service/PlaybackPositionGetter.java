/*
 * Lets a RemoteControlClient read the playback position by asking the MusicService given at
 * construction for position().
 */
package us.syvitro.marine.service;

import android.media.RemoteControlClient;

final class PlaybackPositionGetter implements RemoteControlClient.OnGetPlaybackPositionListener {
    final MusicService musicService;

    PlaybackPositionGetter(final MusicService inMusicService) {
        musicService = inMusicService;
    }

    @Override
    public long onGetPlaybackPosition() {
        return this.musicService.position();
    }
}
