/*
 * Builds album-art bitmaps for songs, albums, artists, genres, playlists and videos.
 * loadCustomBitmap splits a semicolon-separated "custom:" key and dispatches on its type number.
 * Each case reads media-store albumart URIs, embedded file pictures or video thumbnails. For a
 * list of songs or albums, up to four covers are tiled into a 2×2 collage by composeHorizontal and
 * then composeVertical. Load failures in loadBitmapFromUri and loadEmbeddedArt are caught and turn
 * into null or a fallback bitmap.
 */
package us.syvitro.util;

import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.media.MediaMetadataRetriever;
import android.media.ThumbnailUtils;
import android.net.Uri;
import android.provider.MediaStore;
import android.util.DisplayMetrics;
import android.util.Log;

import java.io.IOException;
import java.io.InputStream;
import java.util.List;

import us.syvitro.model.Song;
import us.syvitro.model.TrackInfo;

public final class AlbumArtLoader {
    /**
     * Created lazily by getInstance. Every method is static, so the instance only serves as the
     * target of the calls in loadCustomBitmap.
     */
    private static AlbumArtLoader instance;
    /**
     * Shared array that getPlaceholderColors refills and returns on each call.
     */
    public static final int[] placeholderColors = new int[4];

    public static AlbumArtLoader getInstance() {
        if (instance == null)
            instance = new AlbumArtLoader();
        return instance;
    }

    private static int parseIntSafe(String value) {
        int data = 0;

        try {
            // A null value maps to 2, which in loadCustomBitmap selects the plain-URI case. An
            // unparseable value maps to 0, which matches no case and yields null.
            if (value == null)
                data = 2;
            else
                data = Integer.parseInt(value);
        } catch (NumberFormatException e) {
            data = 0;
        }
        return data;
    }

    private static long parseLongSafe(String value) {
        long data = 0;
        // Null or unparseable input gives 0.
        if (value != null) {
            try {
                data = Long.parseLong(value);
            } catch (NumberFormatException e) {
                data = 0;
            }
        }
        return data;
    }

    public static Bitmap loadCustomBitmap(Context context, String imagePath) {
        Bitmap bitmap = null;
        // imagePath must not be null, and a path without the "custom:" prefix yields null.
        // Splitting "custom:;3;42;Name" gives ["custom:", "3", "42", "Name"]: field 1 is the type
        // and field 2 its argument, here artist id 42.
        if (imagePath.startsWith("custom:")) {
            final String[] data = imagePath.split(";");
            // Collage tiles are 150 dp square, which is 300 px on a 320 dpi screen.
            final int tileSize = (int) AlbumArtLoader.getInstance().dpToPx(150, context);
            int type = parseIntSafe(data[1]);
            switch (type) {
                case 1:
                    // A key with more than five fields holds an album id in field 2 and a file
                    // path in field 5 for embedded art. A shorter key treats field 2 as a URI.
                    if (data.length > 5)
                        bitmap = AlbumArtLoader.getInstance().loadEmbeddedArt(context, parseLongSafe(data[2]), data[5]);
                    else
                        bitmap = AlbumArtLoader.getInstance().loadBitmapFromUri(context, data[2]);
                    break;
                case 2:
                    bitmap = AlbumArtLoader.getInstance().loadBitmapFromUri(context, data[2]);
                    break;

                case 3:
                    if (data.length > 2)
                        bitmap = AlbumArtLoader.getInstance().loadArtistArt(parseLongSafe(data[2]), context, tileSize, tileSize);
                    break;
                case 4:
                    if (data.length > 2)
                        bitmap = AlbumArtLoader.getInstance().loadBitmapForIds(parseLongSafe(data[2]), -1, context, tileSize, tileSize);
                    break;
                case 5:
                    if (data.length > 2)
                        bitmap = AlbumArtLoader.getInstance().loadBitmapForIds(-1, parseLongSafe(data[2]), context, tileSize, tileSize);
                    break;
                case 6:
                    String query = data[2];
                    if (query != null)
                        bitmap = AlbumArtLoader.getInstance().composeCollage(MusicQuery.getSongsMatching(context, query), context, tileSize, tileSize);
                    break;
                case 7:
                    // Tries the larger MINI_KIND thumbnail first and falls back to MICRO_KIND only
                    // when that returns null.
                    bitmap = ThumbnailUtils.createVideoThumbnail(data[2], MediaStore.Video.Thumbnails.MINI_KIND);
                    if (bitmap == null)
                        bitmap = ThumbnailUtils.createVideoThumbnail(data[2], MediaStore.Video.Thumbnails.MICRO_KIND);
                    break;
            }
        }
        return bitmap;
    }

