/*
 * Draws a round button filled with a moving wave whose level follows a percentage, with a
 * highlight image on top. The first draw reads the view size, builds a sine table and an offscreen
 * bitmap, then starts a handler loop that shifts the wave and redraws every 50 ms. Each frame
 * paints a disc offscreen, lays the wave over it, strokes a ring, then copies the result to the
 * screen. Changes in visibility and detaching from the window stop or restart the loop.
 */
package qsbk.app.live.widget;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.os.Handler;
import android.util.AttributeSet;
import android.view.View;

import qsbk.app.core.utils.DisplayUtils;
import qsbk.app.live.R;

public class SendContinueButton extends View {

    private Runnable mWaveRunnable;

    public int mWidth;
    public int mHeight;


    private Bitmap bitmap;
    private Canvas bitmapCanvas;
    private Bitmap highlightBitmap;
    private Handler mHandler;

    private float radius;
    private float center;

    private int wavePoints1[];
    private int waveIndex1;

    private int mForegroundColor = Color.rgb(253, 170, 46);
    private int mBackgroundColor = Color.rgb(253,219, 46);
    private Paint mBackgroundPaint;
    private Paint mForegroundPaint;
    private float mPercent = 1;

    private int mCircleWidth = DisplayUtils.dp2Px(4);


    public SendContinueButton(Context context) {
        this(context, null);
    }

    public SendContinueButton(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public SendContinueButton(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        mHandler = new Handler();

        mForegroundPaint = new Paint();
        mForegroundPaint.setColor(mForegroundColor);
        mForegroundPaint.setStyle(Paint.Style.FILL);
        mForegroundPaint.setAntiAlias(true);
        // SRC_IN keeps wave pixels only where the disc has already been painted on the offscreen
        // bitmap, so the wave takes the circle's shape.
        mForegroundPaint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_IN));

        mBackgroundPaint = new Paint();
        mBackgroundPaint.setColor(mBackgroundColor);
        mBackgroundPaint.setStrokeWidth(mCircleWidth);
        mBackgroundPaint.setAntiAlias(true);

        highlightBitmap = BitmapFactory.decodeResource(getResources(), R.drawable.live_gift_highlight);
    }

    public int mStep = DisplayUtils.dp2Px(2);

    private void initWavePoints() {
        int step = mStep;
        // Each sample advances the phase by PI*step/width, and the table holds 2*width/step
        // samples, so it covers one full period. For example, width 100 and step 5 give 40 entries
        // at π/20 each, which spans 0 to 2π.
        double forWidth = Math.PI * step / mWidth;

        int waveHeight = DisplayUtils.dp2Px(6);
        if (wavePoints1 == null) {
            wavePoints1 = new int[2 * mWidth / step];
        }
        for (int i = 0; i < wavePoints1.length; i++) {
            wavePoints1[i] = (int)(waveHeight * Math.sin(i * forWidth));
        }
        waveIndex1 = 0;
    }

    private void loadWave() {
        if (mWaveRunnable == null) {
            mWaveRunnable = new Runnable() {
                @Override
                public void run() {
                    invalidate();
                    // Moving four entries per tick scrolls the wave by 4*mStep pixels every 50 ms.
                    // The index wraps to 0 at the end of the table, so the motion repeats
                    // seamlessly.
                    waveIndex1 += 4;
                    if (wavePoints1 != null && waveIndex1 >= wavePoints1.length) {
                        waveIndex1 = 0;
                    }
                    // The runnable re-posts itself through loadWave. The removeCallbacks call
                    // below keeps at most one tick pending, so repeated loadWave calls never speed
                    // up the animation.
                    loadWave();
                }
            };
        }
        mHandler.removeCallbacks(mWaveRunnable);
        mHandler.postDelayed(mWaveRunnable, 50);
    }

    private void setWavePath(Path path, int index, int[] winWaves) {
        path.reset();
        path.moveTo(0, mHeight);
        int length = winWaves.length;
        for (int i = 0; i < length; i++) {
            // The modulo rotates the table by the current index, so the same samples appear
            // shifted each frame. Points past x = mWidth fall outside the bitmap and are cut off.
            int finalIndex = (index + i) % length;
            // The baseline is mHeight*(1-mPercent). A percent of 1 puts the wave at the top and
            // 0.5 puts it at mid-height, so the fill rises as the percent grows.
            path.lineTo(mStep * i, winWaves[finalIndex] + mHeight * (1 - mPercent));
        }
        path.lineTo(mWidth, winWaves[(index + length - 1) % length] + mHeight * (1 - mPercent));
        path.lineTo(mWidth, mHeight);
        path.close();
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        // Dropping pending ticks stops the loop from invalidating a detached view.
        mHandler.removeCallbacksAndMessages(null);
    }

    Path path1 = new Path();

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        // A width of zero marks the one-time setup. It runs inside onDraw because the view size is
        // only known after layout.
        if (mWidth == 0) {
            mWidth = getWidth();
            mHeight = getHeight();
            // center serves as both the x and y coordinate of the circle. radius is inset by the
            // ring width so the fill stays inside the ring.
            center = mWidth / 2;
            radius = center - mCircleWidth;
            initWavePoints();
            bitmap = Bitmap.createBitmap(mWidth, mHeight, Bitmap.Config.ARGB_8888);
            bitmapCanvas = new Canvas(bitmap);
            loadWave();
        }

        mBackgroundPaint.setStyle(Paint.Style.FILL);
        bitmapCanvas.drawCircle(center, center, radius, mBackgroundPaint);


        setWavePath(path1, waveIndex1, wavePoints1);
        bitmapCanvas.drawPath(path1, mForegroundPaint);
        mBackgroundPaint.setStyle(Paint.Style.STROKE);
        // The stroke is centred at center - mCircleWidth/2, so the ring sits between the fill
        // radius and the view's edge.
        bitmapCanvas.drawCircle(center, center, center - mCircleWidth / 2, mBackgroundPaint);
        canvas.drawBitmap(bitmap, 0, 0, mBackgroundPaint);
        canvas.drawBitmap(highlightBitmap, 0, 0, new Paint());



    }

    /**
     * This call does not invalidate the view. The new level shows on the loop's next redraw.
     */
    public void setPercent(float percent) {
        mPercent = percent;
    }

    @Override
    protected void onVisibilityChanged(View changedView, int visibility) {
        super.onVisibilityChanged(changedView, visibility);
        // The loop restarts only once the view has been sized; before that, the first onDraw
        // starts it.
        if (visibility == View.VISIBLE && mWidth != 0) {
            loadWave();
        } else {
            mHandler.removeCallbacksAndMessages(null);
        }
    }
}
