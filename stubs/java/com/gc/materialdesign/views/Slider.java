/*
 * Stand-in for com.gc.materialdesign.views.Slider (the gc-materialdesign library, which no
 * registry serves). A plain seek slider with only the members the app calls: a track, the
 * progress part and a round thumb in the colour given to setBackgroundColor. The listener fires
 * when the user's touch changes the value, not on setValue.
 */
package com.gc.materialdesign.views;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

public class Slider extends View {

    public interface OnValueChangedListener {
        void onValueChanged(int value);
    }

    private final Paint trackPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint progressPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final float thumbRadius;
    private int max = 100;
    private int value;
    private boolean thumbVisible = true;
    private OnValueChangedListener listener;

    /**
     * The library's own XML attributes (max, min, value, showNumberIndicator) are not read here,
     * so max stays 100 and value stays 0 until setMax and setValue are called. The library takes
     * these values from the layout.
     */
    public Slider(Context context, AttributeSet attrs) {
        super(context, attrs);
        float density = context.getResources().getDisplayMetrics().density;
        thumbRadius = 6 * density;
        trackPaint.setColor(Color.LTGRAY);
        trackPaint.setStrokeWidth(2 * density);
        progressPaint.setColor(Color.DKGRAY);
        progressPaint.setStrokeWidth(2 * density);
    }

    public void setMax(int max) {
        this.max = max;
        invalidate();
    }

    public void setValue(int value) {
        this.value = value;
        invalidate();
    }

    public void setOnValueChangedListener(OnValueChangedListener listener) {
        this.listener = listener;
    }

    /** View.GONE hides the thumb, View.VISIBLE shows it. */
    public void setThumbVisibility(int visibility) {
        thumbVisible = visibility == View.VISIBLE;
        invalidate();
    }

    /** The slider's colour (progress and thumb), not the view background. */
    @Override
    public void setBackgroundColor(int color) {
        progressPaint.setColor(color);
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        float left = getPaddingLeft() + thumbRadius;
        float right = getWidth() - getPaddingRight() - thumbRadius;
        float y = getHeight() / 2f;
        float fraction = max > 0 ? Math.max(0, Math.min(value, max)) / (float) max : 0;
        float x = left + (right - left) * fraction;
        canvas.drawLine(left, y, right, y, trackPaint);
        canvas.drawLine(left, y, x, y, progressPaint);
        if (thumbVisible) {
            canvas.drawCircle(x, y, thumbRadius, progressPaint);
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (!isEnabled()) {
            return false;
        }
        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                // Keep a scrolling or sliding parent from taking the drag
                if (getParent() != null) {
                    getParent().requestDisallowInterceptTouchEvent(true);
                }
                // fall through
            case MotionEvent.ACTION_MOVE:
            case MotionEvent.ACTION_UP:
                float left = getPaddingLeft() + thumbRadius;
                float right = getWidth() - getPaddingRight() - thumbRadius;
                float fraction = right > left ? (event.getX() - left) / (right - left) : 0;
                int newValue = Math.round(Math.max(0, Math.min(1, fraction)) * max);
                if (newValue != value) {
                    value = newValue;
                    invalidate();
                    if (listener != null) {
                        listener.onValueChanged(newValue);
                    }
                }
                return true;
            default:
                return true;
        }
    }
}
