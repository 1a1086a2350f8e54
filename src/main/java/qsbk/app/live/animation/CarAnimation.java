/*
 * Plays the car gift effect: a car body with two separately drawn wheels drives in from past the
 * left edge and out past the right, sinking slightly, while the shared user-info layout rides
 * above it. onLoadAnim adds back wheel, body and front wheel, then starts four runs of the same
 * seven-second path from getCarFullAnimator. Two self-reposting runnables meanwhile step each
 * wheel through four pre-rotated bitmaps, kept in soft references and rebuilt on demand by
 * createWheelBitmapIfRecycled. The body's end listener removes both runnables and calls
 * postNextAnim.
 */
package qsbk.app.live.animation;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.graphics.drawable.BitmapDrawable;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import java.lang.ref.SoftReference;

import qsbk.app.live.R;
import qsbk.app.live.model.GiftInfo;
import qsbk.app.live.widget.LargeGiftLayout;

/**
 * 汽车效果
 */
public class CarAnimation extends BaseGiftAnimation {

    private int carWidth;
    private int carHeight;
    /**
     * Four rotated copies of the wheel picture; soft references let the collector drop them under
     * memory pressure, which is why every use rechecks them.
     */
    private SoftReference<Bitmap>[] wheels;
    /**
     * Each runnable is kept in a field and reused so the body's end listener can cancel the
     * pending post with removeCallbacks.
     */
    private Runnable mBackRotateRunnable;
    private Runnable mRotateRunnable;
    /**
     * Frame index of the back wheel, cycling 0 to 3; rotateIndex2 does the same for the front
     * wheel.
     */
    private int rotateIndex;
    private int rotateIndex2;


    @Override public void attach(Context context, LargeGiftLayout layout)
    {
        super.attach(context, layout);
        carWidth = mWidth;
        // Height keeps a 0.614 ratio, e.g. mWidth 1000 gives a 1000 by 614 body.
        carHeight = (int)(carWidth * 0.614);
    }

    @Override public void releaseResource()
    {
        parent.mHandler.removeCallbacksAndMessages(null);
        if (wheels != null && wheels.length > 0) {
            for (int i=0;i<wheels.length;i++) {
                if (wheels[i] != null) {
                    Bitmap bmp = wheels[i].get();
                    if (bmp != null && !bmp.isRecycled()) {
                        bmp.recycle();
                    }
                }
            }
            // Nulling the array makes the next createWheelBitmapIfRecycled build all four copies
            // again.
            wheels = null;
        }
    }

    @Override
    public long getGiftId() {
        return 7L;
    }

    @Override public void onLoadAnim(GiftInfo giftInfo)
    {
        Bitmap bmp = getGiftBitmap(R.drawable.live_car_full);
        Bitmap bmp_wh = getGiftBitmap(R.drawable.live_car_wheel);
        // If either bitmap is unusable, the method ends before any view is added.
        if (termAnimIfBitmapInvalid(giftInfo, bmp, bmp_wh))
        {
            return;
        }

        //汽车轮子1
        final ImageView backWheel1 = new ImageView(context);
        backWheel1.setImageBitmap(bmp_wh);
        // Added before the body, so in a layout that draws children in insertion order the body
        // covers the back wheel, and the front wheel added later sits on top.
        setBackCarWheelPosition(backWheel1);
        // Starts the back wheel's frame loop, one frame per 150 ms; it stops once its runnable is
        // removed or isMessageOverload returns true.
        rotateBackWheel(backWheel1);

        //汽车背景
        final ImageView carFull = new ImageView(context);
        carFull.setImageBitmap(bmp);
        setCarFullPosition(carFull);

        //汽车轮子2
        final ImageView foreWheel2 = new ImageView(context);
        foreWheel2.setImageBitmap(bmp_wh);
        setFrontCarWheelPosition(foreWheel2);
        rotateWheel(foreWheel2);
        AnimatorSet carAnimator = getCarFullAnimator(carFull);
        AnimatorSet userAnimator = getCarFullAnimator(parent.mUserInfoLayout);
        //汽车背景的动画
        carAnimator.addListener(new AnimatorListenerAdapter()
        {
            @Override
            public void onAnimationEnd(Animator animator)
            {
                super.onAnimationEnd(animator);

                removeAnimView(carFull);
                // Removing and nulling both runnables ends the wheel loops, since each loop
                // continues only by reposting itself.
                if (mRotateRunnable != null)
                {
                    CarAnimation.this.removeCallbacks(mRotateRunnable);
                    mRotateRunnable = null;
                }
                if (mBackRotateRunnable != null)
                {
                    CarAnimation.this.removeCallbacks(mBackRotateRunnable);
                    mBackRotateRunnable = null;
                }
                //执行下一个动画
                postNextAnim();
            }
        });

        //汽车轮子2的动画
        AnimatorSet frontWheelAnimator = getCarFullAnimator(foreWheel2);
        frontWheelAnimator.addListener(new AnimatorListenerAdapter()
        {
            @Override
            public void onAnimationEnd(Animator animator)
            {
                super.onAnimationEnd(animator);
                removeAnimView(foreWheel2);
            }
        });
        //汽车轮子1的动画
        AnimatorSet backWheelAnimator = getCarFullAnimator(backWheel1);
        frontWheelAnimator.addListener(new AnimatorListenerAdapter()
        {
            @Override
            public void onAnimationEnd(Animator animator)
            {
                super.onAnimationEnd(animator);
                removeAnimView(backWheel1);
            }
        });

        carAnimator.start();
        userAnimator.start();
        frontWheelAnimator.start();
        backWheelAnimator.start();
    }

