/*
 * Turns "custom" scheme URIs into bitmaps for Picasso from two sources. One is
 * AlbumArtLoader.loadCustomBitmap. The other is a remote path that finds an image URL through
 * RemoteArtist and RemoteAlbum, downloads it to a temp cache file, decodes it downsampled and then
 * deletes the file. The "prefer_online" setting picks which source runs first, and the other runs
 * only if the first returns null.
 */
package us.syvitro.artwork;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.text.TextUtils;
import android.util.Log;

import com.squareup.picasso.Picasso;
import com.squareup.picasso.Request;
import com.squareup.picasso.RequestHandler;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

import us.syvitro.cache.CacheUtils;
import us.syvitro.remote.ImageHolder;
import us.syvitro.remote.ImageSize;
import us.syvitro.remote.RemoteAlbum;
import us.syvitro.remote.RemoteArtist;
import us.syvitro.util.AlbumArtLoader;
import us.syvitro.util.AppSettings;
import us.syvitro.util.SystemUtils;

public final class ArtworkRequestHandler extends RequestHandler {

	private Context context;

	/**
	 * Constructor
	 *
	 * @param context context from which to access storage related resources
	 */
	public ArtworkRequestHandler(final Context context) {
		this.context = context;
	}

	@Override
	public boolean canHandleRequest(final Request data) {
		return "custom".equals(data.uri.getScheme());
	}

	@Override
	public Result load(final Request request, int networkPolicy) throws IOException {
		// The full URI text, scheme included, is the key both sources get. After splitting on ";",
		// field 1 is the type and fields 3 and 4 are the names.
		final String path = request.uri.toString();
        Log.e("path", request.uri.toString());
		Bitmap bitmap;
		// This setting is off by default, so local art is tried first and the network is the
		// fallback.
		if (AppSettings.getInstance(context).getBoolean2("prefer_online", false)) {
			bitmap = loadDownloadedArtwork(path);
			if (bitmap == null) {
				AlbumArtLoader.getInstance();
				bitmap = AlbumArtLoader.loadCustomBitmap(context, path);
			}
		} else {
			AlbumArtLoader.getInstance();
			bitmap = AlbumArtLoader.loadCustomBitmap(context, path);
			if (bitmap == null) {
				bitmap = loadDownloadedArtwork(path);
			}
		}
		// Reported as MEMORY whichever path supplied the bitmap; it is null if both came up empty.
		return new Result(bitmap, Picasso.LoadedFrom.MEMORY);
	}

	private Bitmap loadDownloadedArtwork(final String path) {
		// Checked first, so no lookup or download starts when networking is not allowed.
		if (!SystemUtils.isNetworkAllowed(context)) {
			return null;
		}
		Bitmap bitmap = null;
		File file;
		final String[] parameters = path.split(";");
		// A non-numeric type parses to 0 and matches no case, so null is returned. Types 1 and 2
		// read fields up to index 4, and type 3 reads up to index 3.
		int type = parseIndex(parameters[1]);
		String url = null;
		switch (type) {
			case 1: {
				// Type 1 keys name an artist and an album as type 2 keys do, so they look up album art.
				url = findRemoteArtworkUrl(parameters[3], parameters[4], 2);
				break;
			}
			case 2: {
				url = findRemoteArtworkUrl(parameters[3], parameters[4], parseIndex(parameters[1]));
				break;
			}
			case 3: {
				// Passing no album with type 3 asks for an artist image instead.
				url = findRemoteArtworkUrl(parameters[3], null, parseIndex(parameters[1]));
				break;
			}
		}
		if (url != null) {
			Log.e("url", url);

			if (url != null && (file = downloadToCache(context, url)) != null) {
				final String filePath = file.toString();
				final BitmapFactory.Options options = new BitmapFactory.Options();
				// A bounds-only decode fills outWidth and outHeight without allocating pixels,
				// which calculateInSampleSize needs before the real decode.
				options.inJustDecodeBounds = true;
				// Calculate inSampleSize
				BitmapFactory.decodeFile(filePath, options);

				options.inSampleSize = calculateInSampleSize(options);

				// Decode bitmap with inSampleSize set
				options.inJustDecodeBounds = false;
				bitmap = BitmapFactory.decodeFile(filePath, options);
				// The decoded bitmap no longer needs the file, so deleting it keeps the cache
				// folder from filling up.
				file.delete();
				return bitmap;
			}
			return bitmap;
		}
		return null;
	}

	/**
	 * Null maps to 2, a number such as "3" maps to 3, and text like "x" maps to 0.
	 */
	private static int parseIndex(final String s) {
		int result = 0;
		try {
			result = (s != null ? Integer.parseInt(s) : 2);
		} catch (NumberFormatException e) {
			return 0;
		}
		return result;
	}

