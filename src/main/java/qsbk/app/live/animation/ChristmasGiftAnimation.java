/*
 * Plays the Christmas gift effect in three parts. A box drops from above the center while growing,
 * shakes, then hides and bursts into four particle showers. After 1250 ms, snow falls from a strip
 * above the top edge, the user info shows, and a cartoon (man or deer, picked by the parity of
 * mTimeStamp) pops in, hops, then shrinks away up and to the left. attach must run before
 * onLoadAnim, because it sizes the views from mWidth and adds the snow anchor to the parent. When
 * the cartoon animation ends, both views are removed, the snow stops and the next animation is
 * posted.
 */
package qsbk.app.live.animation;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.view.Gravity;
import android.view.View;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.view.animation.AccelerateInterpolator;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import qsbk.app.core.utils.DisplayUtils;
import qsbk.app.live.R;
import qsbk.app.live.animation.leonids.ParticleSystem;
import qsbk.app.live.model.GiftInfo;
import qsbk.app.live.widget.LargeGiftLayout;

/**
 * 圣诞礼物动画
 */
public class ChristmasGiftAnimation extends BaseGiftAnimation {
	/**
	 * Used both as the pool size and as the burst count of each of the four explosion systems, so
	 * each burst uses its whole pool.
	 */
	private final int NUM_EXPLODE = 50;
	/**
	 * cartoonHeight is fixed in attach, while cartoonWidth is derived later from it in
	 * setCartoonPosition.
	 */
	private int cartoonWidth, cartoonHeight;
	private int boxWidth, boxHeight;
	private int textWidth, textHeight;
	/**
	 * One-pixel-high anchor strip that the snow is emitted from.
	 */
	private View snowView;
	private ParticleSystem snowParticleSystem;//落雪效果
	private ParticleSystem explodePs1, explodePs2, explodePs3, explodePs4;//爆炸效果

