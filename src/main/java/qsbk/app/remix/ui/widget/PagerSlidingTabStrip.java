/*
 * Keeps a horizontal row of TextView tabs in step with a ViewPager. setViewPager attaches one
 * page-change listener and calls notifyDataSetChanged, which builds one tab per adapter page.
 * Scroll callbacks store the current page and offset, which onDraw uses to slide the indicator
 * between two tabs, while a page selection recolours the tabs. Both kinds of callback centre the
 * tab in view. The style setters change a field and then either redraw or restyle the tabs.
 */
package qsbk.app.remix.ui.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.widget.HorizontalScrollView;
import android.widget.LinearLayout;
import android.widget.TextView;

/**
 * A row of tabs over a ViewPager, one per page title, scrolling sideways when they don't fit. The
 * page on screen has its tab in the selected text colour with an indicator line under it; a line
 * runs under the whole row and dividers stand between tabs. A tap on a tab is reported to the
 * listener and then shows its page.
 */
public class PagerSlidingTabStrip extends HorizontalScrollView {

    /**
     * Called with the tapped tab's index before the pager is moved to that page.
     */
    public interface ITabOnClickListener {
        void onTabClickListener(int position);
    }

    private final LinearLayout mTabsContainer;
    private final Paint mRectPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint mDividerPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private ViewPager mPager;
    private ITabOnClickListener mTabClickListener;
    /**
     * During a drag, this is the page at the left and the offset runs from 0 toward 1 on the way
     * to the next page; onDraw blends the indicator between those two tabs.
     */
    private int mCurrentPosition;
    private float mCurrentPositionOffset;

    /**
     * ARGB colour ints; the resource setters below replace them.
     */
    private int mIndicatorColor = 0xFFFDDB2E;
    private int mUnderlineColor = 0x1A000000;
    private int mDividerColor = 0x1A000000;
    /**
     * Heights and padding are pixels, filled from dp values in the constructor.
     */
    private int mIndicatorHeight;
    private int mUnderlineHeight;
    private int mTabPadding;
    /**
     * Pixels, so updateTabStyles applies it with COMPLEX_UNIT_PX.
     */
    private int mTextSize;
    private int mTextColor = 0xFF474747;
    private int mSelectedTextColor = 0xFFFDDB2E;

    private final ViewPager.OnPageChangeListener mPageListener = new ViewPager.SimpleOnPageChangeListener() {
        @Override
        public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
            mCurrentPosition = position;
            mCurrentPositionOffset = positionOffset;
            scrollToChild(position);
            invalidate();
        }

