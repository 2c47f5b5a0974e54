/*
 * Turns raw touches on a View into tap and swipe callbacks. onTouch passes each MotionEvent to a
 * GestureDetector, and its inner listener classifies the gesture and calls the hook methods on
 * this instance. The hooks are empty, so subclasses override the ones they need. A downward swipe
 * has no hook and is dropped.
 */
package us.syvitro.gesture;

import android.content.Context;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;

public class GestureTouchListener implements View.OnTouchListener {

    private GestureDetector gestureDetector;

    public GestureTouchListener(Context context) {
        gestureDetector = new GestureDetector(context, new SwipeGestureListener());
    }

    @Override
    public boolean onTouch(View v, MotionEvent event) {
        // On ACTION_DOWN this returns what onDown gave, which is true, so the view keeps receiving
        // the moves and the release that make up a fling.
        return gestureDetector.onTouchEvent(event);
    }

    /**
     * The inner listener is a non-static class, so it calls whichever override of these hooks the
     * enclosing instance has.
     */
    public void onSwipeRight() {
    }

    public void onSwipeLeft() {
    }

    public void onSwipeUp() {
    }

    public void onSingleTap() {
    }

    private final class SwipeGestureListener extends GestureDetector.SimpleOnGestureListener {

        @Override
        public final boolean onDown(MotionEvent e) {
            return true;
        }

        @Override
        public final boolean onSingleTapUp(MotionEvent e) {
            // GestureDetector also calls onSingleTapUp for the first tap of a double tap, so
            // onSingleTap runs then too.
            onSingleTap();
            return super.onSingleTapUp(e);
        }

        @Override
        public final boolean onDoubleTap(MotionEvent e) {
            return super.onDoubleTap(e);
        }

        @Override
        public final void onLongPress(MotionEvent e) {
            super.onLongPress(e);
        }

        /**
         * Thresholds are in pixels of travel along the main axis and in pixels per second of fling
         * speed.
         */
        private static final int SWIPE_THRESHOLD = 100;
        private static final int SWIPE_VELOCITY_THRESHOLD = 100;

        @Override
        public final boolean onFling(MotionEvent e1, MotionEvent e2,
                                     float velocityX, float velocityY) {
            boolean result = false;
            try {
                final float diffY = e2.getY() - e1.getY();
                final float diffX = e2.getX() - e1.getX();
                // The larger displacement picks the axis. A fling from (50, 400) to (260, 350)
                // gives diffX 210 and diffY -50, so it is horizontal and, if fast enough, calls
                // onSwipeRight.
                if (Math.abs(diffX) > Math.abs(diffY)) {
                    if (Math.abs(diffX) > SWIPE_THRESHOLD && Math.abs(velocityX) > SWIPE_VELOCITY_THRESHOLD) {
                        if (diffX > 0) {
                            onSwipeRight();
                        } else {
                            onSwipeLeft();
                        }
                    }
                } else {
                    if (Math.abs(diffY) > SWIPE_THRESHOLD && Math.abs(velocityY) > SWIPE_VELOCITY_THRESHOLD) {
                        // Screen y grows downward, so a diffY of zero or less is an upward fling.
                        if (diffY <= 0) {
                            onSwipeUp();
                        }
                    }
                }
            } catch (Exception exception) {
                exception.printStackTrace();
            }
            return result;
        }
    }

}
