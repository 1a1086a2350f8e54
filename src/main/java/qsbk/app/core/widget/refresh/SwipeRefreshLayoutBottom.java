/*
 * Wraps one scrolling child and turns a pull up past the child's end into a load-more request.
 * Interception starts only when the child cannot scroll further down and the finger has moved up
 * past the touch slop; onTouchEvent then shifts the child up by half the finger travel and, on
 * release, animates it back. A lift with a pull of at least the trigger distance enters the
 * refreshing state, which shows the bottom spinner and stops all touch handling until
 * setRefreshing(false).
 */
package qsbk.app.core.widget.refresh;

import android.content.Context;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.widget.FrameLayout;
import android.widget.ProgressBar;

/**
 * Pull-up to load more: when its content can not scroll further down, pulling up by the trigger
 * distance shows a spinner at the bottom and calls the listener once. The content follows the
 * finger at half speed and springs back on release.
 */
public class SwipeRefreshLayoutBottom extends FrameLayout {

    public interface OnRefreshListener {
        void onRefresh();
    }

    /**
     * Half the finger travel counts as pull.
     */
    private static final float DRAG_RATE = 0.5f;

    private final ProgressBar mProgress;
    private final int mTouchSlop;
    private OnRefreshListener mListener;
    private int mTriggerDistance;
    private boolean mRefreshing;
    private boolean mBeingDragged;
    private float mInitialY;

    public SwipeRefreshLayoutBottom(Context context) {
        this(context, null);
    }

    public SwipeRefreshLayoutBottom(Context context, AttributeSet attrs) {
        super(context, attrs);
        mTouchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
        // 64 dp in pixels, e.g. 192 px at density 3, so the finger must travel 384 px.
        mTriggerDistance = (int) (64 * context.getResources().getDisplayMetrics().density);
        mProgress = new ProgressBar(context);
        mProgress.setVisibility(GONE);
        // A 40 dp spinner lifted half its size (20 dp) from the bottom edge.
        int size = (int) (40 * context.getResources().getDisplayMetrics().density);
        LayoutParams lp = new LayoutParams(size, size, Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL);
        lp.bottomMargin = size / 2;
        // Added in the constructor, so inflated content follows it; getTarget skips it, and
        // setRefreshing brings it back to the front.
        addView(mProgress, lp);
    }

    public void setOnRefreshListener(OnRefreshListener listener) {
        mListener = listener;
    }

    public void setDistanceToTriggerSync(int distance) {
        mTriggerDistance = distance;
    }

    public boolean isRefreshing() {
        return mRefreshing;
    }

    /**
     * Shows or hides the spinner; the listener is not called.
     */
    public void setRefreshing(boolean refreshing) {
        mRefreshing = refreshing;
        mProgress.setVisibility(refreshing ? VISIBLE : GONE);
        // Content added after the spinner would otherwise draw over it.
        if (mProgress.getParent() == this) {
            mProgress.bringToFront();
        }
    }

    private View getTarget() {
        for (int i = 0; i < getChildCount(); i++) {
            View child = getChildAt(i);
            if (child != mProgress) {
                return child;
            }
        }
        return null;
    }

    private boolean canTargetScrollDown() {
        View target = getTarget();
        return target != null && target.canScrollVertically(1);
    }

    @Override
    public boolean canScrollVertically(int direction) {
        View target = getTarget();
        return target != null && target.canScrollVertically(direction);
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        // While the content can still scroll down, the gesture stays with it.
        if (!isEnabled() || mRefreshing || canTargetScrollDown()) {
            return false;
        }
        switch (ev.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                mInitialY = ev.getY();
                mBeingDragged = false;
                break;
            case MotionEvent.ACTION_MOVE:
                // The finger must move up, from the down point, by more than the touch slop.
                if (mInitialY - ev.getY() > mTouchSlop) {
                    mBeingDragged = true;
                }
                break;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                mBeingDragged = false;
                break;
        }
        return mBeingDragged;
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        if (!isEnabled() || mRefreshing) {
            return false;
        }
        // Also receives gestures the content did not consume, so a pull can run without any
        // interception.
        View target = getTarget();
        switch (ev.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                mInitialY = ev.getY();
                return true;
            case MotionEvent.ACTION_MOVE: {
                // Upward travel only, halved, e.g. a 300 px move up shifts the content 150 px;
                // downward moves clamp to 0.
                float pull = Math.max(0, mInitialY - ev.getY()) * DRAG_RATE;
                if (target != null) {
                    target.setTranslationY(-pull);
                }
                return true;
            }
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL: {
                float pull = Math.max(0, mInitialY - ev.getY()) * DRAG_RATE;
                if (target != null) {
                    // The content springs back whether or not the pull triggers.
                    target.animate().translationY(0).setDuration(200).start();
                }
                mBeingDragged = false;
                // Only a lift refreshes; a cancel just springs back.
                if (ev.getActionMasked() == MotionEvent.ACTION_UP && pull >= mTriggerDistance) {
                    setRefreshing(true);
                    if (mListener != null) {
                        mListener.onRefresh();
                    }
                }
                return true;
            }
        }
        // Other actions, such as extra pointers, are consumed as well.
        return true;
    }
}
