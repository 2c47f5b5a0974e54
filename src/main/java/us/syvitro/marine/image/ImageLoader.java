/*
 * Wraps one Picasso instance to load album and artist art into views or bitmap listeners. The
 * instance is built with three extra artwork request handlers and installed as Picasso's global
 * default. Every request is tagged "picasso_tag", so pauseRequests and resumeRequests act on all
 * of them together. With the letter placeholder setting on, missing or failed images show a tile
 * with the key's first letter, coloured from the shared colorCache. Otherwise a default artwork
 * drawable is shown tinted by colorFilter. loadThemedImage also reads a palette swatch and
 * recolours the given background and text views from it.
 */
package us.syvitro.marine.image;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.graphics.drawable.Drawable;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.graphics.Palette;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.amulyakhare.textdrawable.TextDrawable;
import com.musicplayers.musicplayers.R;
import com.squareup.picasso.Callback;
import com.squareup.picasso.MemoryPolicy;
import com.squareup.picasso.Picasso;
import com.squareup.picasso.RequestCreator;
import com.squareup.picasso.Target;

import de.hdodenhof.circleimageview.CircleImageView;

import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.WeakHashMap;

import us.syvitro.activities.BaseActivity;
import us.syvitro.artwork.ArtworkRequestHandler;
import us.syvitro.artwork.CombinedArtworkHandler;
import us.syvitro.artwork.EmbeddedArtworkHandler;
import us.syvitro.artwork.PaletteTransformation;
import us.syvitro.marine.utils.ThemeUtils;
import us.syvitro.util.AlbumArtLoader;
import us.syvitro.util.AppPreferences;
import us.syvitro.util.AppSettings;

/**
 *
 *         This class is used to load album images and artist images.
 */
public final class ImageLoader {


    /**
     * Shared by both getInstance overloads; the context of the first caller builds it.
     */
    private static ImageLoader instance;
    /**
     * Placeholder colour per key, shared by the instance and the static helpers. Keys are held
     * weakly, and every entry is cleared when placeholders are turned off.
     */
    private static final Map<String, Integer> colorCache = new WeakHashMap<>();

    /**
     * Chooses letter tiles or default artwork for empty, pending and failed loads.
     */
    private boolean placeholderEnabled = false;

    /**
     * Built lazily and reused; set back to null when placeholders are disabled.
     */
    private TextDrawable.IBuilder placeholderBuilder;

    /**
     * Set from the artwork cache setting at construction.
     */
    private boolean cacheEnabled = false;

    private Picasso picasso;
    /**
     * Latest target made by loadBitmap. cancelRequest acts only on this one, so earlier bitmap
     * loads are not reached through it.
     */
    private PaletteTransformation.PaletteTargetCallback paletteTarget;
    /**
     * Entries leave in the success and failure callbacks or through cancelRequest; onPrepareLoad
     * leaves them in place.
     */
    private final Set<Target> pendingTargets = new HashSet<>();

    /**
     * Null until setColorFilter is called; passing a null filter to an ImageView leaves it
     * untinted.
     */
    private PorterDuffColorFilter colorFilter;

    /**
     * Interface for image loading callbacks
     */
    public interface LoadCallback {
        void onSuccess();

        void onError();
    }

    /**
     * loadBitmap forwards Picasso's prepare call to onPrepare, the palette result to onSuccess,
     * and a failure to onFailed.
     */
    public interface BitmapLoadListener {
        void onFailed();

        void onSuccess(Bitmap bitmap, Palette.Swatch swatch);

        void onPrepare();
    }

