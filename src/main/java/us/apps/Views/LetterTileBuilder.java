/*
 * Renders a bitmap filled with one colour and, when text is given, draws its first character in
 * white bold over it, so a tile can stand in for a missing image.
 */
package us.apps.Views;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.Typeface;

import java.util.Locale;

/**
 * Draws letter tiles: the first letter of a text, upper-cased, centred on a plain colour.
 */
public final class LetterTileBuilder {

    /**
     * A null or empty text gives the coloured tile without a letter.
     */
    public static Bitmap build(String text, int color, int w, int h) {
        Bitmap bitmap = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        canvas.drawColor(color);
        if (text != null && text.length() > 0) {
            String letter = text.substring(0, 1).toUpperCase(Locale.getDefault());
            Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
            paint.setColor(Color.WHITE);
            paint.setTypeface(Typeface.DEFAULT_BOLD);
            // Text size is half the shorter side, so a 96x64 tile gets 32 px text.
            paint.setTextSize(Math.min(w, h) / 2f);
            paint.setTextAlign(Paint.Align.CENTER);
            Rect bounds = new Rect();
            paint.getTextBounds(letter, 0, letter.length(), bounds);
            // CENTER alignment centres the letter on x = w/2, and the baseline sits half the
            // glyph's bound height below h/2, so the letter is roughly centred vertically.
            canvas.drawText(letter, w / 2f, h / 2f + bounds.height() / 2f, paint);
        }
        return bitmap;
    }
}
