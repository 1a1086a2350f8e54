/*
 * Draws a recording progress bar by scaling progress against mMaxRecordTime to the padded width.
 * Recorded segments, taken from VideoRecordData end times, are drawn as bars separated by
 * dividers, followed by the part still being recorded. The last segment can be overlaid in the
 * highlight colour. setProgress clamps the value and calls refreshProgress, which queues at most
 * one RefreshProgressRunnable while attached; that runnable invalidates and clears the queued
 * flag. setMaxRecordTime must get a positive value before progress is set, because progress is
 * clamped to that maximum.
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

import java.util.ArrayList;

import qsbk.app.remix.R;
import qsbk.app.remix.model.VideoRecordData;

public class RecordProgressView extends View {

	private int mDividerColor = Color.TRANSPARENT;
	private float mDividerWidth = 3;
	private int mProgressColor = Color.WHITE;
	private int mHighLightColor = Color.RED;
	/**
	 * Progress that must be exceeded before bars switch from the highlight colour to the progress
	 * colour. It is 3000 by default, in the same unit as mProgress and segment end times.
	 */
	private int mMinLength = 3 * 1000;
	/**
	 * Only returned by getMax; drawing scales against mMaxRecordTime instead.
	 */
	private int mMax = 100;

	private long mMaxRecordTime;
	private boolean mLastSegmentSelected;

	private TextPaint mProgressPaint;
	private TextPaint mDividerPaint;
	private TextPaint mHighLightPaint;

	private boolean mIndeterminate;
	private RefreshProgressRunnable mRefreshProgressRunnable;
	/**
	 * True while a refresh runnable is queued, so repeated setProgress calls queue at most one
	 * redraw.
	 */
	private boolean mRefreshIsPosted;
	/**
	 * refreshProgress posts only while this is true. onAttachedToWindow invalidates directly to
	 * catch up on changes made while detached.
	 */
	private boolean mAttached;
	private long mProgress;

	private ArrayList<VideoRecordData> videoRecordDatas;

	public RecordProgressView(Context context) {
		super(context);
		init(null, 0);
	}

	public RecordProgressView(Context context, AttributeSet attrs) {
		super(context, attrs);
		init(attrs, 0);
	}

	public RecordProgressView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		init(attrs, defStyle);
	}

	private long constrain(long amount, long low, long high) {
		return amount < low ? low : (amount > high ? high : amount);
	}

	private synchronized void doRefreshProgress() {
		invalidate();
	}

	private void init(AttributeSet attrs, int defStyle) {
		// Load attributes
		final TypedArray a = getContext().obtainStyledAttributes(attrs, R.styleable.RecordProgressView, defStyle, 0);

		mDividerColor = a.getColor(R.styleable.RecordProgressView_rpvDividerColor, mDividerColor);
		mDividerWidth= a.getDimension(R.styleable.RecordProgressView_rpvDividerWidth, mDividerWidth);
		mProgressColor = a.getColor(R.styleable.RecordProgressView_rpvProgressColor, mProgressColor);
		mHighLightColor = a.getColor(R.styleable.RecordProgressView_rpvHighLightColor, mHighLightColor);
		mMinLength = a.getInt(R.styleable.RecordProgressView_rpvMinLength, mMinLength);
		mMax = a.getInt(R.styleable.RecordProgressView_rpvMax, mMax);
		a.recycle();

		// Set up a default TextPaint object
		mProgressPaint = new TextPaint();
		mProgressPaint.setFlags(Paint.ANTI_ALIAS_FLAG);
		mProgressPaint.setTextAlign(Paint.Align.LEFT);

		mDividerPaint = new TextPaint();
		mDividerPaint.setFlags(Paint.ANTI_ALIAS_FLAG);
		mDividerPaint.setTextAlign(Paint.Align.LEFT);

		mHighLightPaint = new TextPaint();
		mHighLightPaint.setFlags(Paint.ANTI_ALIAS_FLAG);
		mHighLightPaint.setTextAlign(Paint.Align.LEFT);

		// Update TextPaint and text measurements from attributes
		invalidateTextPaintAndMeasurements();
	}

	/**
	 * Copies the colour and width fields into the paints. The public setters call it, but it does
	 * not invalidate, so a change appears on the next draw.
	 */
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

		if (mAttached && !mRefreshIsPosted) {
			post(mRefreshProgressRunnable);
			mRefreshIsPosted = true;
		}
	}

	/**
	 * @return The configured maximum value.
	 */
	public int getMax() {
		return mMax;
	}

	/**
	 * @return The current progress, in the range 0..max record time.
	 */
	public long getProgress() {
		return mProgress;
	}

	/**
	 * Indicate whether this progress is in indeterminate mode.
	 *
	 * @return true if the progress is in indeterminate mode
	 */
	public synchronized boolean isIndeterminate() {
		return mIndeterminate;
	}

	public boolean isLastSegmentSelected() {
		return mLastSegmentSelected;
	}

	/**
	 * False whenever the maximum record time or the minimum length is zero or negative. Otherwise
	 * true once progress reaches the minimum.
	 */
	public boolean isMeetMinLength() {
		if (mMaxRecordTime <= 0 || mMinLength <= 0) return false;
		return mProgress >= mMinLength;
	}

	@Override
	protected void onAttachedToWindow() {
		super.onAttachedToWindow();
		if (mIndeterminate) {

		}
		synchronized (this) {
			doRefreshProgress();
		}
		mAttached = true;
	}

	@Override
	protected void onDetachedFromWindow() {

		if (mIndeterminate) {

		}

		// Drops any queued redraw and clears the flag. Otherwise mRefreshIsPosted would stay true
		// and block refreshProgress after reattaching.
		if (mRefreshProgressRunnable != null) {
			removeCallbacks(mRefreshProgressRunnable);
			mRefreshIsPosted = false;
		}

		super.onDetachedFromWindow();
		mAttached = false;
	}

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		VideoRecordData videoRecordData = null;
		int paddingLeft = getPaddingLeft();
		int paddingTop = getPaddingTop();
		int paddingRight = getPaddingRight();
		int paddingBottom = getPaddingBottom();
		int width = getWidth() - paddingLeft - paddingRight;
		int height = getHeight() - paddingTop - paddingBottom;
		int left = paddingLeft;
		int top = paddingTop;
		int bottom = height;

		int end = 0;
		if (mMaxRecordTime > 0) {
			// Pixel position of the current progress: width 600, progress 5000 and max 15000 give
			// 200.
			end = (int) ((width * mProgress) / mMaxRecordTime);
		}

		if (videoRecordDatas != null && mMaxRecordTime > 0) {
			float startProgress = 0;
			float endProgress = 0;
			long recordEndTime = 0;
			// Each segment runs from the previous divider to its end time scaled to pixels,
			// shortened by one divider width. With width 600, max 15000, divider 3 and end times
			// 4000 and 9000, the first bar covers 0 to 157 with a divider at 157 to 160, and the
			// second covers 160 to 357.
			for (int i = 0; i < videoRecordDatas.size(); i++) {
				videoRecordData = videoRecordDatas.get(i);
				recordEndTime = videoRecordData.endTime;
				endProgress = width * recordEndTime / mMaxRecordTime;
				if (endProgress -mDividerWidth > 0) {
					endProgress -= mDividerWidth;
				} else {
					endProgress = 0;
				}
				// The colour depends on total progress, not on the segment, so every bar switches
				// together once progress passes mMinLength.
				if (mProgress > mMinLength) {
					canvas.drawRect(left + startProgress, top, left + endProgress, bottom, mProgressPaint);
				} else {
					canvas.drawRect(left + startProgress, top, left + endProgress, bottom, mHighLightPaint);
				}
				canvas.drawLine(left + endProgress, top, left + endProgress + mDividerWidth, bottom, mDividerPaint);
				startProgress = endProgress + mDividerWidth;
			}
			// Repaints the last segment in the highlight colour, from the previous segment's
			// unshortened end to its own, covering the divider between them. In the example above
			// that is 160 to 360; with a single segment it starts at 0.
			if (mLastSegmentSelected && videoRecordData != null) {
				float selectedSegmentStart;
				if (videoRecordDatas.size() - 2 >= 0) {
					VideoRecordData lastSecondRecordData = videoRecordDatas.get(videoRecordDatas.size() - 2);
					selectedSegmentStart = width * lastSecondRecordData.endTime / mMaxRecordTime;
				} else {
					selectedSegmentStart = 0;
				}
				float selectedSegmentEnd = width * videoRecordData.endTime / mMaxRecordTime;

				canvas.drawRect(left + selectedSegmentStart, top, left + selectedSegmentEnd, bottom, mHighLightPaint);
			}

			// Progress beyond the last recorded end is drawn from the last divider to the current
			// position, so progress 11000 in the example adds a bar from 360 to 440. With an empty
			// list, recordEndTime and startProgress stay 0 and the bar starts at the left edge.
			if (mProgress > recordEndTime) {
				if (mProgress > mMinLength) {
					canvas.drawRect(left + startProgress, top, left + end, bottom, mProgressPaint);
				} else {
					canvas.drawRect(left + startProgress, top, left + end, bottom, mHighLightPaint);
				}
			}
		} else {
			if (mProgress > mMinLength) {
				canvas.drawRect(left, top, left + end, bottom, mProgressPaint);
			} else {
				canvas.drawRect(left, top, left + end, bottom, mHighLightPaint);
			}
		}

	}

	/**
	 * Sets the divider color.
	 *
	 * @param color
	 *            The divider color.
	 */
	public void setDividerColor(int color) {
		mDividerColor = color;
		invalidateTextPaintAndMeasurements();
	}

	/**
	 * Sets the divider width.
	 *
	 * @param width
	 *            The divider width.
	 */
	public void setDividerWidth(float width) {
		mDividerWidth = width;
		invalidateTextPaintAndMeasurements();
	}

	/**
	 * Set the indeterminate mode for this progress. Once enabled it cannot be
	 * turned off again.
	 *
	 * @param indeterminate true to enable the indeterminate mode
	 *
	 */
	public synchronized void setIndeterminate(boolean indeterminate) {
		// One-way latch: once true it stays true, and setProgress then refuses every value.
		if (mIndeterminate || indeterminate == mIndeterminate) return;

		mIndeterminate = indeterminate;
	}

	public void setLastSegmentSelected(boolean lastSegmentSelected) {
		this.mLastSegmentSelected = lastSegmentSelected;
		refreshProgress();
	}

	public void setMaxRecordTime(long maxRecordTime) {
		// Neither redraws nor re-clamps the current progress, so call it before setProgress, which
		// clamps against this value.
		this.mMaxRecordTime = maxRecordTime;
	}

	/**
	 * Sets the current progress to the specified value.
	 *
	 * @param progress The new progress value.
	 * @return {@code true} if the value was set, {@code false} otherwise
	 */
	public synchronized boolean setProgress(long progress) {
		if (mIndeterminate) return false;

		// With max 15000 a value of 20000 becomes 15000, and with max 0 every value becomes 0. An
		// unchanged value returns false without a redraw.
		progress = constrain(progress, 0, mMaxRecordTime);
		if (progress == mProgress) return false;
		mProgress = progress;
		refreshProgress();
		return true;
	}

	/**
	 * Sets the progress color.
	 *
	 * @param color
	 *            The progress color.
	 */
	public void setProgressColor(int color) {
		mProgressColor = color;
		invalidateTextPaintAndMeasurements();
	}

	public void setVideoRecordDatas(ArrayList<VideoRecordData> videoRecordDatas) {
		// Stores the list reference without redrawing; later changes to the list show on the next
		// draw.
		this.videoRecordDatas = videoRecordDatas;
	}

	private class RefreshProgressRunnable implements Runnable {

		public void run() {
			// Holds the same monitor as setProgress while clearing the flag, so a new redraw can
			// be queued afterwards.
			synchronized (RecordProgressView.this) {
				doRefreshProgress();
				mRefreshIsPosted = false;
			}
		}
	}
}
