/*
 * Passes the tapped view and the genre, as a NamedPosition, to the owner.
 */
package us.syvitro.callbacks;

import android.view.View;

import us.syvitro.model.NamedPosition;

/**
 * A tap on a genre item.
 */
public interface PlaylistClickListener {
    void onPlaylistClick(View view, NamedPosition genre);
}
