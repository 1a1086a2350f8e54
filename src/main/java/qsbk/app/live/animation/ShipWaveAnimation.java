/*
 * Plays a ship gift in which a translucent two-layer sine wave rises from the bottom and scrolls
 * while a ship and the sender's info block sail from off-screen left to off-screen right, after
 * which the wave sinks away. onDraw fills the waves from two point arrays and two scroll indices,
 * which three self-reposting Runnables change. raiseWave lifts the points and then hands off to
 * loadWave, which scrolls every 100 ms until the 7000 ms ship run ends, and declineWave, posted at
 * 6500 ms, lowers them again.
 */
package qsbk.app.live.animation;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Point;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import qsbk.app.live.R;
import qsbk.app.live.model.GiftInfo;
import qsbk.app.live.widget.LargeGiftLayout;

public class ShipWaveAnimation extends BaseGiftAnimation {
    private int shipWidth;
    private int shipHeight;

    private Point[] wavePoints1;
    private Point[] wavePoints2;
    private Runnable mWaveRunnable;
    private Runnable mRaiseWaveRunnable;
    private Runnable mDeclineWaveRunnable;

    /**
     * Scroll offsets into the point arrays, counted in points of 5 px each.
     */
    private int waveIndex1;
    private int waveIndex2;

    /**
     * Total upward shift applied to the wave points, in pixels.
     */
    private int waveHeight = 0;
    @Override
    public long getGiftId() {
        return 8;
    }
    private Paint paint = new Paint();

    private Path path1 = new Path();
    private Path path2 = new Path();

    @Override
    public void attach(Context context, LargeGiftLayout parent) {
        super.attach(context, parent);

        shipWidth = mWidth;
        // The ship spans the full width, and 0.541 sets its height; 720 gives 389.
        shipHeight = (int) (shipWidth * 0.541);

        paint.setColor(Color.rgb(0x00, 0xff, 0xf2));
        paint.setAntiAlias(true);
        paint.setStyle(Paint.Style.FILL);
    }

    private void initWavePoints(){
        int spacing = 5;
        // k = 4π / mWidth puts two full sine periods across the width.
        double k = Math.PI * 4 / mWidth;

        if (wavePoints1 == null) {
            // One point is kept every 5 px, which is 144 points for mWidth 720. The array is
            // allocated only on the first call but refilled each time.
            wavePoints1 = new Point[mWidth / spacing];
        }

        for (int i = 0; i < wavePoints1.length; i++) {
            wavePoints1[i] = new Point();
            wavePoints1[i].x = i * spacing;
            // The wave has a 15 px amplitude around a baseline 10 px above the bottom. For mWidth
            // 720, x = 90 gives kx = π/2, so y = mHeight + 5.
            wavePoints1[i].y = (int) (15 * Math.sin(k * (wavePoints1[i].x)) + mHeight - 10);
        }

        if (wavePoints2 == null) {
            wavePoints2 = new Point[mWidth / spacing];
        }

        for (int i = 0; i < wavePoints2.length; i++) {
            wavePoints2[i] = new Point();
            wavePoints2[i].x = i * spacing;
            // The second wave is shifted 200 px in phase and sits 10 px lower.
            wavePoints2[i].y = (int) (15 * Math.sin(k * (wavePoints2[i].x - 200)) + mHeight);
        }

        waveIndex1 = 0;
        waveIndex2 = 0;
    }

    private void loadWave(){
        if (mWaveRunnable == null){
            // This Runnable is built once and reposted every 100 ms. Each tick redraws and scrolls
            // both waves by 5 points (25 px), wrapping to 0 once the index reaches the length:
            // 140, then 145, then 0 for 144 points. It runs until mWaveRunnable is removed.
            mWaveRunnable = new Runnable() {
                @Override
                public void run() {
                    invalidate();
                    waveIndex1 += 5;
                    waveIndex2 += 5;

                    if (waveIndex1 >= wavePoints1.length) {
                        waveIndex1 = 0;
                    }

                    if (waveIndex2 >= wavePoints2.length){
                        waveIndex2 = 0;
                    }

                    loadWave();
                }
            };
        }
        postDelayed(mWaveRunnable, 100);
    }

