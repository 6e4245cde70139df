package com.evrovik.view;

import android.annotation.TargetApi;
import android.content.Context;
import android.graphics.Outline;
import android.os.Build;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewOutlineProvider;
import android.widget.FrameLayout;

/**
 * A round, clickable button declared in XML, whose icon is a child ImageView. The background
 * drawable gives its colour (setBackground(int)); on Lollipop and later it is clipped to a circle
 * and casts a round shadow from its elevation.
 */
public class FloatingActionButton extends FrameLayout {

    public FloatingActionButton(Context context) {
        super(context);
        init();
    }

    public FloatingActionButton(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public FloatingActionButton(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init();
    }

    private void init() {
        setClickable(true);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            setCircularOutline();
        }
    }

    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    private void setCircularOutline() {
        setOutlineProvider(new ViewOutlineProvider() {
            @Override
            public void getOutline(View view, Outline outline) {
                outline.setOval(0, 0, view.getWidth(), view.getHeight());
            }
        });
        setClipToOutline(true);
    }

    /**
     * Sets the background from a drawable resource, e.g. R.drawable.fab_background_green.
     */
    public void setBackground(int drawableResId) {
        setBackgroundResource(drawableResId);
    }
}
