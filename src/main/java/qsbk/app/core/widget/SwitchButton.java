/*
 * A two-state switch drawn as a rounded track with a white circular knob, recolored between an off
 * and an on color as the knob moves. Taps toggle through trigger, and drags move the knob with the
 * finger then snap to the nearer end; both paths finish in switchAnimate. That animation slides
 * mCurrentDist and blends mCurrentColor, and calls the TriggerListener when it ends. onSizeChanged
 * must run before positions mean anything, since it derives the knob radius and end positions from
 * the view height and width.
 */
package qsbk.app.core.widget;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ValueAnimator;
import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;
import android.support.v4.view.MotionEventCompat;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.ViewConfiguration;
import android.widget.Button;

import qsbk.app.core.R;
import qsbk.app.core.utils.DisplayUtils;

/**
 * 自定义开关按钮：
 * 两层绘制，底部是一个圆角矩形，用直接绘制Canvas即可；最上层是圆形按钮，自定义View继承Button，根据按钮当前位于的状态绘制。
 * 
 */
public class SwitchButton extends Button {
	
	private Paint paint;
	
	private RectF mRectF;
	
	private int mWidth, mHeight; 
	
	private int mCorner;
	
	/**
	 * mDist is the gap between knob and track edge; mCurrentDist is the knob center's x, kept
	 * between mDist + mBtnRadius (off end) and mWidth - mDist - mBtnRadius (on end).
	 */
	private int mDist = DisplayUtils.dp2Px(2), mBtnRadius, mCurrentDist;
	
	private int mOnColor, mOffColor, mCurrentColor, mBtnColor = 0xFFFFFFFF;
	
	/**
	 * A touch counts as a drag only after moving past the touch slop: mDownFlag marks a press
	 * inside the view, and is swapped for mMoveFlag once the slop is exceeded.
	 */
	private boolean mDownFlag = false, mMoveFlag = false;
	
	private int mTouchX, mTouchY, mTouchSlop;
	
	private boolean isOn = true;
	
	private TriggerListener mOnTriggerListener;

	public SwitchButton(Context context) {
		this(context, null);
	}
	
	public SwitchButton(Context context, AttributeSet attrs) {
		this(context, attrs, 0);
	}
	
	public SwitchButton(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
        final TypedArray attributes =
                context.getTheme().obtainStyledAttributes(attrs, R.styleable.SwitchButton, defStyle,0);
        mOnColor = attributes.getColor(R.styleable.SwitchButton_OnColor, Color.parseColor("#FFFDDB2E"));
        mOffColor = attributes.getColor(R.styleable.SwitchButton_bgOffColor, 0xFF888888);
        attributes.recycle();
		
		this.mTouchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
		
		// mBtnRadius is still zero at this point, so the real knob position is set later in
		// onSizeChanged.
		this.mCurrentDist = mDist + mBtnRadius;
		
        this.setClickable(true);
		
        paint = new Paint();
        paint.setStyle(Paint.Style.FILL);
        paint.setAntiAlias(true);
        
		mRectF = new RectF();
	}
	
