/*
 * Blurs a bitmap cheaply: it draws the source tinted into a copy shrunk by options.scale and
 * stack-blurs that small copy. Unless scale is 8, the copy is then scaled back up to options.width
 * by options.height. The result is a new bitmap; the source is drawn from but not changed.
 */
package us.syvitro.marine.image.blur;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;

public final class FastBlur {
    public static Bitmap blur(Bitmap sentBitmap, BlurOptions options) {
        // Integer division: a 300x200 image at scale 8 gives 37x25. A side shorter than scale
        // becomes 0, and null is returned.
        final int scaledWidth = options.width / options.scale,
                scaledHeight = options.height / options.scale;
        boolean isEmpty = false;
        int[] dimensions = new int[] {scaledWidth, scaledHeight};
        for (int i = 0; i < 2; i++) {
            if (dimensions[i] == 0) {
                isEmpty = true;
                break;
            }
        }
        if (isEmpty) {
            return null;
        }
        Bitmap scaledBitmap = Bitmap.createBitmap(scaledWidth, scaledHeight, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(scaledBitmap);
        // Scaling the canvas makes drawing at (0,0) shrink the whole source, which measures width
        // by height, into the small bitmap.
        canvas.scale(1.0f / options.scale, 1.0f / options.scale);
        Paint paint = new Paint();
        // Bitmap filtering smooths the downscale.
        paint.setFlags(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG);
        // SRC_ATOP paints the tint only over the source's existing pixels and keeps their alpha;
        // the default TRANSPARENT tint leaves colours unchanged.
        paint.setColorFilter(new PorterDuffColorFilter(options.tint, PorterDuff.Mode.SRC_ATOP));
        canvas.drawBitmap(sentBitmap, 0f, 0f, paint);
        // On an exception or an out-of-memory error, the shrunk but unblurred image is used, since
        // stackBlur writes pixels back only at its end.
        try {
            scaledBitmap = stackBlur(scaledBitmap, options.radius);
        } catch (Exception e) {
            e.printStackTrace();
        } catch (OutOfMemoryError oomError) {
        }
        // At scale 8 the small bitmap is returned as is. Any other scale is enlarged back to the
        // source size, and the small copy is recycled.
        if (options.scale != 8) {
            sentBitmap = Bitmap.createScaledBitmap(scaledBitmap, options.width, options.height, true);
            scaledBitmap.recycle();
            scaledBitmap = sentBitmap;
        }
        return scaledBitmap;
    }

    /**
     * Two-pass stack blur that works in place, horizontal then vertical, keeping each pixel's
     * alpha. A radius of 0 or less returns the bitmap unblurred.
     */
    private static Bitmap stackBlur(final Bitmap bitmap, final int radiusSrc) throws Exception {
        if (radiusSrc <= 0) {
            return bitmap;
        } else {
            final int w = bitmap.getWidth(), h = bitmap.getHeight();
            final int[] pix = new int[w * h];
            bitmap.getPixels(pix, 0, w, 0, 0, w, h);
            // div is the window width, so radius 10 gives 21 pixels; wm and hm are the last column
            // and row that reads clamp to.
            final int wm = w - 1, hm = h - 1, wh = w * h, div = (radiusSrc + radiusSrc + 1);
            final int[] r = new int[wh], g = new int[wh], b = new int[wh];
            int rsum, gsum, bsum, x, y, p, yp;
            int[] vmin = new int[Math.max(w, h)];
            // divsum is the total of the triangular weights, ((div+1)/2)^2. For radius 10 the
            // weights run 1..11..1, which gives 11*11 = 121.
            int divsum = ((div + 1) >> 1);
            divsum *= divsum;
            // Lookup table that turns a weighted sum into an average. A sum is at most 255*divsum,
            // so every index fits; for example, dv[121*200] = 200.
            final int[] dv = new int[256 * divsum];
            for (int a = 0; a < 256 * divsum; ++a) {
                dv[a] = (a / divsum);
            }
            int i = 0, yw = 0, yi = 0;
            // Circular buffer holding the div pixels of the current window, each as r, g and b.
            final int[][] stack = new int[div][3];
            int[] stackin;
            int stackpointer, stackstart, rbs, rinsum, goutsum, boutsum, ginsum, binsum, routsum;
            final int r1 = radiusSrc + 1;
            // Horizontal pass: each row sums a window centred on each x, and columns past either
            // edge repeat the edge pixel.
            for (y = 0; y < h; ++y) {
                rinsum = ginsum = binsum = routsum = goutsum = boutsum = rsum = gsum = bsum = 0;
                // Primes the window for x = 0. Pixels left of and at the centre go to the
                // out-sums, pixels to the right go to the in-sums, and each is weighted by its
                // closeness to the centre.
                for (i = -radiusSrc; i <= radiusSrc; ++i) {
                    p = pix[yi + Math.min(wm, Math.max(i, 0))];
                    stackin = stack[i + radiusSrc];
                    stackin[0] = (p & 0x00ff0000) >> 16;
                    stackin[1] = (p & 0x0000ff00) >> 8;
                    stackin[2] = (p & 0x000000ff);
                    rbs = r1 - Math.abs(i);
                    rsum += stackin[0] * rbs;
                    gsum += stackin[1] * rbs;
                    bsum += stackin[2] * rbs;
                    if (i > 0) {
                        rinsum += stackin[0];
                        ginsum += stackin[1];
                        binsum += stackin[2];
                    } else {
                        routsum += stackin[0];
                        goutsum += stackin[1];
                        boutsum += stackin[2];
                    }
                }
                stackpointer = radiusSrc;
                for (x = 0; x < w; ++x) {
                    // Writes the average, then slides the window: subtract the out-sum, drop the
                    // oldest pixel, add the pixel radius+1 ahead (clamped), and move the new
                    // centre from the in-sums to the out-sums.
                    r[yi] = dv[rsum];
                    g[yi] = dv[gsum];
                    b[yi] = dv[bsum];
                    rsum -= routsum;
                    gsum -= goutsum;
                    bsum -= boutsum;
                    stackstart = stackpointer - radiusSrc + div;
                    stackin = stack[stackstart % div];
                    routsum -= stackin[0];
                    goutsum -= stackin[1];
                    boutsum -= stackin[2];
                    // vmin is filled on the first row and reused by later rows, since column
                    // offsets are the same for every row.
                    if (y == 0) vmin[x] = Math.min(x + radiusSrc + 1, wm);
                    p = pix[yw + vmin[x]];
                    stackin[0] = (p & 0x00ff0000) >> 16;
                    stackin[1] = (p & 0x0000ff00) >> 8;
                    stackin[2] = (p & 0x000000ff);
                    rinsum += stackin[0];
                    ginsum += stackin[1];
                    binsum += stackin[2];
                    rsum += rinsum;
                    gsum += ginsum;
                    bsum += binsum;
                    stackpointer = (++stackpointer) % div;
                    stackin = stack[(stackpointer) % div];
                    routsum += stackin[0];
                    goutsum += stackin[1];
                    boutsum += stackin[2];
                    rinsum -= stackin[0];
                    ginsum -= stackin[1];
                    binsum -= stackin[2];
                    ++yi;
                }
                yw += w;
            }
            // Vertical pass over the horizontal results, with the same sliding window run down
            // each column.
            for (x = 0; x < w; ++x) {
                rinsum = ginsum = binsum = routsum = goutsum = boutsum = rsum = gsum = bsum = 0;
                yp = -radiusSrc * w;
                for (i = -radiusSrc; i <= radiusSrc; ++i) {
                    yi = Math.max(0, yp) + x;
                    stackin = stack[i + radiusSrc];
                    stackin[0] = r[yi];
                    stackin[1] = g[yi];
                    stackin[2] = b[yi];
                    rbs = r1 - Math.abs(i);
                    rsum += r[yi] * rbs;
                    gsum += g[yi] * rbs;
                    bsum += b[yi] * rbs;
                    if (i > 0) {
                        rinsum += stackin[0];
                        ginsum += stackin[1];
                        binsum += stackin[2];
                    } else {
                        routsum += stackin[0];
                        goutsum += stackin[1];
                        boutsum += stackin[2];
                    }
                    // Rows above the top clamp to row 0, and yp stops advancing once i reaches hm,
                    // so reads stay on the last row.
                    if (i < hm) yp += w;
                }
                yi = x;
                stackpointer = radiusSrc;
                for (y = 0; y < h; ++y) {
                    // Alpha comes from the original pixel, so transparency is kept while the
                    // colour is blurred.
                    pix[yi] = (0xff000000 & pix[yi]) | (dv[rsum] << 16) | (dv[gsum] << 8) |
                            dv[bsum];
                    rsum -= routsum;
                    gsum -= goutsum;
                    bsum -= boutsum;
                    stackstart = stackpointer - radiusSrc + div;
                    stackin = stack[stackstart % div];
                    routsum -= stackin[0];
                    goutsum -= stackin[1];
                    boutsum -= stackin[2];
                    // Row offsets, clamped to the last row, are computed for the first column and
                    // reused by the rest.
                    if (x == 0) vmin[y] = Math.min(y + r1, hm) * w;
                    p = x + vmin[y];
                    stackin[0] = r[p];
                    stackin[1] = g[p];
                    stackin[2] = b[p];
                    rinsum += stackin[0];
                    ginsum += stackin[1];
                    binsum += stackin[2];
                    rsum += rinsum;
                    gsum += ginsum;
                    bsum += binsum;
                    stackpointer = (++stackpointer) % div;
                    stackin = stack[stackpointer];
                    routsum += stackin[0];
                    goutsum += stackin[1];
                    boutsum += stackin[2];
                    rinsum -= stackin[0];
                    ginsum -= stackin[1];
                    binsum -= stackin[2];
                    yi += w;
                }
            }
            // Writes back into the same bitmap, which must be mutable; the bitmap from
            // createBitmap in blur is mutable.
            bitmap.setPixels(pix, 0, w, 0, 0, w, h);
            return bitmap;
        }
    }
}
