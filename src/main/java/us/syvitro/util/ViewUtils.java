/*
 * A hit test against a view's translated bounds, and a background setter that uses the call
 * available on the running API level.
 */
package us.syvitro.util;

import android.graphics.drawable.Drawable;
import android.support.v4.view.ViewCompat;
import android.view.View;
import android.widget.ImageButton;

public final class ViewUtils {

    /**
     * Tests edges inclusively against the layout box shifted by the rounded translation: left 10,
     * right 110 and translationX 19.6 give x from 30 to 130.
     */
    public static boolean isTouchInsideView(final View view, final int X, final int Y) {
        final int viewX = (int) (+0.5f + ViewCompat.getTranslationX(view));
        final int viewY = (int) (+0.5f + ViewCompat.getTranslationY(view));
        final int viewLeft = view.getLeft() + viewX;
        final int viewRight = viewX + view.getRight();

        final int viewTop = view.getTop() + viewY;
        final int viewBottom = viewY + view.getBottom();
        return X >= viewLeft && X <= viewRight && Y >= viewTop && Y <= viewBottom;
    }

    /**
     * setBackground exists only from API 16, so older releases use setBackgroundDrawable.
     */
    public static void setButtonBackground(ImageButton button, Drawable light) {
        if (SystemUtils.isJellyBean()) {
            button.setBackground(light);
        } else {
            button.setBackgroundDrawable(light);
        }

    }
}
