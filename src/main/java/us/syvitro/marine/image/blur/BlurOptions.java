/*
 * Settings FastBlur reads on every blur: source size, blur radius, downscale factor and tint.
 */
package us.syvitro.marine.image.blur;

import android.graphics.Color;

public final class BlurOptions {
    public int width;
    public int height;
    public int radius;
    public int scale;

    public int tint;

    public BlurOptions() {
        radius = 10;
        scale = 8;
        tint = Color.TRANSPARENT;
    }
}
