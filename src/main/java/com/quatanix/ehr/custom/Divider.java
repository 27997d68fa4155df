/*
 * Each item gets height pixels of space below it from getItemOffsets, and onDraw fills that space
 * for every child on screen. The line runs between the list's left and right padding.
 */
package com.quatanix.ehr.custom;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

/**
 * List decoration that draws a line of the given height and colour under each item and moves the
 * items apart by that height.
 */
public class Divider extends RecyclerView.ItemDecoration {

    private final int height;
    private final Paint paint = new Paint();

    public Divider(int heightPx, int color) {
        this.height = heightPx;
        paint.setColor(color);
        paint.setStyle(Paint.Style.FILL);
    }

    @Override
    public void getItemOffsets(Rect outRect, View view, RecyclerView parent, RecyclerView.State state) {
        // The space is only below the item, so the last item also gets a gap and a line under it.
        outRect.set(0, 0, 0, height);
    }

    @Override
    public void onDraw(Canvas c, RecyclerView parent, RecyclerView.State state) {
        int left = parent.getPaddingLeft();
        int right = parent.getWidth() - parent.getPaddingRight();
        for (int i = 0; i < parent.getChildCount(); i++) {
            View child = parent.getChildAt(i);
            RecyclerView.LayoutParams params = (RecyclerView.LayoutParams) child.getLayoutParams();
            // The top edge adds the child's bottom margin and its rounded translationY, so the
            // line moves with an animating item. For example, a bottom of 100, a margin of 0 and a
            // translation of -20.4 give a top of 80.
            int top = child.getBottom() + params.bottomMargin + Math.round(child.getTranslationY());
            c.drawRect(left, top, right, top + height, paint);
        }
    }
}