        @Override
        public void onPageSelected(int position) {
            mCurrentPosition = position;
            mCurrentPositionOffset = 0;
            // Only a selection restyles the tabs; scroll callbacks just move the indicator.
            updateTabStyles();
            scrollToChild(position);
            invalidate();
        }
    };

    public PagerSlidingTabStrip(Context context) {
        this(context, null);
    }

    public PagerSlidingTabStrip(Context context, AttributeSet attrs) {
        super(context, attrs);
        // A ViewGroup skips onDraw unless setWillNotDraw(false) is called, so without it no
        // underline, indicator or dividers would appear.
        setFillViewport(true);
        setWillNotDraw(false);
        setHorizontalScrollBarEnabled(false);
        mTabsContainer = new LinearLayout(context);
        mTabsContainer.setOrientation(LinearLayout.HORIZONTAL);
        addView(mTabsContainer, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
        mIndicatorHeight = dp(2);
        mUnderlineHeight = dp(1);
        mTabPadding = dp(16);
        // 15sp converted to pixels, so it follows the user's font scale.
        mTextSize = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, 15, getResources().getDisplayMetrics());
        mDividerPaint.setStrokeWidth(dp(1));
    }

    /**
     * The cast truncates; for example, 1dp at density 1.5 gives 1.
     */
    private int dp(int value) {
        return (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, value, getResources().getDisplayMetrics());
    }

    public void setViewPager(ViewPager pager, ITabOnClickListener listener) {
        // Detaching from the previous pager stops two pagers from both driving the strip.
        if (mPager != null) {
            mPager.removeOnPageChangeListener(mPageListener);
        }
        mPager = pager;
        mTabClickListener = listener;
        // pager must not be null, and its adapter should already be set, because the tabs are read
        // from it right away.
        pager.addOnPageChangeListener(mPageListener);
        notifyDataSetChanged();
    }

    /**
     * Rebuilds the tabs from the pager's adapter.
     */
    public void notifyDataSetChanged() {
        mTabsContainer.removeAllViews();
        PagerAdapter adapter = mPager != null ? mPager.getAdapter() : null;
        // With no pager or no adapter the count is 0, so the strip is left empty.
        int count = adapter != null ? adapter.getCount() : 0;
        for (int i = 0; i < count; i++) {
            final int position = i;
            TextView tab = new TextView(getContext());
            CharSequence title = adapter.getPageTitle(i);
            tab.setText(title != null ? title : "");
            tab.setGravity(Gravity.CENTER);
            tab.setSingleLine();
            tab.setPadding(mTabPadding, 0, mTabPadding, 0);
            tab.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (mTabClickListener != null) {
                        mTabClickListener.onTabClickListener(position);
                    }
                    mPager.setCurrentItem(position);
                }
            });
            // Each tab is as wide as its title plus padding; the row scrolls once their sum
            // exceeds the view's width.
            mTabsContainer.addView(tab, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.MATCH_PARENT));
        }
        mCurrentPosition = mPager != null ? mPager.getCurrentItem() : 0;
        mCurrentPositionOffset = 0;
        updateTabStyles();
        invalidate();
    }

    private void updateTabStyles() {
        // This reads the pager rather than mCurrentPosition, which during a drag holds the left
        // page and not the selected one.
        int selected = mPager != null ? mPager.getCurrentItem() : 0;
        for (int i = 0; i < mTabsContainer.getChildCount(); i++) {
            TextView tab = (TextView) mTabsContainer.getChildAt(i);
            // The size is set again on every pass, so setTextSize reaches tabs that already exist.
            tab.setTextSize(TypedValue.COMPLEX_UNIT_PX, mTextSize);
            tab.setTextColor(i == selected ? mSelectedTextColor : mTextColor);
            tab.setSelected(i == selected);
        }
    }

    private void scrollToChild(int position) {
        View child = mTabsContainer.getChildAt(position);
        if (child != null) {
            // Centres the tab. For example, with a view 1080 wide and a tab at left 900 with width
            // 200, it scrolls to 900 - 440 = 460; early tabs would give negative values, which are
            // clamped to 0.
            smoothScrollTo(Math.max(0, child.getLeft() - (getWidth() - child.getWidth()) / 2), 0);
        }
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        int count = mTabsContainer.getChildCount();
        // Edit mode skips drawing, and with no tabs there is nothing to measure.
        if (isInEditMode() || count == 0) {
            return;
        }
        int height = getHeight();
        mRectPaint.setColor(mUnderlineColor);
        // The underline spans the whole container, which can be wider than the view, so it scrolls
        // with the tabs.
        canvas.drawRect(0, height - mUnderlineHeight, mTabsContainer.getWidth(), height, mRectPaint);

        // Clamped to the last tab in case the position lies past the tabs.
        View current = mTabsContainer.getChildAt(Math.min(mCurrentPosition, count - 1));
        float left = current.getLeft();
        float right = current.getRight();
        if (mCurrentPositionOffset > 0f && mCurrentPosition < count - 1) {
            View next = mTabsContainer.getChildAt(mCurrentPosition + 1);
            // Linear blend. For example, with offset 0.25, a current tab spanning 0–200 and the
            // next spanning 200–500, the indicator spans 50–275.
            left = mCurrentPositionOffset * next.getLeft() + (1f - mCurrentPositionOffset) * left;
            right = mCurrentPositionOffset * next.getRight() + (1f - mCurrentPositionOffset) * right;
        }
        mRectPaint.setColor(mIndicatorColor);
        canvas.drawRect(left, height - mIndicatorHeight, right, height, mRectPaint);

        mDividerPaint.setColor(mDividerColor);
        // A divider sits at the right edge of each tab except the last and covers the middle half
        // of the height, for example 12 to 36 when the height is 48.
        for (int i = 0; i < count - 1; i++) {
            View tab = mTabsContainer.getChildAt(i);
            canvas.drawLine(tab.getRight(), height / 4f, tab.getRight(), height * 3 / 4f, mDividerPaint);
        }
    }

    public void setIndicatorColorResource(int resId) {
        mIndicatorColor = getResources().getColor(resId);
        invalidate();
    }

    public void setUnderlineColorResource(int resId) {
        mUnderlineColor = getResources().getColor(resId);
        invalidate();
    }

    public void setDividerColorResource(int resId) {
        mDividerColor = getResources().getColor(resId);
        invalidate();
    }

    /**
     * Pixels, not dp.
     */
    public void setIndicatorHeight(int heightPx) {
        mIndicatorHeight = heightPx;
        invalidate();
    }

    public void setUnderlineHeight(int heightPx) {
        mUnderlineHeight = heightPx;
        invalidate();
    }

    /**
     * The tab text size in pixels.
     */
    public void setTextSize(int textSizePx) {
        mTextSize = textSizePx;
        updateTabStyles();
    }

    public void setTextColorResource(int resId) {
        mTextColor = getResources().getColor(resId);
        updateTabStyles();
    }

    public void setSelectedTabTextColorResource(int resId) {
        mSelectedTextColor = getResources().getColor(resId);
        updateTabStyles();
    }
}
