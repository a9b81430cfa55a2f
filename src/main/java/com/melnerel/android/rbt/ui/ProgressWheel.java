/*
 * A circular progress view: a full rim circle and, on top, an arc that starts at twelve o'clock
 * and sweeps progress degrees. Both are stroked into the same bounds, inset so neither stroke is
 * clipped. Each setter updates the paint or flag and calls invalidate, so the change shows on the
 * next draw.
 */
package com.melnerel.android.rbt.ui;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.View;

/**
 * Колесо прогресса: круг-обод и дуга прогресса (0..360 градусов) поверх него
 */
public class ProgressWheel extends View {

    private final Paint rimPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint barPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final RectF bounds = new RectF();

    private int rimWidth;
    private int barWidth;
    private boolean rimVisible = true;
    /**
     * Sweep angle in degrees, stored as given with no clamping; a sweep of 360 or more draws a
     * full circle.
     */
    private int progress = 0;

    public ProgressWheel(Context context) {
        this(context, null);
    }

    public ProgressWheel(Context context, AttributeSet attrs) {
        super(context, attrs);
        float density = getResources().getDisplayMetrics().density;
        rimPaint.setStyle(Paint.Style.STROKE);
        barPaint.setStyle(Paint.Style.STROKE);
        barPaint.setColor(Color.WHITE);
        setRimColor(Color.LTGRAY);
        // Widths are in pixels: 2dp and 3dp scaled by the screen density, so at density 2 the rim
        // is 4 px and the bar 6 px.
        setRimWidth(Math.round(2 * density));
        setBarWidth(Math.round(3 * density));
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        // Half the wider stroke, because a stroke is centred on its path; with a 4 px rim and a 6
        // px bar the oval is inset 3 px on each side, so the bar stays inside the padding.
        float inset = Math.max(rimWidth, barWidth) / 2f;
        bounds.set(getPaddingLeft() + inset, getPaddingTop() + inset,
                getWidth() - getPaddingRight() - inset, getHeight() - getPaddingBottom() - inset);
        if (rimVisible) {
            canvas.drawArc(bounds, 0, 360, false, rimPaint);
        }
        // Start angle -90 is the top of the circle; the arc runs clockwise for progress degrees
        // over the rim.
        canvas.drawArc(bounds, -90, progress, false, barPaint);
    }

    public int getRimColor() {
        return rimPaint.getColor();
    }

    public void setRimColor(int rimColor) {
        rimPaint.setColor(rimColor);
        invalidate();
    }

    public int getRimWidth() {
        return rimWidth;
    }

    public void setRimWidth(int rimWidth) {
        this.rimWidth = rimWidth;
        rimPaint.setStrokeWidth(rimWidth);
        invalidate();
    }

    public int getBarWidth() {
        return barWidth;
    }

    public void setBarWidth(int barWidth) {
        this.barWidth = barWidth;
        barPaint.setStrokeWidth(barWidth);
        invalidate();
    }

    public void setRimVisible(boolean rimVisible) {
        this.rimVisible = rimVisible;
        invalidate();
    }

    /**
     * @param progress угол дуги прогресса, 0..360
     */
    public void setProgress(int progress) {
        this.progress = progress;
        invalidate();
    }
}
