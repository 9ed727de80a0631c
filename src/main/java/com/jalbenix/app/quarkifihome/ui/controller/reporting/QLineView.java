/*
 * Draws one or more integer series as a line chart on a shared value scale. Each setter stores its
 * input and calls invalidate. onDraw works out the point count, margins and value range from the
 * current view size, then draws the x axis, optional guides and bottom labels. Last it draws each
 * series as segments, dots and value popups through yOf, popupText and drawPopup.
 */
package com.jalbenix.app.quarkifihome.ui.controller.reporting;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.DashPathEffect;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.View;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * Line chart of the report screen. Each inner list of the data list is one line, drawn in the
 * colour at the same index of the colour array; point i of every line sits above bottom label i.
 */
public class QLineView extends View {

    /**
     * Popup modes for setShowPopup: 1 puts a popup over every point, 2 only over the highest and
     * the lowest point of each line, any other value shows none.
     */
    private static final int POPUPS_ALL = 1;
    private static final int POPUPS_MAXMIN = 2;

    /**
     * Off by default; when on, a dashed vertical guide runs from top to bottom at every point
     * position.
     */
    private boolean drawDotLine = false;
    private int showPopup = POPUPS_ALL;
    /**
     * Maps a point's value, as text, to the text its popup shows, e.g. "1" to "On". Values not in
     * the map, or a null map, show the number itself.
     */
    private HashMap<String, String> popupDisplayMap;
    private ArrayList<String> bottomTextList = new ArrayList<String>();
    private ArrayList<ArrayList<Integer>> dataList = new ArrayList<ArrayList<Integer>>();
    private int[] colorArray = {Color.parseColor("#6582d2")};

    /**
     * Display density, which turns every dp size below into pixels; e.g. 2 * density is a 4px
     * stroke at density 2.
     */
    private final float density;
    private final Paint linePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint dotPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint axisPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint dashPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint textPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint popupPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint popupTextPaint = new Paint(Paint.ANTI_ALIAS_FLAG);

    public QLineView(Context context) {
        this(context, null);
    }

    public QLineView(Context context, AttributeSet attrs) {
        super(context, attrs);
        density = context.getResources().getDisplayMetrics().density;

        linePaint.setStyle(Paint.Style.STROKE);
        linePaint.setStrokeWidth(2 * density);
        dotPaint.setStyle(Paint.Style.FILL);
        axisPaint.setColor(Color.parseColor("#9e9e9e"));
        axisPaint.setStrokeWidth(1 * density);
        dashPaint.setColor(Color.parseColor("#bdbdbd"));
        dashPaint.setStyle(Paint.Style.STROKE);
        dashPaint.setStrokeWidth(1 * density);
        dashPaint.setPathEffect(new DashPathEffect(new float[]{4 * density, 4 * density}, 0));
        textPaint.setColor(Color.parseColor("#616161"));
        textPaint.setTextSize(10 * density);
        textPaint.setTextAlign(Paint.Align.CENTER);
        popupPaint.setStyle(Paint.Style.FILL);
        popupTextPaint.setColor(Color.WHITE);
        popupTextPaint.setTextSize(11 * density);
        popupTextPaint.setTextAlign(Paint.Align.CENTER);
    }

    public void setDrawDotLine(boolean drawDotLine) {
        this.drawDotLine = drawDotLine;
        invalidate();
    }

    public void setShowPopup(int popupType) {
        this.showPopup = popupType;
        invalidate();
    }

    public void setPopupDisplayMap(HashMap<String, String> popupDisplayMap) {
        this.popupDisplayMap = popupDisplayMap;
        invalidate();
    }

    public void setBottomTextList(ArrayList<String> bottomTextList) {
        this.bottomTextList = bottomTextList;
        invalidate();
    }

    public void setColorArray(int[] colorArray) {
        this.colorArray = colorArray;
        invalidate();
    }

    public void setDataList(ArrayList<ArrayList<Integer>> dataList) {
        this.dataList = dataList;
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);

        // The point count is the larger of the label count and the longest series, so the x
        // spacing fits whichever is longer. With no labels and no data nothing is drawn.
        int points = bottomTextList == null ? 0 : bottomTextList.size();
        if (dataList != null) {
            for (ArrayList<Integer> line : dataList) {
                points = Math.max(points, line.size());
            }
        }
        if (points == 0) {
            return;
        }

        // The side margins leave room for half of the widest bottom label, since labels are
        // centred under their points.
        float widest = 0;
        if (bottomTextList != null) {
            for (String text : bottomTextList) {
                widest = Math.max(widest, textPaint.measureText(text));
            }
        }
        // E.g. at density 2 with an 80px widest label: max(48, 40 + 4) = 48px on each side.
        float margin = Math.max(24 * density, widest / 2 + 2 * density);
        float left = margin;
        float right = getWidth() - margin;
        // 32dp at the top leaves room for a popup, which reaches 22dp above its dot; 28dp at the
        // bottom holds the labels drawn 16dp under the axis.
        float top = 32 * density;
        float bottom = getHeight() - 28 * density;

