/*
 * Plays the balloon gift effect: a balloon image and the shared user-info layout start hidden
 * below the bottom edge and rise together out past the top. onLoadAnim places the balloon, gives
 * it and parent.mUserInfoLayout identical three-phase rises, and starts both. Only the balloon's
 * end removes a view and calls postNextAnim.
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
 * 气球效果
 */
public class BalloonAnimation extends BaseGiftAnimation {

    private int balloonWidth;
    private int balloonHeight;

    @Override
    public long getGiftId() {
        return 14L;
    }

    @Override public void attach(Context context, LargeGiftLayout parent)
    {
        super.attach(context, parent);
        balloonWidth = mWidth;
        // Keeps a 1.11 height-to-width ratio, e.g. mWidth 1000 gives a 1000 by 1110 balloon.
        balloonHeight = (int)(mWidth * 1.11);
    }

    @Override public void onLoadAnim(GiftInfo giftInfo)
    {
        Bitmap bmp = getGiftBitmap(R.drawable.live_balloon_full);
        // An unusable bitmap ends the method before any view is added or any animator is started.
        if (termAnimIfBitmapInvalid(giftInfo, bmp))
        {
            return;
        }

        final ImageView balloonFull = new ImageView(context);
        balloonFull.setImageBitmap(bmp);
        setBalloonPosition(balloonFull);

        AnimatorSet balloonAnimator = getBalloonFullAnimator(balloonFull);
        // Both views use the same builder, so they travel equal distances in the same seven
        // seconds and stay stacked.
        AnimatorSet userAnimator = getBalloonFullAnimator(parent.mUserInfoLayout);
        balloonAnimator.addListener(new AnimatorListenerAdapter()
        {
            @Override
            public void onAnimationEnd(Animator animator)
            {
                super.onAnimationEnd(animator);
                removeAnimView(balloonFull);
                postNextAnim();
            }
        });
        balloonAnimator.start();
        userAnimator.start();
    }

    /**
     * Rises by D = mHeight + balloonHeight + user-info height: a quarter of D in 1 s, on to five
     * eighths over 5 s, then the rest in 1 s. With mHeight 1600, balloonHeight 1110 and user info
     * 90, D is 2800 and the targets are -700, -1750 and -2800. The user-info height is read now,
     * and it is 0 if that layout isn't measured yet.
     */
    private AnimatorSet getBalloonFullAnimator(View view)
    {
        AnimatorSet balloonAnimator = new AnimatorSet();
        AnimatorSet A1 = new AnimatorSet();
        A1.playTogether(ObjectAnimator.ofFloat(view, View.TRANSLATION_X, 0, 0), ObjectAnimator.ofFloat(view, View.TRANSLATION_Y, 0, -(mHeight + balloonHeight + parent.mUserInfoLayout.getHeight()) * 1 / 4));
        A1.setDuration(1 * 1000);
        AnimatorSet A2 = new AnimatorSet();
        A2.playTogether(ObjectAnimator.ofFloat(view, View.TRANSLATION_X, 0, 0), ObjectAnimator.ofFloat(view, View.TRANSLATION_Y, -(mHeight + balloonHeight + parent.mUserInfoLayout.getHeight()) * 1 / 4, -(mHeight + balloonHeight + parent.mUserInfoLayout.getHeight()) * 5 / 8));
        A2.setDuration(5 * 1000);
        AnimatorSet A3 = new AnimatorSet();
        A3.playTogether(ObjectAnimator.ofFloat(view, View.TRANSLATION_X, 0, 0), ObjectAnimator.ofFloat(view, View.TRANSLATION_Y, -(mHeight + balloonHeight + parent.mUserInfoLayout.getHeight()) * 5 / 8, -(mHeight + balloonHeight + parent.mUserInfoLayout.getHeight())));
        A3.setDuration(1 * 1000);
        balloonAnimator.playSequentially(A1, A2, A3);
        balloonAnimator.setTarget(view);
        return balloonAnimator;
    }

    private void setBalloonPosition(ImageView balloon)
    {
        RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(balloonWidth, balloonHeight);
        // Puts the balloon's top one user-info height below the bottom edge, right under the user
        // info; rising D then lifts its top balloonHeight above the top of an mHeight-tall layout.
        layoutParams.bottomMargin = -(balloonHeight + parent.mUserInfoLayout.getHeight());
        layoutParams.leftMargin = (mWidth - balloonWidth) / 2;
        layoutParams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM, RelativeLayout.TRUE);
        balloon.setLayoutParams(layoutParams);
        addView(balloon);
    }

    @Override
    protected void setUserInfoPosition(View userView)
    {
        RelativeLayout.LayoutParams userInfoParams = new RelativeLayout.LayoutParams(userView.getWidth(), userView.getHeight());
        // Hangs the user info just below the bottom edge, centered, reusing its current measured
        // size as the layout size.
        userInfoParams.bottomMargin = -userView.getHeight();
        userInfoParams.leftMargin = (mWidth - userView.getWidth()) / 2;
        userInfoParams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM, RelativeLayout.TRUE);
        userView.setVisibility(View.VISIBLE);
        userView.setLayoutParams(userInfoParams);
    }

}