    private void raiseWave(){
        if (mRaiseWaveRunnable == null) {
            // Every 8000 / mHeight ms (integer, so 6 ms for 1280), this lifts both waves 20 px
            // while waveHeight is at most 2/5 of mHeight. The first tick past that starts loadWave
            // instead. For mHeight 1280 the limit is 512, so the waves rise 520 px in 26 steps.
            mRaiseWaveRunnable = new Runnable() {
                @Override
                public void run() {
                    invalidate();
                    if (waveHeight <= mHeight * 2 / 5) {
                        waveHeight += 20;
                        updateWavePoints(wavePoints1, -20);
                        updateWavePoints(wavePoints2, -20);
                        raiseWave();
                    } else {
                        loadWave();
                    }
                }
            };
        }
        postDelayed(mRaiseWaveRunnable, 8000 / mHeight);
    }

    private void declineWave(){
        if (mDeclineWaveRunnable == null) {
            // This lowers the waves 20 px per tick while waveHeight is at least -40, then resets
            // it to 0. From 520 it takes 29 steps to reach -60. That 580 px drop leaves wave 1
            // spanning mHeight + 35 to mHeight + 65, wholly below the bottom edge.
            mDeclineWaveRunnable = new Runnable() {
                @Override
                public void run() {
                    invalidate();
                    if (waveHeight >= -40) {
                        waveHeight -= 20;
                        updateWavePoints(wavePoints1, 20);
                        updateWavePoints(wavePoints2, 20);
                        declineWave();
                    } else {
                        waveHeight = 0;
                    }
                }
            };
        }
        postDelayed(mDeclineWaveRunnable, 8000 / mHeight);
    }

    private void updateWavePoints(Point[] wavePoints, int dst){
        for (int i = 0; i < wavePoints.length; i++) {
            wavePoints[i].y += dst;
        }
    }

    private void loadWaterAnim(){
        initWavePoints();
        raiseWave();
    }

    private void loadDeclineWaveAnim(){
        declineWave();
    }

    @Override
    protected void setUserInfoPosition(View userInfoView) {
        RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(
                userInfoView.getWidth(), userInfoView.getHeight());
        // The info block sits on the ship's top (ship top at mHeight / 3). Its centre lines up
        // with the ship's at -shipWidth / 2, off-screen left.
        params.topMargin = mHeight /3 - userInfoView.getHeight();
        params.leftMargin = -(shipWidth + userInfoView.getWidth()) / 2;
        userInfoView.setVisibility(View.VISIBLE);
        userInfoView.setLayoutParams(params);
    }

    private void setShipFullPosition(View view){
        RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(
                shipWidth, shipHeight);
        params.topMargin = mHeight /3;
        // A left margin of -shipWidth places the ship just past the left edge; FIT_XY stretches
        // the bitmap into this box.
        params.leftMargin = -shipWidth;
        ((ImageView) view).setScaleType(ImageView.ScaleType.FIT_XY);
        view.setLayoutParams(params);
        addView(view);
    }

