/*
 * Sets per-item offsets so that each column of a grid gets the same total inset. For a
 * GridLayoutManager, the span lookup gives the item's column, its width in spans and its row; any
 * other layout manager counts as one column, with each item as its own row. Left and right insets
 * are split by column fraction, so neighbouring insets add up to one full space.
 */
package qsbk.app.remix.ui.widget;

import android.graphics.Rect;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;

import qsbk.app.core.utils.DisplayUtils;

/**
 * Even gaps between the cells of a grid (or the rows of a list). Rows that span the whole width,
 * such as a header, get none. With includeEdge the outer border gets the gap too.
 */
public class SpaceItemDecoration extends RecyclerView.ItemDecoration {
    private final int mSpace;
    private final boolean mIncludeEdge;

    public SpaceItemDecoration() {
        this(DisplayUtils.dp2Px(1), false);
    }

    public SpaceItemDecoration(int space, boolean includeEdge) {
        mSpace = space;
        mIncludeEdge = includeEdge;
    }

    @Override
    public void getItemOffsets(Rect outRect, View view, RecyclerView parent, RecyclerView.State state) {
        int position = parent.getChildAdapterPosition(view);
        // For an item with no adapter position, such as one being removed, outRect is left
        // untouched.
        if (position == RecyclerView.NO_POSITION) {
            return;
        }
        int spanCount = 1;
        int spanIndex = 0;
        int spanSize = 1;
        int spanGroup = position;
        if (parent.getLayoutManager() instanceof GridLayoutManager) {
            GridLayoutManager manager = (GridLayoutManager) parent.getLayoutManager();
            GridLayoutManager.SpanSizeLookup lookup = manager.getSpanSizeLookup();
            spanCount = manager.getSpanCount();
            spanSize = lookup.getSpanSize(position);
            spanIndex = lookup.getSpanIndex(position, spanCount);
            spanGroup = lookup.getSpanGroupIndex(position, spanCount);
        }
        // Full-width items get no gaps, but only when there is more than one column; with a single
        // column the list rows still get a bottom gap.
        if (spanSize >= spanCount && spanCount > 1) {
            outRect.set(0, 0, 0, 0);
            return;
        }
        if (mIncludeEdge) {
            // For example, with space 12 and 3 columns, the left/right insets are 12/4, 8/8 and
            // 4/12, so every gap, edges included, is 12.
            outRect.left = mSpace - spanIndex * mSpace / spanCount;
            outRect.right = (spanIndex + spanSize) * mSpace / spanCount;
            outRect.top = spanGroup == 0 ? mSpace : 0;
            outRect.bottom = mSpace;
        } else {
            // For example, with space 12 and 3 columns, the left/right insets are 0/8, 4/4 and
            // 8/0, so inner gaps are 12 and the outer edges 0.
            outRect.left = spanIndex * mSpace / spanCount;
            outRect.right = mSpace - (spanIndex + spanSize) * mSpace / spanCount;
            outRect.top = 0;
            outRect.bottom = mSpace;
        }
    }
}
