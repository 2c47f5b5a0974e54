/*
 * Serves "combine" URIs by stripping that prefix from the request's text, splitting on ";" and
 * picking an AlbumArtLoader call from field 0. Field 1 is parsed as a long id. All three calls get
 * the same square size of 150 dp in pixels, and the result is reported as DISK.
 */
package us.syvitro.artwork;

import android.content.Context;
import android.graphics.Bitmap;

import com.squareup.picasso.Picasso;
import com.squareup.picasso.Request;
import com.squareup.picasso.RequestHandler;

import java.io.IOException;

import us.syvitro.util.AlbumArtLoader;

/**
 * Picasso handler for "combine" URIs. It builds 150 dp art for an artist or for an id passed to
 * loadBitmapForIds.
 */
public final class CombinedArtworkHandler extends RequestHandler {

	private Context context;

	/**
	 * Constructor
	 *
	 * @param context The {@link Context} to use.
	 */
	public CombinedArtworkHandler(final Context context) {
		this.context = context;
	}

	@Override
	public boolean canHandleRequest(final Request data) {
		return "combine".equals(data.uri.getScheme());
	}

	@Override
	public Result load(final Request request, int networkPolicy) throws IOException {
		final String parameterText = request.toString().replace("combine:", "");
		final String[] parameters = parameterText.split(";");

		// Strips any "}" left after the id; without this, "12}" would parse to 0.
		parameters[1] = parameters[1].replace("}", "").trim();
		Bitmap bitmap;

		AlbumArtLoader.getInstance();
		final int size = (int) AlbumArtLoader.dpToPx(150,context);
		// contains matches substrings, so a field 0 holding both digits takes the artist branch. A
		// "3" passes the id first with -1 second, and any other value does the reverse.
		if (parameters[0].contains("2")) {
			AlbumArtLoader.getInstance();
			bitmap = AlbumArtLoader.loadArtistArt(parseId(parameters[1]), context, size, size);
		} else if (parameters[0].contains("3")) {
			AlbumArtLoader.getInstance();
			bitmap = AlbumArtLoader.loadBitmapForIds(parseId(parameters[1]), -1, context, size, size);
		} else {
			AlbumArtLoader.getInstance();
			bitmap = AlbumArtLoader.loadBitmapForIds(-1, parseId(parameters[1]), context, size, size);
		}
		return new Result(bitmap, Picasso.LoadedFrom.DISK);
	}

	private static long parseId(final String stringId) {
		long id = 0;
		try {
			if (stringId != null) {
				id = Long.parseLong(stringId);
			}
		} catch (final NumberFormatException ignored) {
		}
		return id;
	}
}
