/*
 * Runs FastBlur on a worker thread, then crossfades the target ImageView from its current image to
 * the blurred one over 500 ms. The task keeps a reference to the caller's BlurOptions, not a copy,
 * so later changes to that object can affect a running blur.
 */
package us.syvitro.marine.image.blur;

import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.TransitionDrawable;
import android.os.AsyncTask;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;

public final class BlurTask extends AsyncTask<Bitmap, Void, TransitionDrawable> {
    private BlurOptions options;
    private ImageView imageView;

    public BlurTask(final View view, final BlurOptions blurOptions,
            final OnBlurListener onBlurListener) {
        options = blurOptions;
        imageView = (ImageView) view;
        listener = onBlurListener;
    }

    private OnBlurListener listener;

    public interface OnBlurListener {
    }

    @Override
    protected final void onPreExecute() {
    }

    @Override
    protected final TransitionDrawable doInBackground(final Bitmap... params) {
        return blurBitmap(params);
    }

    /**
     * Reads the ImageView's drawable on the worker thread. Any exception, or a null blur result,
     * returns null, which hides the view.
     */
    private TransitionDrawable blurBitmap(final Bitmap... params) {
        try {
            long startTime = System.nanoTime();
            final Bitmap bitmap = FastBlur.blur(params[0], options);
            long endTime = System.nanoTime();
            Log.e("time b", (endTime - startTime) + " ns");
            if (bitmap != null) {
                BitmapDrawable blurredDrawable = new BitmapDrawable(imageView.getResources(),
                        bitmap);
                Drawable albumArtDrawable = imageView.getDrawable();
                // A previous crossfade gives only its blurred layer, so transitions never nest.
                if (albumArtDrawable instanceof TransitionDrawable) {
                    albumArtDrawable = ((TransitionDrawable) albumArtDrawable).getDrawable(1);
                }
                // With no current drawable, the blurred image fades from itself, so the transition
                // shows no visible change.
                return albumArtDrawable != null ? new TransitionDrawable(new Drawable[] {
                        albumArtDrawable, blurredDrawable
                }) : new TransitionDrawable(new Drawable[] {
                        blurredDrawable, blurredDrawable
                });
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }

    @Override
    protected final void onPostExecute(final TransitionDrawable result) {
        // A cancelled task leaves the view untouched, so only a newer blur reaches it.
        if (!isCancelled()) {
            if (result != null) {
                imageView.setImageDrawable(result);
                imageView.setVisibility(View.VISIBLE);
                result.startTransition(500);
            } else {
                imageView.setVisibility(View.INVISIBLE);
            }
        }
    }
}
