/*
 * Base for dialogs whose subclasses supply a layout, views and listeners while onCreate builds the
 * window. init inflates the layout, sets gravity, runs initView then initData, sizes and dims the
 * window, and finally applies outside-touch cancelling. A Handler lives from onCreate until
 * dismiss, and postDelayed quietly drops work outside that span. Volume keys go to the hosting
 * activity.
 */
package qsbk.app.core.widget;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;

import qsbk.app.core.R;

public abstract class BaseBottomDialog extends Dialog {
	protected Context context;
	/**
	 * Null before the dialog is first created and again after dismiss, which is how postDelayed
	 * knows to skip posting.
	 */
	protected Handler mHandler;

	public interface ClickAction {
		void click();
	}
	
	public BaseBottomDialog(Context context) {
		this(context, R.style.SimpleDialog);
	}

	public BaseBottomDialog(Context context, int theme) {
		super(context, theme);
		this.context = context;
	}

	protected abstract int getLayoutId();

	/**
	 * The cast is unchecked, so a wrong view type fails where the result is assigned. The result
	 * is null before setContentView, so call this from initView or initData.
	 */
	protected <T extends View> T $(int viewId) {
		return (T) findViewById(viewId);
	}

	/**
	 * Fraction of the screen width; for example, 0.8 on a 1080-pixel display gives 864 pixels.
	 * Returning 0 skips dimming and the custom background.
	 */
	protected float getWidthFactor() {
		return 1f;
	}

	/**
	 * With 0, FLAG_DIM_BEHIND is still set but nothing visibly darkens.
	 */
	protected float getDimAmount() {
		return 0;
	}

	protected int getGravity() {
		return Gravity.BOTTOM;
	}

	/**
	 * Null leaves the theme's window background in place.
	 */
	protected Drawable getBackgroundDrawable() {
		return null;
	}

	protected boolean cancelOutside() {
		return true;
	}

	protected abstract void initView();

	protected abstract void initData();

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		init(context);
	}

	@Override
	public void dismiss() {
		super.dismiss();
		if (mHandler != null) {
			// A null token removes every pending runnable, so delayed work never runs on a
			// dismissed dialog.
			mHandler.removeCallbacksAndMessages(null);
			mHandler = null;
		}
	}

	protected void init(Context context) {
		mHandler = new Handler();

		View view = getLayoutInflater().inflate(getLayoutId(), null);
		setContentView(view);
		
		Window window = getWindow();
		window.setGravity(getGravity());

		// initData attaches listeners to views that initView looks up, so this order must stay.
		initView();
		initData();

		// A width factor of 0 means the dialog wraps its content
		if (getWidthFactor() == 0) {
			window.setLayout(WindowManager.LayoutParams.WRAP_CONTENT, WindowManager.LayoutParams.WRAP_CONTENT);
		} else {
			WindowManager wm = window.getWindowManager();
			DisplayMetrics metrics = new DisplayMetrics();
			wm.getDefaultDisplay().getMetrics(metrics);

			WindowManager.LayoutParams params = window.getAttributes();
			// The cast truncates, so fractional pixels are dropped.
			params.width = (int) (metrics.widthPixels * getWidthFactor());
			params.dimAmount = getDimAmount();

			Drawable background = getBackgroundDrawable();
			if (background != null) {
				window.setBackgroundDrawable(background);
			}

			window.addFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND);
			// The modified attributes only take effect once set back on the window.
			window.setAttributes(params);
		}

		setCanceledOnTouchOutside(cancelOutside());
	}

	// Volume keys are forwarded to the hosting activity and consumed here
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		switch (keyCode) {
		case KeyEvent.KEYCODE_VOLUME_UP:
			if(context instanceof Activity){
				((Activity)context).onKeyDown(keyCode, event);
			}
			return true;
		case KeyEvent.KEYCODE_VOLUME_DOWN:
			if(context instanceof Activity){
				((Activity)context).onKeyDown(keyCode, event);
			}
			return true;
		default:
			return super.onKeyDown(keyCode, event);
		}
	}

	/**
	 * A zero delay still runs the runnable later on the handler's thread, not immediately.
	 */
	protected void postDelayed(Runnable runnable) {
		postDelayed(runnable, 0);
	}

	protected void postDelayed(Runnable r, long delay) {
		if (mHandler != null) {
			// Removing first keeps at most one pending copy of the same runnable and restarts its
			// delay.
			mHandler.removeCallbacks(r);
			mHandler.postDelayed(r, delay);
		}
	}

	protected void setOnUpClickListener(View.OnClickListener listener){
		// Layouts without an iv_up view are allowed; the listener is then ignored.
		View iv = findViewById(R.id.iv_up);
		if(iv != null){
			iv.setOnClickListener(listener);
		}
	}
	
	/**
	 * Makes the up view close the dialog; it works only after the content view is set.
	 */
	protected void setUp(){
		setOnUpClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View view) {
				dismiss();
			}
		});
	}
}
