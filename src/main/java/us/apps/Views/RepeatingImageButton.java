/*
 * Turns a held press into a stream of timed callbacks. performLongClick stamps the start time and
 * posts a runnable that reports, then reposts itself every INTERVAL while the view stays pressed.
 * onTouchEvent removes that runnable on release or cancel and sends one final report. startTime
 * also marks whether a hold is in progress, with 0 meaning none.
 */
package us.apps.Views;

import android.content.Context;
import android.os.SystemClock;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.ImageButton;

/**
 * An ImageButton that reports repeatedly while it is held. A tap still clicks; a long press starts
 * the repeats instead of the click.
 */
public class RepeatingImageButton extends ImageButton {

    /**
     * Delay in milliseconds between repeat reports.
     */
    private static final long INTERVAL = 300;

    /**
     * Called with count 0 when the hold starts, then with a rising count while held, and with -1
     * on release. heldMs is the time since the hold started.
     */
    public interface RepeatListener {
        void onRepeat(long heldMs, int count);
    }

    private RepeatListener listener;
    private long startTime;
    private int repeatCount;

    private final Runnable repeater = new Runnable() {
        @Override
        public void run() {
            report(false);
            // The loop ends by itself once the view is no longer pressed.
            if (isPressed()) {
                postDelayed(this, INTERVAL);
            }
        }
    };

    public RepeatingImageButton(Context context, AttributeSet attrs) {
        super(context, attrs);
        // Without this flag the framework does not detect the long press that starts the repeats.
        setLongClickable(true);
    }

    public void setRepeatListener(RepeatListener listener) {
        this.listener = listener;
    }

    /**
     * Returning true marks the press as a long press, so no click follows the release.
     */
    @Override
    public boolean performLongClick() {
        startTime = SystemClock.elapsedRealtime();
        repeatCount = 0;
        post(repeater);
        return true;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        int action = event.getAction();
        if (action == MotionEvent.ACTION_UP || action == MotionEvent.ACTION_CANCEL) {
            removeCallbacks(repeater);
            // Only a hold that actually started sends the release report, because a plain tap
            // leaves startTime at 0. Resetting it afterwards stops a later cancel from reporting a
            // second time.
            if (startTime != 0) {
                report(true);
                startTime = 0;
            }
        }
        return super.onTouchEvent(event);
    }

    private void report(boolean released) {
        if (listener != null) {
            // The post-increment gives the first report 0 and the next ones 1, 2 and so on, while
            // a release passes -1 and leaves the count alone.
            listener.onRepeat(SystemClock.elapsedRealtime() - startTime, released ? -1 : repeatCount++);
        }
    }
}
