/*
 * Draws a filled, smoothed line chart on a white background, scaled to the measured view size.
 * Callers supply points through setData, optionally with a cutoff and the user's marks, and axis
 * titles through setTitle; these setters store state and call invalidate. onMeasure records width
 * and height. Every onDraw rebuilds the curve and arrow paths from the stored points, then paints
 * grid lines, labels, the curve, the axes and the optional cutoff and "You" markers in that order.
 * All data coordinates pass through getactualX and getactualY, which map 0..maxX and 0..maxY into
 * the area right of Xoffset and above the bottom Yoffset band.
 */
package com.evrovik.view;

import android.annotation.TargetApi;
import android.content.Context;
import android.content.res.Configuration;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.os.Build;
import android.util.AttributeSet;
import android.view.View;

import com.evrovik.data.PointData;

import java.text.DecimalFormat;
import java.util.ArrayList;

public class BezeirGraphView extends View {
    private ArrayList<PointData> mdata;
    private DecimalFormat df;
    private Paint paintstroke, paintfill, paintpoints, paintlines, paintyouline, paintcutoffline, paintaxis, painttext,
            paintaxistitle, painttextColored, painttextColoredLarge, paintCutoffColoredLarge;

    //this stores the distance of axis relative to the whole view
    private float Xoffset = 0, Yoffset = 0;
    /**
     * Rebuilt by loadPath on each draw: path holds the curve, and the other two hold the 5-pixel
     * chevrons at the axis ends.
     */
    private Path path, pathXAxisArrow, pathYAxisArrow;
    /**
     * Pixel size recorded by onMeasure; both stay 0 until the first measure pass.
     */
    private int width, height;
    /**
     * setData fixes maxX at 110 and sets maxY to 1.2 times the largest Y, leaving headroom above
     * the curve; both are 0 until setData runs, and getactualX and getactualY divide by them.
     */
    private float maxX = 0, maxY = 0;
    /**
     * setData and setTitle only ever set these to true, never back to false.
     */
    private boolean isyou = false, istitle = false, iscutoff=false;
    private float yourmarks = 0;
    private float cutoff = 0;
    private String xTitle, yTitle;
    /**
     * Font scale from the configuration; it multiplies text sizes and the offsets, but not stroke
     * widths.
     */
    private float fscale = 1.0f;

    /**
     * Every constructor runs setup, so paints, offsets and the empty list exist before any setter
     * or draw.
     */
    public BezeirGraphView(Context context) {
        super(context);
        setup();
    }