        // The value range always takes in 0, so on/off data spans the full height.
        int min = 0;
        int max = 0;
        if (dataList != null) {
            for (ArrayList<Integer> line : dataList) {
                for (Integer value : line) {
                    min = Math.min(min, value);
                    max = Math.max(max, value);
                }
            }
        }
        // An all-equal range, such as all zeros, is widened to span 1 so yOf never divides by
        // zero; data 0,0,0 then sits on the axis.
        if (max == min) {
            max = min + 1;
        }

        // E.g. a 400px width with 48px margins and 5 points gives 304 / 4 = 76px between points; a
        // single point gets step 0 and sits at the left margin.
        float step = points > 1 ? (right - left) / (points - 1) : 0;

        // x axis, with the dotted guides above each point when asked for
        canvas.drawLine(left, bottom, right, bottom, axisPaint);
        if (drawDotLine) {
            for (int i = 0; i < points; i++) {
                float x = left + i * step;
                canvas.drawLine(x, top, x, bottom, dashPaint);
            }
        }

        // Bottom labels: only every n-th one when they would overlap.
        if (bottomTextList != null && bottomTextList.size() > 0) {
            int every = 1;
            if (step > 0) {
                // The stride is the label width plus gap divided by the point spacing, rounded up.
                // An 80px label plus an 8px gap over a 76px step gives ceil(1.16) = 2, so every
                // second label is drawn.
                every = Math.max(1, (int) Math.ceil((widest + 4 * density) / step));
            }
            for (int i = 0; i < bottomTextList.size(); i += every) {
                canvas.drawText(bottomTextList.get(i), left + i * step, bottom + 16 * density, textPaint);
            }
        }

        if (dataList == null) {
            return;
        }
        for (int l = 0; l < dataList.size(); l++) {
            ArrayList<Integer> line = dataList.get(l);
            // Colours cycle by line index, e.g. three lines with two colours give the third line
            // colour 0; a null or empty array draws black.
            int color = colorArray != null && colorArray.length > 0
                    ? colorArray[l % colorArray.length] : Color.BLACK;
            linePaint.setColor(color);
            dotPaint.setColor(color);
            popupPaint.setColor(color);

            // Joins each point to the next, so a series shorter than the point count ends early
            // and a one-point series has no segment.
            for (int i = 0; i + 1 < line.size(); i++) {
                canvas.drawLine(left + i * step, yOf(line.get(i), min, max, top, bottom),
                        left + (i + 1) * step, yOf(line.get(i + 1), min, max, top, bottom), linePaint);
            }

            int maxIndex = 0;
            int minIndex = 0;
            for (int i = 0; i < line.size(); i++) {
                // Strict comparisons keep the first index on ties. On a flat series maxIndex and
                // minIndex are both 0, so max/min mode shows a single popup.
                if (line.get(i) > line.get(maxIndex)) {
                    maxIndex = i;
                }
                if (line.get(i) < line.get(minIndex)) {
                    minIndex = i;
                }
            }
            for (int i = 0; i < line.size(); i++) {
                float x = left + i * step;
                float y = yOf(line.get(i), min, max, top, bottom);
                canvas.drawCircle(x, y, 3 * density, dotPaint);
                // Popups are drawn right after their dot, so later points and later lines paint
                // over earlier ones where they overlap.
                if (showPopup == POPUPS_ALL
                        || (showPopup == POPUPS_MAXMIN && (i == maxIndex || i == minIndex))) {
                    drawPopup(canvas, x, y, popupText(line.get(i)));
                }
            }
        }
    }

    private float yOf(int value, int min, int max, float top, float bottom) {
        // Linear map from the value range to pixels: min lands on bottom and max on top; e.g. min
        // 0, max 1 and value 1 gives top.
        return bottom - (value - min) * (bottom - top) / (float) (max - min);
    }

    private String popupText(int value) {
        String key = String.valueOf(value);
        // Looked up by the value's decimal string, e.g. 0 becomes "0"; a missing or null mapping
        // falls back to that string.
        if (popupDisplayMap != null && popupDisplayMap.get(key) != null) {
            return popupDisplayMap.get(key);
        }
        return key;
    }

    private void drawPopup(Canvas canvas, float x, float y, String text) {
        float halfWidth = popupTextPaint.measureText(text) / 2 + 4 * density;
        float height = 16 * density;
        // The box is centred on x, 16dp tall, with its bottom 6dp above the point; the text
        // baseline sits 4dp above the box bottom.
        RectF box = new RectF(x - halfWidth, y - 6 * density - height, x + halfWidth, y - 6 * density);
        canvas.drawRoundRect(box, 3 * density, 3 * density, popupPaint);
        canvas.drawText(text, x, box.bottom - 4 * density, popupTextPaint);
    }
}
