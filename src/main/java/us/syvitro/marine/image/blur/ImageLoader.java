/*
 * Shared entry point that blurs a bitmap into an ImageView using one BlurOptions object. Normally
 * it runs on AsyncTask's thread pool, cancelling any unfinished earlier task first.
 */
package us.syvitro.marine.image.blur;

import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.os.AsyncTask;
import android.widget.ImageView;

public class ImageLoader {
    public BlurTask task;
    private static final String TAG = ImageLoader.class.getSimpleName();
    private static ImageLoader instance;
    public BlurOptions options;
    private boolean asyncBlur;

    public ImageLoader() {
        asyncBlur = true;
        options = new BlurOptions();
    }

    public static ImageLoader getInstance() {
        return instance == null ? (instance = new ImageLoader()) : instance;
    }

    /**
     * The shared options are sized from this bitmap on every call, before any task starts.
     */
    public final void displayBlurred(final ImageView imageView, final Bitmap bitmap) {
        options.width = bitmap.getWidth();
        options.height = bitmap.getHeight();

        if (asyncBlur) {
            // Cancelling the earlier task means it skips onPostExecute, so only the newest request
            // updates the view.
            if (task != null && task.getStatus() != AsyncTask.Status.FINISHED) task.cancel(true);

            task = new BlurTask(imageView, options, new BlurTask.OnBlurListener() {
            });
            task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, bitmap);
        } else {
            // The synchronous path blurs on the caller's thread and sets the result without a
            // transition; a null result leaves the view unchanged.
            final Bitmap handledBitmap = FastBlur.blur(bitmap, options);
            if (handledBitmap != null)
                imageView.setImageDrawable(new BitmapDrawable(imageView.getResources(),
                        handledBitmap));
        }
    }
}
