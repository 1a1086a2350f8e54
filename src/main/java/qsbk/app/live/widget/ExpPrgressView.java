/*
 * Draws a horizontal experience bar inside the padding: a grey rounded track and, over it, a
 * yellow rounded fill whose width is the progress-to-max ratio. setMax and setProgress clamp
 * negatives to zero and invalidate the view, and onDraw reads the ratio from getPercent.
 */
package qsbk.app.live.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.View;

/**
 * The experience bar of the level screen: a rounded track filled from the left in the share
 * progress/max; the fill never runs past the track.
 */
public class ExpPrgressView extends View {
    private static final int TRACK_COLOR = 0xFFE0E0E0;
    private static final int PROGRESS_COLOR = 0xFFFDDB2E;

    private final Paint mPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final RectF mRect = new RectF();
    /**
     * Defaults to 100, so progress alone reads as a percentage until setMax is called.
     */
    private int mMax = 100;
    private int mProgress;

    public ExpPrgressView(Context context) {
        this(context, null);
    }

    public ExpPrgressView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public ExpPrgressView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    public void setMax(int max) {
        mMax = Math.max(0, max);
        invalidate();
    }

    public int getMax() {
        return mMax;
    }

    public void setProgress(int progress) {
        mProgress = Math.max(0, progress);
        invalidate();
    }

    public int getProgress() {
        return mProgress;
    }

    /**
     * The filled share of the track, 0 to 1; an empty max shows no fill.
     */
    public float getPercent() {
        if (mMax <= 0) {
            return 0f;
        }
        // Progress above max caps at 1, e.g. 150 of 100 fills the whole track.
        return Math.min(1f, (float) mProgress / mMax);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        float left = getPaddingLeft();
        float top = getPaddingTop();
        float right = getWidth() - getPaddingRight();
        float bottom = getHeight() - getPaddingBottom();
        // A view with no room inside its padding draws nothing.
        if (right <= left || bottom <= top) {
            return;
        }
        // Half the inner height, which makes the track ends full semicircles.
        float radius = (bottom - top) / 2;
        mPaint.setColor(TRACK_COLOR);
        mRect.set(left, top, right, bottom);
        canvas.drawRoundRect(mRect, radius, radius, mPaint);
        float percent = getPercent();
        if (percent > 0) {
            mPaint.setColor(PROGRESS_COLOR);
            // The fill is at least one full end-cap wide, e.g. height 10 and width 200 at 1%
            // computes 2 px but draws 10 px, so a small nonzero progress still shows a round dot.
            mRect.set(left, top, left + Math.max(2 * radius, (right - left) * percent), bottom);
            canvas.drawRoundRect(mRect, radius, radius, mPaint);
        }
    }
}
