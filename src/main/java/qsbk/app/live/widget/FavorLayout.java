/*
 * Shows floating heart animations: each addFavor call adds a small ImageView near the bottom
 * centre and moves it along a random cubic Bezier path toward the top while it fades, then removes
 * it. The heart images are loaded once from a theme typed array. At most 100 hearts are on screen
 * at once. Extra requests wait in a queue of up to 150, and each finished heart starts one waiting
 * entry. onMeasure must have run before any heart starts, because the path bounds come from the
 * measured size.
 */
package qsbk.app.live.widget;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.animation.TypeEvaluator;
import android.animation.ValueAnimator;
import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.PointF;
import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Interpolator;
import android.view.animation.LinearInterpolator;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import java.util.ArrayList;
import java.util.Random;

import qsbk.app.core.model.DecorateData;
import qsbk.app.core.utils.ConfigManager;
import qsbk.app.core.utils.DisplayUtils;
import qsbk.app.core.utils.GiftResourceUtils;
import qsbk.app.core.utils.Logger;
import qsbk.app.live.message.LoveThemeResources;

public class FavorLayout extends RelativeLayout {
    private String TAG = FavorLayout.class.getSimpleName();
    static public final int FAVOR_COUNT = 10;

    /**
     * Heart size in pixels (26dp), set in initIfNeed; used for the layout params and to keep path
     * points inside the view.
     */
    private int dWidth;
    private int dHeight;

    /**
     * Measured size, zero until the first onMeasure; random path points are drawn from these minus
     * the heart size.
     */
    private int mHeight;
    private int mWidth;
    private Random random = new Random();