	/**
	 * Chains a 440 ms fall with a growth from 0.5 to 1 scale, then 16 steps of 10 ms each that
	 * alternate Y and X jolts. Each step starts where the previous one on the same axis ended and
	 * the last ones end at 0, so the box rests at its laid-out spot after about 600 ms. Example:
	 * mHeight 1000 and boxHeight 270 give a start offset of -635, putting the box's top at 365 -
	 * 635 = -270, just above the top edge.
	 */
	private AnimatorSet getBoxAnimator(final View box) {
		final ObjectAnimator boxAnimator = ObjectAnimator.ofFloat(box, View.TRANSLATION_Y, -(mHeight + boxHeight) / 2, 0);
		boxAnimator.setDuration(440);

		final AnimatorSet as = new AnimatorSet();
		final ObjectAnimator scaleBoxX = ObjectAnimator.ofFloat(box, View.SCALE_X, 0.5f, 1f);
		final ObjectAnimator scaleBoxY = ObjectAnimator.ofFloat(box, View.SCALE_Y, 0.5f, 1f);
		as.setDuration(440);
		as.playTogether(scaleBoxX, scaleBoxY);

		final AnimatorSet fall = new AnimatorSet();
		fall.playTogether(boxAnimator, as);


		// The jolt offsets are raw pixels, not dp, so the shake looks smaller on dense screens.
		final ObjectAnimator boxAnimatorDown1 = ObjectAnimator.ofFloat(box, View.TRANSLATION_Y, 0, -23);
		boxAnimatorDown1.setDuration(10);

		final ObjectAnimator boxAnimatorDown2 = ObjectAnimator.ofFloat(box, View.TRANSLATION_Y, -23, 14);
		boxAnimatorDown2.setDuration(10);

		final ObjectAnimator boxAnimatorDown3 = ObjectAnimator.ofFloat(box, View.TRANSLATION_Y, 14, -17);
		boxAnimatorDown3.setDuration(10);

		final ObjectAnimator boxAnimatorDown4 = ObjectAnimator.ofFloat(box, View.TRANSLATION_Y, -17, 23);
		boxAnimatorDown4.setDuration(10);

		final ObjectAnimator boxAnimatorDown5 = ObjectAnimator.ofFloat(box, View.TRANSLATION_Y, 23, -5);
		boxAnimatorDown5.setDuration(10);

		final ObjectAnimator boxAnimatorDown6 = ObjectAnimator.ofFloat(box, View.TRANSLATION_Y, -5, 25);
		boxAnimatorDown6.setDuration(10);

		final ObjectAnimator boxAnimatorDown7 = ObjectAnimator.ofFloat(box, View.TRANSLATION_Y, 25, 5);
		boxAnimatorDown7.setDuration(10);

		final ObjectAnimator boxAnimatorDown8 = ObjectAnimator.ofFloat(box, View.TRANSLATION_Y, 5, 0);
		boxAnimatorDown8.setDuration(10);

		final ObjectAnimator boxAnimatorLeft1 = ObjectAnimator.ofFloat(box, View.TRANSLATION_X, 0, 23);
		boxAnimatorLeft1.setDuration(10);

		final ObjectAnimator boxAnimatorLeft2 = ObjectAnimator.ofFloat(box, View.TRANSLATION_X, 23, -15);
		boxAnimatorLeft2.setDuration(10);

		final ObjectAnimator boxAnimatorLeft3 = ObjectAnimator.ofFloat(box, View.TRANSLATION_X, -15, 0);
		boxAnimatorLeft3.setDuration(10);

		final ObjectAnimator boxAnimatorLeft4 = ObjectAnimator.ofFloat(box, View.TRANSLATION_X, 0, -11.0f);
		boxAnimatorLeft4.setDuration(10);

		final ObjectAnimator boxAnimatorLeft5 = ObjectAnimator.ofFloat(box, View.TRANSLATION_X, -11.0f, 20.0f);
		boxAnimatorLeft5.setDuration(10);

		final ObjectAnimator boxAnimatorLeft6 = ObjectAnimator.ofFloat(box, View.TRANSLATION_X, 20.0f, -10.0f);
		boxAnimatorLeft6.setDuration(10);

		final ObjectAnimator boxAnimatorLeft7 = ObjectAnimator.ofFloat(box, View.TRANSLATION_X, -10.0f, 5f);
		boxAnimatorLeft7.setDuration(10);

		final ObjectAnimator boxAnimatorLeft8 = ObjectAnimator.ofFloat(box, View.TRANSLATION_X, 5f, 0f);
		boxAnimatorLeft8.setDuration(10);

		// Sequential play means the set's end, which triggers the explosion, comes only after the
		// last jolt.
		final AnimatorSet shake = new AnimatorSet();
		shake.playSequentially(fall, boxAnimatorDown1, boxAnimatorLeft1, boxAnimatorDown2, boxAnimatorLeft2, boxAnimatorDown3, boxAnimatorLeft3, boxAnimatorDown4,
				boxAnimatorLeft4, boxAnimatorDown5, boxAnimatorLeft5, boxAnimatorDown6, boxAnimatorLeft6, boxAnimatorDown7, boxAnimatorLeft7, boxAnimatorDown8, boxAnimatorLeft8);
		shake.setTarget(box);
		return shake;
	}

