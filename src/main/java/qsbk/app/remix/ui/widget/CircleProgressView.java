/*
 * Draws a ring made of a full background circle plus an arc whose sweep is progress over
 * mMaxProgress, starting at the top. While the view is visible, a runnable rotates the start angle
 * by 5 degrees and redraws every 12 ms. The loop stops when the view is hidden or detached, or one
 * frame after progress reaches the maximum. setProgress only stores the clamped value, and the
 * running loop's next frame draws it.
 */
package qsbk.app.remix.ui.widget;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Paint.Style;
import android.graphics.RectF;
import android.os.Handler;
import android.util.AttributeSet;
import android.view.View;

import qsbk.app.remix.R;

public class CircleProgressView extends View {
    private Paint mCirclePaint;
    private Paint mBackgroundPaint;
    private int mMaxProgress = 100;
    private int mCircleColor = Color.WHITE;
    private int mBackgroundColor = Color.GRAY;
    private float mCircleWidth = 12;
    /**
     * Starts at 5 and is never set below 5, so a sliver of arc always shows.
     */
    private long mProgress = 5;
    /**
     * Milliseconds between animation frames.
     */
    private static final int REFRESH_INTERNAL = 12;
    private RectF oval = new RectF();
    /**
     * 270 degrees is the top of the circle, since canvas angles run clockwise from the right.
     */
    private float mStartAngle = 270;
    private boolean mRotateEnable = true;
    private Handler mHandler = new Handler();
    /**
     * Set when the view becomes visible. It is cleared on hiding, on detaching, or on reaching the
     * maximum, after which the next frame does not reschedule.
     */
    private boolean continueRefresh = true;
    private Runnable mRefreshRunable = new Runnable() {

        @Override
        public void run() {
            setStartAngle();
            postInvalidate();
            if (continueRefresh) {
                // The frame that sees full progress still schedules one more, which draws and then
                // stops.
                if (mProgress >= mMaxProgress) {
                    continueRefresh = false;
                }
                postDelayed(mRefreshRunable, REFRESH_INTERNAL);
            }
        }
    };

    public CircleProgressView(Context context) {
        this(context, null);
    }

    public CircleProgressView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public CircleProgressView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        final TypedArray a = context.obtainStyledAttributes(attrs,
                R.styleable.CircleProgressView, defStyle, 0);
        mMaxProgress = a.getInt(R.styleable.CircleProgressView_cpvMax, mMaxProgress);
        mCircleColor = a.getColor(R.styleable.CircleProgressView_cpvCircleColor, mCircleColor);
        mBackgroundColor = a.getColor(R.styleable.CircleProgressView_cpvBackgroundColor, mBackgroundColor);
        mCircleWidth = a.getDimension(R.styleable.CircleProgressView_cpvCircleWidth, mCircleWidth);
        mRotateEnable = a.getBoolean(R.styleable.CircleProgressView_cpvRotateEnable, mRotateEnable);

        a.recycle();
        mCirclePaint = new Paint();
        mCirclePaint.setColor(mCircleColor);
        mCirclePaint.setStrokeWidth(mCircleWidth);
        mCirclePaint.setStyle(Style.STROKE);
        mCirclePaint.setAntiAlias(true);

        mBackgroundPaint = new Paint();
        mBackgroundPaint.setColor(mBackgroundColor);
        mBackgroundPaint.setStrokeWidth(mCircleWidth);
        mBackgroundPaint.setStyle(Style.STROKE);
        mBackgroundPaint.setAntiAlias(true);
    }

    private long constrain(long amount, long low, long high) {
        return amount < low ? low : (amount > high ? high : amount);
    }

    public long getProgress() {
        return mProgress;
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        continueRefresh = false;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        // Only the width sets the size, so the ring sits centred in a width-by-width square. For
        // example, width 100 and stroke 12 give center 50, radius 44 and an oval from 6 to 94,
        // which keeps the stroke inside the view.
        int size = getWidth();
        int center = size / 2;
        int radius = (int) (center - mCircleWidth / 2.0f);
        oval.set(center - radius, center - radius, center + radius, center + radius);

        canvas.drawCircle(center, center, radius, mBackgroundPaint);
        // The sweep uses integer division: progress 25 of 100 gives 90 degrees.
        canvas.drawArc(oval, mStartAngle, 360 * (mProgress) / mMaxProgress, false, mCirclePaint);
    }

    @Override
    protected void onVisibilityChanged(View changedView, int visibility) {
        super.onVisibilityChanged(changedView, visibility);
        if (visibility == View.VISIBLE) {
            continueRefresh = true;
            // A frame still queued from an earlier loop is dropped, so only one loop runs.
            mHandler.removeCallbacks(mRefreshRunable);
            removeCallbacks(mRefreshRunable);
            mHandler.postDelayed(mRefreshRunable, REFRESH_INTERNAL);
        } else {
            continueRefresh = false;
        }
    }

    private void setStartAngle() {
        if (mRotateEnable) {
            // Wraps so the angle stays within 0 to 360; for example, 355 becomes 0.
            mStartAngle = (mStartAngle + 5.0f) % 360.0f;
        }
    }

    public synchronized boolean setProgress(long progress) {
        // For example, with max 100, 0 becomes 5 and 150 becomes 100.
        progress = constrain(progress, 5, mMaxProgress);
        if (progress == mProgress) {
            return false;
        }
        mProgress = progress;
        return true;
    }
}
