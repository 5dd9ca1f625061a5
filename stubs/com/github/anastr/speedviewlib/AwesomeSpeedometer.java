/** Stand-in for the SpeedView library (not served by any registry): its "awesome" gauge view. */
package com.github.anastr.speedviewlib;

import android.content.Context;
import android.util.AttributeSet;

/** A dial with a line needle (or an image one once setIndicator is called). */
public class AwesomeSpeedometer extends Speedometer {

    public AwesomeSpeedometer(Context context) {
        super(context);
    }

    public AwesomeSpeedometer(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