	/**
	 * Pops the cartoon in over 120 ms while a hop chain runs. The eight bounce steps take
	 * 80+200+160+240+280+640+640+480 = 2800 ms, then goRight takes 320 ms, so the whole set lasts
	 * about 3120 ms.
	 */
	private AnimatorSet getCartoonAnimator(final View cartoon) {

		final AnimatorSet scaleCartoon = new AnimatorSet();
		final ObjectAnimator scaleCartoonX = ObjectAnimator.ofFloat(cartoon, View.SCALE_X, 0f, 1f);
		final ObjectAnimator scaleCartoonY = ObjectAnimator.ofFloat(cartoon, View.SCALE_Y, 0f, 1f);
		scaleCartoon.setDuration(120);
		scaleCartoon.playTogether(scaleCartoonX, scaleCartoonY);

		final ObjectAnimator cartoonAnimatorUp1 = ObjectAnimator.ofFloat(cartoon, View.TRANSLATION_Y, 0, -13);
		cartoonAnimatorUp1.setDuration(80);

		final ObjectAnimator cartoonAnimatorUp2 = ObjectAnimator.ofFloat(cartoon, View.TRANSLATION_Y, -13, -64);
		cartoonAnimatorUp2.setDuration(200);

		final ObjectAnimator cartoonAnimatorUp3 = ObjectAnimator.ofFloat(cartoon, View.TRANSLATION_Y, -64, -4);
		cartoonAnimatorUp3.setDuration(160);

		final ObjectAnimator cartoonAnimatorUp4 = ObjectAnimator.ofFloat(cartoon, View.TRANSLATION_Y, -4, -13);
		cartoonAnimatorUp4.setDuration(240);

		final ObjectAnimator cartoonAnimatorUp5 = ObjectAnimator.ofFloat(cartoon, View.TRANSLATION_Y, -13, -65);
		cartoonAnimatorUp5.setDuration(280);

		final ObjectAnimator cartoonAnimatorUp6 = ObjectAnimator.ofFloat(cartoon, View.TRANSLATION_Y, -65, -35);
		cartoonAnimatorUp6.setDuration(640);

		final ObjectAnimator cartoonAnimatorUp7 = ObjectAnimator.ofFloat(cartoon, View.TRANSLATION_Y, -35, -65);
		cartoonAnimatorUp7.setDuration(640);

		final ObjectAnimator cartoonAnimatorUp8 = ObjectAnimator.ofFloat(cartoon, View.TRANSLATION_Y, -65, -35);
		cartoonAnimatorUp8.setDuration(480);

		// Despite the name, X goes to -460, moving left. Y starts at -35 because that is where the
		// last bounce step ends, so there is no jump.
		final ObjectAnimator cartoonAnimatorRightX = ObjectAnimator.ofFloat(cartoon, View.TRANSLATION_X, 0, -460);
		final ObjectAnimator cartoonAnimatorRightY = ObjectAnimator.ofFloat(cartoon, View.TRANSLATION_Y, -35, -1120);

		final AnimatorSet scaleCartoon2 = new AnimatorSet();
		final ObjectAnimator scaleCartoonX2 = ObjectAnimator.ofFloat(cartoon, View.SCALE_X, 1f, 0f);
		final ObjectAnimator scaleCartoonY2 = ObjectAnimator.ofFloat(cartoon, View.SCALE_Y, 1f, 0f);
		scaleCartoon2.playTogether(scaleCartoonX2, scaleCartoonY2);

		final AnimatorSet goRight = new AnimatorSet();
		goRight.playTogether(cartoonAnimatorRightX, cartoonAnimatorRightY,scaleCartoon2);
		// The 320 ms duration is applied to all three children, including the nested shrink set,
		// so move and shrink finish together.
		goRight.setDuration(320);

		final AnimatorSet hop = new AnimatorSet();
		hop.playSequentially(cartoonAnimatorUp1, cartoonAnimatorUp2, cartoonAnimatorUp3, cartoonAnimatorUp4, cartoonAnimatorUp5, cartoonAnimatorUp6, cartoonAnimatorUp7, cartoonAnimatorUp8, goRight);
		hop.setTarget(cartoon);

		final AnimatorSet as = new AnimatorSet();
		// The 120 ms pop-in overlaps the start of the hop chain and ends during its second step.
		as.playTogether(scaleCartoon, hop);
		as.setTarget(cartoon);

		return as;
	}

	/**
	 * Shared settings for the four explosion systems, so the bursts differ only in their drawable.
	 */
	private void initParticleSystem(ParticleSystem ps) {
		ps.setScaleRange(0.2f, 0.8f);
		ps.setSpeedRange(0.3f, 1.5f);
		ps.setRotationSpeedRange(0, 180);
		ps.setFadeOut(200, new AccelerateInterpolator());
	}

