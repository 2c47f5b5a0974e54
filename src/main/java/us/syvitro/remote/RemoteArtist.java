/*
 * Wraps one artist's name and image URLs as the service returns them. search and getInfo differ
 * only in the method they request; both hand the answer to fromJson, which keeps the answer's name
 * and its size-to-URL map.
 */
package us.syvitro.remote;

import android.content.Context;
import android.text.TextUtils;

import org.json.JSONObject;

import java.util.Map;

/**
 * An artist as the artwork service knows it: its name there and its images.
 */
public final class RemoteArtist implements ImageHolder {

    private final String name;

    private final Map<ImageSize, String> images;

    private RemoteArtist(final String name, final Map<ImageSize, String> images) {
        this.name = name;
        this.images = images;
    }

    /**
     * Asks the service for the artist that best matches artistName. Returns null on a miss or an
     * error.
     */
    public static RemoteArtist search(final Context context, final String artistName) {
        return fromJson(RemoteService.request(context, "artist.search", "artist", artistName));
    }

    /**
     * Asks the service for the artist named artistName. Returns null on a miss or an error.
     */
    public static RemoteArtist getInfo(final Context context, final String artistName) {
        return fromJson(RemoteService.request(context, "artist.getinfo", "artist", artistName));
    }

    private static RemoteArtist fromJson(final JSONObject json) {
        // A null answer covers no base URL, a failed request and a non-200 reply; an empty name is
        // treated the same way.
        if (json == null || TextUtils.isEmpty(json.optString("name"))) {
            return null;
        }
        return new RemoteArtist(json.optString("name"), RemoteService.readImages(json));
    }

    /**
     * The name as the service spells it.
     */
    public String getName() {
        return name;
    }

    @Override
    public String getImageUrl(final ImageSize size) {
        // Null for any size the answer listed no URL for.
        return images.get(size);
    }
}