	private void switchAnimate(final int dest) {
		ValueAnimator animator = ValueAnimator.ofInt(mCurrentDist, dest);
		animator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
			
			@Override
			public void onAnimationUpdate(ValueAnimator animation) {
				mCurrentDist = (Integer) animation.getAnimatedValue();
				// f is the knob's fraction along its travel; e.g. width 100, height 40, mDist 4
				// gives radius 16, ends 20 and 80, so a knob at 50 gives f = 0.5 and a color
				// halfway between the off and on colors.
				float f = (float) (mCurrentDist - mDist - mBtnRadius)/((float)(mWidth - mDist*2 - mBtnRadius*2));
				int R = (int) (Color.red(mOffColor) + (Color.red(mOnColor) - (float)Color.red(mOffColor))* f);
				int G = (int) (Color.green(mOffColor) + (Color.green(mOnColor) - (float)Color.green(mOffColor))* f);
				int B = (int) (Color.blue(mOffColor) + (Color.blue(mOnColor) - (float)Color.blue(mOffColor))* f);
				mCurrentColor = Color.argb(255, R, G, B);
				invalidate();
			}
		});
		animator.setDuration(200);
		animator.addListener(new AnimatorListenerAdapter() {
			
			@Override
			public void onAnimationEnd(Animator animation) {
				if (mOnTriggerListener != null) {
					// The listener is told only when the target is exactly one of the two ends,
					// and only after the animation has finished.
					if (dest == mDist + mBtnRadius) {
						mOnTriggerListener.off();
					}
					else if (dest == mWidth - mDist - mBtnRadius) {
						mOnTriggerListener.on();
					}
				}
			}
		});
		animator.start();
	}
	
	private boolean touch(MotionEvent event) {
		int actionMasked = MotionEventCompat.getActionMasked(event);
		int x = (int) event.getX();
		int y = (int) event.getY();
		// The knob follows the finger's x on every action, clamped to its travel range, so a tap
		// also moves it briefly before the toggle animates.
		mCurrentDist = x;
		
		//边界检查
		if (mCurrentDist > mWidth - mDist - mBtnRadius) {
			mCurrentDist = mWidth - mDist - mBtnRadius;
		}
		else if (mCurrentDist < mDist + mBtnRadius) {
			mCurrentDist = mDist + mBtnRadius;
		}
		switch (actionMasked) {
		case MotionEvent.ACTION_DOWN: {
			Rect targetRect = new Rect(0, 0, getWidth(), getHeight());
			if (targetRect.contains(x, y)) {
				mDownFlag = true;
				getParent().requestDisallowInterceptTouchEvent(true);
				mTouchX = x;
				mTouchY = y;
			}
			break;
		}
		case MotionEvent.ACTION_UP:
		case MotionEvent.ACTION_CANCEL: {
			if (mMoveFlag) {
				int dest;
				// On release after a drag, the knob snaps to the end on its side of the midpoint.
				if (mCurrentDist <= mWidth/2) {
					mCurrentColor = mOffColor;
					dest = mDist + mBtnRadius;
					isOn = false;
				}
				else {
					mCurrentColor = mOnColor;
					dest = mWidth - mDist - mBtnRadius;
					isOn = true;
				}
				switchAnimate(dest);
				mMoveFlag = false;
			} 
			else if (actionMasked == MotionEvent.ACTION_UP) {
				isOn = !isOn;
				trigger(isOn);
			}
			else {
				init(isOn);
			}
			mDownFlag = false;
			break;
		}
		case MotionEvent.ACTION_MOVE: {
			float f = (float) (mCurrentDist - mDist - mBtnRadius)/((float)(mWidth - mDist*2 - mBtnRadius*2));
			if (mDownFlag) {
				if (Math.abs(x - mTouchX) > mTouchSlop || Math.abs(y - mTouchY) > mTouchSlop) {
					mMoveFlag = true;
					mDownFlag = false;
					getParent().requestDisallowInterceptTouchEvent(true);
					// Events that start or continue a drag are consumed here; all other events
					// fall through to the Button's own handling in onTouchEvent.
					return true;
				}
			} 
			else if (mMoveFlag) {
				int R = (int) (Color.red(mOffColor) + (Color.red(mOnColor) - (float)Color.red(mOffColor))* f);
				int G = (int) (Color.green(mOffColor) + (Color.green(mOnColor) - (float)Color.green(mOffColor))* f);
				int B = (int) (Color.blue(mOffColor) + (Color.blue(mOnColor) - (float)Color.blue(mOffColor))* f);
				mCurrentColor = Color.argb(255, R, G, B);
				invalidate();
				return true;
			}
			break;
		}
		}
		return false;
	}
	
	/**
	 * Sets the state and knob position at once, with no animation, redraw or listener call.
	 */
	public void init(boolean on) {
		isOn = on;
		if (isOn) {
			mCurrentDist = mWidth - mDist - mBtnRadius;
			mCurrentColor = mOnColor;
		}
		else {
			mCurrentDist = mDist + mBtnRadius;
			mCurrentColor = mOffColor;
		}
	}
	
	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		paint.setColor(mCurrentColor);
		mRectF.set(0, 0, mWidth, mHeight);
		canvas.drawRoundRect(mRectF, mCorner, mCorner, paint);
		paint.setColor(mBtnColor);
		canvas.drawCircle(mCurrentDist, mBtnRadius + mDist, mBtnRadius, paint);
	}
	
	@Override
	protected void onSizeChanged(int w,int h, int oldw, int oldh) {
		mWidth = w;
		mHeight = h;
		mCorner = mHeight/2;
		// The knob fills the height minus mDist on each side.
		mBtnRadius = mHeight/2 - mDist;
		if (isOn) {
			mCurrentDist = mWidth - mDist - mBtnRadius;
			mCurrentColor = mOnColor;
		}
		else {
			mCurrentDist = mDist + mBtnRadius;
			mCurrentColor = mOffColor;
		}
		super.onSizeChanged(w, h, oldw, oldh);
	}
	
	@Override
	public boolean onTouchEvent(MotionEvent event) {
		if (touch(event)) {
			return true;
		}
		return super.onTouchEvent(event);
	}
	
    public void setTriggerListener(TriggerListener listener) {
        mOnTriggerListener = listener;
    }
    
	public void trigger(boolean on) {
		isOn = on;
		// Before the first layout only isOn is stored; onSizeChanged then places the knob from it.
		if (mWidth > 0) {
			if (on) {
				switchAnimate(mWidth - mDist - mBtnRadius);
				// The animator already took the old mCurrentDist as its start value, so this jump
				// is overwritten by the first animation frame.
				mCurrentDist = mWidth - mDist - mBtnRadius;
			}
			else {
				switchAnimate(mDist + mBtnRadius);
				mCurrentDist = mDist + mBtnRadius;
			}
		}
		invalidate();
	}
	
    public static interface TriggerListener {
        void on();
        void off();
    }
}