	/**
	 * Even timestamps give the man and odd ones give the deer. onLoadAnim and setCartoonPosition
	 * both call this, so the bitmap and the aspect ratio agree as long as mTimeStamp does not
	 * change between them.
	 */
	private boolean isCartoonMan() {
		return mTimeStamp % 2 == 0;
	}

	private void setBoxPosition(ImageView box) {
		RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(boxWidth, boxHeight);
		// These margins center the box in the parent, which is where getBoxAnimator lands it at
		// translation 0.
		lp.topMargin = (mHeight - boxHeight) / 2;
		lp.leftMargin = (mWidth - boxWidth) / 2;
		lp.addRule(RelativeLayout.ALIGN_PARENT_TOP, RelativeLayout.TRUE);
		box.setLayoutParams(lp);
		addView(box);
	}

	private void setCartoonPosition(ImageView cartoon) {

		// Width comes from the image aspect ratio, multiplying before dividing to keep integer
		// precision. Example: cartoonHeight 468 gives 468*520/644 = 377 for the man and
		// 468*697/643 = 507 for the deer.
		cartoonWidth = isCartoonMan() ? cartoonHeight * 520 / 644 : cartoonHeight * 697 / 643;
		RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(cartoonWidth, cartoonHeight);
		lp.addRule(RelativeLayout.CENTER_IN_PARENT);
		cartoon.setLayoutParams(lp);
		addView(cartoon);
		// Stays hidden until the delayed runnable at 1250 ms shows it and starts its animation.
		cartoon.setVisibility(View.GONE);
	}

	private void setChristmasTextPosition(View christmasText) {
		RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(textWidth, textHeight);
		lp.addRule(RelativeLayout.CENTER_HORIZONTAL);
		// Depends on the user info layout having been measured; before layout its height is 0 and
		// the text would sit only 75 dp down.
		lp.topMargin = parent.mUserInfoLayout.getHeight() + DisplayUtils.dp2Px(75);
		christmasText.setLayoutParams(lp);
	}

	@Override
	protected void setUserInfoPosition(View userInfoLayout) {
		RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(userInfoLayout.getWidth(), userInfoLayout.getHeight());
		// Because getY() is getTop() plus translationY, the first two terms cancel to minus the
		// current translation. The view then appears 80 dp from the top and horizontally centered,
		// even if it is still translated.
		lp.topMargin = -(int) userInfoLayout.getY() + userInfoLayout.getTop() + DisplayUtils.dp2Px(80);
		lp.leftMargin = -(int) userInfoLayout.getX() + userInfoLayout.getLeft() + (mWidth - userInfoLayout.getWidth()) / 2;
		userInfoLayout.setLayoutParams(lp);
		// Kept invisible until the runnable at 1250 ms shows it along with the cartoon.
		userInfoLayout.setVisibility(View.INVISIBLE);
	}

	@Override
	public void attach(Context context, LargeGiftLayout parent) {
		super.attach(context, parent);

		// Example: mWidth 720 gives a 360x360 box, a cartoon height of 468 and a 576x82 text area.
		boxWidth = (int) (mWidth * 0.5);
		boxHeight = boxWidth;
		cartoonHeight = (int) (mWidth * 0.65);
		textWidth = (int) (mWidth * 0.8);
		textHeight = textWidth / 7;

		snowView = new View(context);
		RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(
				RelativeLayout.LayoutParams.MATCH_PARENT, 1);
		// The negative top margin places the strip above the visible area, so flakes enter from
		// outside the screen. The side margins keep them 30 dp from each edge.
		lp.topMargin = -DisplayUtils.dp2Px(10);
		lp.leftMargin = DisplayUtils.dp2Px(30);
		lp.rightMargin = DisplayUtils.dp2Px(30);
		parent.addView(snowView, -1, lp);


	}

	@Override
	public long getGiftId() {
		return 43;
	}

