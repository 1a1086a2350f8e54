/*
 * A single Runnable, posted on a main-looper Handler, turns one page and posts itself again.
 * schedule() first removes any pending post, so at most one post waits at a time, and it posts
 * only when canTurn() holds. Attaching, lifecycle changes, adapter data changes and finger release
 * all reschedule. Detaching and finger down cancel the pending post.
 */
package qsbk.app.remix.ui.widget.carousel;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.MotionEvent;

import qsbk.app.core.widget.refresh.SwipeRefreshLayoutBoth;

/**
 * A pager that turns to its next page every few seconds while it is on screen and its host is
 * visible; a finger on it holds it. Its adapter repeats the real pages, so it never runs out.
 */
public class CarouselViewPager extends ViewPager {
    public static final int LIFE_CYCLE_VISIBLE = 0;
    public static final int LIFE_CYCLE_INVISIBLE = 1;
    public static final int LIFE_CYCLE_DESTROYED = 2;
    /**
     * Delay in milliseconds, counted from each schedule() call, so a release or a data change
     * restarts the whole wait.
     */
    public static final long INTERVAL = 4000;

    private final Handler mHandler = new Handler(Looper.getMainLooper());
    private int mLifeCycle = LIFE_CYCLE_VISIBLE;
    private boolean mAttached;
    private boolean mTouching;
    private SwipeRefreshLayoutBoth mRefreshView;
    /**
     * Refresh layout state saved at down and restored at up or cancel.
     */
    private boolean mRefreshEnabledBeforeTouch;

    private final Runnable mTurnPage = new Runnable() {
        @Override
        public void run() {
            PagerAdapter adapter = getAdapter();
            // Checked again when the post runs; returning without schedule() stops the loop until
            // some other path calls schedule().
            if (!canTurn() || adapter == null) {
                return;
            }
            int next = getCurrentItem() + 1;
            // After the last repeated page, the pager jumps without animation to realCount, the
            // first page of the second round, which shows real page 0. Example: 3 real pages give
            // a count of 3000, so after item 2999 it jumps to item 3. Any other adapter jumps to
            // item 0.
            if (next >= adapter.getCount()) {
                int realCount = adapter instanceof CarouselPagerAdapter ? ((CarouselPagerAdapter<?>) adapter).getRealDataCount() : 0;
                setCurrentItem(realCount, false);
            } else {
                setCurrentItem(next, true);
            }
            schedule();
        }
    };

    public CarouselViewPager(Context context) {
        this(context, null);
    }

    public CarouselViewPager(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * While a finger drags this pager sideways, the given refresh layout does not react.
     */
    public void bindRefreshView(SwipeRefreshLayoutBoth refreshView) {
        mRefreshView = refreshView;
    }

    /**
     * {@link #LIFE_CYCLE_VISIBLE} turns pages, {@link #LIFE_CYCLE_INVISIBLE} holds them,
     * {@link #LIFE_CYCLE_DESTROYED} stops for good.
     */
    public void setLifeCycle(int lifeCycle) {
        // Destroyed is final: later calls change nothing and do not reschedule.
        if (mLifeCycle == LIFE_CYCLE_DESTROYED) {
            return;
        }
        mLifeCycle = lifeCycle;
        schedule();
    }

    public int getLifeCycle() {
        return mLifeCycle;
    }

    public boolean isAttachToWindow() {
        return mAttached;
    }

    private boolean canTurn() {
        PagerAdapter adapter = getAdapter();
        // For a carousel adapter the real count is used, because getCount is multiplied; one real
        // page gives a count of 1, and the pager does not turn.
        boolean several = adapter instanceof CarouselPagerAdapter
                ? ((CarouselPagerAdapter<?>) adapter).getRealDataCount() > 1
                : adapter != null && adapter.getCount() > 1;
        return mLifeCycle == LIFE_CYCLE_VISIBLE && mAttached && !mTouching && several;
    }

    private void schedule() {
        mHandler.removeCallbacks(mTurnPage);
        if (canTurn()) {
            mHandler.postDelayed(mTurnPage, INTERVAL);
        }
    }

    /**
     * Called by the adapter when its pages change.
     */
    void onDataChanged() {
        schedule();
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        mAttached = true;
        schedule();
    }

    @Override
    protected void onDetachedFromWindow() {
        // Once this is false, later schedule() calls from data or lifecycle changes post nothing
        // while the pager is off the window.
        mAttached = false;
        mHandler.removeCallbacks(mTurnPage);
        super.onDetachedFromWindow();
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        switch (ev.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                // While this holds, canTurn() is false, so no other path can reschedule during the
                // gesture.
                mTouching = true;
                mHandler.removeCallbacks(mTurnPage);
                if (mRefreshView != null) {
                    mRefreshEnabledBeforeTouch = mRefreshView.isEnabled();
                    mRefreshView.setEnabled(false);
                }
                // This is set at down, not after a sideways move, so the parent cannot intercept
                // any drag that starts on the pager, vertical ones included.
                getParent().requestDisallowInterceptTouchEvent(true);
                break;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                mTouching = false;
                if (mRefreshView != null) {
                    mRefreshView.setEnabled(mRefreshEnabledBeforeTouch);
                }
                // Restarts a full interval after the finger lifts.
                schedule();
                break;
            default:
                break;
        }
        return super.dispatchTouchEvent(ev);
    }
}
