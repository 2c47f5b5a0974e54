/*
 * Wraps the cover image URLs of one album: getInfo sends an album.getinfo request through
 * RemoteService and, on a hit, keeps the size-to-URL map read from the answer, which getImageUrl
 * then looks up.
 */
package us.syvitro.remote;

import android.content.Context;
import android.text.TextUtils;

import org.json.JSONObject;

import java.util.Map;

/**
 * An album as the artwork service knows it: its cover images.
 */
public final class RemoteAlbum implements ImageHolder {

    private final Map<ImageSize, String> images;

    private RemoteAlbum(final Map<ImageSize, String> images) {
        this.images = images;
    }

    /**
     * Asks the service for albumName by artistName. Returns null on a miss or an error.
     */
    public static RemoteAlbum getInfo(final Context context, final String artistName, final String albumName) {
        final JSONObject json = RemoteService.request(context, "album.getinfo", "artist", artistName, "album", albumName);
        // An answer without a name counts as a miss, the same as no answer at all.
        if (json == null || TextUtils.isEmpty(json.optString("name"))) {
            return null;
        }
        return new RemoteAlbum(RemoteService.readImages(json));
    }

    @Override
    public String getImageUrl(final ImageSize size) {
        return images.get(size);
    }
}
