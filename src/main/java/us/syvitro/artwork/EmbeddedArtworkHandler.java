/*
 * Serves "embedded" URIs by splitting the request's text on ";". Field 1, parsed as a long, and
 * field 2, with any "}" removed, are passed to AlbumArtLoader.loadEmbeddedArt, and the bitmap is
 * reported as loaded from MEMORY.
 */
package us.syvitro.artwork;

import android.content.Context;
import android.graphics.Bitmap;

import com.squareup.picasso.Picasso;
import com.squareup.picasso.Request;
import com.squareup.picasso.RequestHandler;

import java.io.IOException;

import us.syvitro.logger.DebugLog;
import us.syvitro.util.AlbumArtLoader;

public final class EmbeddedArtworkHandler extends RequestHandler {

	private Context context;

	/**
	 * Constructor
	 *
	 * @param context The {@link Context} to use.
	 */
	public EmbeddedArtworkHandler(final Context context) {
		this.context = context;
	}

	@Override
	public boolean canHandleRequest(final Request data) {
		return "embedded".equals(data.uri.getScheme());
	}

	@Override
	public Result load(final Request request, int networkPolicy) throws IOException {
		final String path = request.toString().replace("embedded:", "");
		final String[] parameters = path.split(";");
		// Needs at least three fields; fewer throw ArrayIndexOutOfBoundsException before any
		// loading.
		parameters[2] = parameters[2].replace("}", "").trim();
		// Logs at error level on every load, with the full request text plus both fields.
		DebugLog.logError("path", request.toString() + " " + parameters[1] + " " + parameters[2]);


		AlbumArtLoader.getInstance();
		final Bitmap bitmap = AlbumArtLoader.loadEmbeddedArt(context, parseId(parameters[1]), parameters[2]);

		return new Result(bitmap, Picasso.LoadedFrom.MEMORY);
	}

	/**
	 * Null or non-numeric text, such as "12x", yields 0 instead of throwing.
	 */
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
