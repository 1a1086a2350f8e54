/*
 * Draws a centred horizontal row of ImageView dots, one per page, and marks one index as selected.
 * Set the drawables, size and spacing first, then call setDotCount, which rebuilds the row with
 * those settings. setSelectedDot afterwards swaps the drawables in place through updateDots.
 */
package qsbk.app.live.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.Gravity;
import android.widget.ImageView;
import android.widget.LinearLayout;

/**
 * A row of page dots; the selected one uses the selected drawable.
 */
public class DotView extends LinearLayout {
    /**
     * Drawable resource ids; 0 means unset, and updateDots then leaves that dot's image alone.
     */
    private int mDotNormal;
    private int mDotSelected;
    /**
     * Size and margin are read only when setDotCount builds the dots, so changing them later needs
     * another setDotCount.
     */
    private int mLeftMargin;
    private int mDotHeight = LayoutParams.WRAP_CONTENT;
    private int mDotWide = LayoutParams.WRAP_CONTENT;
    private int mSelected;

    public DotView(Context context) {
        this(context, null);
    }

    public DotView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(HORIZONTAL);
        setGravity(Gravity.CENTER);
    }

    public void setDotNormal(int drawable) {
        mDotNormal = drawable;
    }

    public void setDotSelected(int drawable) {
        mDotSelected = drawable;
    }

    public void setLeftMargin(int px) {
        mLeftMargin = px;
    }

    public void setDotHeight(int px) {
        mDotHeight = px;
    }

    public void setDotWide(int px) {
        mDotWide = px;
    }

    public void setDotCount(int count) {
        removeAllViews();
        for (int i = 0; i < count; i++) {
            ImageView dot = new ImageView(getContext());
            dot.setScaleType(ImageView.ScaleType.FIT_XY);
            LayoutParams params = new LayoutParams(mDotWide, mDotHeight);
            // Only the gaps between dots get the margin, so the row stays centred with no leading
            // space.
            params.leftMargin = i == 0 ? 0 : mLeftMargin;
            addView(dot, params);
        }
        // Keeps the selection inside the new count, e.g. selected 5 with count 3 becomes 2; count
        // 0 gives min(5, -1) = -1 and then 0.
        mSelected = Math.max(0, Math.min(mSelected, count - 1));
        updateDots();
    }

    public int getDotCount() {
        return getChildCount();
    }

    public void setSelectedDot(int index) {
        // An out-of-range index is ignored and keeps the current selection.
        if (index < 0 || index >= getChildCount()) {
            return;
        }
        mSelected = index;
        updateDots();
    }

    public int getSelectedDot() {
        return mSelected;
    }

    private void updateDots() {
        for (int i = 0; i < getChildCount(); i++) {
            int drawable = i == mSelected ? mDotSelected : mDotNormal;
            // Skips an unset drawable rather than passing resource id 0.
            if (drawable != 0) {
                ((ImageView) getChildAt(i)).setImageResource(drawable);
            }
        }
    }
}
