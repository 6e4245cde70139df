package com.evrovik.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;

/**
 * A 1px line under each item of a RecyclerView (to its right for LinearLayoutManager.HORIZONTAL),
 * as wide as the item, so it also separates the cards of a grid. No line follows the last item.
 */
public class DividerItemDecoration extends RecyclerView.ItemDecoration {
    private static final int DIVIDER_COLOR = 0x1F000000;
    private static final int DIVIDER_SIZE = 1;

    private final Paint mPaint;
    private final int mOrientation;

    public DividerItemDecoration(Context context, int orientation) {
        mOrientation = orientation;
        mPaint = new Paint();
        mPaint.setColor(DIVIDER_COLOR);
        mPaint.setStyle(Paint.Style.FILL);
    }

    @Override
    public void getItemOffsets(Rect outRect, View view, RecyclerView parent, RecyclerView.State state) {
        // Every item keeps room for a line, so the offsets stay right when items are added after
        // the last one; only the drawing leaves the last line out.
        if (mOrientation == LinearLayoutManager.VERTICAL) {
            outRect.set(0, 0, 0, DIVIDER_SIZE);
        } else {
            outRect.set(0, 0, DIVIDER_SIZE, 0);
        }
    }

    @Override
    public void onDraw(Canvas c, RecyclerView parent, RecyclerView.State state) {
        final int childCount = parent.getChildCount();
        for (int i = 0; i < childCount; i++) {
            final View child = parent.getChildAt(i);
            if (isLast(child, parent, state)) {
                continue;
            }
            final RecyclerView.LayoutParams params = (RecyclerView.LayoutParams) child.getLayoutParams();
            if (mOrientation == LinearLayoutManager.VERTICAL) {
                // Under the child only, so each column of a grid gets its own lines.
                final float top = child.getBottom() + params.bottomMargin + child.getTranslationY();
                final float left = child.getLeft() - params.leftMargin + child.getTranslationX();
                final float right = child.getRight() + params.rightMargin + child.getTranslationX();
                c.drawRect(left, top, right, top + DIVIDER_SIZE, mPaint);
            } else {
                final float left = child.getRight() + params.rightMargin + child.getTranslationX();
                final float top = child.getTop() - params.topMargin + child.getTranslationY();
                final float bottom = child.getBottom() + params.bottomMargin + child.getTranslationY();
                c.drawRect(left, top, left + DIVIDER_SIZE, bottom, mPaint);
            }
        }
    }

    private static boolean isLast(View view, RecyclerView parent, RecyclerView.State state) {
        int position = parent.getChildAdapterPosition(view);
        return position != RecyclerView.NO_POSITION && position == state.getItemCount() - 1;
    }
}
