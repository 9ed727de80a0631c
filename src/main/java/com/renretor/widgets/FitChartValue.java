/*
 * Carries one chart value and its color. Package code attaches a Paint, which is given that color,
 * and sets two further floats: one through a method whose parameter is named degrees and one
 * through a method whose parameter is named animatedValue.
 */
package com.renretor.widgets;

import android.graphics.Paint;

public class FitChartValue {
    private final int b;
    private final float a;

    private Paint c;
    private float d;
    private float e;

    public FitChartValue(float value, int color) {
        this.a = value;
        this.b = color;
    }

    void a(Paint paint) {
        this.c = paint;
        this.c.setColor(this.b);
    }

    void b(float animatedValue) {
        this.e = animatedValue;
    }

    float c() {
        return e;
    }

    float d() {
        return a;
    }

    float b() {
        return d;
    }

    void a(float degrees) {
        this.d = degrees;
    }

    Paint a() {
        return c;
    }
}
