/*
 * Stand-in for the FitChart widget (com.renretor.widgets.FitChart), which is not served for
 * AndroidX: a small replacement written for this project, not the library. It is a plain View
 * that draws a grey ring and, over it, an arc for the value between the minimum and maximum.
 * Only the members the app calls are here.
 */
package com.renretor.widgets;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.View;

public class FitChart extends View {

    private float minValue = 0f;
    private float maxValue = 100f;
    private float value = 0f;

    private final Paint backPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint valuePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final RectF bounds = new RectF();

    public FitChart(Context context) {
        this(context, null);
    }

    public FitChart(Context context, AttributeSet attrs) {
        super(context, attrs);
        backPaint.setStyle(Paint.Style.STROKE);
        backPaint.setColor(Color.LTGRAY);
        valuePaint.setStyle(Paint.Style.STROKE);
        valuePaint.setStrokeCap(Paint.Cap.ROUND);
        valuePaint.setColor(Color.rgb(0x2E, 0x7D, 0x32));
    }

    public void setMinValue(float minValue) {
        this.minValue = minValue;
        invalidate();
    }

    public void setMaxValue(float maxValue) {
        this.maxValue = maxValue;
        invalidate();
    }

    /**
     * Values outside the minimum and maximum are drawn as an empty or a full ring.
     */
    public void setValue(float value) {
        this.value = value;
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        float size = Math.min(getWidth() - getPaddingLeft() - getPaddingRight(),
                getHeight() - getPaddingTop() - getPaddingBottom());
        if (size <= 0) {
            return;
        }
        float stroke = size / 10f;
        backPaint.setStrokeWidth(stroke);
        valuePaint.setStrokeWidth(stroke);
        float left = getPaddingLeft() + (getWidth() - getPaddingLeft() - getPaddingRight() - size) / 2f;
        float top = getPaddingTop() + (getHeight() - getPaddingTop() - getPaddingBottom() - size) / 2f;
        bounds.set(left + stroke / 2f, top + stroke / 2f, left + size - stroke / 2f, top + size - stroke / 2f);
        canvas.drawArc(bounds, 0f, 360f, false, backPaint);
        float range = maxValue - minValue;
        float fraction = range > 0 ? (value - minValue) / range : 0f;
        fraction = Math.max(0f, Math.min(1f, fraction));
        if (fraction > 0f) {
            // The arc starts at the top and runs clockwise.
            canvas.drawArc(bounds, -90f, 360f * fraction, false, valuePaint);
        }
    }
}
