package qsbk.app.remix.ui.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.text.TextPaint;
import android.util.AttributeSet;
import android.view.View;

import qsbk.app.core.utils.DisplayUtils;
import qsbk.app.remix.R;

/**
 * Remix video progress drawn as colored segments with a position marker.
 */
public class RemixProgressView extends View {

	/**
	 * These are color resource ids, not color values. The array is static, so setSegmentColors
	 * replaces it for every instance. Paints are sized from its length at construction, so a later
	 * array must not be longer.
	 */
	public static int[] mSegmentColors = {
			R.color.remix_progress_1,
			R.color.remix_progress_2,
			R.color.remix_progress_3,
			R.color.remix_progress_4
	};

	private int mProgressWidth;
	private int mProgressColor = R.color.white;

	private long mMaxVideoDuration;

	private TextPaint[] mSegmentPaints;
	private TextPaint mProgressPaint;

	private boolean mIndeterminate;
	private RefreshProgressRunnable mRefreshProgressRunnable;
	private boolean mRefreshIsPosted;
	private boolean mAttached;
	private long mProgress;

	private int[] mSegmentInfos;

	public RemixProgressView(Context context) {
		super(context);
		init(null, 0);
	}

	public RemixProgressView(Context context, AttributeSet attrs) {
		super(context, attrs);
		init(attrs, 0);
	}

