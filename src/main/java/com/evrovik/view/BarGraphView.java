/*
 * Draws a grouped bar chart on a Canvas, with optional axis titles, per-group labels under the x
 * axis and a colour legend at the top right. setData fixes the value range and the chart's width
 * in abstract bar units, and getactualX and getactualY turn those units into pixels inside the
 * left and bottom margins held in Xoffset and Yoffset. onMeasure stores width and height, and
 * onDraw rebuilds the arrow paths and then paints titles, grid, labels, legend, bars and axes in
 * that order. setBarColor needs at least count rows, plus one row per legend entry, before a draw
 * with data and a legend.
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

import java.text.DecimalFormat;
import java.util.ArrayList;

public class BarGraphView extends View{
    private DecimalFormat df;
    /**
     * Font scale from the device configuration, used to scale the margins and the text sizes.
     */
    private float fscale;
    private Paint paintfillcolor,paintlines,paintaxis,painttext,paintpoints,paintaxistitle;
    private Path pathXAxisArrow,pathYAxisArrow,pathYAxisArrowBottom,path;
    /**
     * Xoffset and Yoffset are pixel margins at the left and bottom. maxX is the chart width in bar
     * units, and minY to maxY is the value range.
     */
    private float Xoffset=0,Yoffset=0,maxX=0,maxY=0,minY=0;
    private boolean istitle=false,isLegend=false;
    /**
     * count is the number of bars per group. width and height are set by onMeasure and are 0
     * before the first measure.
     */
    private int width,height,count=1;
    private ArrayList<Float> mdata ;
    private ArrayList<String> msubjectdata,legendsTitle;
    private String xTitle,yTitle;
    /**
     * Each row holds red, green and blue. Row i%count colours bar i, and row i colours legend
     * entry i.
     */
    private int fillcolor[][];
    public BarGraphView(Context context) {
        super(context);
        setup();
    }


    public BarGraphView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setup();
    }

    public BarGraphView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        setup();
    }

    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    public BarGraphView(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
        setup();
    }
    /**
     * Replaces any earlier margins, including space added by setTitle, and scales them by the font
     * scale, so 50 at a font scale of 1.15 becomes 57.5 pixels.
     */
    public void setoffset(float Xoffset, float Yoffset){
        this.Xoffset = fscale * Xoffset;
        this.Yoffset = fscale * Yoffset;
        invalidate();
    }
    public void setBarColor(int fillcolor[][]){
        this.fillcolor = fillcolor;
        invalidate();
    }
    public void setLegend(ArrayList<String> legendsTitle){
        this.isLegend = true;
        this.legendsTitle = legendsTitle;
        invalidate();
    }
    public void setData(ArrayList<Float> data,ArrayList<String> subjectdata,int count){
        // A count below 1 is forced to 1, which keeps i%count and the division below valid.
        if(count<1){this.count=1;}else{this.count=count;}
        this.msubjectdata = subjectdata;
        this.mdata = data;
        // one unit per bar, plus a 1.4 unit gap per group of bars
        this.maxX = mdata.size()+1+1.4f*mdata.size()/this.count;
        this.minY = 0;
        this.maxY = 0;
        // Both bounds start at 0, so the range always includes 0, and all-positive data leaves
        // minY at 0.
        for (int i = 0; i < mdata.size(); i++) {
            if (mdata.get(i) > this.maxY){
                this.maxY = mdata.get(i);
            }
            if (mdata.get(i) < this.minY){
                this.minY = mdata.get(i);
            }
        }
        // Adds 20% headroom above the tallest bar, and the legend row is drawn there. minY is not
        // widened.
        this.maxY *= 1.2;
        invalidate();
    }
    /**
     * Adds to the margins instead of setting them, so repeated calls keep growing them. The left
     * margin always grows because the y title is always drawn, and the bottom margin grows only
     * for a non-empty x title.
     */
    public void setTitle(String xtitle,String ytitle){
        if (!xtitle.contentEquals("")){
            this.Yoffset += fscale * 25;
        }
        this.Xoffset += fscale *25;
        this.istitle = true;
        this.xTitle = xtitle;
        this.yTitle = ytitle;
        invalidate();
    }
    private void setup(){
        fscale = getResources().getConfiguration().fontScale;
        paintfillcolor = new Paint(){{
            setStyle(Style.FILL);
            setStrokeCap(Cap.ROUND);
            setStrokeWidth(3);
            setColor(Color.rgb(133, 92, 50));
            setAntiAlias(true);
        }};
        paintlines = new Paint(){{
            setStyle(Style.STROKE);
            setStrokeWidth(1);
            setStrokeCap(Cap.ROUND);
            setColor(Color.rgb(238, 238, 238));
            setAntiAlias(true);
        }};
        paintaxis=new Paint(){{
            setStyle(Style.STROKE);
            setStrokeWidth(3);
            setStrokeCap(Cap.ROUND);
            setColor(Color.rgb(173, 173, 173));
            setAntiAlias(true);
        }};
        painttext =new Paint(){{
            setStyle(Style.STROKE);
            setTextAlign(Align.CENTER);
            setTextSize(16*fscale);
            setStrokeCap(Cap.ROUND);
            setColor(Color.rgb(125, 125, 125));
            setAntiAlias(true);
        }};
        paintpoints = new Paint(){{
            setStyle(Style.FILL);
            setStrokeCap(Cap.ROUND);
            setStrokeWidth(10);
            setColor(Color.rgb(77, 192, 248));
            setAntiAlias(true);
        }};
        paintaxistitle=new Paint(){{
            setStyle(Style.STROKE);
            setTextSize(20*fscale);
            setTextAlign(Align.CENTER);
            setStrokeCap(Cap.ROUND);
            setColor(Color.rgb(80, 80, 80));
            setAntiAlias(true);
        }};
        mdata = new ArrayList<>();
        msubjectdata = new ArrayList<>();
        // Must follow the fscale assignment, because setoffset multiplies by it.
        setoffset(50, 50);
        df = new DecimalFormat("0");
    }
    /**
     * Uses the spec size only in EXACTLY mode. Otherwise it falls back to the stored width (type
     * 0) or height (any other type).
     */
    private int measureExact(int measureSpec,int type){
        int result=0;
        int specMode = MeasureSpec.getMode(measureSpec);
        int specSize = MeasureSpec.getSize(measureSpec);

        if (specMode == MeasureSpec.EXACTLY) {
            result = specSize;
        } else if (type==0) {
            result=width;
        }
        else {
            result=height;
        }

        return result;
    }
    private float getactualX(float X){
        // Maps 0 to the left margin and maxX to the right edge. With width 800, Xoffset 50 and
        // maxX 7.8, x = 1 lands at 750/7.8+50, about 146 pixels.
        return (width - Xoffset) * X / maxX + Xoffset;
    }
    private float getactualY(float Y){
        // Inverted because canvas y grows downward: maxY maps to 0 and minY maps to
        // height-Yoffset. With maxY 120, minY 0, height 600 and Yoffset 50, a value of 60 lands at
        // 275.
        return (maxY - Y) * (height - Yoffset) / (maxY - minY);
    }
    private void loadPath(){
        path = new Path();
        pathXAxisArrow = new Path();
        // The x axis stops 0.8 units short of maxX. In the 7.8 example that is 7.0, beyond the
        // last bar's right edge at 6.4.
        float xend=getactualX(maxX - 1 + 0.2f);
        pathXAxisArrow.moveTo(xend - 5, getactualY(0) - 5);
        pathXAxisArrow.lineTo(xend, getactualY(0));
        pathXAxisArrow.lineTo(xend - 5, getactualY(0) + 5);


        pathYAxisArrow = new Path();
        // getactualY(maxY) is always 0, so the arrow tip sits 5 pixels below the top edge.
        float yend=getactualY(maxY)+5;
        pathYAxisArrow.moveTo(getactualX(0) - 5, yend+5);
        pathYAxisArrow.lineTo(getactualX(0), yend);
        pathYAxisArrow.lineTo(getactualX(0) + 5, yend+5);


        pathYAxisArrowBottom = new Path();
        // A downward arrow placed 10% beyond minY, below the end of the axis line.
        float yendbottom=getactualY(minY*1.1f);
        pathYAxisArrowBottom.moveTo(getactualX(0) - 5, yendbottom-5);
        pathYAxisArrowBottom.lineTo(getactualX(0), yendbottom);
        pathYAxisArrowBottom.lineTo(getactualX(0) + 5, yendbottom-5);


    }
    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        // Rebuilt on every draw because size, margins and range may have changed since the last
        // one.
        loadPath();
        float yend=getactualY(maxY)+5;
        float xend=getactualX(maxX - 1 + 0.2f);
        if(istitle) {
            if (!xTitle.contentEquals("")) {
                canvas.drawText(xTitle, (width - this.Xoffset) / 2 + this.Xoffset, height - 10 * fscale, paintaxistitle);
            }
            canvas.save();
            // Rotates around the point where the y title is drawn, so the text runs bottom-to-top
            // beside the axis.
            canvas.rotate(-90, 0 + 25 * fscale, (height - this.Yoffset) / 2);
            canvas.drawText(yTitle, 0 + 25 * fscale, (height - this.Yoffset) / 2, paintaxistitle);
            canvas.restore();
        }
        painttext.setTextAlign(Paint.Align.CENTER);
        float size=(maxY>0?maxY:-minY)/10;
        // Ticks step by maxY/10 (-minY/10 when no value is above 0) from minY and stop before
        // maxY. For example, maxY 120 gives 0, 12, up to 108.
        for (float texty=minY;texty+size<maxY;texty+=size){
            // The "0" pattern rounds tick labels to whole numbers, placed 20 pixels left of the y
            // axis.
            canvas.drawText(df.format(texty), getactualX(0)-20, getactualY(texty), painttext);
            canvas.drawLine(getactualX(0),getactualY(texty), xend, getactualY(texty), paintlines);
        }

        float x;
        for (int i=0;i<msubjectdata.size();i++){
            String text=msubjectdata.get(i);
            if (i!=0) {
                // Centre of group i is 1 + i*(count+1.4) + count/2, the same start the bar loop
                // reaches with barLeft.
                x=getactualX(1 + (float) count * i + i * 1.4f+(float)count/2);
            }
            else {
                x=getactualX(1 + (float) count * i +(float)count/2);
            }
            // find how many characters fit in the label slot; labels that don't fit are cut short
            boolean textfit=true;
            int j=0;
            for (j=0;j<=text.length();j++){
                // The allowed width is 2.8 units converted to pixels. On overflow, j is the first
                // prefix length that no longer fits.
                if (painttext.measureText(text,0, j)>getactualX((float) count * i+2.8f)-getactualX((float) count * i)) {
                    textfit=false;
                    break;
                }
            }
            if (textfit){
                canvas.drawText(text, x, height - Yoffset+30, painttext);
            }
            else {
                // Cuts to the longest of 11, 9, 7, 4, 2 or 1 characters that is shorter than j.
                // For example, j = 10 draws 9 characters, and j of 1 or 0 draws nothing.
                if (j>11){
                    canvas.drawText(text, 0, 11, x, height - Yoffset+30, painttext);
                }
                else if (j>9){
                    canvas.drawText(text, 0, 9, x, height - Yoffset+30, painttext);
                }
                else if (j>7){
                    canvas.drawText(text, 0, 7, x, height - Yoffset+30, painttext);
                }
                else if (j>4){
                    canvas.drawText(text, 0, 4, x, height - Yoffset+30, painttext);
                }
                else if (j>2){
                    canvas.drawText(text, 0, 2, x, height - Yoffset+30, painttext);
                }
                else if (j>1){
                    canvas.drawText(text, 0, 1, x, height - Yoffset+30, painttext);
                }
            }
        }
        if (isLegend){
            painttext.setTextAlign(Paint.Align.RIGHT);
            // Entries are right-aligned from the x axis end and placed right to left, each
            // followed to its left by a colour dot.
            float startposition=getactualX(maxX-1);
            for (int i=legendsTitle.size()-1;i>=0;i--){
                canvas.drawText(legendsTitle.get(i),startposition, getactualY(maxY)+30,painttext);
                // Each step moves left by the text width plus a 10-pixel gap to the dot, then 10
                // more after the dot.
                startposition=startposition-painttext.measureText(legendsTitle.get(i))-10;
                paintpoints.setColor(Color.rgb(fillcolor[i][0], fillcolor[i][1], fillcolor[i][2]));
                canvas.drawPoint(startposition,getactualY(maxY)+25,paintpoints);
                startposition=startposition-10;
            }
        }
        float barLeft=0;
        // barLeft gains 1 before the first group and 1.4 before each later one, and every bar is 1
        // unit wide. With count 2, bars span 1–2, 2–3, 4.4–5.4 and 5.4–6.4.
        for (int i = 0; i < mdata.size(); i++) {
            if(i%count==0){
                if(i==0){
                    barLeft+=1;
                }
                else {
                    barLeft+=1.4f;
                }
            }
            path.moveTo(getactualX(barLeft), getactualY(0));
            path.lineTo(getactualX(barLeft), getactualY(mdata.get(i)));
            path.lineTo(getactualX(1+barLeft), getactualY(mdata.get(i)));
            path.lineTo(getactualX(1+barLeft), getactualY(0));
            path.lineTo(getactualX(barLeft), getactualY(0));
            paintfillcolor.setColor(Color.rgb(fillcolor[i%count][0], fillcolor[i%count][1], fillcolor[i%count][2]));
            canvas.drawPath(path, paintfillcolor);
            // Reusing one path needs a reset, or every later bar would also redraw the earlier
            // outlines in the new colour.
            path.reset();
            barLeft+=1;
        }
        //Base
        canvas.drawLine(getactualX(0),getactualY(0), xend, getactualY(0), paintaxis);
        canvas.drawPath(pathXAxisArrow,paintaxis);
        //Y axis
        canvas.drawLine(getactualX(0),getactualY(minY),getactualX(0), yend, paintaxis);
        canvas.drawPath(pathYAxisArrow, paintaxis);
        // The bottom arrow only appears when some value is negative.
        if (minY!=0){
            canvas.drawPath(pathYAxisArrowBottom,paintaxis);
        }
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // In portrait the width spec is passed for both dimensions, which makes the view square.
        if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT) {
            super.onMeasure(widthMeasureSpec, widthMeasureSpec);
            width = measureExact(widthMeasureSpec, 0);
            height = measureExact(widthMeasureSpec, 1);
        }
        else{
            // In landscape the height is 7/16 of the width when the width is EXACTLY, for example
            // 1600 gives 700.
            super.onMeasure(widthMeasureSpec, MeasureSpec.makeMeasureSpec(measureExact(widthMeasureSpec, 1)*7/16, MeasureSpec.EXACTLY));
            width = measureExact(widthMeasureSpec, 0);
            height = measureExact(widthMeasureSpec, 1)*7/16;
        }
    }
}
