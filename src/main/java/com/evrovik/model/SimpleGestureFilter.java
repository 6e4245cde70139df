package com.evrovik.model;

import android.app.Activity;
import android.view.MotionEvent;

/**
 * Follows one finger over the whole activity (fed from dispatchTouchEvent) and reports it to the
 * listener: 1 while the finger moves, 2 when it is lifted (or the gesture is cancelled). The
 * current finger position, in screen pixels, is in xMoved/yMoved when the listener is called.
 */
public class SimpleGestureFilter {

    private static final int SWIPE_MOVED = 1;
    private static final int SWIPE_LIFTED = 2;

    public static double xMoved = 0;
    public static double yMoved = 0;

    public interface SimpleGestureListener {
        void onSwipe(int direction);
    }

    private final SimpleGestureListener listener;

    /**
     * activity is the screen whose touches are fed in; the positions are taken on the screen, so
     * they stay consistent while the dragged page moves.
     */
    public SimpleGestureFilter(Activity activity, SimpleGestureListener listener) {
        this.listener = listener;
    }

    public boolean onTouchEvent(MotionEvent me) {
        switch (me.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                xMoved = me.getRawX();
                yMoved = me.getRawY();
                break;
            case MotionEvent.ACTION_MOVE:
                xMoved = me.getRawX();
                yMoved = me.getRawY();
                listener.onSwipe(SWIPE_MOVED);
                break;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                xMoved = me.getRawX();
                yMoved = me.getRawY();
                listener.onSwipe(SWIPE_LIFTED);
                break;
            default:
                break;
        }
        return false;
    }
}
