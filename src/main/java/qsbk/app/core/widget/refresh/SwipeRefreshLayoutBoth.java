/*
 * Wraps one scrolling view and lets the user pull it past either end to ask the listener for a
 * refresh (TOP) or more (BOTTOM). A gesture is intercepted from the child only once it passes the
 * touch slop towards an end the child cannot scroll to; from then on onTouchEvent measures the
 * pull, fades in the spinner at that end, and on a lift beyond the trigger distance records the
 * end, enters the refreshing state and calls the listener. While refreshing, touches pass straight
 * to the child until setRefreshing(false) hides the spinner and resets the direction to TOP.
 * setDirection limits which ends respond.
 */
package qsbk.app.core.widget.refresh;

import android.content.Context;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.widget.FrameLayout;
import android.widget.ProgressBar;

/**
 * Pull-to-refresh from both ends of its list: a pull down at the top of the list asks for a
 * refresh (TOP), a pull up at its end asks for more (BOTTOM). A spinner shows at that end until
 * setRefreshing(false).
 */
public class SwipeRefreshLayoutBoth extends FrameLayout {

    /**
     * TOP and BOTTOM name an end; BOTH is only meaningful as the allowed-ends setting.
     */
    public enum SwipeRefreshLayoutDirection {
        TOP, BOTTOM, BOTH
    }

    public interface OnRefreshListener {
        void onRefresh(SwipeRefreshLayoutDirection direction);
    }

    private static final float DRAG_RATE = 0.5f;

    private final int mTouchSlop;
    private int mTriggerDistance;
    private ProgressBar mTopProgress;
    private ProgressBar mBottomProgress;
    private OnRefreshListener mListener;
    /**
     * Ends the user may pull.
     */
    private SwipeRefreshLayoutDirection mAllowed = SwipeRefreshLayoutDirection.BOTH;
    /**
     * End of the current refresh; reported to the listener and used by setRefreshing to place the
     * spinner.
     */
    private SwipeRefreshLayoutDirection mDirection = SwipeRefreshLayoutDirection.TOP;
    private boolean mRefreshing;
    private boolean mDragging;
    /**
     * End chosen for the gesture in progress, set in checkDragStart.
     */
    private SwipeRefreshLayoutDirection mDragDirection;
    private float mInitialY;
    /**
     * Finger distance from the down point times DRAG_RATE, compared with the trigger distance.
     */
    private float mPullDistance;

    public SwipeRefreshLayoutBoth(Context context) {
        this(context, null);
    }

    public SwipeRefreshLayoutBoth(Context context, AttributeSet attrs) {
        super(context, attrs);
        mTouchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
        mTriggerDistance = dp(64);
        // The spinners only become children in onFinishInflate, after the inflated content, so the
        // content stays the first child and the spinners draw over it.
        mTopProgress = createProgress(Gravity.TOP | Gravity.CENTER_HORIZONTAL);
        mBottomProgress = createProgress(Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL);
    }

    private ProgressBar createProgress(int gravity) {
        ProgressBar progress = new ProgressBar(getContext());
        LayoutParams lp = new LayoutParams(dp(36), dp(36), gravity);
        // Only the margin on the side the gravity points to takes effect, keeping each spinner 12
        // dp from its edge.
        lp.topMargin = lp.bottomMargin = dp(12);
        progress.setLayoutParams(lp);
        progress.setVisibility(GONE);
        return progress;
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        addView(mTopProgress);
        addView(mBottomProgress);
    }

    private int dp(int value) {
        return (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, value, getResources().getDisplayMetrics());
    }

    public void setOnRefreshListener(OnRefreshListener listener) {
        mListener = listener;
    }

    /**
     * Which ends may be pulled; BOTH by default.
     */
    public void setDirection(SwipeRefreshLayoutDirection direction) {
        mAllowed = direction;
    }

    /**
     * The end of the refresh in progress, or TOP when none is.
     */
    public SwipeRefreshLayoutDirection getDirection() {
        return mDirection;
    }

    public void setDistanceToTriggerSync(int distance) {
        mTriggerDistance = distance;
    }

    public boolean isRefreshing() {
        return mRefreshing;
    }

    /**
     * Turning refreshing on from code shows the top spinner, since mDirection is TOP unless a pull
     * has just set it to BOTTOM.
     */
    public void setRefreshing(boolean refreshing) {
        mRefreshing = refreshing;
        if (!refreshing) {
            mDirection = SwipeRefreshLayoutDirection.TOP;
        }
        showProgress(refreshing ? mDirection : null, 1f);
    }

