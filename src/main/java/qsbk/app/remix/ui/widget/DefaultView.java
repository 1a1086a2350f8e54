/*
 * Draws a bar filled from the left edge in the progressColor attribute (red by default), whose
 * width grows in steps while the view is visible until it covers the view. Becoming visible sets
 * continueRefresh and schedules mRefreshRunable, which widens the bar, redraws and reschedules
 * itself while the flag stays true. Hiding or detaching clears the flag, so the next scheduled run
 * is the last. mWidth is never reset, so showing the view again resumes from the current width.
 */
package qsbk.app.remix.ui.widget;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.os.Handler;
import android.util.AttributeSet;
import android.view.View;

import qsbk.app.remix.R;

public class DefaultView extends View {

    /**
     * Delay in milliseconds between steps. With 15 px per step, a 300 px wide view is full after
     * 20 steps, about 800 ms; one more run clamps to 300 and stops.
     */
    private static final int REFRESH_INTERNAL = 40;
    private static final int OFFSET = 15;

    private float mMaxWidth;
    private float mWidth;
    private int mProgressColor = Color.RED;

    private Paint mProgressPaint;

    private Handler mHandler = new Handler();
    private boolean continueRefresh = true;

    public DefaultView(Context context) {
        this(context, null);
    }

    public DefaultView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public DefaultView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);

        TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.DefaultView, defStyleAttr, 0);
        mProgressColor = a.getColor(R.styleable.DefaultView_progressColor, mProgressColor);
        a.recycle();

        mProgressPaint = new Paint();
        mProgressPaint.setColor(mProgressColor);
        mProgressPaint.setStyle(Paint.Style.FILL);
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        continueRefresh = false;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        canvas.drawRect(0, 0, mWidth, getHeight(), mProgressPaint);
    }

    @Override
    protected void onVisibilityChanged(View changedView, int visibility) {
        super.onVisibilityChanged(changedView, visibility);
        if(visibility == View.VISIBLE) {
            continueRefresh = true;
            mHandler.postDelayed(mRefreshRunable, REFRESH_INTERNAL);
        } else {
            continueRefresh = false;
        }
    }

    private Runnable mRefreshRunable = new Runnable() {
        public void run() {
            // Width is re-read on every step, so a resize during growth changes the target.
            mMaxWidth = getWidth();
            if(mWidth + OFFSET > mMaxWidth) {
                mWidth = mMaxWidth;
                continueRefresh = false;
            } else {
                mWidth += OFFSET;
            }

            invalidate();
            if(continueRefresh) {
                postDelayed(mRefreshRunable, REFRESH_INTERNAL);
            }
        }

    };
}