    private void setFrontCarWheelPosition(ImageView wheel)
    {
        // The front wheel box is half as wide as tall, its height 0.32 of the car height:
        // carHeight 614 gives 98 by 196.
        RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams((int)(carHeight * 0.32 * 0.5), (int)(carHeight * 0.32));
        layoutParams.topMargin = mHeight / 4 + (int)(carHeight * 0.48);
        // Offsets are measured from the body's start position (top mHeight / 4, left -carWidth),
        // e.g. carHeight 614 and carWidth 1000 give top mHeight / 4 + 294 and left -631.
        layoutParams.leftMargin = -carWidth + (int)(carWidth * 0.369);
        // Runs after the bitmap is set, since the cache is only built when the view already has a
        // drawable.
        createWheelBitmapIfRecycled(wheel);
        wheel.setScaleType(ImageView.ScaleType.FIT_XY);
        // FIT_XY stretches every frame into the same box, even though the 90 and 270 degree copies
        // have swapped dimensions.
        wheel.setRotation(-10.15f);
        wheel.setLayoutParams(layoutParams);
        addView(wheel);
    }

    private void setCarFullPosition(View carView)
    {
        RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(carWidth, carHeight);
        layoutParams.topMargin = mHeight / 4;
        layoutParams.leftMargin = -carWidth;
        ((ImageView) carView).setScaleType(ImageView.ScaleType.FIT_XY);
        carView.setLayoutParams(layoutParams);
        addView(carView);
    }

    private void rotateWheel(final ImageView view)
    {
        // When overloaded, the loop stops here without reposting and the wheel keeps its current
        // frame.
        if (isMessageOverload()) {
            return;
        }
        if (mRotateRunnable == null)
        {
            mRotateRunnable = new Runnable()
            {
                @Override
                public void run()
                {
                    setFrontCarWheelDegree(view);
                    rotateWheel(view);
                }
            };
        }
        postDelayed(mRotateRunnable, 150);
    }

    private void rotateBackWheel(final ImageView view)
    {
        if (isMessageOverload()) {
            return;
        }
        if (mBackRotateRunnable == null)
        {
            mBackRotateRunnable = new Runnable()
            {
                @Override
                public void run()
                {
                    setBackCarWheelDegree(view);
                    rotateBackWheel(view);
                }
            };
        }
        postDelayed(mBackRotateRunnable, 150);
    }

    /**
     * Moves X by W = mWidth + carWidth and Y by mHeight / 8 in three phases: half in 1 s, on to
     * five eighths over 5 s, the rest in 1 s. With mWidth and carWidth 1000 and mHeight 1600, X
     * reaches 1000, 1250 and 2000 and Y 100, 125 and 200, leaving the body's left edge at 1000,
     * just past the right edge. Integer division truncates, e.g. mHeight 1000 gives Y 62 rather
     * than 62.5.
     */
    private AnimatorSet getCarFullAnimator(View view)
    {
        AnimatorSet carAnimator = new AnimatorSet();
        AnimatorSet A1 = new AnimatorSet();
        A1.playTogether(ObjectAnimator.ofFloat(view, View.TRANSLATION_X, 0, (mWidth + carWidth) * 1 / 2), ObjectAnimator.ofFloat(view, View.TRANSLATION_Y, 0, mHeight / 8 * 1 / 2));
        A1.setDuration(1 * 1000);
        AnimatorSet A2 = new AnimatorSet();
        A2.playTogether(ObjectAnimator.ofFloat(view, View.TRANSLATION_X, (mWidth + carWidth) * 1 / 2, (mWidth + carWidth) * 5 / 8), ObjectAnimator.ofFloat(view, View.TRANSLATION_Y, mHeight / 8 * 1 / 2, mHeight / 8 * 5 / 8));
        A2.setDuration(5 * 1000);
        AnimatorSet A3 = new AnimatorSet();
        A3.playTogether(ObjectAnimator.ofFloat(view, View.TRANSLATION_X, (mWidth + carWidth) * 5 / 8, mWidth + carWidth), ObjectAnimator.ofFloat(view, View.TRANSLATION_Y, mHeight / 8 * 5 / 8, mHeight / 8));
        A3.setDuration(1 * 1000);
        carAnimator.playSequentially(A1, A2, A3);
        carAnimator.setTarget(view);
        return carAnimator;
    }

