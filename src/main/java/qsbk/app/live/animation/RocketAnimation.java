/*
 * Plays a rocket gift in which a large rocket, its flame and the sender's info block rise from
 * below the bottom edge and leave past the top, while two smaller rockets climb from the bottom
 * corners over a background that fades to 30% opacity and back. attach derives every size from
 * mWidth, the set*Position helpers place the views just under the bottom edge, and onLoadAnim
 * builds one AnimatorSet per view from the get*Animator methods and starts them together. The big
 * rocket's 5000 ms set ends the gift by removing every added view and calling postNextAnim.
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
import qsbk.app.live.widget.LiveRocketBackground;

public class RocketAnimation extends BaseGiftAnimation {
    @Override
    public long getGiftId() {
        return 16;
    }

    /**
     * Pixel sizes filled by attach from mWidth; they stay 0 until attach runs, so layout params
     * and travel distances built earlier would be zero.
     */
    private int rocketWidth;
    private int rocketHeight;
    private int rocketFireWidth;
    private int rocketFireHeight;
    private int rocketSmallWidth;
    private int rocketSmallHeight;

    /**
     * The flame shares the big rocket's 5000 ms rise path, so it stays under the body. Only its
     * height animates: 0 to 2.68x in 1120 ms, down to 1x in 280 ms, held for 2000 ms, then back to
     * 2.68x in 200 ms. The scale sequence ends at 3600 ms, so the flame keeps 2.68x for the last
     * 1400 ms of the climb.
     */
    private AnimatorSet getRocketFireAnimator(View view){
        AnimatorSet rocketBigPos = getRocketBigPosAnimator(view);

        ObjectAnimator fromHiddenToBig = ObjectAnimator.ofFloat(view, View.SCALE_Y, 0.0f, 2.68f);
        fromHiddenToBig.setDuration(1120);

        ObjectAnimator fromBigToSmall = ObjectAnimator.ofFloat(view, View.SCALE_Y, 2.68f, 1.0f);
        fromBigToSmall.setDuration(280);

        // Equal start and end values hold the scale while filling a 2000 ms slot in the sequence.
        ObjectAnimator holdSmall = ObjectAnimator.ofFloat(view, View.SCALE_Y, 1.0f, 1.0f);
        holdSmall.setDuration(2000);

        ObjectAnimator fromSmallToBig = ObjectAnimator.ofFloat(view, View.SCALE_Y, 1.0f, 2.68f);
        fromSmallToBig.setDuration(200);

        AnimatorSet fireScaleAnimator = new AnimatorSet();
        fireScaleAnimator.playSequentially(fromHiddenToBig, fromBigToSmall, holdSmall, fromSmallToBig);

        AnimatorSet animatorSet = new AnimatorSet();
        animatorSet.playTogether(rocketBigPos, fireScaleAnimator);
        animatorSet.setTarget(view);
        return animatorSet;
    }

    private AnimatorSet getRocketBigPosAnimator(View view){
        // This distance lifts the flame's bottom from mHeight + rocketHeight + rocketFireHeight /
        // 2 + info height, as setRocketFirePosition leaves it, to exactly the top edge. It uses
        // integer math: mWidth 720, mHeight 1280 and info height 100 give -(100 + 1280 + 630 +
        // 187) = -2197.
        int totalMoveDist = -(parent.mUserInfoLayout.getHeight() + mHeight + rocketHeight + rocketFireHeight / 2);


        // A fast 720 ms leg covers 4/9 of the way, which is -976 for -2197 because integer
        // division truncates toward zero.
        ObjectAnimator firstLeg = ObjectAnimator.ofFloat(view, View.TRANSLATION_Y, 0, totalMoveDist * 20/45);
        firstLeg.setDuration(720);

        // The 3460 ms middle leg drifts back to 1/3 (-732), and the 820 ms last leg covers the
        // rest.
        ObjectAnimator middleLeg = ObjectAnimator.ofFloat(view, View.TRANSLATION_Y, totalMoveDist * 20/45, totalMoveDist / 3);
        middleLeg.setDuration(3460);

        ObjectAnimator lastLeg = ObjectAnimator.ofFloat(view, View.TRANSLATION_Y, totalMoveDist / 3, totalMoveDist);
        lastLeg.setDuration(820);

        AnimatorSet rocketPosAnimator = new AnimatorSet();
        rocketPosAnimator.playSequentially(firstLeg, middleLeg, lastLeg);
        return rocketPosAnimator;
    }

    /**
     * The left small rocket travels mHeight + rocketSmallHeight, from just under the bottom edge
     * to just past the top, in legs of 1160, 3220 and 620 ms that end at 5000 ms with the big
     * rocket. It holds 0.7x for 1440 ms, grows to 0.88x over 1400 ms, and keeps that size
     * afterwards.
     */
    private AnimatorSet getRocketLeftAnimator(View view){
        int totalMoveDist = -(mHeight + rocketSmallHeight);

        ObjectAnimator pos1 = ObjectAnimator.ofFloat(view, View.TRANSLATION_Y, 0, totalMoveDist * 90/270);
        pos1.setDuration(1160);

        // The middle leg goes from 1/3 to 11/30 of the way. For -(1280 + 540) = -1820 that is -606
        // to -667.
        ObjectAnimator pos2 = ObjectAnimator.ofFloat(view, View.TRANSLATION_Y, totalMoveDist * 90/270, totalMoveDist * 11/30);
        pos2.setDuration(3220);

        ObjectAnimator pos3 = ObjectAnimator.ofFloat(view, View.TRANSLATION_Y, totalMoveDist * 11/30, totalMoveDist);
        pos3.setDuration(620);

        AnimatorSet rocketPosAnimator = new AnimatorSet();
        rocketPosAnimator.playSequentially(pos1, pos2, pos3);


        //尺寸
        ObjectAnimator notChange1 = ObjectAnimator.ofFloat(view, View.SCALE_X, 0.7f, 0.7f);
        ObjectAnimator notChange2 = ObjectAnimator.ofFloat(view, View.SCALE_Y, 0.7f, 0.7f);
        AnimatorSet notChangeAnim = new AnimatorSet();
        notChangeAnim.setDuration(1440);
        notChangeAnim.playTogether(notChange1, notChange2);

        ObjectAnimator duration2Change1 = ObjectAnimator.ofFloat(view, View.SCALE_X, 0.7f, 0.88f);
        ObjectAnimator duration2Change2 = ObjectAnimator.ofFloat(view, View.SCALE_Y, 0.7f, 0.88f);
        AnimatorSet durationChange2Anim = new AnimatorSet();
        durationChange2Anim.setDuration(1400);
        durationChange2Anim.playTogether(duration2Change1, duration2Change2);


        AnimatorSet changeLeftRocketSizeAnim = new AnimatorSet();
        changeLeftRocketSizeAnim.playSequentially(notChangeAnim, durationChange2Anim);

        //整合
        AnimatorSet leftRocketAnim = new AnimatorSet();
        leftRocketAnim.playTogether(rocketPosAnimator, changeLeftRocketSizeAnim);
        leftRocketAnim.setTarget(view);
        return leftRocketAnim;
    }

    /**
     * This uses the same 5000 ms path as the left rocket, except the middle leg goes from 1/3 back
     * to 9/30 (-606 to -546 for -1820), so this rocket dips while the left one climbs. It grows
     * from nothing to 1.12x in 720 ms, then shrinks to 0.56x over 3080 ms.
     */
    private AnimatorSet getRocketRightAnimator(View view){
        int totalMoveDist = -(mHeight + rocketSmallHeight);
        ObjectAnimator pos1 = ObjectAnimator.ofFloat(view, View.TRANSLATION_Y, 0, totalMoveDist * 90/270);
        pos1.setDuration(1160);

        ObjectAnimator pos2 = ObjectAnimator.ofFloat(view, View.TRANSLATION_Y, totalMoveDist * 90/270, totalMoveDist * 9/30);
        pos2.setDuration(3220);

        ObjectAnimator pos3 = ObjectAnimator.ofFloat(view, View.TRANSLATION_Y, totalMoveDist * 9/30, totalMoveDist);
        pos3.setDuration(620);

        AnimatorSet rocketPosAnimator = new AnimatorSet();
        rocketPosAnimator.playSequentially(pos1, pos2, pos3);

        //尺寸
        ObjectAnimator duration1Change1 = ObjectAnimator.ofFloat(view, View.SCALE_X, 0.0f, 1.12f);
        ObjectAnimator duration1Change2 = ObjectAnimator.ofFloat(view, View.SCALE_Y, 0.0f, 1.12f);
        AnimatorSet durationChange1Anim = new AnimatorSet();
        durationChange1Anim.setDuration(720);
        durationChange1Anim.playTogether(duration1Change1, duration1Change2);

        ObjectAnimator shrink1 = ObjectAnimator.ofFloat(view, View.SCALE_X, 1.12f, 0.56f);
        ObjectAnimator shrink2 = ObjectAnimator.ofFloat(view, View.SCALE_Y, 1.12f, 0.56f);
        AnimatorSet shrinkAnim = new AnimatorSet();
        shrinkAnim.setDuration(3080);
        shrinkAnim.playTogether(shrink1, shrink2);

        AnimatorSet changeRightRocketSizeAnim = new AnimatorSet();
        changeRightRocketSizeAnim.playSequentially(durationChange1Anim, shrinkAnim);

        //整合
        AnimatorSet rightRocketAnim = new AnimatorSet();
        rightRocketAnim.playTogether(rocketPosAnimator, changeRightRocketSizeAnim);
        rightRocketAnim.setTarget(view);
        return rightRocketAnim;


    }

    private AnimatorSet getUserInfoAnimator(View view){
        // The info block moves by the same total as the big rocket, so it ends directly above the
        // rocket's top, where it also starts. Its leg times match the rocket's, but its middle leg
        // targets 11/30 rather than 1/3 (-805 against -732 for -2197).
        int totalMoveDist = -(parent.mUserInfoLayout.getHeight() + mHeight + rocketHeight + rocketFireHeight / 2);


        ObjectAnimator firstLeg = ObjectAnimator.ofFloat(view, View.TRANSLATION_Y, 0, totalMoveDist * 20/45);
        firstLeg.setDuration(720);

        ObjectAnimator middleLeg = ObjectAnimator.ofFloat(view, View.TRANSLATION_Y, totalMoveDist * 20/45, totalMoveDist * 11/30);
        middleLeg.setDuration(3460);

        ObjectAnimator lastLeg = ObjectAnimator.ofFloat(view, View.TRANSLATION_Y, totalMoveDist * 11/30, totalMoveDist);
        lastLeg.setDuration(820);

        AnimatorSet rocketPosAnimator = new AnimatorSet();
        rocketPosAnimator.playSequentially(firstLeg, middleLeg, lastLeg);
        return rocketPosAnimator;
    }

    @Override
    public void attach(Context context, LargeGiftLayout parent) {
        super.attach(context, parent);
        // With mWidth 720 these give a 360x630 rocket, a 144x374 flame and 180x540 small rockets.
        rocketWidth = mWidth / 2;
        rocketHeight = rocketWidth * 7 / 4;
        rocketFireWidth = mWidth / 5;
        rocketFireHeight = rocketFireWidth * 13 / 5;

        rocketSmallWidth = mWidth / 4;
        rocketSmallHeight = rocketSmallWidth * 3;

    }

    @Override
    protected void setUserInfoPosition(View userInfoView) {
        RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(
                userInfoView.getWidth(), userInfoView.getHeight());
        // A negative bottom margin equal to its own height puts the block just under the visible
        // bottom edge, centred horizontally. Its top at mHeight meets the big rocket's top.
        params.bottomMargin = -userInfoView.getHeight();
        params.leftMargin = (mWidth - userInfoView.getWidth()) / 2;
        params.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM, RelativeLayout.TRUE);
        userInfoView.setVisibility(View.VISIBLE);
        userInfoView.setLayoutParams(params);
    }

    private void setRocketPosition(ImageView imageView){
        RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(
                rocketWidth, rocketHeight);
        // The rocket starts below the bottom edge with an extra gap of one info height, which the
        // info block fills.
        params.bottomMargin = -(rocketHeight + parent.mUserInfoLayout.getHeight());
        params.leftMargin = (mWidth - rocketWidth) / 2;
        params.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM, RelativeLayout.TRUE);
        imageView.setLayoutParams(params);
        addView(imageView);
    }

    private void setRocketFirePosition(ImageView imageView){
        RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(
                rocketFireWidth, rocketFireHeight);
        // The flame sits half its height lower than the rocket's bottom, so its upper half
        // overlaps the rocket's base and its lower half trails below.
        params.bottomMargin = -(rocketHeight + rocketFireHeight / 2 + parent.mUserInfoLayout.getHeight());
        params.leftMargin = (mWidth - rocketFireWidth) / 2;
        params.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM, RelativeLayout.TRUE);
        imageView.setLayoutParams(params);
        addView(imageView);
    }

    private void setRocketLeftPosition(ImageView imageView){
        RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(
                rocketSmallWidth, rocketSmallHeight);
        // The top sits exactly at the bottom edge, so the rocket starts fully hidden in the
        // lower-left corner; setRocketRightPosition mirrors this on the right.
        params.bottomMargin = -(rocketSmallHeight);
        params.leftMargin = 0;
        params.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM, RelativeLayout.TRUE);
        params.addRule(RelativeLayout.ALIGN_PARENT_LEFT, RelativeLayout.TRUE);
        imageView.setLayoutParams(params);
        addView(imageView);
    }

    private void setRocketRightPosition(ImageView imageView){
        RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(
                rocketSmallWidth, rocketSmallHeight);
        params.bottomMargin = -(rocketSmallHeight);
        params.rightMargin = 0;
        params.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM, RelativeLayout.TRUE);
        params.addRule(RelativeLayout.ALIGN_PARENT_RIGHT, RelativeLayout.TRUE);
        imageView.setLayoutParams(params);
        addView(imageView);
    }

    @Override
    public void onLoadAnim(final GiftInfo gift) {
        final Bitmap rocketBitmap = getGiftBitmap(R.drawable.live_rocket_big);
        final Bitmap rocketFireBitmap = getGiftBitmap(R.drawable.live_rocket_fire);
        final Bitmap rocketLeftBitmap = getGiftBitmap(R.drawable.live_rocket_small);
        final Bitmap rocketRightBitmap = getGiftBitmap(R.drawable.live_rocket_small);

        // Only the big rocket and flame bitmaps go to the check; when it returns true, nothing is
        // added or started.
        if (termAnimIfBitmapInvalid(gift, rocketBitmap, rocketFireBitmap)) return;

        // Children are added as small rockets, background, flame, then big rocket. Later children
        // draw over earlier ones, so the rocket body covers the flame's upper half.
        final ImageView iv_rocket_left = new ImageView(context);
        iv_rocket_left.setImageBitmap(rocketLeftBitmap);
        setRocketLeftPosition(iv_rocket_left);

        final ImageView iv_rocket_right = new ImageView(context);
        iv_rocket_right.setImageBitmap(rocketRightBitmap);
        setRocketRightPosition(iv_rocket_right);

        final LiveRocketBackground iv_rocket_bg = new LiveRocketBackground(context);
        iv_rocket_bg.setLayoutParams(new RelativeLayout.LayoutParams(mWidth, mHeight));
        iv_rocket_bg.show(0);
        addView(iv_rocket_bg);

        // The background alpha fades in to 0.3 over 320 ms, holds for 4040 ms and fades out over
        // 320 ms. That totals 4680 ms, so it is transparent again before the 5000 ms cleanup.
        ObjectAnimator bg_0_03 = ObjectAnimator.ofFloat(iv_rocket_bg, View.ALPHA, 0.0f, 0.3f);
        bg_0_03.setDuration(320);

        ObjectAnimator bg_03_03 = ObjectAnimator.ofFloat(iv_rocket_bg, View.ALPHA, 0.3f, 0.3f);
        bg_03_03.setDuration(4040);

        ObjectAnimator bg_03_0 = ObjectAnimator.ofFloat(iv_rocket_bg, View.ALPHA, 0.3f, 0.0f);
        bg_03_0.setDuration(320);

        final AnimatorSet bgAnimatorSet = new AnimatorSet();
        bgAnimatorSet.playSequentially(bg_0_03, bg_03_03, bg_03_0);
        bgAnimatorSet.start();

        final ImageView iv_rocket_fire = new ImageView(context);
        iv_rocket_fire.setImageBitmap(rocketFireBitmap);
        setRocketFirePosition(iv_rocket_fire);

        final ImageView iv_rocket_big = new ImageView(context);
        iv_rocket_big.setImageBitmap(rocketBitmap);
        setRocketPosition(iv_rocket_big);

        final AnimatorSet userInfoAnimatorSet = getUserInfoAnimator(parent.mUserInfoLayout);
        AnimatorSet rocketAnimatorSet = getRocketBigAnimator(iv_rocket_big);
        AnimatorSet fireAnimatorSet = getRocketFireAnimator(iv_rocket_fire);
        AnimatorSet leftRocketSet = getRocketLeftAnimator(iv_rocket_left);
        AnimatorSet rightRocketSet = getRocketRightAnimator(iv_rocket_right);


        // Cleanup hangs only on the big rocket's 5000 ms set. The flame, small rocket and info
        // sets also last 5000 ms and the background 4680 ms, so removing every view here cuts none
        // short. postNextAnim runs only after the views are removed and the background is cleared.
        rocketAnimatorSet.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                super.onAnimationEnd(animation);
                removeAnimView(iv_rocket_big);
                removeAnimView(iv_rocket_fire);
                removeAnimView(iv_rocket_left);
                removeAnimView(iv_rocket_right);
                iv_rocket_bg.clear();
                removeAnimView(iv_rocket_bg);


                postNextAnim();
            }
        });

        // These sets start back to back so they share one time origin, which the matching
        // durations rely on.
        userInfoAnimatorSet.start();
        rocketAnimatorSet.start();
        fireAnimatorSet.start();
        leftRocketSet.start();
        rightRocketSet.start();
    }

    /**
     * The big rocket uses the shared 5000 ms rise path plus a uniform scale. It pops from 0 to
     * 0.89x in 48 ms, grows to 1.03x over 3392 ms and to 1.17x over 1040 ms, then holds 1.17x from
     * 4480 ms on.
     */
    private AnimatorSet getRocketBigAnimator(View view){
        AnimatorSet rocketBigPos = getRocketBigPosAnimator(view);

        AnimatorSet rocketRiseSet = new AnimatorSet();
        ObjectAnimator rocketRise1 = ObjectAnimator.ofFloat(view, View.SCALE_X, 0.0f, 0.89f);
        ObjectAnimator rocketRise2 = ObjectAnimator.ofFloat(view, View.SCALE_Y, 0.0f, 0.89f);
        rocketRiseSet.setDuration(48);
        rocketRiseSet.playTogether(rocketRise1, rocketRise2);

        AnimatorSet rocketChangeSet = new AnimatorSet();
        ObjectAnimator rocketChange1 = ObjectAnimator.ofFloat(view, View.SCALE_X, 0.89f, 1.03f);
        ObjectAnimator rocketChange2 = ObjectAnimator.ofFloat(view, View.SCALE_Y, 0.89f, 1.03f);
        rocketChangeSet.setDuration(3392);
        rocketChangeSet.playTogether(rocketChange1, rocketChange2);

        AnimatorSet rocketStableSet = new AnimatorSet();
        ObjectAnimator rocketStable1 = ObjectAnimator.ofFloat(view, View.SCALE_X, 1.03f, 1.17f);
        ObjectAnimator rocketStable2 = ObjectAnimator.ofFloat(view, View.SCALE_Y, 1.03f, 1.17f);
        rocketStableSet.setDuration(1040);
        rocketStableSet.playTogether(rocketStable1, rocketStable2);

        AnimatorSet rocketAnimatorSet = new AnimatorSet();
        rocketAnimatorSet.playSequentially(rocketRiseSet, rocketChangeSet, rocketStableSet);

        //总集合
        AnimatorSet rocketAnimator = new AnimatorSet();
        rocketAnimator.playTogether(rocketBigPos, rocketAnimatorSet);
        rocketAnimator.setTarget(view);
        return rocketAnimator;
    }

}