    /**
     * Applies the fallback colours to the given views when no palette swatch is used.
     */
    private static void applyDefaultColors(View background, TextView titleView, TextView artistView,
                                           TextView albumView, int style) {
        // Does nothing unless all four views are given, so loadImage, which passes only an image
        // view, skips recolouring.
        if (background != null && titleView != null && artistView != null && albumView != null) {
            // Light theme: style 1 takes the background from index 1 and other styles from index
            // 0, with text from 3 and 2. The dark branch swaps the pairs. Every call in this class
            // passes style 0.
            if (!BaseActivity.isDarkTheme() && !ThemeUtils.isDarkMode()) {
                if (style == 1) {
                    background.setBackgroundColor(AlbumArtLoader.placeholderColors[1]);
                } else {
                    background.setBackgroundColor(AlbumArtLoader.placeholderColors[0]);
                }
                titleView.setTextColor(AlbumArtLoader.placeholderColors[3]);
                artistView.setTextColor(AlbumArtLoader.placeholderColors[2]);
                albumView.setTextColor(AlbumArtLoader.placeholderColors[2]);
            } else {
                if (style == 1) {
                    background.setBackgroundColor(AlbumArtLoader.placeholderColors[3]);
                } else {
                    background.setBackgroundColor(AlbumArtLoader.placeholderColors[2]);
                }
                titleView.setTextColor(AlbumArtLoader.placeholderColors[1]);
                artistView.setTextColor(AlbumArtLoader.placeholderColors[0]);
                albumView.setTextColor(AlbumArtLoader.placeholderColors[0]);
            }
        }
    }

    private ImageLoader(Context context) {
        // The three artwork handlers are registered on a Picasso built from the application
        // context, so every load below can resolve through them.
        picasso = new Picasso.Builder(context.getApplicationContext())
                .addRequestHandler(new EmbeddedArtworkHandler(context))
                .addRequestHandler(new ArtworkRequestHandler(context))
                .addRequestHandler(new CombinedArtworkHandler(context))
                .build();

        setPlaceholderEnabled(AppSettings.getInstance(context).isLetterPlaceholder());

        // Installs this instance as Picasso's process-wide default.
        Picasso.setSingletonInstance(picasso);
        cacheEnabled = AppSettings.getInstance(context).isArtworkCacheEnabled();

        setPlaceholderEnabled(AppSettings.getInstance(context).isLetterPlaceholder());
    }

    public Picasso getPicasso() {
        return picasso;
    }

    public PorterDuffColorFilter getColorFilter() {
        return colorFilter;
    }

    /**
     * Cancels and forgets only the most recent loadBitmap target; its listener then gets no
     * callback.
     */
    public void cancelRequest() {
        picasso.cancelRequest(paletteTarget);
        pendingTargets.remove(paletteTarget);
    }

    public static ImageLoader getInstance(AppCompatActivity context) {

        if (instance == null) {
            instance = new ImageLoader(context);
        }

        return instance;
    }

    private TextDrawable.IBuilder getPlaceholderBuilder() {
        if (placeholderBuilder == null)
            placeholderBuilder = TextDrawable.builder()
                    .beginConfig()
                    .toUpperCase()
                    .endConfig()
                    .rect();

        return placeholderBuilder;
    }

    /**
     * The colour is the cached one for the key, or else the default theme colour, and it is then
     * stored. Once cached, a key keeps its colour even if the theme colour changes later. A null
     * or empty key shows "A"; for example, key "queen" gives a "Q" tile.
     */
    public Drawable getPlaceholder(String key) {
        int color;
        if (colorCache.get(key) != null) {
            color = colorCache.get(key);
        } else {
            color = AppPreferences.getDefaultThemeColor();
        }

        Drawable drawable;
        if (key != null && key.length() > 0) {
            drawable = getPlaceholderBuilder().build("" + key.charAt(0), color);
            colorCache.put(key, color);
        } else {
            drawable = getPlaceholderBuilder().build("A", color);
            colorCache.put(key, color);
        }

        return drawable;
    }

    /**
     * Static counterpart to getPlaceholder: it reads the cache but never writes it, and builds a
     * new builder on each call.
     */
    public static Drawable placeholderFor(String key) {
        Drawable drawable;
        int color;
        if (colorCache.containsKey(key)) {
            color = colorCache.get(key);
        } else {
            color = AppPreferences.getDefaultThemeColor();
        }

        if (key != null && key.length() > 0) {
            drawable = TextDrawable.builder()
                    .beginConfig()
                    .toUpperCase()
                    .endConfig()
                    .rect()
                    .build("" + key.charAt(0), color);
        } else {
            drawable = TextDrawable.builder()
                    .beginConfig()
                    .toUpperCase()
                    .endConfig()
                    .rect()
                    .build("A", color);
        }

        return drawable;
    }

