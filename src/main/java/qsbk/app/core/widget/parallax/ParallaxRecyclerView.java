/*
 * Turns a RecyclerView into a list with a stretchy header image: while the list is at its top,
 * dragging down grows the image's layout height, and dragging back up shrinks it again. The
 * stretch builds up in mPulled during the gesture; on release the image animates back to its
 * recorded height and, if mPulled reached the trigger distance on a real lift, the refresh
 * listener is called. Call setImageViewToParallax once the image has a size, since its height is
 * recorded then; without a positive height the list still tracks pulls and refreshes but the image
 * never changes.
 */
package qsbk.app.core.widget.parallax;

import android.animation.ValueAnimator;
import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.support.v7.widget.RecyclerView;

import qsbk.app.core.utils.DisplayUtils;
import qsbk.app.core.widget.refresh.SwipeRefreshLayoutBottom;

/**
 * A list whose header image stretches when the list is pulled down at its top, up to
 * setViewsBounds() times its height; a pull that stretches it far enough refreshes on release,
 * and the image springs back.
 */
public class ParallaxRecyclerView extends RecyclerView {
    /**
     * Half of each finger movement counts as pull, e.g. a 100 px drag stretches the image 50 px.
     */
    private static final float DRAG_RATE = 0.5f;

    private ImageView mImageView;
    /**
     * -1 means no usable height is known; stretch and release then do nothing.
     */
    private int mImageViewHeight = -1;
    private double mZoomRatio = 1;
    /**
     * Compared with mPulled, which is already halved, so the finger must travel about 128 dp to
     * trigger.
     */
    private int mTriggerDistance = DisplayUtils.dp2Px(64);
    private SwipeRefreshLayoutBottom.OnRefreshListener mRefreshListener;
    /**
     * -1 means no gesture is being tracked.
     */
    private float mLastY = -1;
    /**
     * Stretch built up in the current gesture, in pixels, never below zero.
     */
    private float mPulled;

    public ParallaxRecyclerView(Context context) {
        super(context);
    }

    public ParallaxRecyclerView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public ParallaxRecyclerView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    /** Called on the release of a pull-down at the top that went past the trigger distance. */
    public void setOnRefreshListener(SwipeRefreshLayoutBottom.OnRefreshListener listener) {
        mRefreshListener = listener;
    }

    public boolean hasSetParallaxImageView() {
        return mImageView != null;
    }

    public void setImageViewToParallax(ImageView imageView) {
        mImageView = imageView;
        // Takes the measured height, else the layout height; MATCH_PARENT or WRAP_CONTENT in the
        // layout params are not positive and so disable stretching.
        mImageViewHeight = imageView.getHeight() > 0 ? imageView.getHeight() : imageView.getLayoutParams() != null ? imageView.getLayoutParams().height : -1;
    }

    /** How far the image may stretch, as a multiple of its own height. */
    public void setViewsBounds(double zoomRatio) {
        mZoomRatio = zoomRatio;
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        switch (ev.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                mLastY = ev.getY();
                mPulled = 0;
                break;
            case MotionEvent.ACTION_MOVE:
                // A move with no tracked down event starts measuring from here, so the first move
                // adds nothing.
                if (mLastY < 0) {
                    mLastY = ev.getY();
                }
                float dy = ev.getY() - mLastY;
                mLastY = ev.getY();
                // Pull only while the list cannot scroll further up; once stretched, upward moves
                // shrink mPulled before the list may scroll, and returning true keeps the list
                // itself still.
                if (!canScrollVertically(-1) && (dy > 0 || mPulled > 0)) {
                    mPulled = Math.max(0, mPulled + dy * DRAG_RATE);
                    stretch(mPulled);
                    return true;
                }
                break;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                mLastY = -1;
                if (mPulled > 0) {
                    // A cancel only springs back and never refreshes.
                    boolean refresh = ev.getActionMasked() == MotionEvent.ACTION_UP && mPulled >= mTriggerDistance;
                    release(mPulled);
                    mPulled = 0;
                    if (refresh && mRefreshListener != null) {
                        mRefreshListener.onRefresh();
                    }
                    return true;
                }
                break;
        }
        return super.onTouchEvent(ev);
    }

    private void stretch(float pulled) {
        if (mImageView == null || mImageViewHeight <= 0) {
            return;
        }
        // Caps the stretch, e.g. height 300 and ratio 1.5 give at most 450, so a pull of 200
        // yields 450, not 500; a ratio of 1 allows no growth.
        int max = (int) (mImageViewHeight * mZoomRatio);
        setImageHeight(Math.min(max, mImageViewHeight + (int) pulled));
    }

    private void release(float pulled) {
        if (mImageView == null || mImageViewHeight <= 0) {
            return;
        }
        // Animates over 200 ms from the current height down to the recorded one.
        ValueAnimator animator = ValueAnimator.ofInt(mImageView.getHeight(), mImageViewHeight);
        animator.setDuration(200);
        animator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                setImageHeight((Integer) animation.getAnimatedValue());
            }
        });
        animator.start();
    }

    private void setImageHeight(int height) {
        ViewGroup.LayoutParams params = mImageView.getLayoutParams();
        // Skips the relayout when the height is unchanged; without layout params nothing is set.
        if (params != null && params.height != height) {
            params.height = height;
            mImageView.requestLayout();
        }
    }
}