    /**
     * A positive genreId selects getSongsByGenre; otherwise playlistId goes to getSongsForPlaylist.
     */
    public static Bitmap loadBitmapForIds(long genreId, long playlistId, Context context, int width, int height) {
        // Callers pass -1 for the unused id. A genre key whose id parses to 0 therefore goes to
        // getSongsForPlaylist with playlist -1.
        List<Song> songs = genreId > 0 ? MusicQuery.getSongsByGenre(context, genreId) : MusicQuery.getSongsForPlaylist(context, playlistId);
        return composeCollage(songs, context, width, height);
    }

    /**
     * A null list gives null, and a single song gives its cover directly. For more songs, up to
     * four covers are loaded, skipping songs without art and any song whose getAlbumId equals the
     * previous one tried.
     */
    private static Bitmap composeCollage(List<Song> list, Context context, int width, int height) {
        Bitmap bitmap = null;
        if (list == null)
            bitmap = null;
        else {
            // Starting at -1 lets the first song's album be tried.
            Long t = -1L;
            int count = list.size();
            if (count > 1) {

                Bitmap[] images;

                // Holds at most four covers, one per quadrant.
                if (count < 4)
                    images = new Bitmap[count];
                else
                    images = new Bitmap[4];

                int c = 0;
                for (Song info : list) {
                    // c counts only covers that loaded, so songs without art use no slot. Once c
                    // reaches 4, the rest of the list is walked but ignored.
                    if (c < 4 && t != info.getAlbumId()) {
                        t = info.getAlbumId();
                        Bitmap bmp = loadAlbumArt(context, t);
                        if (bmp != null) {
                            images[c] = bmp;
                            c++;
                        }
                    }
                }

                // With three covers the first fills the fourth quadrant again, and with two the
                // top row repeats below. If no cover loaded, c is 0 and bitmap stays null. A lone
                // cover is returned at its own size, not scaled.
                switch (c) {
                    case 4:
                        bitmap = composeVertical((composeHorizontal(images[0], images[1], width, height)),
                                (composeHorizontal(images[2], images[3], width, height)), width, height);
                        break;

                    case 3:
                        bitmap = composeVertical((composeHorizontal(images[0], images[1], width, height)),
                                (composeHorizontal(images[2], images[0], width, height)), width, height);
                        break;

                    case 2:
                        bitmap = composeVertical((composeHorizontal(images[0], images[1], width, height)),
                                (composeHorizontal(images[0], images[1], width, height)), width, height);
                        break;
                    case 1:
                        bitmap = images[0];
                        break;
                }

            } else if (list.size() > 0)
                bitmap = loadAlbumArt(context, list.get(0).getAlbumId());

        }
        return bitmap;
    }

    public static Bitmap loadAlbumArt(Context context, Long id) {
        return loadBitmapFromUri(context, ContentUris.withAppendedId(Uri.parse("content://media/external/audio/albumart"), id).toString());
    }

    /**
     * RGB_565 uses 2 bytes per pixel instead of 4 and drops alpha. A null uri, any exception or an
     * OutOfMemoryError yields null instead of propagating, and the stream is closed.
     */
    private static Bitmap loadBitmapFromUri(Context context, String uri) {
        Bitmap bmp = null;
        if (uri != null) {
            final Uri aUri = Uri.parse(uri);
            Log.e("tag", aUri.toString());
            ContentResolver res = context.getContentResolver();
            InputStream in = null;
            try {
                BitmapFactory.Options options = new BitmapFactory.Options();
                options.inDither = false;
                options.inPreferredConfig = Bitmap.Config.RGB_565;
                options.inPreferQualityOverSpeed = false;
                in = res.openInputStream(aUri);
                if (in != null) {
                    bmp = BitmapFactory.decodeStream(in, null, options);
                    in.close();
                }
            } catch (final Exception | OutOfMemoryError e) {
                e.printStackTrace();
                if (in != null) {
                    try {
                        in.close();
                    } catch (IOException ignored) {
                    }
                }
            }
        }
        return bmp;
    }