	/**
	 * Downloads into a temp file in the "http" cache folder. A non-200 response or an IOException
	 * deletes the temp file and returns null.
	 */
	private static File downloadToCache(final Context context, final String url) {
		final File folder = CacheUtils.getCacheDir(context, "http");
		if (!folder.exists()) {
			folder.mkdir();
		}
		HttpURLConnection connection = null;
		File temp = null;
		InputStream in;
		BufferedOutputStream sink = null;
		try {
			temp = File.createTempFile("bitmap", null, folder);
			connection = (HttpURLConnection) new URL(url).openConnection();
			if (connection.getResponseCode() == HttpURLConnection.HTTP_OK) {
				in = new BufferedInputStream(connection.getInputStream(), 1024);
				sink = new BufferedOutputStream(new FileOutputStream(temp), 1024);
				int oneByte;
				// Copies byte by byte; the 1024-byte buffers keep each single read and write from
				// going straight to the network or disk.
				while ((oneByte = in.read()) != -1) {
					sink.write(oneByte);
				}
			} else {
				temp.delete();
				return null;
			}
		} catch (final IOException ignored) {
			if (temp != null) {
				temp.delete();
			}
			temp = null;
		} finally {
			if (connection != null) {
				connection.disconnect();
			}
			// Closing the sink flushes its buffer into the file before temp is returned for
			// decoding.
			if (sink != null) {
				try {
					sink.close();
				} catch (final IOException ignored) {
				}
			}
		}
		return temp;
	}

	/**
	 * Returns the first non-null URL, going from largest to smallest size. With no EXTRALARGE but
	 * a LARGE URL, LARGE wins, and if every size is null the result is null.
	 */
	private static String pickImageUrl(final ImageHolder info) {
		String url = null;
		ImageSize[] sizes = new ImageSize[] {
				ImageSize.EXTRALARGE,
				ImageSize.LARGE,
				ImageSize.MEDIUM,
				ImageSize.SMALL,
				ImageSize.UNKNOWN
		};
		for (ImageSize size : sizes) {
			url = info.getImageUrl(size);
			if (url != null) {
				return url;
			}
		}
		return null;
	}

	/**
	 * Type 2 searches for the artist, then requests the album under the name that search returned.
	 * Type 3 fetches the artist directly. Each needs non-empty names and its download setting on
	 * (default true); other types or a failed step give null.
	 */
	private String findRemoteArtworkUrl(String artistName, String albumName, int type) {
		switch (type) {
			case 2: {
				if (!TextUtils.isEmpty(artistName) && !TextUtils.isEmpty(albumName) && AppSettings.getInstance(context).getBoolean2("download_missing_artwork", true)) {
					RemoteArtist artistInfo = RemoteArtist.search(context, artistName);
					if (artistInfo != null) {
						RemoteAlbum albumInfo = RemoteAlbum.getInfo(context, artistInfo.getName(), albumName);
						if (albumInfo != null) {
							String url = pickImageUrl(albumInfo);
							if (url != null) {
								return url;
							}
						}
					}
				}
				break;
			}
			case 3: {
				if (!TextUtils.isEmpty(artistName) && AppSettings.getInstance(context).getBoolean2("download_missing_artist_images", true)) {
					RemoteArtist artistInfo = RemoteArtist.getInfo(context, artistName);
					if (artistInfo != null) {
						String url = pickImageUrl(artistInfo);
						if (url != null) {
							return url;
						}
					}
				}
				break;
			}
		}
		return null;
	}

	/**
	 * Bound is 1024x1024, and width and height hold the image size. Example: 3000x2000 gives
	 * rounded ratios 3 and 2, so 2 is taken. 6,000,000/4 = 1,500,000 is below the 2,097,152
	 * target, so the result is 2.
	 */
	private static int calculateInSampleSize(final BitmapFactory.Options options) {
		int inSampleSize = 1;
		final int maxWidth = 1024;
		final int maxHeight = 1024;
		final int width = options.outWidth;
		final int height = options.outHeight;

		// Images within 1024 on both sides keep 1. Example: 8000x1000 gives ratios 8 and 1, so 1
		// is taken; 8,000,000 exceeds 2,097,152, so the loop raises it to 2, where 2,000,000 fits.
		if (height > maxHeight || width > maxWidth) {
			final float heightRatio = Math.round((float)height / (float)maxHeight);
			final float widthRatio = Math.round((float)width / (float)maxWidth);

			if (widthRatio > heightRatio) {
				inSampleSize = Math.round(heightRatio);
			} else {
				inSampleSize = Math.round(widthRatio);
			}

			final float totalPixels = width * height;
			final float targetPixels = maxWidth * maxHeight * 2;

			while (totalPixels / (inSampleSize * inSampleSize) > targetPixels) {
				inSampleSize++;
			}
		}
		return inSampleSize;
	}
}