    /**
     * Same colour choice as the placeholders, without building a drawable.
     */
    public static int colorFor(String key) {
        return colorCache.containsKey(key) ? colorCache.get(key) : AppPreferences.getDefaultThemeColor();
    }

    public static ImageLoader getInstance(Context context) {

        if (instance == null) {
            instance = new ImageLoader(context);
        }

        return instance;
    }

    /**
     * Pauses every request made in this class, since all of them carry this tag.
     */
    public void pauseRequests() {
        picasso.pauseTag("picasso_tag");
    }

    public void resumeRequests() {
        picasso.resumeTag("picasso_tag");
    }

    /**
     * A null or empty URI, or the literal "null" in any case, does nothing: the listener gets no
     * callback at all.
     */
    public void loadBitmap(String uri, final BitmapLoadListener listener) {
        if (uri != null && !uri.equalsIgnoreCase("") && !uri.equalsIgnoreCase("null")) {
            // Held in pendingTargets until called back because Picasso holds targets only weakly;
            // the field lets cancelRequest find the latest one.
            paletteTarget = new PaletteTransformation.PaletteTargetCallback() {
                @Override
                protected void onPaletteReady(Bitmap bitmap, Palette.Swatch swatch) {
                    pendingTargets.remove(this);
                    if (listener != null)
                        listener.onSuccess(bitmap, swatch);
                }

                @Override
                public void onBitmapFailed(Drawable errorDrawable) {
                    pendingTargets.remove(this);
                    if (listener != null)
                        listener.onFailed();
                }

                @Override
                public void onPrepareLoad(Drawable placeHolderDrawable) {
                    if (listener != null)
                        listener.onPrepare();
                }
            };
            pendingTargets.add(paletteTarget);

            // No placeholder is set because a target has no view. NO_STORE keeps the decoded
            // bitmap out of the memory cache, and PaletteTransformation is applied so the target's
            // onPaletteReady receives a swatch.
            picasso.load(uri)
                    .tag("picasso_tag")
                    .noPlaceholder()
                    .memoryPolicy(MemoryPolicy.NO_STORE)
                    .transform(PaletteTransformation.getInstance())
                    .into(paletteTarget);
        }
    }

    /**
     * Same tagged, non-storing, palette-transformed request, but with a target the caller owns and
     * must keep referenced itself.
     */
    public void loadInto(Target target, String uri) {
        picasso.load(uri)
                .tag("picasso_tag")
                .memoryPolicy(MemoryPolicy.NO_STORE)
                .transform(PaletteTransformation.getInstance())
                .into(target);
    }

    /**
     * Goes through the themed path with no text views, so only the image and its placeholder
     * change.
     */
    public void loadImage(ImageView view, String uri, String key) {
        loadThemedImage(view, uri, key, null, null, null, null, false);
    }

    /**
     * Unlike loadImage, this applies no palette transformation, and an empty URI still sets a
     * placeholder.
     */
    public void loadImageWithPlaceholder(ImageView view, String uri, String key) {
        loadImageInternal(view, uri, key, null);
    }

