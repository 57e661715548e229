/*
 * Item decoration that paints one drawable as a horizontal divider under RecyclerView rows,
 * spanning the list's width inside its left and right padding and drawn over the rows.
 */
package ru.zenrenix.taxophone.view.adapters.click;

import android.graphics.Canvas;
import android.graphics.drawable.Drawable;
import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

public class DividerDecoration extends RecyclerView.ItemDecoration {

    private Drawable divider;

    public DividerDecoration(Drawable divider) {
        this.divider = divider;
    }

    // draws the divider below every child except the last one
    @Override
    public void onDrawOver(Canvas c, RecyclerView parent, RecyclerView.State state) {
        // A null drawable makes the decoration draw nothing.
        if (divider == null) {
            return;
        }
        int leftOffset = parent.getPaddingLeft();
        int rightOffset = parent.getWidth() - parent.getPaddingRight();
        // The bound childCount - 2 skips the last attached child, and with zero or one child the
        // loop does not run; only attached children are visited, so the last row on screen gets no
        // divider even when more items exist.
        for (int viewIndex = 0, childCount = parent.getChildCount(); viewIndex <= childCount - 2; viewIndex++) {
            View child = parent.getChildAt(viewIndex);
            RecyclerView.LayoutParams params = (RecyclerView.LayoutParams) child.getLayoutParams();
            // The divider starts below the child's bottom margin and is as tall as the drawable's
            // intrinsic height, e.g. child bottom 200, margin 8 and a 2-pixel drawable give bounds
            // from 208 to 210.
            int top = child.getBottom() + params.bottomMargin;
            int bottom = top + divider.getIntrinsicHeight();
            divider.setBounds(leftOffset, top, rightOffset, bottom);
            divider.draw(c);
        }
    }
}
