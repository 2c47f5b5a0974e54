/*
 * Hands the owner the tapped view and the artist it shows.
 */
package us.syvitro.callbacks;

import android.view.View;

import us.syvitro.model.ArtistInfo;

public interface ArtistClickListener {
    void onArtistClick(View view, ArtistInfo artist);
}
