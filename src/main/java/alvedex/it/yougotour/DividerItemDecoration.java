/*
 * Draws a divider drawable after each visible child of a RecyclerView and reserves room for it:
 * below items when vertical, to their right when horizontal. The constructor takes the drawable
 * from the theme's listDivider attribute. orientation selects both the offsets in getItemOffsets
 * and the draw method that onDraw calls, so the space reserved and the divider drawn always match.
 */
package alvedex.it.yougotour;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.LinearLayout;

public class DividerItemDecoration extends RecyclerView.ItemDecoration {
    private int orientation;
    /**
     * A single theme attribute, so the drawable is read at index 0 below.
     */
    private static final int[] ATTRS = new int[] {android.R.attr.listDivider};
    private Drawable divider;

    public DividerItemDecoration(Context context, int orientation) {
        TypedArray attributes = context.obtainStyledAttributes(ATTRS);
        this.divider = attributes.getDrawable(0);
        // The TypedArray is recycled once the drawable has been taken from it, because it is no
        // longer read after this.
        attributes.recycle();
        setOrientation(orientation);
    }

    /**
     * Only LinearLayout.HORIZONTAL or VERTICAL is accepted. Any other value throws, including one
     * passed to the constructor.
     */
    public void setOrientation(int orientation) {
        if ((orientation != LinearLayout.HORIZONTAL) && (orientation != LinearLayout.VERTICAL))
            throw new IllegalArgumentException("invalid orientation");
        this.orientation = orientation;
    }

    // Draws the dividers for the current orientation
    @Override
    public void onDraw(Canvas canvas, RecyclerView parent) {
        if (this.orientation == LinearLayout.VERTICAL) {
            drawVertical(canvas, parent);
            return;
        }
        drawHorizontal(canvas, parent);
    }

    @Override
    public void getItemOffsets(Rect outRect, int itemPosition, RecyclerView parent) {
        if (this.orientation == LinearLayout.VERTICAL) {
            // Vertical lists get a bottom gap equal to the drawable's intrinsic height; for
            // example, a 2 px divider pushes each item 2 px further down.
            outRect.set(0, 0, 0, this.divider.getIntrinsicHeight());
            return;
        }
        // Horizontal lists get a right gap equal to the drawable's intrinsic width.
        outRect.set(0, 0, this.divider.getIntrinsicWidth(), 0);
    }

    /**
     * Each divider spans the parent's width inside its padding and starts just below the child's
     * bottom margin. Example: child bottom 100, bottomMargin 8 and divider height 2 give bounds
     * from top 108 to bottom 110.
     */
    public void drawVertical(Canvas canvas, RecyclerView parent) {
        int i = 0;
        int left = parent.getPaddingLeft();
        int right = parent.getWidth() - parent.getPaddingRight();
        for (int childCount = parent.getChildCount(); i < childCount; ++i) {
            View child = parent.getChildAt(i);
            RecyclerView.LayoutParams params = (RecyclerView.LayoutParams) child.getLayoutParams();
            int top = child.getBottom() + params.bottomMargin;
            int bottom = top + this.divider.getIntrinsicHeight();
            this.divider.setBounds(left, top, right, bottom);
            this.divider.draw(canvas);
        }
    }

    /**
     * The horizontal version of the above: each divider spans the parent's height inside its
     * padding and starts right after the child's right margin.
     */
    public void drawHorizontal(Canvas canvas, RecyclerView parent) {
        int i = 0;
        int top = parent.getPaddingTop();
        int bottom = parent.getHeight() - parent.getPaddingBottom();
        for (int childCount = parent.getChildCount(); i < childCount; ++i) {
            View child = parent.getChildAt(i);
            RecyclerView.LayoutParams params = (RecyclerView.LayoutParams) child.getLayoutParams();
            int left = child.getRight() + params.rightMargin;
            int right = left + this.divider.getIntrinsicWidth();
            this.divider.setBounds(left, top, right, bottom);
            this.divider.draw(canvas);
        }
    }

}