    private void setBackCarWheelDegree(ImageView view)
    {
        createWheelBitmapIfRecycled(view);
        // Skips the swap when the cache was never built, as while overloaded, but still advances
        // the index.
        if (wheels != null && rotateIndex < wheels.length)
        {
            view.setImageBitmap(wheels[rotateIndex].get());
        }
        rotateIndex++;
        rotateIndex %= 4;
    }

    private void setFrontCarWheelDegree(ImageView view)
    {
        createWheelBitmapIfRecycled(view);
        if (wheels != null && rotateIndex2 < wheels.length)
        {
            view.setImageBitmap(wheels[rotateIndex2].get());
        }
        rotateIndex2++;
        rotateIndex2 %= 4;
    }

    private void setBackCarWheelPosition(ImageView view)
    {
        // Back wheel box: carHeight 614 gives 61 by 158, set 187 below the body's top and, for
        // carWidth 1000, 48 right of its left edge.
        RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams((int)(carHeight * 0.32 * 0.3145), (int)(carHeight * 0.32 * 0.805));
        layoutParams.topMargin = mHeight / 4 + (int)(carHeight * 0.306);
        layoutParams.leftMargin = -carWidth + (int)(carWidth * 0.048);
        createWheelBitmapIfRecycled(view);
        view.setScaleType(ImageView.ScaleType.FIT_XY);
        view.setRotation(-5.45f);
        view.setLayoutParams(layoutParams);
        addView(view);
    }

    /**
     * Copies come from the unrotated wheel picture, and index i is rotated by (i + 1) * 90
     * degrees. Nothing is built while messages are overloaded, the view shows no bitmap or the
     * wheel picture can't be had.
     */
    private void createWheelBitmapIfRecycled(ImageView view)
    {
        if (isMessageOverload()) {
            return;
        }
        Bitmap bmp;
        // The drawable is only checked for null; the copies are always cut from the wheel
        // resource, and a drawable that is not a BitmapDrawable would throw on the cast.
        BitmapDrawable bitmapDrawable = (BitmapDrawable)view.getDrawable();
        if (bitmapDrawable != null) {
            bmp = getGiftBitmap(R.drawable.live_car_wheel);
        } else {
            bmp = null;
        }
        if (bmp != null && !bmp.isRecycled())
        {
            // Null on first use and after releaseResource; then all four slots are filled at once.
            if (wheels == null || wheels.length == 0)
            {
                Matrix matrix = new Matrix();
                wheels = new SoftReference[4];
                for (int i = 1;i <= 4; i ++)
                {
                    matrix.setRotate(i * 90);
                    Bitmap wheelBmp = Bitmap.createBitmap(bmp, 0, 0, bmp.getWidth(), bmp.getHeight(), matrix, true);
                    wheels[i - 1] = new SoftReference<Bitmap>(wheelBmp);
                }
            }
            // Only the two slots the wheels are about to show are repaired, so the others may stay
            // cleared until their turn.
            if (wheels[rotateIndex] == null || wheels[rotateIndex].get() == null || wheels[rotateIndex].get().isRecycled())
            {
                Matrix matrix = new Matrix();
                matrix.setRotate((rotateIndex + 1) * 90);
                Bitmap wheelBmp = Bitmap.createBitmap(bmp, 0, 0, bmp.getWidth(), bmp.getHeight(), matrix, true);
                wheels[rotateIndex] = new SoftReference<Bitmap>(wheelBmp);
            }
            if (wheels[rotateIndex2] == null || wheels[rotateIndex2].get() == null || wheels[rotateIndex2].get().isRecycled())
            {
                Matrix matrix = new Matrix();
                matrix.setRotate((rotateIndex2 + 1) * 90);
                Bitmap wheelBmp = Bitmap.createBitmap(bmp, 0, 0, bmp.getWidth(), bmp.getHeight(), matrix, true);
                wheels[rotateIndex2] = new SoftReference<Bitmap>(wheelBmp);
            }
        }
    }

    @Override
    protected void setUserInfoPosition(View userView)
    {
        RelativeLayout.LayoutParams userInfoParams = new RelativeLayout.LayoutParams(userView.getWidth(), userView.getHeight());
        userInfoParams.topMargin = mHeight / 4 - userView.getHeight();
        // Sets the user info on the body's top edge and centers it over the body: its left is
        // -(carWidth + width) / 2, so its center lands at -carWidth / 2, the body's center.
        userInfoParams.leftMargin = -(carWidth + userView.getWidth()) / 2;
        userView.setVisibility(View.VISIBLE);
        userView.setLayoutParams(userInfoParams);
    }
}