	public RemixProgressView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		init(attrs, defStyle);
	}

	private long constrain(long amount, long low, long high) {
		return amount < low ? low : (amount > high ? high : amount);
	}

	private void init(AttributeSet attrs, int defStyle) {
		// Set up a default TextPaint object
		mSegmentPaints = new TextPaint[mSegmentColors.length];
		for (int i = 0; i < mSegmentColors.length; i++) {
			mSegmentPaints[i] = new TextPaint();
			mSegmentPaints[i].setFlags(Paint.ANTI_ALIAS_FLAG);
			mSegmentPaints[i].setTextAlign(Paint.Align.LEFT);
		}

		mProgressPaint = new TextPaint();
		mProgressPaint.setFlags(Paint.ANTI_ALIAS_FLAG);
		mProgressPaint.setTextAlign(Paint.Align.LEFT);

		// Width of the position marker. It is also used as the gap between segments.
		mProgressWidth = DisplayUtils.dp2Px(2);

		// Update TextPaint and text measurements from attributes
		invalidateTextPaintAndMeasurements();
	}

	private void invalidateTextPaintAndMeasurements() {
		for (int i = 0; i < mSegmentColors.length; i++) {
			mSegmentPaints[i].setColor(getResources().getColor(mSegmentColors[i]));
		}
		mProgressPaint.setColor(getResources().getColor(mProgressColor));
		mProgressPaint.setStrokeWidth(mProgressWidth);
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

	public synchronized void doRefreshProgress() {
		invalidate();
	}

	/**
	 * @return The maximum video duration this view can display
	 */
	public long getMaxVideoDuration() {
		return mMaxVideoDuration;
	}

	/**
	 * @return The current progress level. This will be in the range 0..max where max was set by
	 *         {@link RemixProgressView#setMaxVideoDuration(long)}.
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
		int segment = 0;
		if (mMaxVideoDuration > 0) {
			float startProgress = 0;
			float endProgress = 0;
			segment = mSegmentInfos != null ? mSegmentInfos.length : 0;
			// Walks (color index, end time) pairs, skipping a trailing unpaired value. Each color
			// index must fall within the paints array.
			for(int i = 0; i < segment && i + 1 < segment; i += 2) {
				int color = mSegmentInfos[i], duration = mSegmentInfos[i + 1];
				// The last pair always reaches the full width, whatever its end time.
				if (i == segment - 2) {
					endProgress = width;
				} else {
					// End time is cumulative from zero and scaled against the max. Example: width
					// 600, max 8000 and end 4000 give 300.
					endProgress = width * duration / mMaxVideoDuration;
				}
				// Pulls the end back by half the marker width, and the next segment starts one
				// marker width later. With a 4 px marker, 300 becomes 298 and the next segment
				// begins at 302.
				if (endProgress - mProgressWidth / 2 > 0) {
					endProgress -= mProgressWidth / 2;
				}
				canvas.drawRect(left + startProgress, top, left + endProgress, bottom, mSegmentPaints[color]);
				startProgress = endProgress + mProgressWidth;
			}
			// The marker is drawn one marker width wide at the scaled position. Nothing at all is
			// drawn while the max is zero or less.
			end = (int) ((width * mProgress) / mMaxVideoDuration);
			canvas.drawRect(left + end, top, left + end + mProgressWidth, bottom, mProgressPaint);
		}
	}

	/**
	 * Set the indeterminate mode for this progress. Once enabled it cannot be
	 * turned off again.
	 *
	 * @param indeterminate true to enable the indeterminate mode
	 *
	 */
	public synchronized void setIndeterminate(boolean indeterminate) {
		if (mIndeterminate || indeterminate == mIndeterminate) return;

		mIndeterminate = indeterminate;
	}

	/**
	 * Does not redraw. Set it before setProgress, which clamps to this value.
	 */
	public void setMaxVideoDuration(long maxVideoDuration) {
		this.mMaxVideoDuration = maxVideoDuration;
	}

	private OnProgressUpdateListener mProgressUpdateListener;
	private ProgressUpdateRunnable mProgressUpdateRunnable;

	/**
	 * Sets a listener that is polled periodically for the current progress.
	 *
	 * @param l The progress source
	 * @see qsbk.app.remix.ui.widget.RemixProgressView.OnProgressUpdateListener
	 */
	public void setOnProgressUpdateListener(OnProgressUpdateListener l) {
		mProgressUpdateListener = l;
		if (mProgressUpdateListener != null) {
			if (mProgressUpdateRunnable == null) {
				mProgressUpdateRunnable = new ProgressUpdateRunnable();
			}
			// The first poll comes after 100 ms. The runnable then repeats every 120 ms until the
			// listener is set to null.
			postDelayed(mProgressUpdateRunnable, 100);
		}
	}

	/**
	 * Sets the current progress
	 *
	 * @param progress The new progress value.
	 * @return {@code true} if the value was set, {@code false} otherwise
	 */
	public synchronized boolean setProgress(long progress) {
		if (mIndeterminate) return false;

		// Clamped to 0..max duration. An unchanged value does not redraw.
		progress = constrain(progress, 0, mMaxVideoDuration);
		if (progress == mProgress) return false;
		mProgress = progress;
		refreshProgress();
		return true;
	}

	/**
	 * Sets the segment color resources.
	 *
	 * @param segmentColors
	 *            The segment color resources.
	 */
	public void setSegmentColors(int[] segmentColors) {
		mSegmentColors = segmentColors;
		invalidateTextPaintAndMeasurements();
	}

	/**
	 * segmentInfo, pairs of color index and segment end time
	 *
	 * eg, {
	 *     0(color), 4000(end time),
	 *     1(color), 8000(end time)
	 * }
	 * @param segmentInfos
	 */
	public void setSegmentInfos(int[] segmentInfos) {
		// Keeps the caller's array, not a copy, and schedules a redraw.
		mSegmentInfos = segmentInfos;
		refreshProgress();
	}

	private class RefreshProgressRunnable implements Runnable {

		public void run() {
			synchronized (RemixProgressView.this) {
				doRefreshProgress();
				mRefreshIsPosted = false;
			}
		}
	}

	private class ProgressUpdateRunnable implements Runnable {
		@Override
		public void run() {
			synchronized (RemixProgressView.this) {
				if (mProgressUpdateListener != null) {
					// Polling is skipped while the view is not visible but keeps rescheduling, so
					// updates resume once it is shown.
					if (getVisibility() == View.VISIBLE) {
						long progress = mProgressUpdateListener.onProgressUpdate();
						setProgress(progress);
					}
					postDelayed(mProgressUpdateRunnable, 120);
				}
			}
		}
	}

	/**
	 * Supplies the current progress when polled by the view.
	 */
	public interface OnProgressUpdateListener {
		long onProgressUpdate();
	}
}
