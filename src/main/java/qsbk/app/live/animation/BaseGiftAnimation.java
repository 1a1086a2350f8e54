package qsbk.app.live.animation;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.util.SparseArray;
import android.view.View;

import java.lang.ref.SoftReference;

import qsbk.app.core.utils.Logger;
import qsbk.app.live.model.GiftInfo;
import qsbk.app.live.widget.LargeGiftLayout;

/**
 * One large gift animation, played by a LargeGiftLayout over its whole area (mWidth x mHeight px).
 * The layout attaches it once, places the sender's info (setUserInfoPosition) and then loads the
 * animation; the animation adds its views to the layout and calls postNextAnim when it is done,
 * which lets the layout play the next queued gift.
 */
public abstract class BaseGiftAnimation {
    private static final String TAG = BaseGiftAnimation.class.getSimpleName();

    protected Context context;
    protected LargeGiftLayout parent;
    protected int mWidth;
    protected int mHeight;
    /** When the gift being played was started, in ms. */
    protected long mTimeStamp;

    /** Decoded pictures by drawable id; the system may take them back when memory runs low. */
    private final SparseArray<SoftReference<Bitmap>> mBitmaps = new SparseArray<>();

    /**
     * The gift id whose gifts this animation plays.
     */
    public abstract long getGiftId();

    public void attach(Context context, LargeGiftLayout parent) {
        this.context = context;
        this.parent = parent;
        mWidth = parent.getAnimWidth();
        mHeight = parent.getAnimHeight();
    }

    /**
     * Plays one gift: the user info is placed first, then the animation starts.
     */
    public void loadAnim(GiftInfo info) {
        mTimeStamp = System.currentTimeMillis();
        setUserInfoPosition(parent.mUserInfoLayout);
        onLoadAnim(info);
    }

    protected abstract void onLoadAnim(GiftInfo info);

    protected abstract void setUserInfoPosition(View userInfoLayout);

    /**
     * Drawn under the animation's views while it plays.
     */
    public void onDraw(Canvas canvas) {
    }

    /**
     * Stops the animation's loops; the layout removes its views and pending posts.
     */
    public void releaseResource() {
    }

    /**
     * The picture of a drawable, or null when it can't be decoded.
     */
    protected Bitmap getGiftBitmap(int drawableResId) {
        SoftReference<Bitmap> ref = mBitmaps.get(drawableResId);
        Bitmap bitmap = ref != null ? ref.get() : null;
        if (bitmap != null && !bitmap.isRecycled()) {
            return bitmap;
        }
        try {
            bitmap = BitmapFactory.decodeResource(context.getResources(), drawableResId);
        } catch (RuntimeException | OutOfMemoryError e) {
            Logger.e(TAG, "can not decode gift picture " + drawableResId, e);
            bitmap = null;
        }
        if (bitmap != null) {
            mBitmaps.put(drawableResId, new SoftReference<>(bitmap));
        }
        return bitmap;
    }

    /**
     * When a picture is missing the gift is skipped: true is returned and the next gift plays.
     */
    protected boolean termAnimIfBitmapInvalid(GiftInfo info, Bitmap... bitmaps) {
        for (Bitmap bitmap : bitmaps) {
            if (bitmap == null || bitmap.isRecycled()) {
                Logger.e(TAG, "gift " + getGiftId() + " skipped, a picture is missing");
                parent.mUserInfoLayout.setVisibility(View.INVISIBLE);
                postNextAnim();
                return true;
            }
        }
        return false;
    }

    protected void addView(View view) {
        parent.addView(view);
    }

    protected void removeAnimView(View view) {
        parent.removeView(view);
    }

    protected void postNextAnim() {
        parent.onAnimEnd(this);
    }

    protected void postDelayed(Runnable runnable, long delayMillis) {
        parent.mHandler.postDelayed(runnable, delayMillis);
    }

    protected void removeCallbacks(Runnable runnable) {
        if (runnable != null) {
            parent.mHandler.removeCallbacks(runnable);
        }
    }

    protected void invalidate() {
        parent.invalidate();
    }

    /**
     * True while many gifts wait in the queue: costly extras are left out then.
     */
    protected boolean isMessageOverload() {
        return parent.isMessageOverload();
    }
}
