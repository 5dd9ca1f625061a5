/** Stand-in for the SpeedView library (not served by any registry): the image needle of a gauge. */
package com.github.anastr.speedviewlib.components.Indicators;

import android.content.Context;
import android.graphics.drawable.Drawable;

/**
 * Keeps the drawable of a needle. The gauges draw it in its own proportions from the dial's
 * centre out, pointing up when not rotated, and turn it to the shown value.
 */
public class ImageIndicator {

    private final Drawable drawable;

    public ImageIndicator(Context context, int drawableResId) {
        this.drawable = context.getResources().getDrawable(drawableResId, null);
    }

    public Drawable getDrawable() {
        return drawable;
    }
}
