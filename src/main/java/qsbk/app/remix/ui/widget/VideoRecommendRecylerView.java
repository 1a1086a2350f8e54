/*
 * A horizontal RecyclerView that claims sideways drags from its parents. Each gesture records its
 * down point and the refresh layout's enabled state. Once a move is more horizontal than vertical,
 * it disables the refresh layout and stops the parent from intercepting. On up or cancel it puts
 * back the state saved at down. Until setSwipeRefreshLayoutBoth is called, only the parent
 * interception is blocked.
 */
package qsbk.app.remix.ui.widget;

import android.content.Context;
import android.support.annotation.Nullable;
import android.support.v7.widget.RecyclerView;
import android.util.AttributeSet;
import android.view.MotionEvent;

import qsbk.app.core.widget.refresh.SwipeRefreshLayoutBoth;

/**
 * A sideways list inside a pull-to-refresh page: while a finger drags it sideways, the page does
 * not refresh.
 */
public class VideoRecommendRecylerView extends RecyclerView {
    private SwipeRefreshLayoutBoth mSwipeRefreshLayoutBoth;
    /**
     * Starts true, so an up that arrives before any recorded down leaves the refresh layout
     * enabled.
     */
    private boolean mRefreshEnabledBeforeTouch = true;
    private float mDownX;
    private float mDownY;

    public VideoRecommendRecylerView(Context context) {
        super(context);
    }

    public VideoRecommendRecylerView(Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
    }

    public void setSwipeRefreshLayoutBoth(SwipeRefreshLayoutBoth swipeRefreshLayoutBoth) {
        mSwipeRefreshLayoutBoth = swipeRefreshLayoutBoth;
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        switch (ev.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                mDownX = ev.getX();
                mDownY = ev.getY();
                if (mSwipeRefreshLayoutBoth != null) {
                    // Taken before any move can disable it, so a refresh layout that was already
                    // off stays off after the gesture.
                    mRefreshEnabledBeforeTouch = mSwipeRefreshLayoutBoth.isEnabled();
                }
                break;
            case MotionEvent.ACTION_MOVE:
                // A mostly sideways drag belongs to this list.
                if (Math.abs(ev.getX() - mDownX) > Math.abs(ev.getY() - mDownY)) {
                    // Example: a down at (100,200) and a move to (130,210) give 30 > 10, so the
                    // list claims the drag; a move to (110,260) gives 10 < 60 and is left to the
                    // parent.
                    if (mSwipeRefreshLayoutBoth != null) {
                        mSwipeRefreshLayoutBoth.setEnabled(false);
                    }
                    // A drag that starts vertical and turns sideways later is claimed at that
                    // later move.
                    getParent().requestDisallowInterceptTouchEvent(true);
                }
                break;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                if (mSwipeRefreshLayoutBoth != null) {
                    mSwipeRefreshLayoutBoth.setEnabled(mRefreshEnabledBeforeTouch);
                }
                break;
            default:
                break;
        }
        // Every event still reaches RecyclerView's own handling; this method only decides who else
        // may react.
        return super.dispatchTouchEvent(ev);
    }
}