	@Override
	protected void onLoadAnim(GiftInfo giftInfo) {
		final Bitmap boxBitmap = getGiftBitmap(R.drawable.christmas_box);
		final Bitmap deerBitmap = getGiftBitmap(R.drawable.christmas_deer);
		final Bitmap manBitmap = getGiftBitmap(R.drawable.christmas_man);

		// Proceeds only when termAnimIfBitmapInvalid returns false for all three bitmaps.
		if (!termAnimIfBitmapInvalid(giftInfo, boxBitmap, deerBitmap, manBitmap)) {
			final ImageView cartoon = new ImageView(context);
			cartoon.setImageBitmap(isCartoonMan() ? manBitmap : deerBitmap);
			setCartoonPosition(cartoon);

			final ImageView box = new ImageView(context);
			box.setImageBitmap(boxBitmap);
			setBoxPosition(box);

			// The 400 flakes live 4000 ms each, start at up to 0.1 speed within angles 70 to 110,
			// and accelerate along angle 90. They fade over their whole lifetime.
			snowParticleSystem = new ParticleSystem((Activity) context, 400, R.drawable.christmas_snow, 4000)
					.setSpeedModuleAndAngleRange(0f, 0.1f, 70, 110)
					.setScaleRange(0.1f, 0.5f)
					.setFadeOut(4000, new AccelerateDecelerateInterpolator())
					.setAcceleration(0.0002f, 90);

			explodePs1 = new ParticleSystem((Activity) context, NUM_EXPLODE, R.drawable.christmas_box_explode_1, 600);
			explodePs2 = new ParticleSystem((Activity) context, NUM_EXPLODE, R.drawable.christmas_box_explode_2, 600);
			explodePs3 = new ParticleSystem((Activity) context, NUM_EXPLODE, R.drawable.christmas_box_explode_3, 600);
			explodePs4 = new ParticleSystem((Activity) context, NUM_EXPLODE, R.drawable.christmas_box_explode_4, 600);

			initParticleSystem(explodePs1);
			initParticleSystem(explodePs2);
			initParticleSystem(explodePs3);
			initParticleSystem(explodePs4);

			final AnimatorSet boxAnimatorSet = getBoxAnimator(box);
			// Fires at about 600 ms; the box is hidden and the four systems burst from its bounds
			// in its place.
			boxAnimatorSet.addListener(new AnimatorListenerAdapter() {
				@Override
				public void onAnimationEnd(Animator animation) {
					box.setVisibility(View.INVISIBLE);
					explodePs1.oneShot(box, NUM_EXPLODE, new AccelerateInterpolator());
					explodePs2.oneShot(box, NUM_EXPLODE, new AccelerateInterpolator());
					explodePs3.oneShot(box, NUM_EXPLODE, new AccelerateInterpolator());
					explodePs4.oneShot(box, NUM_EXPLODE, new AccelerateInterpolator());
				}
			});
			boxAnimatorSet.start();

			final AnimatorSet cartoonAnimatorSet = getCartoonAnimator(cartoon);
			// At about 1250 + 3120 = 4370 ms, this tears everything down. The snow is both stopped
			// and cancelled, so no flakes linger before the next gift.
			cartoonAnimatorSet.addListener(new AnimatorListenerAdapter() {
				@Override
				public void onAnimationEnd(Animator animation) {
					cartoon.setVisibility(View.GONE);
					removeAnimView(cartoon);
					removeAnimView(box);
					snowParticleSystem.stopEmitting();
					snowParticleSystem.cancel();
					postNextAnim();
				}
			});

			// Hides the user info at 4200 ms, shortly before the cartoon finishes its exit at
			// about 4370 ms.
			postDelayed(new Runnable() {
				@Override
				public void run() {
					parent.mUserInfoLayout.setVisibility(View.INVISIBLE);
				}
			}, 4200);

			// The 1250 ms delay leaves about 650 ms after the box explodes, at roughly 600 ms,
			// before the snow and the cartoon begin.
			postDelayed(new Runnable() {
				@Override
				public void run() {
					snowParticleSystem.emitWithGravity(snowView, Gravity.BOTTOM, 30);
					parent.mUserInfoLayout.setVisibility(View.VISIBLE);
					cartoon.setVisibility(View.VISIBLE);
					cartoonAnimatorSet.start();
				}
			}, 1250);
		}
	}
}