    /**
     * A null end hides both spinners.
     */
    private void showProgress(SwipeRefreshLayoutDirection end, float alpha) {
        mTopProgress.setVisibility(end == SwipeRefreshLayoutDirection.TOP ? VISIBLE : GONE);
        mBottomProgress.setVisibility(end == SwipeRefreshLayoutDirection.BOTTOM ? VISIBLE : GONE);
        mTopProgress.setAlpha(alpha);
        mBottomProgress.setAlpha(alpha);
    }

    /**
     * The first child that is not a spinner is the scrolling content.
     */
    private View getTarget() {
        for (int i = 0; i < getChildCount(); i++) {
            View child = getChildAt(i);
            if (child != mTopProgress && child != mBottomProgress) {
                return child;
            }
        }
        return null;
    }

    private boolean canPull(SwipeRefreshLayoutDirection end) {
        if (mAllowed != SwipeRefreshLayoutDirection.BOTH && mAllowed != end) {
            return false;
        }
        View target = getTarget();
        // -1 asks whether the content can scroll up, i.e. whether it is away from its top.
        return target != null && !target.canScrollVertically(end == SwipeRefreshLayoutDirection.TOP ? -1 : 1);
    }

    /**
     * Starts a drag once the finger has moved past the touch slop towards an end the list
     * cannot scroll to.
     */
    private void checkDragStart(float y) {
        // A positive dy is the finger moving down, which pulls at the top.
        float dy = y - mInitialY;
        if (dy > mTouchSlop && canPull(SwipeRefreshLayoutDirection.TOP)) {
            mDragging = true;
            mDragDirection = SwipeRefreshLayoutDirection.TOP;
        } else if (dy < -mTouchSlop && canPull(SwipeRefreshLayoutDirection.BOTTOM)) {
            mDragging = true;
            mDragDirection = SwipeRefreshLayoutDirection.BOTTOM;
        }
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        // During a refresh, or with no content, every gesture goes to the child.
        if (!isEnabled() || mRefreshing || getTarget() == null) {
            return false;
        }
        switch (ev.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                mInitialY = ev.getY();
                mDragging = false;
                mPullDistance = 0;
                break;
            case MotionEvent.ACTION_MOVE:
                if (!mDragging) {
                    checkDragStart(ev.getY());
                }
                break;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                mDragging = false;
                break;
        }
        // True once a drag has started, taking the rest of the gesture from the child and sending
        // it to onTouchEvent.
        return mDragging;
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        if (!isEnabled() || mRefreshing) {
            return false;
        }
        switch (ev.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                mInitialY = ev.getY();
                mDragging = false;
                mPullDistance = 0;
                // Claims the gesture when no child took the down event, so later moves arrive
                // here.
                return true;
            case MotionEvent.ACTION_MOVE:
                if (!mDragging) {
                    checkDragStart(ev.getY());
                }
                if (mDragging) {
                    // Pull fades the spinner in, e.g. with a 128 px trigger a 128 px finger move
                    // gives 64 px pull and alpha 0.5, and 256 px gives full opacity.
                    mPullDistance = Math.abs(ev.getY() - mInitialY) * DRAG_RATE;
                    showProgress(mDragDirection, Math.min(1f, mPullDistance / mTriggerDistance));
                }
                return true;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                // Only a real lift past the trigger distance refreshes; a cancel never does.
                boolean trigger = mDragging && ev.getActionMasked() == MotionEvent.ACTION_UP
                        && mPullDistance >= mTriggerDistance;
                mDragging = false;
                if (trigger) {
                    // The end is stored before setRefreshing so the spinner appears there and the
                    // listener is told the same end.
                    mDirection = mDragDirection;
                    setRefreshing(true);
                    if (mListener != null) {
                        mListener.onRefresh(mDirection);
                    }
                } else {
                    showProgress(null, 1f);
                }
                return true;
        }
        return false;
    }

    @Override
    public void requestDisallowInterceptTouchEvent(boolean disallow) {
        // A list that is already at the pulled end keeps letting the pull through.
        View target = getTarget();
        // At either end, including content too short to scroll at all, the request is dropped for
        // this view and every ancestor.
        if (target != null && (!target.canScrollVertically(-1) || !target.canScrollVertically(1))) {
            return;
        }
        super.requestDisallowInterceptTouchEvent(disallow);
    }
}
