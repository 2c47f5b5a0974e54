/*
 * Builds a GET request from the configured base URL, a method and name-value pairs, reads the
 * whole body and parses it as JSON, returning null for every kind of failure. readImages then
 * turns a parsed answer's image list into a map keyed by ImageSize for RemoteAlbum and
 * RemoteArtist.
 */
package us.syvitro.remote;

import android.content.Context;
import android.net.Uri;
import android.preference.PreferenceManager;
import android.text.TextUtils;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.EnumMap;
import java.util.Locale;
import java.util.Map;

/**
 * Requests to the artwork-lookup web service. Its base URL is the "artwork_service_url" setting
 * in the default prefs; while that is empty no request is made.
 * <p>
 * A request is GET {@code <base>?method=<method>&artist=<artist>[&album=<album>]}, the values
 * URL-encoded as UTF-8. The methods are artist.search, artist.getinfo and album.getinfo. A hit
 * answers 200 with {@code {"name": "...", "image": [{"size": "large", "url": "..."}, ...]}};
 * any other answer is a miss.
 */
final class RemoteService {

    static final String KEY_SERVICE_URL = "artwork_service_url";

    private RemoteService() {
    }

    /**
     * Returns the answer, or null when no base URL is set, on a non-200 answer, or on an I/O or
     * JSON error. params holds name, value pairs.
     */
    static JSONObject request(final Context context, final String method, final String... params) {
        // The setting is read on every call, so a changed base URL applies from the next request.
        final String base = PreferenceManager.getDefaultSharedPreferences(context).getString(KEY_SERVICE_URL, "");
        if (TextUtils.isEmpty(base)) {
            return null;
        }
        final Uri.Builder builder = Uri.parse(base).buildUpon().appendQueryParameter("method", method);
        // Pairs are read two at a time; a trailing name with no value is dropped, so ("artist",
        // "X", "album") sends only artist=X.
        for (int i = 0; i + 1 < params.length; i += 2) {
            builder.appendQueryParameter(params[i], params[i + 1]);
        }
        HttpURLConnection connection = null;
        try {
            connection = (HttpURLConnection) new URL(builder.build().toString()).openConnection();
            // Anything but 200 is a miss; getResponseCode also opens the connection.
            if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                return null;
            }
            final InputStream in = connection.getInputStream();
            final ByteArrayOutputStream body = new ByteArrayOutputStream();
            final byte[] buffer = new byte[1024];
            int count;
            while ((count = in.read(buffer)) != -1) {
                body.write(buffer, 0, count);
            }
            in.close();
            // The body is decoded as UTF-8 before parsing; a body that is not a JSON object throws
            // JSONException, caught below.
            return new JSONObject(body.toString("UTF-8"));
        } catch (final IOException | JSONException ignored) {
            return null;
        } finally {
            // Runs on every path, including the early non-200 return, so each connection is
            // released.
            if (connection != null) {
                connection.disconnect();
            }
        }
    }

    /**
     * Reads the "image" list into a map by size. The first URL given for a size is kept; entries
     * without a URL are skipped.
     */
    static Map<ImageSize, String> readImages(final JSONObject json) {
        // EnumMap keeps entries in ImageSize order and takes only ImageSize keys.
        final Map<ImageSize, String> images = new EnumMap<>(ImageSize.class);
        final JSONArray list = json.optJSONArray("image");
        if (list == null) {
            return images;
        }
        for (int i = 0; i < list.length(); i++) {
            final JSONObject image = list.optJSONObject(i);
            if (image == null) {
                continue;
            }
            final String url = image.optString("url");
            if (TextUtils.isEmpty(url)) {
                continue;
            }
            ImageSize size;
            try {
                // For example "large" gives LARGE; "huge" or a missing size makes valueOf throw,
                // which maps to UNKNOWN.
                size = ImageSize.valueOf(image.optString("size").toUpperCase(Locale.US));
            } catch (final IllegalArgumentException e) {
                size = ImageSize.UNKNOWN;
            }
            // With two "large" entries the first URL stays; several unrecognised sizes also share
            // the one UNKNOWN slot.
            if (!images.containsKey(size)) {
                images.put(size, url);
            }
        }
        return images;
    }
}
