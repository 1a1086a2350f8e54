/*
 * Draws a horizontal recording bar measured in time rather than pixels: progress and beat
 * positions are scaled by mMaxRecordTime to the padded content width. With beat positions set,
 * each position ends a filled segment followed by a divider line, and progress past the last
 * position fills the rest. Without beat positions the bar is one rectangle, drawn in the highlight
 * colour until progress passes mMinLength. setProgress and setBeatPositions redraw through
 * refreshProgress, which keeps at most one invalidation queued and posts only while the view is
 * attached.
 */
package qsbk.app.remix.ui.widget;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.text.TextPaint;
import android.util.AttributeSet;
import android.view.View;

import qsbk.app.remix.R;

public class BeatPositionProgressView extends View {
    private TextPaint mProgressPaint;
    private TextPaint mDividerPaint;
    private TextPaint mHighLightPaint;
    private int mDividerColor = 0;
    /**
     * Divider width in pixels; it is also the stroke width of the highlight paint.
     */
    private float mDividerWidth = 3;

    private int mProgressColor = Color.WHITE;
    private int mHighLightColor = Color.RED;
    /**
     * Progress threshold, in the same units as mMaxRecordTime, below which the plain bar uses the
     * highlight colour.
     */
    private int mMinLength = 3000;
    /**
     * End position of each segment, in the same units as mProgress.
     */
    private int[] beatPositions;
    private int mMax = 100;
    private boolean mIndeterminate;
    private long mProgress;
    /**
     * Time span of the full width. While it is 0 or less, nothing is filled and setProgress clamps
     * every value to 0.
     */
    private long mMaxRecordTime;
    private RefreshProgressRunnable mRefreshProgressRunnable;
    /**
     * True while a refresh runnable is queued, so several setProgress calls before the next frame
     * cause a single invalidate.
     */
    private boolean mRefreshIsPosted;
    private boolean mAttached;

    public BeatPositionProgressView(Context context) {
        super(context);
        init(null, 0);
    }

