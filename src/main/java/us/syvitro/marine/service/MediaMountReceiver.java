/*
 * Updates the MusicService it was built with when external media is ejected or mounted. On eject
 * the service first prepares; storageAvailable stays true only when SystemUtils.isHoneycomb()
 * holds and external storage is emulated, and handleMediaEject runs only if the intent carries a
 * data path. On mount, cardId is refreshed before storage is marked available and
 * handleMediaMounted runs.
 */
package us.syvitro.marine.service;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Environment;

import us.syvitro.util.SystemUtils;

final class MediaMountReceiver extends BroadcastReceiver {
    final MusicService musicService;

    MediaMountReceiver(final MusicService musicService) {
        super();
        this.musicService = musicService;
    }

    @Override
    public void onReceive(final Context context, final Intent intent) {
        final String action = intent.getAction();
        if (action.equals(Intent.ACTION_MEDIA_EJECT)) {
            musicService.prepareForEject();
            if (SystemUtils.isHoneycomb() && Environment.isExternalStorageEmulated()) {
                musicService.storageAvailable = true;
            } else {
                musicService.storageAvailable = false;
            }

            if (intent.getData() != null && intent.getData().getPath() != null) {
                MusicService.handleMediaEject(musicService);
            }
        } else if (action.equals(Intent.ACTION_MEDIA_MOUNTED)) {
            musicService.cardId = musicService.getCardId();
            musicService.storageAvailable = true;
            MusicService.handleMediaMounted(musicService);
        }
    }
}