    public BezeirGraphView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setup();
    }

    public BezeirGraphView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        setup();
    }

    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    public BezeirGraphView(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
        setup();
    }

    /**
     * Offsets are given in unscaled units and multiplied by the font scale, so larger system fonts
     * widen the margins for the axis labels; this replaces the offsets, while setTitle adds to
     * them.
     */
    private void setoffset(float Xoffset, float Yoffset) {
        this.Xoffset = this.fscale * Xoffset;
        this.Yoffset = this.fscale * Yoffset;
        invalidate();
    }

    /**
     * Keeps the caller's list by reference, so later changes to it appear on the next draw; a
     * negative cutoff leaves the previous cutoff setting as it was.
     */
    public void setData(ArrayList<PointData> data, float cutoff) {
        mdata = data;
        maxX = 110;
        maxY = 0;
        for (int i = 0; i < mdata.size(); i++) {
            // Keeps maxY at 1.2 times the running maximum: for Y values 10, 50, 30, maxY becomes
            // 12, then 60, and stays 60 because 30 is not above 60 / 1.2.
            if (mdata.get(i).getY() > maxY / 1.2f)
                maxY = mdata.get(i).getY() * 1.2f;
        }
        if (cutoff >= 0) {
            iscutoff = true;
            this.cutoff = cutoff;
        }
        invalidate();
    }

    public void setTitle(String xTitle, String yTitle) {
        // Adds room for the titles to both margins; each call adds another 25 scaled units, so
        // repeated calls keep shrinking the plot.
        this.Xoffset += this.fscale * 25;
        this.Yoffset += this.fscale * 25;
        istitle = true;
        this.xTitle = xTitle;
        this.yTitle = yTitle;
        invalidate();
    }

    /**
     * Sets the graph data together with the user's marks and the cutoff.
     *
     * @param data        points of the plotted curve
     * @param yourMarks   the user's marks, marked on the X axis
     * @param cutoff      cutoff marks, drawn only when not negative
     */
    public void setData(ArrayList<PointData> data, float yourMarks, float cutoff) {
        // Same scaling and cutoff handling as the two-argument overload, plus the marks line.
        mdata = data;
        maxX = 110;
        maxY = 0;
        for (int i = 0; i < mdata.size(); i++) {
            if (mdata.get(i).getY() > maxY / 1.2f)
                maxY = mdata.get(i).getY() * 1.2f;
        }
        isyou = true;
        yourmarks = yourMarks;
        if (cutoff >= 0) {
            iscutoff = true;
            this.cutoff = cutoff;
        }
        invalidate();
    }

    private void setup() {
        // Read first because the text sizes below and the offsets set at the end of this method
        // both multiply by it.
        fscale = getResources().getConfiguration().fontScale;

        paintstroke = new Paint() {{
            setStyle(Style.STROKE);
            setStrokeCap(Cap.ROUND);
            setStrokeWidth(3);
            setColor(Color.rgb(33, 150, 243));
            setAntiAlias(true);
        }};

        paintfill = new Paint() {{
            setStyle(Style.FILL);
            setStrokeCap(Cap.ROUND);
            setStrokeWidth(3);
            setColor(Color.rgb(33, 150, 243));
            // Alpha 102 of 255 makes the area under the curve about 40% opaque, so grid lines show
            // through.
            setAlpha(102);
            setAntiAlias(true);
        }};

        paintpoints = new Paint() {{
            setStyle(Style.FILL);
            setStrokeCap(Cap.ROUND);
            setStrokeWidth(10);
            setColor(Color.rgb(33, 150, 243));
            setAntiAlias(true);
        }};

        paintlines = new Paint() {{
            setStyle(Style.STROKE);
            setStrokeWidth(1);
            setStrokeCap(Cap.ROUND);
            setColor(Color.rgb(238, 238, 238));
            setAntiAlias(true);
        }};

        paintyouline = new Paint() {{
            setStyle(Style.STROKE);
            setStrokeWidth(3);
            setStrokeCap(Cap.ROUND);
            setColor(Color.rgb(76, 175, 80));
            setAntiAlias(true);
        }};

        paintcutoffline = new Paint() {{
            setStyle(Style.STROKE);
            setStrokeWidth(3);
            setStrokeCap(Cap.ROUND);
            setColor(Color.rgb(255, 152, 0));
            setAntiAlias(true);
        }};

        paintaxis = new Paint() {{
            setStyle(Style.STROKE);
            setStrokeWidth(3);
            setStrokeCap(Cap.ROUND);
            setColor(Color.rgb(173, 173, 173));
            setAntiAlias(true);
        }};

        painttext = new Paint() {{
            setStyle(Style.STROKE);
            setTextAlign(Align.CENTER);
            setTextSize(16 * fscale);
            setStrokeCap(Cap.ROUND);
            setColor(Color.rgb(125, 125, 125));
            setAntiAlias(true);
        }};

        painttextColored = new Paint() {{
            setTextAlign(Align.CENTER);
            setStyle(Style.STROKE);
            setTextSize(14 * fscale);
            setStrokeCap(Cap.ROUND);
            setColor(Color.rgb(76, 175, 80));
            setAntiAlias(true);
        }};
        painttextColoredLarge = new Paint() {{
            setTextAlign(Align.LEFT);
            setStyle(Style.STROKE);
            setTextSize(24 * fscale);
            setStrokeCap(Cap.ROUND);
            setColor(Color.rgb(76, 175, 80));
            setAntiAlias(true);
        }};
        paintCutoffColoredLarge = new Paint() {{
            setTextAlign(Align.CENTER);
            setStyle(Style.STROKE);
            setTextSize(24 * fscale);
            setStrokeCap(Cap.ROUND);
            setColor(Color.rgb(255, 152, 0));
            setAntiAlias(true);
        }};

        paintaxistitle = new Paint() {{
            setStyle(Style.STROKE);
            setTextSize(20 * fscale);
            setTextAlign(Align.CENTER);
            setStrokeCap(Cap.ROUND);
            setColor(Color.rgb(80, 80, 80));
            setAntiAlias(true);
        }};

        mdata = new ArrayList<>();
        // Pattern "0" prints values with no decimal places, rounded to a whole number.
        df = new DecimalFormat("0");
        setoffset(40, 40);
    }

    /**
     * Builds the curve from quadratic segments: each data point is a control point, and each
     * segment ends at the midpoint between it and the previous point, so the curve passes through
     * midpoints and bends toward the points. It starts at the origin on the X axis, and after the
     * last point a final segment drops to the baseline under it.
     */
    void loadPath() {
        path = new Path();
        float lastX = 0 + Xoffset, lastY = height - Yoffset, x, y;
        path.moveTo(lastX, lastY);
        // With an empty list this loop is skipped and the path holds only the move to the origin.
        for (int i = 0; i < mdata.size(); i++) {
            x = getactualX(mdata.get(i).getX());
            y = getactualY(mdata.get(i).getY());
            if (i == mdata.size() - 1) {
                path.quadTo(lastX, lastY, (x + lastX) / 2, (y + lastY) / 2);
                path.quadTo(x, y, x, height - Yoffset);
            } else
                path.quadTo(lastX, lastY, (x + lastX) / 2, (y + lastY) / 2);
            lastX = x;
            lastY = y;
        }
        pathXAxisArrow = new Path();
        // Same as getactualX(105): the X axis stops at 105 of the 110 units.
        float xend = 105 * (width - Xoffset) / maxX + Xoffset;
        pathXAxisArrow.moveTo(xend - 5, height - Yoffset - 5);
        pathXAxisArrow.lineTo(xend, height - Yoffset);
        pathXAxisArrow.lineTo(xend - 5, height - Yoffset + 5);

        pathYAxisArrow = new Path();
        // Divides the plot height by maxY / 1.1; with a plot height of 500 and maxY of 60 this
        // gives about 9.2 pixels from the top.
        float yend = (height - Yoffset) / (maxY / 1.1f);
        pathYAxisArrow.moveTo(Xoffset - 5, yend + 5);
        pathYAxisArrow.lineTo(Xoffset, yend);
        pathYAxisArrow.lineTo(Xoffset + 5, yend + 5);
    }

    /**
     * Returns the spec size when the mode is EXACTLY; otherwise returns the stored width (type 0)
     * or height (any other type), which is 0 before any size has been stored.
     */
    private int measureExact(int measureSpec, int type) {
        int specMode = MeasureSpec.getMode(measureSpec);
        int specSize = MeasureSpec.getSize(measureSpec);

        int result ;
        if (specMode == MeasureSpec.EXACTLY) {
            // We were told how big to be
            result = specSize;
        } else {
            // Fall back to the last known size
            if (type == 0) {
                result = width;
            } else {
                result = height;
            }
        }

        return result;
    }

    private float getactualX(float X) {
        // Linear map of 0..maxX onto Xoffset..width: with width 1000, Xoffset 40 and maxX 110, X =
        // 55 lands at 960 * 0.5 + 40 = 520.
        return (width - Xoffset) * X / maxX + Xoffset;
    }

    private float getactualY(float Y) {
        // Inverted because canvas Y grows downward: Y = 0 lands on the X axis at height - Yoffset,
        // and Y = maxY lands at the top edge, 0.
        return (maxY - Y) * (height - Yoffset) / maxY;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        // The paths depend on the current size and data, so they are rebuilt on every draw.
        loadPath();
        float xend = 105 * (width - Xoffset) / maxX + Xoffset;
        float yend = (height - Yoffset) / (maxY / 1.1f);
        canvas.drawColor(Color.WHITE);
        if (istitle) {
            canvas.drawText(xTitle, (width - Xoffset) / 2 + Xoffset, height - 10 * fscale, paintaxistitle);
            canvas.save();
            // Rotates about the text's own anchor so the Y title reads bottom to top, centred on
            // the plot height; restore undoes the rotation for everything drawn after it.
            canvas.rotate(-90, 0 + 25 * fscale, (height - Yoffset) / 2);
            canvas.drawText(yTitle, 0 + 25 * fscale, (height - Yoffset) / 2, paintaxistitle);
            canvas.restore();
        }
        float lastX = 0 + Xoffset, lastY = height - Yoffset;
        int ydivisions = 10;
        float size = (0 + maxY) / ydivisions;
        // Stops before texty + size reaches maxY: with maxY 60, size is 6 and lines are drawn at 6
        // through 48.
        for (float texty = size; texty + size < maxY; texty += size) {
            canvas.drawText(df.format(texty), lastX - 20, getactualY(texty), painttext);
            canvas.drawLine(lastX, getactualY(texty), xend, getactualY(texty), paintlines);
        }
        float x, y, label;
        for (int i = 0; i < mdata.size(); i++) {
            // Each label is the data midpoint between this point and the previous one (0 for the
            // first). It is drawn at the matching pixel midpoint because the mapping is linear.
            // The int cast truncates, so 15.5 prints as 15.
            label = mdata.get(i).getX() / 2;
            if (i > 0) {
                label = (mdata.get(i).getX() + mdata.get(i - 1).getX()) / 2;
            }
            x = getactualX(mdata.get(i).getX());
            y = getactualY(mdata.get(i).getY());
            canvas.drawText(Integer.toString((int) label), (x + lastX) / 2, height - Yoffset + 30, painttext);
            canvas.drawLine((x + lastX) / 2, height - Yoffset, (x + lastX) / 2, yend, paintlines);
            // These midpoints are the segment ends used in loadPath, so each dot lies on the drawn
            // curve.
            canvas.drawPoint((x + lastX) / 2, (y + lastY) / 2, paintpoints);
            lastX = x;
            lastY = y;
        }

        // Stroke first, then the translucent fill; the fill closes the path along the baseline,
        // shading the area under the curve.
        canvas.drawPath(path, paintstroke);
        canvas.drawPath(path, paintfill);

        canvas.drawLine(Xoffset, height - Yoffset, xend, height - Yoffset, paintaxis);
        canvas.drawPath(pathXAxisArrow, paintaxis);

        canvas.drawLine(Xoffset, height - Yoffset, Xoffset, yend, paintaxis);
        canvas.drawPath(pathYAxisArrow, paintaxis);
        if(iscutoff) {
            // The cutoff and You lines stop 20 and 40 pixels below yend, and their labels sit at
            // yend + 15 and yend + 60, so the two markers' texts are staggered when they are close
            // together.
            canvas.drawLine(getactualX(cutoff), height - Yoffset, getactualX(cutoff), yend + 20, paintcutoffline);
            canvas.drawText("Cutoff("+ df.format(cutoff)+")", getactualX(cutoff), 15 + yend, paintCutoffColoredLarge);

        }
        if (isyou) {
            canvas.drawLine(getactualX(yourmarks), height - Yoffset, getactualX(yourmarks), yend + 40, paintyouline);
            canvas.drawText(df.format(yourmarks), getactualX(yourmarks), height - Yoffset + 15, painttextColored);
            canvas.drawText("You", getactualX(yourmarks) + 15, 60 + yend, painttextColoredLarge);
        }
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // Portrait passes the width spec for both dimensions, making the view square. Landscape
        // makes the height 7/16 of the width, so an exact width of 1600 gives 700. The height spec
        // is never read.
        if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT) {
            super.onMeasure(widthMeasureSpec, widthMeasureSpec);
            width = measureExact(widthMeasureSpec, 0);
            height = measureExact(widthMeasureSpec, 1);
        } else {
            super.onMeasure(widthMeasureSpec, MeasureSpec.makeMeasureSpec(measureExact(widthMeasureSpec, 1) * 7 / 16, MeasureSpec.EXACTLY));
            width = measureExact(widthMeasureSpec, 0);
            height = measureExact(widthMeasureSpec, 1) * 7 / 16;
        }
    }
}
