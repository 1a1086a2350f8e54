/*
 * Loads bitmaps into ImageViews on AsyncTask threads and caches them in memory. loadImage first
 * tries the cache; on a miss it puts a placeholder AsyncDrawable on the view that weakly points to
 * a new BitmapWorkerTask, and the view-to-task link is read back from that drawable. The task
 * waits while work is paused, calls the subclass's processBitmap, caches any non-null result and,
 * on the UI thread, sets it only if the view still points to that same task. mPauseWork,
 * mExitTasksEarly and the cache are shared between the UI thread and the task threads.
 */
package qsbk.app.remix.util;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.TransitionDrawable;
import android.os.AsyncTask;
import android.support.v4.util.LruCache;
import android.widget.ImageView;

import java.lang.ref.WeakReference;

/**
 * The Bitmap twin of ImageWorker: loads bitmaps off the UI thread through processBitmap and keeps
 * them in a memory cache keyed by String.valueOf(data), at most imageCacheSize of them. Each
 * ImageView only ever shows the result of the task it is currently bound to.
 */
public abstract class BitmapImageWorker {
    /**
     * Fade length in milliseconds, as TransitionDrawable.startTransition expects.
     */
    private static final int FADE_IN_TIME = 200;

    private ImageCache mImageCache;
    private Bitmap mLoadingBitmap;
    private boolean mFadeInBitmap = false;
    /**
     * Read on the task thread before processing and on the UI thread before showing; when true,
     * processBitmap is skipped and results are dropped.
     */
    private boolean mExitTasksEarly = false;
    /**
     * Written only under mPauseWorkLock, which is also the monitor tasks wait on while this is
     * true.
     */
    protected boolean mPauseWork = false;
    private final Object mPauseWorkLock = new Object();
    protected Resources mResources;

    protected BitmapImageWorker(Context context, int imageCacheSize) {
        mResources = context.getResources();
        // LruCache rejects a max size of zero or less, so a size of 0 becomes a one-entry cache.
        mImageCache = new ImageCache(Math.max(1, imageCacheSize));
    }

    /**
     * True when a new task should start: no task is bound to the view, or the bound one was for
     * other data and has been cancelled.
     */
    public static boolean cancelPotentialWork(Object data, ImageView imageView) {
        final BitmapWorkerTask bitmapWorkerTask = getBitmapWorkerTask(imageView);
        if (bitmapWorkerTask != null) {
            final Object bitmapData = bitmapWorkerTask.data;
            // data is set only when doInBackground starts, so a task still queued on the serial
            // executor has null data and is cancelled and replaced even when it was for the same
            // data.
            if (bitmapData == null || !bitmapData.equals(data)) {
                bitmapWorkerTask.cancel(true);
            } else {
                return false;
            }
        }
        return true;
    }

    public static void cancelWork(ImageView imageView) {
        final BitmapWorkerTask bitmapWorkerTask = getBitmapWorkerTask(imageView);
        if (bitmapWorkerTask != null) {
            bitmapWorkerTask.cancel(true);
        }
    }

    /**
     * The task is reachable only through the view's current drawable; once a result replaces the
     * AsyncDrawable, the view has no bound task.
     */
    private static BitmapWorkerTask getBitmapWorkerTask(ImageView imageView) {
        if (imageView != null) {
            final Drawable drawable = imageView.getDrawable();
            if (drawable instanceof AsyncDrawable) {
                return ((AsyncDrawable) drawable).getBitmapWorkerTask();
            }
        }
        return null;
    }

    public ImageCache getImageCache() {
        return mImageCache;
    }

    public void clearCache() {
        if (mImageCache != null) {
            mImageCache.clearCache();
        }
    }

    /**
     * Null data is ignored. A cached bitmap is shown at once; otherwise the loading image shows
     * until processBitmap's result arrives. A null result leaves the loading image.
     */
    public void loadImage(Object data, ImageView imageView) {
        if (data == null || imageView == null) {
            return;
        }

        // The key is the string form of data, so two data objects whose toString values match
        // share one entry.
        Bitmap value = mImageCache != null ? mImageCache.getBitmapFromMemCache(String.valueOf(data)) : null;
        if (value != null) {
            imageView.setImageBitmap(value);
        } else if (cancelPotentialWork(data, imageView)) {
            final BitmapWorkerTask task = new BitmapWorkerTask(imageView);
            // The placeholder doubles as the link from view to task that getAttachedImageView
            // checks later.
            final AsyncDrawable asyncDrawable = new AsyncDrawable(mResources, mLoadingBitmap, task);
            imageView.setImageDrawable(asyncDrawable);
            // The serial executor runs one task at a time in submission order, so a task blocked
            // on pause holds back every task queued after it.
            task.executeOnExecutor(AsyncTask.SERIAL_EXECUTOR, data);
        }
    }

    protected abstract Bitmap processBitmap(Object data);

    public void setExitTasksEarly(boolean exitTasksEarly) {
        mExitTasksEarly = exitTasksEarly;
        // Unpausing wakes tasks stuck in the wait loop so they can see the exit flag and finish
        // instead of staying blocked.
        setPauseWork(false);
    }

