/** Stand-in for the SpeedView library (not served by any registry): its image gauge view. */
package com.github.anastr.speedviewlib;

import android.content.Context;
import android.util.AttributeSet;

/** A dial whose needle is the drawable of the ImageIndicator given to setIndicator. */
public class ImageSpeedometer extends Speedometer {

    public ImageSpeedometer(Context context) {
        super(context);
    }

    public ImageSpeedometer(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
