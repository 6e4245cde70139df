/*
 * Extends WebView to tell a listener whether horizontal scrolling has hit an edge. Each
 * over-scroll reports the current clampedX at once. A delayed task reports true 900 ms after the
 * last over-scroll, because every event cancels the pending task before posting a new one.
 */
package com.evrovik.view;

import android.annotation.TargetApi;
import android.content.Context;
import android.os.Build;
import android.os.Handler;
import android.util.AttributeSet;
import android.webkit.WebView;

public class LatexWebView extends WebView{

    private Handler mHandler;
    private Runnable mRunnable;
    private OnClampedX mOnClampedX;

    public LatexWebView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    public LatexWebView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public LatexWebView(Context context) {
        super(context);
    }

    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    public LatexWebView(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
    }

    @Override
    protected void onAttachedToWindow()
    {
        super.onAttachedToWindow();
    }

    @Override
    protected void onOverScrolled(int scrollX, int scrollY, boolean clampedX, boolean clampedY) {
        super.onOverScrolled(scrollX, scrollY, clampedX, clampedY);
        // Cancelling first keeps at most one report pending, so a stream of events yields a single
        // delayed call.
        if(mHandler!=null && mRunnable!=null)
            mHandler.removeCallbacks(mRunnable);

        if(mOnClampedX!=null) {
            if(clampedX) {
                mOnClampedX.isClampedX(true);
            }
            else
                mOnClampedX.isClampedX(false);
        }

        if(mHandler!=null && mRunnable!=null)
            mHandler.postDelayed(mRunnable, 900);
    }

    public OnClampedX getOnClampedX() {
        return mOnClampedX;
    }

    /**
     * The handler and the delayed task are created here, so no delayed report happens before a
     * listener is set; the Handler binds to the calling thread's looper.
     */
    public void setOnClampedX(OnClampedX onClampedX) {
        mOnClampedX = onClampedX;
        mHandler = new Handler();
        mRunnable = new Runnable() {
            @Override
            public void run() {
                if(mOnClampedX!=null)
                    mOnClampedX.isClampedX(true);
            }
        };
    }

    public interface OnClampedX {
        void isClampedX(boolean isClamped);
    }
}