    public static Bitmap loadArtistArt(long artistId, Context context, int width, int height) {
        Log.e("urlrec", String.valueOf(artistId));
        List<TrackInfo> albums = MusicQuery.getAlbumsByArtist(context, artistId, null);
        Bitmap bitmap = null;

        if (albums != null) {
            int count = albums.size();
            if (count > 1) {
                Bitmap[] images;
                if (count < 4)
                    images = new Bitmap[count];
                else
                    images = new Bitmap[4];

                int c = 0;
                // Unlike composeCollage, there is no check against the previous id: each album's
                // getId is tried in order until four covers load.
                for (TrackInfo info : albums) {
                    if (c < 4) {
                        Bitmap bmp = loadAlbumArt(context, info.getId());
                        if (bmp != null) {
                            images[c] = bmp;
                            c++;
                        }
                    }
                }

                // Same layout as in composeCollage, including null when no album had art.
                switch (c) {
                    case 4:
                        bitmap = composeVertical((composeHorizontal(images[0], images[1], width, height)),
                                (composeHorizontal(images[2], images[3], width, height)), width, height);
                        break;

                    case 3:
                        bitmap = composeVertical((composeHorizontal(images[0], images[1], width, height)),
                                (composeHorizontal(images[2], images[0], width, height)), width, height);
                        break;

                    case 2:
                        bitmap = composeVertical((composeHorizontal(images[0], images[1], width, height)),
                                (composeHorizontal(images[0], images[1], width, height)), width, height);
                        break;
                    case 1:
                        bitmap = images[0];
                        break;
                }

            } else if (albums.size() > 0)
                bitmap = loadAlbumArt(context, albums.get(0).getId());

        }

        return bitmap;
    }

    public static float dpToPx(float dp, Context context) {
        Resources resources = context.getResources();
        DisplayMetrics metrics = resources.getDisplayMetrics();
        // 160 dpi is the baseline, so 150 dp at 480 dpi gives 150 × 3 = 450 px.
        float px = dp * (metrics.densityDpi / 160f);
        return px;
    }

    /**
     * a and b come from composeHorizontal and hold art only in their top halves. a covers the
     * canvas, then b is drawn at y = height / 2, so its top row fills the lower half and its blank
     * half falls off. For 300×300 this yields four 150×150 tiles.
     */
    private static Bitmap composeVertical(Bitmap a, Bitmap b, int width, int height) {
        Bitmap result = Bitmap.createBitmap(width, height, Bitmap.Config.RGB_565);
        Canvas canvas = new Canvas(result);
        canvas.drawBitmap(a, 0f, 0f, null);
        canvas.drawBitmap(b, 0f, (height / 2), null);
        return result;
    }

    private static Bitmap composeHorizontal(Bitmap a, Bitmap b, int width, int height) {
        // Each image is stretched without filtering to a quarter-size tile, e.g. 150×150 for a
        // 300×300 target. The tiles are placed side by side in the top half, and the bottom half
        // is left unpainted.
        Bitmap pa = Bitmap.createScaledBitmap(a, (width / 2), (height / 2), false);
        Bitmap pb = Bitmap.createScaledBitmap(b, (width / 2), (height / 2), false);

        Bitmap result = Bitmap.createBitmap(width, height, Bitmap.Config.RGB_565);

        Canvas canvas = new Canvas(result);
        canvas.drawBitmap(pa, 0f, 0f, null);
        canvas.drawBitmap(pb, (width / 2), 0f, null);
        return result;
    }

    public static int[] getPlaceholderColors() {
        // Rewrites all four entries on every call, so any change a caller made to the shared array
        // is reset.
        placeholderColors[0] = Color.parseColor("#99ffffff");
        placeholderColors[1] = Color.parseColor("#ffe0e0e0");
        placeholderColors[2] = Color.parseColor("#99000000");
        placeholderColors[3] = Color.parseColor("#ff212121");
        return placeholderColors;
    }

    public static Bitmap loadEmbeddedArt(Context context, long id, String file) {
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            // A null or empty path skips the retriever and loads the media-store art for id.
            if (file == null || file.equalsIgnoreCase(""))
                return loadAlbumArt(context, id);
            retriever.setDataSource(file);
            byte[] artBytes = retriever.getEmbeddedPicture();
            // Returning here still runs the finally block, so the retriever is released on every
            // path.
            if (artBytes != null)
                return BitmapFactory.decodeByteArray(artBytes, 0, artBytes.length);
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            try {
                retriever.release();
            } catch (IOException ignored) {
            }
        }
        // Reached when the file has no embedded picture or reading it threw.
        return loadAlbumArt(context, id);
    }

}