    public void setImageFadeIn(boolean fadeIn) {
        mFadeInBitmap = fadeIn;
    }

    public void setLoadingImage(Bitmap bitmap) {
        mLoadingBitmap = bitmap;
    }

    public void setLoadingImage(int resId) {
        mLoadingBitmap = BitmapFactory.decodeResource(mResources, resId);
    }

    /**
     * While paused, tasks wait before processing; resuming wakes them.
     */
    public void setPauseWork(boolean pauseWork) {
        synchronized (mPauseWorkLock) {
            mPauseWork = pauseWork;
            if (!mPauseWork) {
                // Wakes every waiting task; each re-checks mPauseWork in its loop, so a later
                // pause sends them back to waiting.
                mPauseWorkLock.notifyAll();
            }
        }
    }

    private void setImageBitmap(ImageView imageView, Bitmap bitmap) {
        if (mFadeInBitmap) {
            // Cross-fades from a transparent layer to the bitmap over FADE_IN_TIME.
            final TransitionDrawable td = new TransitionDrawable(new Drawable[]{
                    new ColorDrawable(mResources.getColor(android.R.color.transparent)),
                    new BitmapDrawable(mResources, bitmap)
            });
            imageView.setImageDrawable(td);
            td.startTransition(FADE_IN_TIME);
        } else {
            imageView.setImageBitmap(bitmap);
        }
    }

    private class BitmapWorkerTask extends AsyncTask<Object, Void, Bitmap> {
        private final WeakReference<ImageView> imageViewReference;
        private Object data;

        BitmapWorkerTask(ImageView imageView) {
            imageViewReference = new WeakReference<>(imageView);
        }

        @Override
        protected Bitmap doInBackground(Object... params) {
            data = params[0];
            final String dataString = String.valueOf(data);
            Bitmap bitmap = null;

            synchronized (mPauseWorkLock) {
                // cancel(true) interrupts this thread, which ends the wait with
                // InterruptedException; the loop then sees isCancelled and stops waiting.
                while (mPauseWork && !isCancelled()) {
                    try {
                        mPauseWorkLock.wait();
                    } catch (InterruptedException e) {
                    }
                }
            }

            // Skips work when the task was cancelled, the view is gone or bound to another task,
            // or tasks are exiting early.
            if (!isCancelled() && getAttachedImageView() != null && !mExitTasksEarly) {
                bitmap = processBitmap(params[0]);
            }

            // A bitmap finished just before cancellation is still cached, so a later request for
            // the same data hits the cache.
            if (bitmap != null && mImageCache != null) {
                mImageCache.addBitmapToCache(dataString, bitmap);
            }
            return bitmap;
        }

        @Override
        protected void onPostExecute(Bitmap bitmap) {
            // Drops the result when tasks are exiting early, even though the bitmap was already
            // cached.
            if (isCancelled() || mExitTasksEarly) {
                bitmap = null;
            }
            final ImageView imageView = getAttachedImageView();
            if (bitmap != null && imageView != null) {
                setImageBitmap(imageView, bitmap);
            }
        }

        @Override
        protected void onCancelled(Bitmap bitmap) {
            super.onCancelled(bitmap);
            // Wakes other tasks waiting on the pause lock so they re-check their own state.
            synchronized (mPauseWorkLock) {
                mPauseWorkLock.notifyAll();
            }
        }

        /**
         * Returns the view only if its drawable still links back to this task; for a view rebound
         * to other data this gives null, so a stale result is not shown there.
         */
        private ImageView getAttachedImageView() {
            final ImageView imageView = imageViewReference.get();
            if (this == getBitmapWorkerTask(imageView)) {
                return imageView;
            }
            return null;
        }
    }

    private static class AsyncDrawable extends BitmapDrawable {
        /**
         * Held weakly, so the placeholder does not keep a finished task reachable.
         */
        private final WeakReference<BitmapWorkerTask> bitmapWorkerTaskReference;

        AsyncDrawable(Resources res, Bitmap bitmap, BitmapWorkerTask bitmapWorkerTask) {
            super(res, bitmap);
            bitmapWorkerTaskReference = new WeakReference<>(bitmapWorkerTask);
        }

        BitmapWorkerTask getBitmapWorkerTask() {
            return bitmapWorkerTaskReference.get();
        }
    }

    /**
     * Counts entries, not bytes: cacheSize is the most bitmaps kept.
     */
    public class ImageCache {
        private final LruCache<String, Bitmap> mBitmapCache;

        public ImageCache(int cacheSize) {
            mBitmapCache = new LruCache<>(cacheSize);
        }

        public void addBitmapToCache(String data, Bitmap bitmap) {
            mBitmapCache.put(data, bitmap);
        }

        public Bitmap getBitmapFromMemCache(String data) {
            return mBitmapCache.get(data);
        }

        public void clearCache() {
            mBitmapCache.evictAll();
        }
    }
}
