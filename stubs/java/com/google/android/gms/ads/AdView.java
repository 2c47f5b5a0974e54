/*
 * Stand-in for com.google.android.gms.ads.AdView (Google Mobile Ads, which no registry serves).
 * A plain empty view: it shows nothing, takes no height, and loadAd makes no request.
 */
package com.google.android.gms.ads;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;

public class AdView extends View {

    public AdView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        setMeasuredDimension(getDefaultSize(0, widthMeasureSpec), 0);
    }

    public void loadAd(AdRequest request) {
        // No network: nothing is loaded or shown
    }
}
