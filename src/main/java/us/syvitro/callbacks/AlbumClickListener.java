/*
 * Hands the owner the tapped view and the album it belongs to.
 */
package us.syvitro.callbacks;

import android.view.View;

import us.syvitro.model.TrackInfo;

/**
 * The menu button of an album item.
 */
public interface AlbumClickListener {
    void onTrackClick(View view, TrackInfo album);
}
