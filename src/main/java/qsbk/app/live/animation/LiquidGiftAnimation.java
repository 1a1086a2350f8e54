/*
 * Plays a large-gift animation inside a LargeGiftLayout. Sizes come from the layout width in
 * attach, so attach must run before onLoadAnim. onLoadAnim adds every view with its layout params
 * and then starts only the ejection animator. When the ejection ends, that image is removed, and
 * the main image, three small splash images and the parent's user-info panel start together. The
 * main animator's end is the single cleanup point: it removes the remaining views, hides the panel
 * and calls postNextAnim.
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

import qsbk.app.core.utils.DisplayUtils;
import qsbk.app.live.R;
import qsbk.app.live.model.GiftInfo;
import qsbk.app.live.widget.LargeGiftLayout;

public class LiquidGiftAnimation extends BaseGiftAnimation
{
    /**
     * Pixel sizes set once in attach, each scaled from the layout width; every position and
     * translation below is computed from them.
     */
    private int mainWidth;
    private int mainHeight;
    private int ejectionWidth;
    private int ejectionHeight;
    private int upWidth;
    private int upHeight;
    private int downWidth;
    private int downHeight;
    private int rightDownWidth;
    private int rightDownHeight;

    @Override
    public long getGiftId()
    {
        return 40L;
    }

    @Override
    public void attach(Context context, LargeGiftLayout parent)
    {
        super.attach(context, parent);
        // With mWidth = 1000, main is 800 wide and about 752 high, ejection about 456 by 506, up
        // about 32 square, and down and rightDown about 48 square.
        mainWidth = (int)(mWidth * 0.8);
        mainHeight = (int)(mainWidth * 0.94);
        ejectionWidth = (int)(mainWidth * 0.57);
        ejectionHeight = (int)(ejectionWidth * 1.11);
        upWidth = (int)(mainWidth * 0.04);
        upHeight = (int)(mainWidth * 0.04);
        downWidth = (int)(mainWidth * 0.06);
        downHeight= (int)(mainWidth * 0.06);
        rightDownWidth = (int)(mainWidth * 0.06);
        rightDownHeight = (int)(mainWidth * 0.06);
    }

    @Override
    protected void setUserInfoPosition(View userInfo)
    {
        RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(userInfo.getWidth(), userInfo.getHeight());
        // getY() minus getTop() is the panel's current translation. Subtracting it from the margin
        // means that, with the translation still applied, the panel shows 90 dp below the top and
        // centred across mWidth.
        lp.topMargin = - (int)userInfo.getY() + userInfo.getTop() + DisplayUtils.dp2Px(90);
        lp.leftMargin = - (int)userInfo.getX() + userInfo.getLeft() + (mWidth - userInfo.getWidth()) / 2;
        userInfo.setLayoutParams(lp);
        // The panel stays hidden until the ejection animator ends.
        userInfo.setVisibility(View.INVISIBLE);
    }

    @Override
    public void onLoadAnim(GiftInfo info)
    {
        Bitmap mainBm = getGiftBitmap(R.drawable.live_anim_unknow_liquid_main);
        Bitmap ejectionBm = getGiftBitmap(R.drawable.live_anim_unknow_liquid_ejection);
        Bitmap upBm = getGiftBitmap(R.drawable.live_anim_unknow_liquid_up);
        Bitmap downBm = getGiftBitmap(R.drawable.live_anim_unknow_liquid_down);
        Bitmap rightDownBm = getGiftBitmap(R.drawable.live_anim_unknow_liquid_rightdown);
        // If the check returns true, the method returns before any view is created or added, so
        // nothing is left to remove.
        if (termAnimIfBitmapInvalid(info, mainBm, ejectionBm, upBm, downBm, rightDownBm)) return;

        final ImageView ivUp = new ImageView(context);
        ivUp.setImageBitmap(upBm);
        // The follow-up views are laid out now but kept invisible until the ejection finishes. The
        // ejection view is not hidden because its negative bottom margin already places it below
        // the parent.
        ivUp.setVisibility(View.INVISIBLE);
        setUpPosition(ivUp);

        final ImageView ivDown = new ImageView(context);
        ivDown.setImageBitmap(downBm);
        ivDown.setVisibility(View.INVISIBLE);
        setDownPosition(ivDown);

        final ImageView ivRightDown = new ImageView(context);
        ivRightDown.setImageBitmap(rightDownBm);
        ivRightDown.setVisibility(View.INVISIBLE);
        setRightDownPosition(ivRightDown);

        final ImageView ivMain = new ImageView(context);
        ivMain.setImageBitmap(mainBm);
        ivMain.setVisibility(View.INVISIBLE);
        setMainPosition(ivMain);

        final ImageView ivEjection = new ImageView(context);
        ivEjection.setImageBitmap(ejectionBm);
        setEjectionPosition(ivEjection);

        // Only this animator starts here; everything else is chained from its end callback.
        AnimatorSet ejectionAnimator = getEjectionAnimator(ivEjection);
        ejectionAnimator.addListener(new AnimatorListenerAdapter()
        {
            @Override
            public void onAnimationEnd(Animator animation)
            {
                super.onAnimationEnd(animation);
                removeAnimView(ivEjection);

                // main
                ivMain.setVisibility(View.VISIBLE);
                // The main sequence lasts 1560 + 480 = 2040 ms. Up, rightDown and the panel also
                // last 2040 ms, and down lasts 760 ms, so no other animator outlives this cleanup.
                AnimatorSet mainAnimator = getMainAnimator(ivMain);
                mainAnimator.addListener(new AnimatorListenerAdapter()
                {
                    @Override
                    public void onAnimationEnd(Animator animation)
                    {
                        super.onAnimationEnd(animation);
                        removeAnimView(ivUp);
                        removeAnimView(ivRightDown);
                        removeAnimView(ivMain);
                        removeAnimView(ivDown);
                        parent.mUserInfoLayout.setVisibility(View.INVISIBLE);
                        // The panel's animator faded it to alpha 0, so alpha is restored while the
                        // panel is invisible, ready for its next use.
                        parent.mUserInfoLayout.setAlpha(1);
                        postNextAnim();
                    }
                });
                mainAnimator.start();

                // userInfo
                parent.mUserInfoLayout.setVisibility(View.VISIBLE);
                AnimatorSet userInfoAnimator = getUserInfoAnimator(parent.mUserInfoLayout);
                userInfoAnimator.start();

                // up
                ivUp.setVisibility(View.VISIBLE);
                AnimatorSet upAnimator = getUpAnimator(ivUp);
                upAnimator.start();

                // down
                ivDown.setVisibility(View.VISIBLE);
                AnimatorSet downAnimator = getDownAnimator(ivDown);
                downAnimator.start();

                // rightdown
                ivRightDown.setVisibility(View.VISIBLE);
                AnimatorSet rightDownAnimator = getRightDownAnimator(ivRightDown);
                rightDownAnimator.start();
            }
        });
        ejectionAnimator.start();
    }

    private void setUpPosition(ImageView up)
    {
        RelativeLayout.LayoutParams rlp = new RelativeLayout.LayoutParams(upWidth, upHeight);
        // Main's top sits (mHeight + mainHeight) / 2 above the parent's bottom. Taking off
        // upHeight aligns up's top edge with main's top, 47.3% of the way across main.
        rlp.bottomMargin = (mHeight + mainHeight) / 2 - upHeight;
        rlp.leftMargin = (mWidth - mainWidth) / 2 + (int) (mainWidth * 0.473);
        rlp.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM, RelativeLayout.TRUE);
        up.setLayoutParams(rlp);
        addView(up);
    }

    private void setDownPosition(ImageView down)
    {
        RelativeLayout.LayoutParams rlp = new RelativeLayout.LayoutParams(downWidth, downHeight);
        // Bottom edge aligned with main's bottom edge, 44.3% across main.
        rlp.bottomMargin = (mHeight - mainHeight) / 2;
        rlp.leftMargin = (mWidth - mainWidth) / 2 + (int) (mainWidth * 0.443);
        rlp.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM, RelativeLayout.TRUE);
        down.setLayoutParams(rlp);
        addView(down);
    }

    private void setRightDownPosition(ImageView rightDown)
    {
        RelativeLayout.LayoutParams rlp = new RelativeLayout.LayoutParams(rightDownWidth, rightDownHeight);
        // Raised 16.4% of main's height above main's bottom, near main's right side at 92.1%
        // across.
        rlp.bottomMargin = (mHeight - mainHeight) / 2 + (int) (mainHeight * 0.164);
        rlp.leftMargin =  (mWidth - mainWidth) / 2 + (int) (mainWidth * 0.921);
        rlp.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM, RelativeLayout.TRUE);
        rightDown.setLayoutParams(rlp);
        addView(rightDown);
    }

    private void setMainPosition(ImageView main)
    {
        RelativeLayout.LayoutParams rlp = new RelativeLayout.LayoutParams(mainWidth, mainHeight);
        // Equal bottom and side margins centre main in the layout, given the parent-bottom
        // alignment.
        rlp.bottomMargin = (mHeight - mainHeight)*1/2;
        rlp.leftMargin = (mWidth - mainWidth) / 2;
        rlp.rightMargin = (mWidth - mainWidth) / 2;
        rlp.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM, RelativeLayout.TRUE);
        main.setLayoutParams(rlp);
        addView(main);
    }

    private void setEjectionPosition(ImageView ejection)
    {
        RelativeLayout.LayoutParams rlp = new RelativeLayout.LayoutParams(ejectionWidth, ejectionHeight);
        // A negative margin equal to its height places the ejection image entirely below the
        // parent's bottom edge.
        rlp.bottomMargin = -ejectionHeight;
        rlp.leftMargin = (mWidth - ejectionWidth) / 2;
        rlp.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM, RelativeLayout.TRUE);
        ejection.setLayoutParams(rlp);
        addView(ejection);
    }

    private AnimatorSet getEjectionAnimator(View ejection)
    {
        // The move starts at -ejectionHeight, so the image begins with its bottom on the parent's
        // bottom. It ends at -(mHeight + ejectionHeight) / 2, which centres it vertically. With
        // mHeight 1600 and height 500, it moves from -500 to -1050.
        AnimatorSet firstStep = new AnimatorSet();
        firstStep.playTogether(
                ObjectAnimator.ofFloat(ejection, View.TRANSLATION_X, 0, 0),
                ObjectAnimator.ofFloat(ejection, View.TRANSLATION_Y, -ejectionHeight, -(mHeight + ejectionHeight)*1/2));
        firstStep.setDuration(240);

        AnimatorSet secondStep = new AnimatorSet();
        secondStep.playTogether(
                ObjectAnimator.ofFloat(ejection, View.SCALE_X, 1, 0.6f),
                ObjectAnimator.ofFloat(ejection, View.SCALE_Y, 1, 0.6f));
        secondStep.setDuration(240);

        AnimatorSet animatorSet = new AnimatorSet();
        // Rising and shrinking to 60% run at once over the same 240 ms, so the whole ejection
        // takes 240 ms.
        animatorSet.playTogether(firstStep, secondStep);
        animatorSet.setTarget(ejection);
        return animatorSet;
    }

    private AnimatorSet getMainAnimator(View main)
    {
        // A translation from 0 to 0 changes nothing; it only holds main fully visible for 1560 ms
        // before the 480 ms fade.
        AnimatorSet firstStep = new AnimatorSet();
        firstStep.playTogether(
                ObjectAnimator.ofFloat(main, View.TRANSLATION_X, 0, 0));
        firstStep.setDuration(1560);

        AnimatorSet secondStep = new AnimatorSet();
        ObjectAnimator mExitAnimator = ObjectAnimator.ofFloat(main, View.ALPHA, 1f, 0f);
        secondStep.play(mExitAnimator);
        secondStep.setDuration(480);

        AnimatorSet animatorSet = new AnimatorSet();
        animatorSet.playSequentially(firstStep, secondStep);
        animatorSet.setTarget(main);
        return animatorSet;
    }

    private AnimatorSet getUpAnimator(View up)
    {
        AnimatorSet firstStep = new AnimatorSet();
        // Up jumps upward by its own height in 80 ms, stays opaque for 1480 ms, then fades over
        // 480 ms.
        firstStep.play(ObjectAnimator.ofFloat(up, View.TRANSLATION_Y, 0, -upHeight));
        firstStep.setDuration(80);

        ObjectAnimator secondStep = ObjectAnimator.ofFloat(up, View.ALPHA, 1f, 1f);
        secondStep.setDuration(1480);

        ObjectAnimator thirdStep = ObjectAnimator.ofFloat(up, View.ALPHA, 1f, 0f);
        thirdStep.setDuration(480);

        AnimatorSet animatorSet = new AnimatorSet();
        animatorSet.playSequentially(firstStep, secondStep, thirdStep);
        animatorSet.setTarget(up);
        return animatorSet;
    }

    private AnimatorSet getDownAnimator(View down)
    {
        AnimatorSet firstStep = new AnimatorSet();
        firstStep.playTogether(
                ObjectAnimator.ofFloat(down, View.TRANSLATION_Y, 0, downHeight));
        firstStep.setDuration(80);

        AnimatorSet secondStep = new AnimatorSet();
        secondStep.play(ObjectAnimator.ofFloat(down, View.TRANSLATION_Y, downHeight, downHeight));
        secondStep.setDuration(440);

        AnimatorSet thirdStep = new AnimatorSet();
        // The final drop adds main's bottom margin (mHeight - mainHeight) / 2. The total shift of
        // margin plus downHeight leaves the view's top on the parent's bottom edge.
        ObjectAnimator mExitAnimator = ObjectAnimator.ofFloat(down, View.TRANSLATION_Y, downHeight, (mHeight - mainHeight) / 2 + downHeight);
        thirdStep.play(mExitAnimator);
        thirdStep.setDuration(240);

        AnimatorSet animatorSet = new AnimatorSet();
        animatorSet.playSequentially(firstStep, secondStep, thirdStep);
        animatorSet.setTarget(down);
        return animatorSet;
    }

    private AnimatorSet getRightDownAnimator(View rightdown)
    {
        AnimatorSet firstStep = new AnimatorSet();
        firstStep.playTogether(
                ObjectAnimator.ofFloat(rightdown, View.TRANSLATION_X, 0, rightDownWidth*4/5),
                ObjectAnimator.ofFloat(rightdown, View.TRANSLATION_Y, 0, rightDownHeight*4/7));
        firstStep.setDuration(80);

        // An alpha animation from 1 to 1 is a 1480 ms hold before the fade.
        ObjectAnimator secondStep = ObjectAnimator.ofFloat(rightdown, View.ALPHA, 1f, 1f);
        secondStep.setDuration(1480);

        ObjectAnimator thirdStep = ObjectAnimator.ofFloat(rightdown, View.ALPHA, 1f, 0f);
        thirdStep.setDuration(480);

        AnimatorSet animatorSet = new AnimatorSet();
        animatorSet.playSequentially(firstStep, secondStep, thirdStep);
        animatorSet.setTarget(rightdown);
        return animatorSet;
    }

    private AnimatorSet getUserInfoAnimator(View info)
    {
        AnimatorSet firstStep = new AnimatorSet();
        // A 1560 ms hold then a 480 ms fade, matching main's timing so the panel fades out with
        // the main image.
        firstStep.playTogether(ObjectAnimator.ofFloat(info, View.ALPHA, 1f, 1f));
        firstStep.setDuration(1560);

        AnimatorSet secondStep = new AnimatorSet();
        ObjectAnimator mExitAnimator = ObjectAnimator.ofFloat(info, View.ALPHA, 1f, 0f);
        secondStep.play(mExitAnimator);
        secondStep.setDuration(480);

        AnimatorSet animatorSet = new AnimatorSet();
        animatorSet.playSequentially(firstStep, secondStep);
        animatorSet.setTarget(info);
        return animatorSet;
    }
}
