/*
 * Draws a loading bar by repeating one bitmap tile across the view and scrolling it left. show
 * makes the view visible and posts the first redraw. From then on, each onDraw shifts the shared
 * offset and schedules the next frame mSpeed milliseconds later, until stop clears isStarted.
 * releaseResource frees the bitmap, after which drawing is skipped.
 */
package qsbk.app.live.widget;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.widget.ImageView;

import qsbk.app.core.utils.DisplayUtils;
import qsbk.app.live.R;

public class LoadingBar extends ImageView {

    private Bitmap mBitmap;
    /**
     * Left edge of the first tile in pixels; it only decreases while running and is wrapped back
     * in onDraw.
     */
    private float mOffset;
    private int mSpeed = 25;
    private float mEveryStepMoved;
    private Rect clipBounds = new Rect();

    private boolean isStarted;

    public LoadingBar(Context context) {
        super(context);
        init();
    }

    public LoadingBar(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    private void init() {
        // With mSpeed 25 the divisor is 1000/25/10 = 4, so each 25 ms frame moves dp2Px(20)/40 px,
        // which is 20 dp per second.
        mEveryStepMoved = ((float) DisplayUtils.dp2Px(20) / (1000 / mSpeed / 10)) / 10;

        try {
            mBitmap = BitmapFactory.decodeResource(getResources(), R.drawable.live_connecting);
        } catch (OutOfMemoryError e) {
            e.printStackTrace();
            System.gc();
        }
    }

    public void hide() {
        stop();
        setVisibility(GONE);
    }

    @Override
    public void onDraw(Canvas canvas) {
        super.onDraw(canvas);

        if (canvas == null || mBitmap == null || mBitmap.isRecycled()) {
            return;
        }

        canvas.getClipBounds(clipBounds);
        // Wraps the offset so the first tile overlaps the left edge, e.g. width 100 and offset
        // -230 becomes -30, giving tiles at -30, 70, 170 until past the clip width.
        while (mOffset <= -mBitmap.getWidth()) {
            mOffset += mBitmap.getWidth();
        }

        float perLeft = mOffset;
        float right;
        while (perLeft < clipBounds.width()) {
            right = perLeft + mBitmap.getWidth();
            canvas.drawBitmap(mBitmap, perLeft, 0, null);
            perLeft = right;
        }

        if (isStarted) {
            mOffset -= mEveryStepMoved;
            // Each frame schedules the next one; stop ends the chain, and its single invalidate
            // redraws without moving.
            this.postInvalidateDelayed(mSpeed);
        }
    }

    public void releaseResource() {
        hide();

        if (mBitmap != null) {
            // Nulling the field makes onDraw return early instead of using a recycled bitmap.
            mBitmap.recycle();
            mBitmap = null;
        }
    }

    /**
     * @param speed DP
     */
    public void setSpeed(int speed) {
        mEveryStepMoved = ((float) DisplayUtils.dp2Px(speed) / (1000 / mSpeed / 10)) / 10;

        if (isStarted) {
            invalidate();
        }
    }

    public void show(int delay) {
        setVisibility(VISIBLE);

        if (!isStarted) {
            isStarted = true;
            // Waits at least one frame interval, and a repeated call while running posts nothing,
            // so frame chains are not doubled.
            this.postInvalidateDelayed(delay > mSpeed ? delay : mSpeed);
        }
    }

    public void stop() {
        if (isStarted) {
            isStarted = false;
            invalidate();
        }
    }
}
