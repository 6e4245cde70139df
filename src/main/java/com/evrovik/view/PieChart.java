package com.evrovik.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.View;

import java.util.ArrayList;
import java.util.Locale;

/**
 * A ring chart. Each addItem adds one slice from startAngle over sweepAngle degrees (0 degrees =
 * 3 o'clock, clockwise, so 270 is 12 o'clock) in its colour, labelled with its share in percent.
 * The centre stays empty for a picture laid over the chart. Slices whose angles are NaN (all
 * counts zero) or zero are not drawn. The slice names and shares are the view's content
 * description.
 */
public class PieChart extends View {
    private static final float HOLE_RATIO = 0.55f;
    private static final int DEFAULT_SIZE_DP = 160;
    /** Slices narrower than this get no percentage, it would not fit. */
    private static final float MIN_LABEL_SWEEP = 18f;

    private final ArrayList<Item> mItems = new ArrayList<>();
    private final Paint mSlicePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint mTextPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final RectF mOval = new RectF();

    private static class Item {
        final String label;
        final float startAngle;
        final float sweepAngle;
        final int color;

        Item(String label, float startAngle, float sweepAngle, int color) {
            this.label = label;
            this.startAngle = startAngle;
            this.sweepAngle = sweepAngle;
            this.color = color;
        }
    }

    public PieChart(Context context) {
        super(context);
        init();
    }

    public PieChart(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public PieChart(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init();
    }

    private void init() {
        mSlicePaint.setStyle(Paint.Style.STROKE);
        mTextPaint.setColor(Color.WHITE);
        mTextPaint.setTextAlign(Paint.Align.CENTER);
        mTextPaint.setFakeBoldText(true);
    }

    /**
     * Adds one slice: label names it, startAngle and sweepAngle are in degrees, color is an ARGB
     * colour.
     */
    public void addItem(String label, float startAngle, float sweepAngle, int color) {
        mItems.add(new Item(label, startAngle, sweepAngle, color));
        StringBuilder description = new StringBuilder();
        for (Item item : mItems) {
            if (description.length() > 0) {
                description.append(", ");
            }
            description.append(item.label).append(' ').append(percent(item.sweepAngle));
        }
        setContentDescription(description.toString());
        invalidate();
    }

    private static String percent(float sweepAngle) {
        if (Float.isNaN(sweepAngle)) {
            return "0%";
        }
        return String.format(Locale.ENGLISH, "%d%%", Math.round(sweepAngle * 100f / 360f));
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int defaultSize = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, DEFAULT_SIZE_DP,
                getResources().getDisplayMetrics());
        setMeasuredDimension(resolveSize(defaultSize, widthMeasureSpec), resolveSize(defaultSize, heightMeasureSpec));
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        float width = getWidth() - getPaddingLeft() - getPaddingRight();
        float height = getHeight() - getPaddingTop() - getPaddingBottom();
        float radius = Math.min(width, height) / 2f;
        if (radius <= 0) {
            return;
        }
        float cx = getPaddingLeft() + width / 2f;
        float cy = getPaddingTop() + height / 2f;
        // The ring is drawn as a thick stroke along its middle circle.
        float ringWidth = radius * (1 - HOLE_RATIO);
        float middle = radius - ringWidth / 2f;
        mOval.set(cx - middle, cy - middle, cx + middle, cy + middle);
        mSlicePaint.setStrokeWidth(ringWidth);
        mTextPaint.setTextSize(ringWidth * 0.4f);

        for (Item item : mItems) {
            if (Float.isNaN(item.startAngle) || Float.isNaN(item.sweepAngle) || item.sweepAngle <= 0) {
                continue;
            }
            mSlicePaint.setColor(item.color);
            canvas.drawArc(mOval, item.startAngle, Math.min(item.sweepAngle, 360f), false, mSlicePaint);
        }
        for (Item item : mItems) {
            if (Float.isNaN(item.startAngle) || Float.isNaN(item.sweepAngle) || item.sweepAngle < MIN_LABEL_SWEEP) {
                continue;
            }
            double mid = Math.toRadians(item.startAngle + Math.min(item.sweepAngle, 360f) / 2f);
            float x = cx + (float) (middle * Math.cos(mid));
            float y = cy + (float) (middle * Math.sin(mid)) - (mTextPaint.descent() + mTextPaint.ascent()) / 2f;
            canvas.drawText(percent(item.sweepAngle), x, y, mTextPaint);
        }
    }
}
