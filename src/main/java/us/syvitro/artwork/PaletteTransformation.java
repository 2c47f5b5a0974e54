/*
 * Picasso transformation that returns each bitmap unchanged but computes a Palette swatch for it
 * and stores the swatch in a static map keyed by that bitmap. The two callback classes later look
 * the swatch up from the bitmap Picasso delivers. They find one only for bitmaps this
 * transformation has processed; otherwise they pass null.
 */
package us.syvitro.artwork;

import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.support.v7.graphics.Palette;
import android.widget.ImageView;

import com.squareup.picasso.Callback;
import com.squareup.picasso.Picasso;
import com.squareup.picasso.Target;
import com.squareup.picasso.Transformation;

import java.lang.ref.WeakReference;
import java.util.Collections;
import java.util.Map;
import java.util.WeakHashMap;

import us.syvitro.activities.BaseActivity;

public final class PaletteTransformation implements Transformation {
	private static final PaletteTransformation INSTANCE = new PaletteTransformation();

	/**
	 * Weak keys, so a swatch is dropped once its bitmap is no longer reachable. Synchronized, as
	 * loader threads write it while the UI thread reads it.
	 */
	private static final Map<Bitmap, Palette.Swatch> cache = Collections.synchronizedMap(new WeakHashMap<Bitmap, Palette.Swatch>());

	public static Palette.Swatch getSwatch(final Bitmap bitmap) {
		return cache.get(bitmap);
	}

	private PaletteTransformation() { }

	public static PaletteTransformation getInstance() {
		return INSTANCE;
	}

	@Override
	public Bitmap transform(final Bitmap source) {
		Palette palette = Palette.from(source)
				.maximumColorCount(24)
				.generate();
		Palette.Swatch swatch = null;

		if (palette != null) {
			// Dark themes prefer the dark vibrant swatch and light themes the light vibrant one,
			// both falling back to the plain vibrant swatch. A null result is stored too.
			if (BaseActivity.isDarkTheme()) {
				swatch = palette.getDarkVibrantSwatch();
			} else {
				swatch = palette.getLightVibrantSwatch();
			}
			if (swatch == null) {
				swatch = palette.getVibrantSwatch();
			}
			cache.put(source, swatch);
		}
		return source;
	}

	@Override
	public String key() {
		return "";
	}

	public static abstract class PaletteViewCallback implements Callback {
		/**
		 * Held weakly so a pending load does not keep the view alive; if the view is collected,
		 * onSuccess does nothing.
		 */
		private WeakReference<ImageView> view;

		public PaletteViewCallback(final ImageView view) {
			this.view= new WeakReference<>(view);
		}

		@Override
		public final void onSuccess() {
			if (getView() != null) {
				getView().clearColorFilter();
				// Assumes the view's drawable is a BitmapDrawable, and clears any color filter
				// before handing over the swatch.
				onPaletteReady(PaletteTransformation.getSwatch(((BitmapDrawable) getView().getDrawable()).getBitmap()));
			}
		}

		protected abstract void onPaletteReady(final Palette.Swatch swatch);

		private ImageView getView() {
			return view.get();
		}
	}

	public static abstract class PaletteTargetCallback implements Target {
		@Override
		public final void onBitmapLoaded(final Bitmap bitmap, final Picasso.LoadedFrom from) {
			onPaletteReady(bitmap, PaletteTransformation.getSwatch(bitmap));
		}

		protected abstract void onPaletteReady(final Bitmap bitmap, final Palette.Swatch swatch);
	}
}