    public BeatPositionProgressView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(attrs, 0);
    }

    public BeatPositionProgressView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init(attrs, defStyle);
    }

    private long constrain(long amount, long low, long high) {
        return amount < low ? low : (amount > high ? high : amount);
    }

    private void init(AttributeSet attrs, int defStyle) {
        // Attributes come from the RecordProgressView styleable; any that are unset keep the field
        // defaults.
        final TypedArray a = getContext().obtainStyledAttributes(
                attrs, R.styleable.RecordProgressView, defStyle, 0);
        mDividerColor = a.getColor(R.styleable.RecordProgressView_rpvDividerColor, mDividerColor);
        mDividerWidth = a.getDimension(R.styleable.RecordProgressView_rpvDividerWidth, mDividerWidth);

        mProgressColor = a.getColor(R.styleable.RecordProgressView_rpvProgressColor, mProgressColor);
        mHighLightColor = a.getColor(R.styleable.RecordProgressView_rpvHighLightColor, mHighLightColor);
        mMinLength = a.getInt(R.styleable.RecordProgressView_rpvMinLength, mMinLength);
        mMax = a.getInt(R.styleable.RecordProgressView_rpvMax, mMax);
        a.recycle();

        mProgressPaint = new TextPaint();
        mProgressPaint.setFlags(Paint.ANTI_ALIAS_FLAG);
        mProgressPaint.setTextAlign(Paint.Align.LEFT);

        mDividerPaint = new TextPaint();
        mDividerPaint.setFlags(Paint.ANTI_ALIAS_FLAG);
        mDividerPaint.setTextAlign(Paint.Align.LEFT);

        mHighLightPaint = new TextPaint();
        mHighLightPaint.setFlags(Paint.ANTI_ALIAS_FLAG);
        mHighLightPaint.setTextAlign(Paint.Align.LEFT);
        invalidateTextPaintAndMeasurements();
    }

    private void invalidateTextPaintAndMeasurements() {
        mProgressPaint.setColor(mProgressColor);
        mDividerPaint.setColor(mDividerColor);
        mDividerPaint.setStrokeWidth(mDividerWidth);
        mHighLightPaint.setColor(mHighLightColor);
        mHighLightPaint.setStrokeWidth(mDividerWidth);
    }

    private void refreshProgress() {
        if (mRefreshProgressRunnable == null) {
            mRefreshProgressRunnable = new RefreshProgressRunnable();
        }
        // Before attachment nothing is posted; onAttachedToWindow draws once instead.
        if (mAttached) {
            if (!mRefreshIsPosted) {
                post(mRefreshProgressRunnable);
                mRefreshIsPosted = true;
            }
        }
    }

    private class RefreshProgressRunnable implements Runnable {

        @Override
        public void run() {
            synchronized (BeatPositionProgressView.this) {
                BeatPositionProgressView.this.doRefreshProgress();
                // Cleared after invalidating so that the next change can post again.
                mRefreshIsPosted = false;
            }
        }
    }

    private synchronized void doRefreshProgress() {
        invalidate();
    }

    public int getDividerColor() {
        return mDividerColor;
    }

    public float getDividerWidth() {
        return mDividerWidth;
    }

    public int getMax() {
        return mMax;
    }

    public long getProgress() {
        return mProgress;
    }

    public synchronized boolean isIndeterminate() {
        return mIndeterminate;
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        if (mIndeterminate) {
        }
        synchronized (BeatPositionProgressView.this) {
            doRefreshProgress();
        }
        mAttached = true;
    }

    @Override
    protected void onDetachedFromWindow() {
        if (mIndeterminate) {
        }
        if (mRefreshProgressRunnable != null) {
            removeCallbacks(mRefreshProgressRunnable);
            // Clearing the flag matters here: a removed runnable never runs, so without this no
            // later refresh would post after reattaching.
            mRefreshIsPosted = false;
        }
        super.onDetachedFromWindow();
        mAttached = false;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        int paddingLeft = getPaddingLeft();
        int paddingTop = getPaddingTop();
        int paddingRight = getPaddingRight();
        int paddingBottom = getPaddingBottom();

        int contentWidth = getWidth() - paddingLeft - paddingRight;
        int contentHeight = getHeight() - paddingTop - paddingBottom;

        // For example, a 300 px width, mMaxRecordTime 15000 and mProgress 8000 give 160 px.
        int progressWidth = mMaxRecordTime > 0 ? (int) (contentWidth * (mProgress) / mMaxRecordTime) : 0;
        long lastPosition = 0;

        if (beatPositions != null && mMaxRecordTime > 0) {
            float startSumWidth = 0;
            // With width 300, max 15000, beats {3000, 6000} and divider 3, the first segment fills
            // 0 to 57 with a divider at 57 to 60. The second fills 60 to 117 with a divider at 117
            // to 120, and progress 8000 then fills 120 to 160. Every listed position is drawn in
            // full whatever mProgress is.
            for (int i = 0; i < beatPositions.length; i++) {
                lastPosition = beatPositions[i];
                float width = contentWidth * lastPosition / mMaxRecordTime;
                // Stops the segment one divider width short of its position, and never before 0.
                float stopSumWidth = width - mDividerWidth > 0 ? width - mDividerWidth : 0;
                canvas.drawRect(paddingLeft + startSumWidth, paddingTop, paddingLeft + stopSumWidth,
                        paddingTop + contentHeight, mProgressPaint);
                canvas.drawLine(paddingLeft + stopSumWidth, paddingTop, paddingLeft + stopSumWidth
                        + mDividerWidth, paddingTop + contentHeight, mDividerPaint);
                startSumWidth = stopSumWidth + mDividerWidth;
            }
            if (mProgress > lastPosition) {
                canvas.drawRect(paddingLeft + startSumWidth, paddingTop, paddingLeft + progressWidth,
                        paddingTop + contentHeight, mProgressPaint);
            }
        } else {
            if (mProgress > mMinLength) {
                canvas.drawRect(paddingLeft, paddingTop, paddingLeft + progressWidth,
                        paddingTop + contentHeight, mProgressPaint);
            } else {
                canvas.drawRect(paddingLeft, paddingTop, paddingLeft + progressWidth,
                        paddingTop + contentHeight, mHighLightPaint);
            }
        }


    }

    public void setBeatPositions(int[] beatPositions) {
        this.beatPositions = beatPositions;
        refreshProgress();
    }

    public void setDividerColor(int dividerColor) {
        mDividerColor = dividerColor;
        invalidateTextPaintAndMeasurements();
    }

    public void setDividerWidth(float dividerWidth) {
        mDividerWidth = dividerWidth;
        invalidateTextPaintAndMeasurements();
    }

    public synchronized void setIndeterminate(boolean indeterminate) {
        // Can only switch from false to true; once it is set, setProgress ignores every call.
        if (!mIndeterminate && indeterminate != mIndeterminate) {
            mIndeterminate = indeterminate;
        }
    }

    public void setMaxRecordTime(long maxRecordTime) {
        // Takes effect from the next draw or setProgress call; the current progress is not
        // re-clamped.
        mMaxRecordTime = maxRecordTime;
    }

    public synchronized boolean setProgress(long progress) {
        if (mIndeterminate) {
            return false;
        }
        // For example, with mMaxRecordTime 15000, -5 becomes 0 and 20000 becomes 15000.
        progress = constrain(progress, 0, mMaxRecordTime);
        // An unchanged value returns false and skips the redraw.
        if (progress == mProgress) {

            return false;
        }
        mProgress = progress;
        refreshProgress();
        return true;
    }
}