    private Drawable[] favor_drawables;
    /**
     * One LayoutParams shared by every heart; onMeasure fills in the size, bottom alignment and
     * centred left margin.
     */
    private RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);

    private Interpolator line = new LinearInterpolator();
    private Interpolator acc = new LinearInterpolator();
    private Interpolator dce = new LinearInterpolator();
    private Interpolator accdec = new LinearInterpolator();
    private Interpolator[] interpolators;
    private Handler mHandler;
    public static final int LOVE_ANIM_DURATION = 3000;

    /**
     * Colour indices of hearts refused while 100 are showing, replayed in arrival order as hearts
     * finish.
     */
    private ArrayList<Integer> mWaitingLoves = new ArrayList<>();
    private static final int MAX_SHOWING_FAVOR_COUNT = 100; // 同时最多播放100个，其他的等待
    private static final int MAX_WAITING_FAVOR_COUNT = 150; // 等待最多150个，之后的直接丢弃

    public FavorLayout(Context context) {
        this(context, null);
        init();
    }

    public FavorLayout(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
        init();
    }

    public FavorLayout(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init();
    }

    private void decorate() {
        if(ConfigManager.instance().isDecorateConfigurable()){
            DecorateData dd = ConfigManager.instance().getDecorateData();
            if(dd != null){
                favor_drawables = new Drawable[dd.ic_love.size()];
                for (int i = 0;i <  favor_drawables.length; i++) {
                    favor_drawables[i] = Drawable.createFromPath(GiftResourceUtils.getDownloadedGiftResPath(dd.ic_love.get(i)));
                }
            }
        }
    }

    /**
     * Plays the 500ms enter pop and the 3000ms path together, so the total length is 3000ms; the
     * randomly picked interpolator applies to both children.
     */
    private Animator getAnimator(View target) {
        AnimatorSet enter = getEnterAnimator(target);
        ValueAnimator bezierValueAnimator = getBezierValueAnimator(target);
        AnimatorSet finalSet = new AnimatorSet();
        finalSet.playTogether(enter, bezierValueAnimator);
        finalSet.setInterpolator(interpolators[random.nextInt(4)]);
        finalSet.setTarget(target);
        return finalSet;
    }

    /**
     * For example, with a width of 1080 and density 3 (dWidth 78), the start is x = 1002/2 + 51 =
     * 552 and y = mHeight - 78. The end x is random in [0, 1041) at y 0. The first control point
     * comes from the lower band and the second from the upper half.
     */
    private ValueAnimator getBezierValueAnimator(View target) {
        // 三阶贝塞尔曲线
        ValueAnimator bezierValueAnimator = ValueAnimator.ofObject(new BezierPointEvaluator(getPointF(2), getPointF(1)),
                // 初始值
                new PointF((mWidth - dWidth) / 2 + DisplayUtils.dp2Px(17), mHeight - dHeight),
                // 结束值
                new PointF(random.nextInt(mWidth - dWidth/2), 0));
        bezierValueAnimator.addUpdateListener(new PositionUpdateListener(target));
        bezierValueAnimator.setTarget(target);
        bezierValueAnimator.setDuration(LOVE_ANIM_DURATION);
        return bezierValueAnimator;
    }

    /**
     * Cubic Bezier B(t) = (1-t)^3·P0 + 3(1-t)^2·t·P1 + 3(1-t)·t^2·P2 + t^3·P3, with the two
     * control points fixed per heart; at fraction 0.5 the weights are 0.125, 0.375, 0.375 and
     * 0.125.
     */
    public class BezierPointEvaluator implements TypeEvaluator<PointF> {
        private PointF pointF1;
        private PointF pointF2;

        public BezierPointEvaluator(PointF pointF1, PointF pointF2) {
            this.pointF1 = pointF1;
            this.pointF2 = pointF2;
        }

        @Override
        public PointF evaluate(float fraction, PointF startValue, PointF endValue) {
            float timeLeft = 1.0f - fraction;
            // A new PointF is returned on each call rather than reusing one, so the listener's
            // value is never changed under it.
            PointF pointF = new PointF();//结果
            pointF.x = timeLeft * timeLeft * timeLeft * (startValue.x)
                    + 3 * timeLeft * timeLeft * fraction * (pointF1.x)
                    + 3 * timeLeft * fraction * fraction * (pointF2.x)
                    + fraction * fraction * fraction * (endValue.x);

            pointF.y = timeLeft * timeLeft * timeLeft * (startValue.y)
                    + 3 * timeLeft * timeLeft * fraction * (pointF1.y)
                    + 3 * timeLeft * fraction * fraction * (pointF2.y)
                    + fraction * fraction * fraction * (endValue.y);
            return pointF;
        }
    }

    private class PositionUpdateListener implements ValueAnimator.AnimatorUpdateListener {
        private View target;

        public PositionUpdateListener(View target) {
            this.target = target;
        }

        @Override
        public void onAnimationUpdate(ValueAnimator animation) {
            PointF pointF = (PointF) animation.getAnimatedValue();
            target.setX(pointF.x);
            target.setY(pointF.y);
            // Opacity falls linearly with the animated fraction, for example 0.75 at fraction
            // 0.25, reaching 0 at the top.
            target.setAlpha(1 - animation.getAnimatedFraction());
        }
    }

    private AnimatorSet getEnterAnimator(View target) {
        ObjectAnimator alpha = ObjectAnimator.ofFloat(target, View.ALPHA, 0.4f, 1f);
        ObjectAnimator scaleX = ObjectAnimator.ofFloat(target, View.SCALE_X, 0.4f, 1f);
        ObjectAnimator scaleY = ObjectAnimator.ofFloat(target, View.SCALE_Y, 0.4f, 1f);
        AnimatorSet enter = new AnimatorSet();
        enter.setDuration(500);
        enter.playTogether(alpha, scaleX, scaleY);
        enter.setTarget(target);
        return enter;
    }

    /**
     * With scale 1, y is in [0, (h-dh)/2), the upper half; otherwise it is in [(h-dh)/2,
     * 3(h-dh)/4). For example, h-dh = 800 gives [0,400) or [400,600). Random.nextInt needs a
     * positive bound, so the view must be larger than the heart.
     */
    private PointF getPointF(int scale) {
        PointF pointF = new PointF();
        pointF.x = random.nextInt(mWidth - dWidth);
        if (scale == 1)
            pointF.y = random.nextInt((mHeight - dHeight) / 2);
        else
            pointF.y = random.nextInt((mHeight - dHeight) / 4) + (mHeight - dHeight) / 2;
        return pointF;
    }

    private void init() {
        // The Handler binds to the looper of the thread that builds the view, and delayed hearts
        // run there.
        mHandler = new Handler();
        initIfNeed();
    }

    private void initIfNeed() {
        // Runs the load only while favor_drawables is null, so later calls from addFavor cost
        // nothing.
        if (favor_drawables == null) {
            TypedArray ta = getResources().obtainTypedArray(LoveThemeResources.getLoveThemeArrayResId());
            favor_drawables = new Drawable[ta.length()];
            for(int i = 0; i < ta.length(); i++) {
                favor_drawables[i] = ta.getDrawable(i);
            }
            // Releases the TypedArray once its drawables have been copied out.
            ta.recycle();

            dWidth = DisplayUtils.dp2Px(26);
            dHeight = DisplayUtils.dp2Px(26);
            interpolators = new Interpolator[4];
            interpolators[0] = line;
            interpolators[1] = acc;
            interpolators[2] = dce;
            interpolators[3] = accdec;
        }
    }

    public void addFavor(final int loveColorIndex) {
        addFavor(loveColorIndex, 0L);
    }

    /**
     * Shows one heart now and spreads the other favorCount-1 over about lastSeconds+1 seconds. For
     * example, 5 hearts over 2 seconds gives delay = 3000/5 = 600ms, at roughly 600, 1200, 1800
     * and 2400ms, each shifted by a jitter in (-delay, delay). Without lastSeconds the spacing is
     * 200ms.
     */
    public void addFavor(final int loveColorIndex, final int favorCount, final int lastSeconds) {
        Logger.d(TAG, "live add love color index " + loveColorIndex + " favor " + favorCount);
        addFavor(loveColorIndex);
        if (favorCount > 1) {
            int delay = 200;
            if (lastSeconds > 0) {
                delay = (lastSeconds + 1) * 1000 / favorCount;
            }
            if (delay > 10) {// 至少间隔10ms
                for (int i = 1; i < favorCount; ++i) {
                    mHandler.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            addFavor(loveColorIndex);
                        }
                    }, i * delay + random.nextInt() % delay);
                }
            } else {
                // When the computed spacing is 10ms or less, hearts go out every 10ms with a
                // jitter below 10ms in either direction.
                for (int i = 1; i < favorCount; ++i) {
                    mHandler.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            addFavor(loveColorIndex);
                        }
                    }, i * 10 + random.nextInt() % 10);
                }
            }
        }
    }

    public void addFavor(int loveColorIndex, long startDelay) {
        initIfNeed();
        synchronized (this) {
            // The limit counts every child view, so hearts still fading count until their removal
            // is posted.
            if (getChildCount() >= MAX_SHOWING_FAVOR_COUNT) {
                if (mWaitingLoves.size() < MAX_WAITING_FAVOR_COUNT) {
                    mWaitingLoves.add(Integer.valueOf(loveColorIndex));
                }
                return;
            }
        }

        int index = 0;
        // Index 0 or below picks a drawable by the current time modulo the count. Indices
        // 1..length map to index-1, and anything larger falls back to 0. For example, with 6
        // drawables, 3 gives 2 and 9 gives 0.
        if (loveColorIndex <= 0) {
            index = (int) (System.currentTimeMillis() % favor_drawables.length);
        } else if (loveColorIndex <= favor_drawables.length) {
            index =  loveColorIndex - 1;
        } else {
            index = 0;
        }
        ImageView iv = new ImageView(getContext());
        iv.setImageDrawable(favor_drawables[index]);
        iv.setLayoutParams(lp);
        // The view is added before the animator starts so the position listener moves a view that
        // is already attached.
        addView(iv);
        Animator set = getAnimator(iv);
        // Frees and removes the view after the animation so children do not pile up against the
        // 100 limit.
        set.addListener(new RecycleAnimatorListener(iv));
        if (startDelay != 0) {
            set.setStartDelay(startDelay);
        }
        set.start();
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        mWidth = getMeasuredWidth();
        mHeight = getMeasuredHeight();
        lp.width = dWidth;
        lp.height = dHeight;
        lp.addRule(ALIGN_PARENT_BOTTOM, TRUE);
        // Centres the heart horizontally with a 16dp shift to the right.
        lp.leftMargin = (mWidth - dWidth) / 2 + DisplayUtils.dp2Px(16);
    }

    private class RecycleAnimatorListener extends AnimatorListenerAdapter {
        private ImageView target;

        public RecycleAnimatorListener(ImageView target) {
            this.target = target;
        }

        @Override
        public void onAnimationEnd(Animator animation) {
            super.onAnimationEnd(animation);
            target.setVisibility(View.GONE);
            Drawable drawable = target.getDrawable();
            if (drawable != null) {
                drawable.setCallback(null);
            }
            target.setImageDrawable(null);
            target.clearFocus();
            post(new Runnable() {
                @Override
                public void run() {
                    removeView(target);

                    // Each finished heart pulls one waiting entry once its own view is gone.
                    if (mWaitingLoves.size() > 0) {
                        int loveColor = -1;
                        synchronized (this) {
                            loveColor = mWaitingLoves.remove(0);
                        }
                        // The view is already removed here, so the child count is below 100 and
                        // this call shows the heart at once instead of queueing it again.
                        addFavor(loveColor);
                    }
                }
            });
        }
    }

    /**
     * Cancels pending delayed hearts, drops the waiting queue and removes every heart view.
     */
    public void releaseResource() {
        mHandler.removeCallbacksAndMessages(null);
        mWaitingLoves.clear();
        removeAllViews();
    }
}
