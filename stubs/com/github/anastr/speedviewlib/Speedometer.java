/** Stand-in for the SpeedView library (not served by any registry): the base of its gauge views. */
package com.github.anastr.speedviewlib;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.View;

import com.github.anastr.speedviewlib.components.Indicators.ImageIndicator;

import java.util.Locale;

/**
 * A plain dial: a 270 degree arc for the range 0..100, a needle turned to the value and the value
 * with its unit as text. The value is kept as given; only the needle stops at the ends of the arc.
 */
public abstract class Speedometer extends View {

    /**
     * In SpeedView, speedTo moves the needle to the value by an animation and holds the value
     * within the gauge's min and max speed; this stub's speedTo stores the value at once,
     * unclamped, and only asks for a redraw, while onDraw stops the needle at the ends of a fixed
     * 0..100 arc.
     */
    private static final float START_ANGLE = 135f;
    private static final float SWEEP_ANGLE = 270f;

    private static final float MIN_SPEED = 0f;
    private static final float MAX_SPEED = 100f;

    private float speed = 0f;
    private String unit = "";
    private ImageIndicator indicator;

    private final Paint arcPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint progressPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint needlePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint textPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final RectF arcRect = new RectF();

    public Speedometer(Context context) {
        this(context, null);
    }

    public Speedometer(Context context, AttributeSet attrs) {
        super(context, attrs);
        float density = getResources().getDisplayMetrics().density;
        arcPaint.setStyle(Paint.Style.STROKE);
        arcPaint.setStrokeWidth(8 * density);
        arcPaint.setColor(Color.LTGRAY);
        progressPaint.setStyle(Paint.Style.STROKE);
        progressPaint.setStrokeWidth(8 * density);
        progressPaint.setColor(Color.rgb(0x00, 0xBC, 0xD4));
        needlePaint.setStyle(Paint.Style.STROKE);
        needlePaint.setStrokeWidth(3 * density);
        needlePaint.setColor(Color.RED);
        textPaint.setColor(Color.DKGRAY);
        textPaint.setTextAlign(Paint.Align.CENTER);
        textPaint.setTextSize(16 * density);
    }

    /** Shows the value at once. */
    public void speedTo(float speed) {
        this.speed = speed;
        invalidate();
    }

    public float getSpeed() {
        return speed;
    }

    public void setUnit(String unit) {
        this.unit = unit == null ? "" : unit;
        invalidate();
    }

    public String getUnit() {
        return unit;
    }

    public void setIndicator(ImageIndicator indicator) {
        this.indicator = indicator;
        invalidate();
    }

    public ImageIndicator getIndicator() {
        return indicator;
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int preferred = (int) (200 * getResources().getDisplayMetrics().density);
        setMeasuredDimension(resolveSize(preferred, widthMeasureSpec),
                resolveSize(preferred, heightMeasureSpec));
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        int left = getPaddingLeft();
        int top = getPaddingTop();
        int width = getWidth() - left - getPaddingRight();
        int height = getHeight() - top - getPaddingBottom();
        float size = Math.min(width, height);
        if (size <= 0) {
            return;
        }
        float cx = left + width / 2f;
        float cy = top + height / 2f;
        float radius = size / 2f - arcPaint.getStrokeWidth();

        float fraction = (speed - MIN_SPEED) / (MAX_SPEED - MIN_SPEED);
        fraction = Math.max(0f, Math.min(1f, fraction));
        float angle = START_ANGLE + SWEEP_ANGLE * fraction;

        arcRect.set(cx - radius, cy - radius, cx + radius, cy + radius);
        canvas.drawArc(arcRect, START_ANGLE, SWEEP_ANGLE, false, arcPaint);
        canvas.drawArc(arcRect, START_ANGLE, SWEEP_ANGLE * fraction, false, progressPaint);

        Drawable drawable = indicator == null ? null : indicator.getDrawable();
        if (drawable != null) {
            // In its own proportions, from the centre up along the radius (-90 degrees); then
            // turned to the value's angle.
            float length = radius * 0.8f;
            float halfWidth = length * drawable.getIntrinsicWidth() / drawable.getIntrinsicHeight() / 2f;
            canvas.save();
            canvas.rotate(angle + 90f, cx, cy);
            drawable.setBounds((int) (cx - halfWidth), (int) (cy - length), (int) (cx + halfWidth), (int) cy);
            drawable.draw(canvas);
            canvas.restore();
        } else {
            double rad = Math.toRadians(angle);
            float length = radius * 0.8f;
            canvas.drawLine(cx, cy, cx + (float) (Math.cos(rad) * length),
                    cy + (float) (Math.sin(rad) * length), needlePaint);
        }

        String text = String.format(Locale.getDefault(), "%.0f", speed) + " " + unit;
        canvas.drawText(text, cx, cy + radius * 0.6f, textPaint);
    }
}
