/*
 * Flies a full-width plane from off the left edge to off the right, rising slightly. The user info
 * layout gets an identical animator, so it travels with the plane. attach sizes the plane from
 * mWidth, and onLoadAnim places it, builds both animators and starts them together. Only the
 * plane's end listener removes its view and posts the next animation.
 */
package qsbk.app.live.animation;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.content.Context;
import android.graphics.Bitmap;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import qsbk.app.live.R;
import qsbk.app.live.model.GiftInfo;
import qsbk.app.live.widget.LargeGiftLayout;

/**
 * 飞机礼物动画
 */
public class PlaneGiftAnimation extends BaseGiftAnimation {
	private int planeWidth, planeHeight;

	/**
	 * Three legs: a fast 1000 ms first half, a 5000 ms drift of one eighth, and a fast 1000 ms
	 * exit, 7000 ms in all. Example: mWidth 720 and mHeight 1280 give X 0→720→900→1440 and Y
	 * 0→-80→-100→-160.
	 */
	private AnimatorSet getPlaneFullAnimator(final View planeFull) {
		final AnimatorSet as = new AnimatorSet();

		final AnimatorSet part1 = new AnimatorSet();
		part1.playTogether(ObjectAnimator.ofFloat(planeFull, View.TRANSLATION_X, 0, (mWidth + planeWidth) * 1 / 2), ObjectAnimator.ofFloat(
				planeFull, View.TRANSLATION_Y, 0, -mHeight / 8 * 1 / 2));
		part1.setDuration(1000);

		final AnimatorSet part2 = new AnimatorSet();
		part2.playTogether(ObjectAnimator.ofFloat(planeFull, View.TRANSLATION_X, (mWidth + planeWidth) * 1 / 2, (mWidth + planeWidth) * 5 / 8),
				ObjectAnimator.ofFloat(planeFull, View.TRANSLATION_Y, -mHeight / 8 * 1 / 2, -mHeight / 8 * 5 / 8));
		part2.setDuration(5000);

		final AnimatorSet part3 = new AnimatorSet();
		part3.playTogether(ObjectAnimator.ofFloat(planeFull, View.TRANSLATION_X, (mWidth + planeWidth) * 5 / 8, mWidth + planeWidth),
				ObjectAnimator.ofFloat(planeFull, View.TRANSLATION_Y, -mHeight / 8 * 5 / 8, -mHeight / 8));
		part3.setDuration(1000);

		as.playSequentially(part1, part2, part3);
		as.setTarget(planeFull);
		return as;
	}

	private void setPlanePosition(ImageView planeFull) {
		RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(planeWidth, planeHeight);
		lp.topMargin = mHeight/4;
		// Starts fully off-screen to the left, and the full translation of mWidth + planeWidth
		// carries it fully off to the right.
		lp.leftMargin = -planeWidth;
		planeFull.setLayoutParams(lp);
		addView(planeFull);
	}

	@Override
	public void attach(Context context, LargeGiftLayout parent) {
		super.attach(context, parent);
		planeWidth = mWidth;
		planeHeight = (int) (mWidth * 0.6);
	}

	@Override
	public long getGiftId() {
		return 15;
	}

	@Override
	public void onLoadAnim(GiftInfo giftInfo) {
		final Bitmap planeFullBitmap = getGiftBitmap(R.drawable.live_plane_full);

		if (!termAnimIfBitmapInvalid(giftInfo, planeFullBitmap)) {
			final ImageView planeFull = new ImageView(context);
			planeFull.setImageBitmap(planeFullBitmap);
			setPlanePosition(planeFull);

			final AnimatorSet planeFullAnimator = getPlaneFullAnimator(planeFull);

			// The same builder is reused so the user info follows the plane's exact path and
			// timing.
			final AnimatorSet userInfoAnimatorSet = getPlaneFullAnimator(parent.mUserInfoLayout);

			planeFullAnimator.addListener(new AnimatorListenerAdapter() {
				@Override
				public void onAnimationEnd(Animator animation) {
					super.onAnimationEnd(animation);
					removeAnimView(planeFull);
					postNextAnim();
				}
			});

			planeFullAnimator.start();
			// Both sets last 7000 ms. Only the plane set has the listener that posts the next
			// animation.
			userInfoAnimatorSet.start();
		}

	}

	@Override
	protected void setUserInfoPosition(View userInfoLayout) {
		RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(userInfoLayout.getWidth(), userInfoLayout.getHeight());
		lp.topMargin = mHeight/4;
		// With the same topMargin, this puts the info's center at -planeWidth/2, the same as the
		// plane's center, so the info stays horizontally centered on the plane.
		lp.leftMargin = -(planeWidth + userInfoLayout.getWidth()) / 2;
		userInfoLayout.setVisibility(View.VISIBLE);
		userInfoLayout.setLayoutParams(lp);
	}

}