    private void loadImageInternal(final ImageView view, String uri, final String key, final LoadCallback callback) {
        if (uri != null && !uri.equalsIgnoreCase("") && !uri.equalsIgnoreCase("null")) {
            RequestCreator creator = picasso.load(uri)
                    .tag("picasso_tag");

            // Letter tile when enabled; otherwise default artwork shown through colorFilter.
            if (placeholderEnabled) {
                creator.placeholder(getPlaceholder(key));
            } else {
                view.setColorFilter(colorFilter);
                creator.placeholder(R.drawable.default_artwork);
            }

            creator.into(view, new Callback() {
                @Override
                public void onSuccess() {
                    // The filter was set only in the default-artwork case, so it is cleared only
                    // then.
                    if (!isPlaceholderEnabled())
                        view.clearColorFilter();
                    if (callback != null) {
                        callback.onSuccess();
                    }
                }

                @Override
                public void onError() {
                    // On failure the letter tile is set again explicitly.
                    if (placeholderEnabled)
                        view.setImageDrawable(getPlaceholder(key));
                    if (callback != null) {
                        callback.onError();
                    }
                }
            });
        } else {
            // Nothing to load: a recycled view drops its pending request and the previous item's
            // image, and ends as a failed load would.
            picasso.cancelRequest(view);
            if (placeholderEnabled) {
                view.setImageDrawable(getPlaceholder(key));
            } else {
                view.setColorFilter(colorFilter);
                view.setImageResource(R.drawable.default_artwork);
            }
            if (callback != null) {
                callback.onError();
            }
        }
    }

    public void loadThemedImage(final ImageView imageView, String uri,
                                String key, final TextView titleView, final TextView artistView,
                                final TextView albumView, final View background, final boolean themed) {
        // An empty URI does nothing here: the view keeps its old image and no callback runs.
        if (uri != null && !uri.equalsIgnoreCase("") && !uri.equalsIgnoreCase("null")) {
            RequestCreator creator = picasso.load(uri)
                    .tag("picasso_tag");

            if (placeholderEnabled) {
                creator.placeholder(getPlaceholder(key));
            } else {
                imageView.setColorFilter(colorFilter);
                creator.placeholder(R.drawable.default_artwork);
            }

            final LoadCallback callback = null;

            creator.transform(PaletteTransformation.getInstance())
                    .into(imageView, new PaletteTransformation.PaletteViewCallback(imageView) {
                        @Override
                        public void onError() {
                            applyDefaultColors(background, titleView, artistView, albumView, 0);

                            if (callback != null) {
                                callback.onError();
                            }
                        }

                        @Override
                        protected void onPaletteReady(Palette.Swatch swatch) {
                            if (swatch != null && themed) {
                                try {
                                    int textColor = swatch.getTitleTextColor();
                                    background.setBackgroundColor(swatch.getRgb());
                                    titleView.setTextColor(textColor);
                                    artistView.setTextColor(textColor);
                                    albumView.setTextColor(textColor);
                                } catch (IllegalArgumentException | IllegalStateException e) {
                                    e.printStackTrace();
                                }
                            } else {
                                applyDefaultColors(background, titleView, artistView, albumView, 0);
                            }

                            // Cleared in both placeholder modes, unlike loadImageInternal.
                            imageView.clearColorFilter();

                            if (callback != null) {
                                callback.onSuccess();
                            }
                        }
                    });
        }
    }

    /**
     * Turning placeholders off also forgets every cached key colour; turning them on builds the
     * builder at once.
     */
    public void setPlaceholderEnabled(boolean placeholderEnabled) {
        this.placeholderEnabled = placeholderEnabled;

        if (!this.placeholderEnabled) {
            colorCache.clear();
            this.placeholderBuilder = null;
        } else getPlaceholderBuilder();
    }

    /**
     * Drops Picasso's cached copy of uri so the next load fetches it again.
     */
    public void invalidate(String uri) {
        picasso.invalidate(uri);
    }

    public boolean isPlaceholderEnabled() {
        return placeholderEnabled;
    }

    /**
     * The view is shown on success and hidden (GONE), with its tint removed, on failure, including
     * when the URI is empty.
     */
    public void loadCircleImage(final CircleImageView view, String uri, String key) {
        loadImageInternal(view, uri, key, new LoadCallback() {
            @Override
            public void onSuccess() {
                view.setVisibility(View.VISIBLE);
            }

            @Override
            public void onError() {
                view.clearColorFilter();
                view.setVisibility(View.GONE);
            }
        });
    }

    /**
     * MULTIPLY scales each channel of the default artwork by color, so a white drawable takes
     * exactly color.
     */
    public void setColorFilter(int color) {
        this.colorFilter = new PorterDuffColorFilter(color, PorterDuff.Mode.MULTIPLY);
    }
}
