/*
 * A transient volume bar that replaces SeekBar drawing with two stacked rounded bars, showing the
 * previous level and the new one. Each setVolume call makes it visible and cancels any pending
 * fade. It posts a refresh that computes bar widths and, 300 ms later, sets both bars to the final
 * width. It also posts a fade-out one second later that ends by hiding the view.
 */
package qsbk.app.core.widget;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.View;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.widget.SeekBar;

import qsbk.app.core.R;

public class VolumeControllerView extends SeekBar{
	
	private int foregroundColor = Color.WHITE;
	private int backgroundColor = Color.GRAY;
	
	private Paint foregroundPaint = new Paint();
	private Paint backgroundPaint = new Paint();

	private int currentVolume;// 当前音量
	private int maxVolume;// 最大音量
	/**
	 * When direction is 1 the foreground bar starts at the previous level below the new one;
	 * otherwise the background bar starts at the previous level above it.
	 */
	private int direction;
	private int width;// VolumeControllerView宽度
	private int currentForeWidth;// 当前前景色宽度
	private int currentBackWidth;// 当前背景色宽度
	private int finalWidth;// 最终宽度
	private AlphaAnimation mHideAnim;
	
	public VolumeControllerView(Context context) {
		this(context, null);
	}
	
	public VolumeControllerView(Context context, AttributeSet attrs) {
		this(context, attrs, 0);
	}
	
	public VolumeControllerView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
        final TypedArray attributes =
                context.getTheme().obtainStyledAttributes(attrs, R.styleable.VolumeControllerView, defStyle,0);
        foregroundColor = attributes.getColor(R.styleable.VolumeControllerView_firstColor, foregroundColor);
        backgroundColor = attributes.getColor(R.styleable.VolumeControllerView_secondColor, backgroundColor);
        attributes.recycle();
		
		foregroundPaint.setColor(foregroundColor);
		foregroundPaint.setStyle(Paint.Style.FILL);

		backgroundPaint.setColor(backgroundColor);
		backgroundPaint.setStyle(Paint.Style.FILL);
		
		setVisibility(View.GONE);
	}

	private void setVolumeWidth() {
		// The starting width is derived from a neighboring volume only on the first refresh; later
		// calls reuse the width left by the 300 ms step, which equals the previous final width.
		if (width == 0) {
			width = getWidth();
			if (direction == 1) {
				int curVolume = currentVolume - 1 >= 0 ? currentVolume - 1 : 0;
				currentForeWidth = (int) (curVolume / (float) maxVolume * width);
			} else {
				int curVolume = currentVolume + 1 <= maxVolume ? currentVolume + 1 : maxVolume;
				currentBackWidth = (int) (curVolume / (float) maxVolume * width);
			}
		}
		// E.g. maxVolume 15, currentVolume 6, width 300 gives finalWidth 120; on a first call with
		// direction 1, currentForeWidth is 5/15 of 300 = 100.
		finalWidth = (int) (currentVolume / (float) maxVolume * width);
	}

	@Override
	public void draw(Canvas canvas) {
		// Draw order matters: the second bar is painted over the first, so only the part of the
		// first bar that extends beyond the second stays visible.
		if (direction == 1) {
			canvas.drawRoundRect(new RectF(0, 0, finalWidth, getHeight()), 2, 2, backgroundPaint);
			canvas.drawRoundRect(new RectF(0, 0, currentForeWidth, getHeight()), 2, 2,
					foregroundPaint);
		} else {
			canvas.drawRoundRect(new RectF(0, 0, finalWidth, getHeight()), 2, 2, foregroundPaint);
			canvas.drawRoundRect(new RectF(0, 0, currentBackWidth, getHeight()), 2, 2,
					backgroundPaint);
		}
	};
	
	private Runnable hideRunnable = new Runnable() {
		@Override
		public void run() {
			if (mHideAnim == null) {
				mHideAnim = new AlphaAnimation(1, 0);
				mHideAnim.setDuration(1000);
				mHideAnim.setFillAfter(true);
			}
			startAnimation(mHideAnim);
			// The listener is set after the fade starts and is detached in setVolume, so a
			// cancelled fade does not hide a bar that was just shown again.
			mHideAnim.setAnimationListener(new Animation.AnimationListener() {
				@Override
				public void onAnimationStart(Animation animation) {
				}
				@Override
				public void onAnimationRepeat(Animation animation) {
				}
				@Override
				public void onAnimationEnd(Animation animation) {
					setVisibility(View.GONE);
				}
			});
		}
	};

	public void setVolume(int currentVolume, int maxVolume, int direction) {
		setVisibility(View.VISIBLE);
		this.currentVolume = currentVolume;
		this.maxVolume = maxVolume;
		this.direction = direction;
		Animation animation = getAnimation();
		// The listener is cleared before the animation is cancelled so that the cancel cannot set
		// the view back to GONE.
		if (mHideAnim != null) {
			mHideAnim.setAnimationListener(null);
			setAnimation(null);
		}
		if (animation != null) {
			animation.cancel();
		}
		clearAnimation();
		
		removeCallbacks(refreshRunnable);
		removeCallbacks(hideRunnable);
		
		post(refreshRunnable);
		postDelayed(hideRunnable, 1000);
	}

	private Runnable refreshRunnable = new Runnable() {
		@Override
		public void run() {
			setVolumeWidth();
			postInvalidate();
			
			postDelayed(new Runnable() {
				@Override
				public void run() {
					// Both bars are set to the final width, leaving no difference between the
					// previous and new levels.
					currentForeWidth = currentBackWidth = finalWidth;
					postInvalidate();
				}
			}, 300);
		}
	};
}