    /**
     * The ship and the info block share this animator, so they move together. X travels mWidth +
     * shipWidth in all: for mWidth 720 it stops at 720 after 1000 ms (the ship exactly fills the
     * screen), 900 after a slow 5000 ms, and 1440 at 7000 ms, just past the right edge. Y sinks by
     * mHeight / 8 in the same proportions, with the /8 truncated first, so 1280 gives 80, 100 and
     * 160.
     */
    private AnimatorSet getShipFullAnimator(View view) {
        AnimatorSet animatorSet = new AnimatorSet();

        AnimatorSet firstStep = new AnimatorSet();
        ObjectAnimator anim1 = ObjectAnimator.ofFloat(view, View.TRANSLATION_X, 0, (mWidth + shipWidth) * 1/2);
        ObjectAnimator anim2 = ObjectAnimator.ofFloat(view, View.TRANSLATION_Y, 0, mHeight / 8 * 1/2);
        firstStep.playTogether(anim1, anim2);
        firstStep.setDuration(1000);

        AnimatorSet secondStep = new AnimatorSet();
        ObjectAnimator anim3 = ObjectAnimator.ofFloat(view, View.TRANSLATION_X, (mWidth + shipWidth) * 1/2, (mWidth + shipWidth) *  5/8);
        ObjectAnimator anim4 = ObjectAnimator.ofFloat(view, View.TRANSLATION_Y, mHeight / 8 * 1/2, mHeight / 8 * 5/8);
        secondStep.playTogether(anim3, anim4);
        secondStep.setDuration(5000);

        AnimatorSet thirdStep = new AnimatorSet();
        ObjectAnimator anim5 = ObjectAnimator.ofFloat(view, View.TRANSLATION_X, (mWidth + shipWidth) * 5/ 8, mWidth + shipWidth);
        ObjectAnimator anim6 = ObjectAnimator.ofFloat(view, View.TRANSLATION_Y, mHeight / 8 * 5/8, mHeight / 8);
        thirdStep.playTogether(anim5, anim6);
        thirdStep.setDuration(1000);

        animatorSet.playSequentially(firstStep, secondStep, thirdStep);
        animatorSet.setTarget(view);

        return animatorSet;
    }

    private void setWavePath(Path path, int index, Point[] points){
        // The path is a closed polygon from bottom-left along the wave to bottom-right. Reading
        // point (i + index) mod length while x stays i * 5 shifts the profile left by index
        // points.
        path.moveTo(0, mHeight);
        for (int i = 0; i < points.length - 1; i++) {
            path.lineTo(i * 5, points[(i + index) % points.length].y);
        }

        path.lineTo(mWidth, mHeight);
        path.close();
    }

    @Override
    public void onDraw(Canvas c) {
        c.drawColor(Color.TRANSPARENT);

        // The paths are rebuilt every frame; without reset the new segments would add to the last
        // frame's.
        path1.reset();
        path2.reset();
        setWavePath(path1, waveIndex1, wavePoints1);
        setWavePath(path2, waveIndex2, wavePoints2);

        // Wave 1 is drawn at about 30% opacity, then wave 2 at about 50% on top of it.
        paint.setAlpha(77);
        c.drawPath(path1, paint);
        paint.setAlpha(128);
        c.drawPath(path2, paint);
    }

    @Override
    public void onLoadAnim(final GiftInfo gift) {
        final Bitmap shipFullBitmap = getGiftBitmap(R.drawable.live_ship_full);

        if (termAnimIfBitmapInvalid(gift, shipFullBitmap)) return;

        //初始化水波并升起
        loadWaterAnim();

        final ImageView ship_full = new ImageView(context);
        ship_full.setImageBitmap(shipFullBitmap);
        setShipFullPosition(ship_full);




        final AnimatorSet shipFullAnimator = getShipFullAnimator(ship_full);
        AnimatorSet userInfoFullAnimator = getShipFullAnimator(parent.mUserInfoLayout);

        shipFullAnimator.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                super.onAnimationEnd(animation);
                removeAnimView(ship_full);
                // This stops the scroll loop, which would otherwise repost itself every 100 ms;
                // the decline loop ends on its own at -60.
                removeCallbacks(mWaveRunnable);
                postNextAnim();
            }
        });

        shipFullAnimator.start();
        userInfoFullAnimator.start();

        // The decline starts at 650 * 1000 / 100 = 6500 ms, 500 ms before the 7000 ms ship run
        // ends. postNextAnim is called from the ship listener, once the ship and user info are done.
        postDelayed(new Runnable() {
            @Override
            public void run() {
                loadDeclineWaveAnim();
            }
        }, 650 * 1000 / 100);
    }

    @Override
    public void releaseResource() {
        // Each loop reposts only from its own run, so dropping the pending tick of all three stops
        // them.
        removeCallbacks(mWaveRunnable);
        removeCallbacks(mRaiseWaveRunnable);
        removeCallbacks(mDeclineWaveRunnable);
    }
}
