/*
 * Draws a section header over the top of a RecyclerView, chosen from the adapter position of the
 * first visible child through HeaderAdapter.getHeaderPosition. Each onDrawOver inflates and binds
 * a new header view, measures it to the list width and stores its height in headerHeight.
 * findHeaderAt reads that height, so measuring has to come before the search. When the child under
 * the header's bottom edge is itself a header row, the sticky header is drawn shifted up against
 * it, so the next section appears to push it out.
 */
package ru.zenrenix.taxophone.view.view;

import android.graphics.Canvas;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.recyclerview.widget.RecyclerView;

public class StickyHeaderDecoration extends RecyclerView.ItemDecoration {

    /**
     * Implemented by the list's adapter: says which positions are header rows, which layout and
     * binding a header uses, and which header position an item belongs to.
     */
    public interface HeaderAdapter {

        boolean isHeader(int position);

        int getHeaderLayout(int position);

        void bindHeader(View header, int position);

        int getHeaderPosition(int position);
    }

    private HeaderAdapter adapter;
    /**
     * Height of the last measured header, written in measureHeader and read by findHeaderAt.
     */
    private int headerHeight;

    public StickyHeaderDecoration(HeaderAdapter adapter) {
        this.adapter = adapter;
    }

    /**
     * Draws at the top of the list; translate(0, 0) leaves the canvas where it is.
     */
    private void drawHeader(Canvas c, View header) {
        c.save();
        c.translate(0, 0);
        header.draw(c);
        c.restore();
    }

    // Finds the visible child that overlaps the given vertical position.
    private View findHeaderAt(RecyclerView parent, int position, int previousHeaderPosition) {
        // Walks children from the top; position is a y coordinate in the list, and the result is
        // null when no child spans it.
        for (int i = 0; i < parent.getChildCount(); i++) {
            View child = parent.getChildAt(i);
            int adapterPosition = parent.getChildAdapterPosition(child);

            // A header child whose index differs from previousHeaderPosition and whose top is
            // below 0 gets headerHeight minus its own height added to its bottom. For example,
            // with a 48 px sticky header, a 40 px header row spanning y 100 to 140 counts as
            // ending at 148.
            int additionalMargin = previousHeaderPosition == i || !adapter.isHeader(adapterPosition)
                    ? 0 : headerHeight - child.getHeight();
            int bottom = child.getTop() > 0 ? child.getBottom() + additionalMargin : child.getBottom();

            if (bottom > position && child.getTop() <= position) {
                return child;
            }
        }
        return null;
    }

    private View createHeaderView(int position, RecyclerView parent) {
        int layout = adapter.getHeaderLayout(position);
        // Inflating against the parent without attaching gives the header layout params, which
        // measureHeader reads.
        View header = LayoutInflater.from(parent.getContext()).inflate(layout, parent, false);
        adapter.bindHeader(header, position);
        return header;
    }

    private void drawPushedHeader(Canvas c, View header, View nextHeader) {
        c.save();
        // Shifts the header so its bottom meets the top of the next header row. For example, a
        // next header at y 30 and a 48 px header draw it from y -18.
        c.translate(0, nextHeader.getTop() - header.getHeight());
        header.draw(c);
        c.restore();
    }

    private void measureHeader(ViewGroup parent, View header) {
        // Width follows the header's layout params against the list width less horizontal padding;
        // height is left unconstrained so the header takes its own height.
        int widthSpec = View.MeasureSpec.makeMeasureSpec(parent.getWidth(), View.MeasureSpec.EXACTLY);
        int heightSpec = View.MeasureSpec.makeMeasureSpec(parent.getHeight(), View.MeasureSpec.UNSPECIFIED);

        int childWidthSpec = ViewGroup.getChildMeasureSpec(widthSpec, parent.getPaddingLeft() + parent.getPaddingRight(), header.getLayoutParams().width);
        int childHeightSpec = ViewGroup.getChildMeasureSpec(heightSpec, parent.getPaddingTop() + parent.getPaddingBottom(), header.getLayoutParams().height);

        header.measure(childWidthSpec, childHeightSpec);
        // Lays the header out at the origin and records its height in headerHeight within the same
        // call.
        header.layout(0, 0, header.getMeasuredWidth(), headerHeight = header.getMeasuredHeight());
    }

    @Override
    public void onDrawOver(Canvas c, RecyclerView parent, RecyclerView.State state) {
        super.onDrawOver(c, parent, state);
        View topChild = parent.getChildAt(0);
        if (topChild == null) return;
        int position = parent.getChildAdapterPosition(topChild);
        // -1 is RecyclerView.NO_POSITION, for example a child being removed; nothing is drawn
        // then.
        if (position == -1) return;
        int headerPosition = adapter.getHeaderPosition(position);

        // A new header is inflated and bound on every draw pass.
        View header = createHeaderView(headerPosition, parent);
        measureHeader(parent, header);

        // Looks for the child lying under the header's bottom edge.
        View childInContact = findHeaderAt(parent, header.getBottom(), headerPosition);
        // The header is drawn pushed only when that child is a header row; otherwise it is drawn
        // at the top.
        if (childInContact != null && adapter.isHeader(parent.getChildAdapterPosition(childInContact))) {
            drawPushedHeader(c, header, childInContact);
            return;
        }
        drawHeader(c, header);
    }
}
