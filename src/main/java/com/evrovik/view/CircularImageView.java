/*
 * Shows the view's drawable cropped to a circle by painting a circle with a BitmapShader, inside
 * an optional white ring and over an optional translucent fill. onDraw builds the source bitmap
 * and its shader only when mBitmap is null and then reuses them. setImageDrawable,
 * setImageResource and onSizeChanged reset mBitmap so that the next draw rebuilds both. Each draw
 * paints the ring, then the fill, then the picture, all centred in the padded area; the fill and
 * the picture use the radius minus the border width.
 */
package com.evrovik.view;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapShader;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Shader;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.widget.ImageView;

/**
 * An ImageView that shows its picture cropped to a circle (centre-crop), inside an optional
 * white border. Behind the picture it fills the circle with the colour given to setColor, so
 * with no picture it is a coloured disc (e.g. under an initial letter).
 */
public class CircularImageView extends ImageView {
    private final Paint mBitmapPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint mFillPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint mBorderPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Matrix mShaderMatrix = new Matrix();
    private int mBorderWidth = 0;
    /**
     * Null means the shader must be rebuilt on the next draw; the shader matrix holds absolute
     * positions taken from cx, cy and inner.
     */
    private Bitmap mBitmap;

    public CircularImageView(Context context) {
        super(context);
        init();
    }

    public CircularImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public CircularImageView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init();
    }

    private void init() {
        mFillPaint.setStyle(Paint.Style.FILL);
        mFillPaint.setColor(Color.TRANSPARENT);
        mBorderPaint.setStyle(Paint.Style.FILL);
        mBorderPaint.setColor(Color.WHITE);
    }

    /**
     * Width in pixels of the white ring around the picture; 0 for none.
     */
    public void setBorderWidth(int borderWidth) {
        mBorderWidth = borderWidth;
        invalidate();
    }

    /**
     * Fills the circle with color at the given opacity (0 to 1) behind the picture.
     */
    public void setColor(int color, double alpha) {
        // Clamps alpha to 0..1 before scaling, e.g. 0.5 gives round(127.5) = 128, 1.7 gives 255
        // and -1 gives 0; the alpha of color itself is ignored.
        int a = (int) Math.round(Math.max(0, Math.min(1, alpha)) * 255);
        mFillPaint.setColor(Color.argb(a, Color.red(color), Color.green(color), Color.blue(color)));
        invalidate();
    }

    @Override
    public void setImageDrawable(Drawable drawable) {
        super.setImageDrawable(drawable);
        mBitmap = null;
        invalidate();
    }

    @Override
    public void setImageResource(int resId) {
        super.setImageResource(resId);
        mBitmap = null;
        invalidate();
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        // The centre and radius change with the size, and the cached matrix holds the old ones.
        mBitmap = null;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        int width = getWidth() - getPaddingLeft() - getPaddingRight();
        int height = getHeight() - getPaddingTop() - getPaddingBottom();
        float radius = Math.min(width, height) / 2f;
        // Padding as large as the view leaves no room, so nothing is drawn.
        if (radius <= 0) {
            return;
        }
        float cx = getPaddingLeft() + width / 2f;
        float cy = getPaddingTop() + height / 2f;

        if (mBorderWidth > 0) {
            // A full white disc; the fill and the picture drawn later cover its middle and leave a
            // ring of mBorderWidth.
            canvas.drawCircle(cx, cy, radius, mBorderPaint);
        }
        float inner = radius - mBorderWidth;
        // A border as wide as the radius or wider leaves only the white disc.
        if (inner <= 0) {
            return;
        }
        // init leaves the fill transparent, so it is skipped until setColor gives it some opacity.
        if (Color.alpha(mFillPaint.getColor()) != 0) {
            canvas.drawCircle(cx, cy, inner, mFillPaint);
        }

        if (mBitmap == null) {
            // The size is used only for drawables with no intrinsic size.
            mBitmap = toBitmap(getDrawable(), (int) (2 * inner));
            if (mBitmap == null) {
                return;
            }
            // Centre-crop the picture into the inner circle's square.
            float scale = Math.max(2 * inner / mBitmap.getWidth(), 2 * inner / mBitmap.getHeight());
            // E.g. inner 50 and a 200x100 bitmap give scale max(0.5, 1.0) = 1.0, so the 100px
            // circle shows the middle of the bitmap and its sides are cut off.
            mShaderMatrix.setScale(scale, scale);
            mShaderMatrix.postTranslate(cx - mBitmap.getWidth() * scale / 2f, cy - mBitmap.getHeight() * scale / 2f);
            // With the larger scale the picture covers the whole circle, so the clamped edge
            // pixels are not normally seen.
            BitmapShader shader = new BitmapShader(mBitmap, Shader.TileMode.CLAMP, Shader.TileMode.CLAMP);
            shader.setLocalMatrix(mShaderMatrix);
            mBitmapPaint.setShader(shader);
        }
        canvas.drawCircle(cx, cy, inner, mBitmapPaint);
    }

    /**
     * The drawable's bitmap, or for other drawables (vectors, shapes) a size x size rendering.
     */
    private static Bitmap toBitmap(Drawable drawable, int size) {
        if (drawable == null) {
            return null;
        }
        if (drawable instanceof BitmapDrawable && ((BitmapDrawable) drawable).getBitmap() != null) {
            // Used at its own size; onDraw's shader matrix does the scaling.
            return ((BitmapDrawable) drawable).getBitmap();
        }
        // A drawable with no intrinsic size, such as a colour, reports -1 and is rendered size x
        // size.
        int w = drawable.getIntrinsicWidth() > 0 ? drawable.getIntrinsicWidth() : size;
        int h = drawable.getIntrinsicHeight() > 0 ? drawable.getIntrinsicHeight() : size;
        // size is 0 when inner is below 0.5, and createBitmap cannot make a 0-pixel bitmap.
        if (w <= 0 || h <= 0) {
            return null;
        }
        Bitmap bitmap = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        drawable.setBounds(0, 0, w, h);
        drawable.draw(canvas);
        return bitmap;
    }
}
