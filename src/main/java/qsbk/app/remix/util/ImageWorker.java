package qsbk.app.remix.util;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.AnimationDrawable;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.TransitionDrawable;
import android.os.AsyncTask;
import android.support.v4.util.LruCache;
import android.widget.ImageView;

import java.lang.ref.WeakReference;

/**
 * Loads images off the UI thread and keeps results in a memory cache keyed by
 * String.valueOf(data). Each ImageView only ever shows the result of the task it is currently
 * bound to.
 */
public abstract class ImageWorker {
    private final static String TAG = "ImageWorker";

    private static final int FADE_IN_TIME = 200;
    private static final int MESSAGE_CLEAR = 0;
    private static final int MESSAGE_INIT_DISK_CACHE = 1;
    private static final int MESSAGE_FLUSH = 2;
    private static final int MESSAGE_CLOSE = 3;

    private ImageCache mImageCache;
    private Bitmap mLoadingBitmap;
    private boolean mFadeInBitmap = false;
    private boolean mExitTasksEarly = false;
    protected boolean mPauseWork = false;
    private final Object mPauseWorkLock = new Object();
    protected Resources mResources;

    protected ImageWorker(Context context, int imageCacheSize) {
        mResources = context.getResources();
        ImageCache imageCache = new ImageCache(imageCacheSize);
        addImageCache(imageCache);
    }

    /**
     * Returns true when the caller should start a new task. Returns false when a task for equal
     * data is already bound to the view. A bound task for different data is cancelled first.
     */
    public static boolean cancelPotentialWork(Object data,
                                              ImageView imageView) {
        final BitmapWorkerTask bitmapWorkerTask = getBitmapWorkerTask(imageView);
        if (bitmapWorkerTask != null) {
            final Object bitmapData = bitmapWorkerTask.data;
            // If bitmapData is not yet set or it differs from the new data
            if (bitmapData == null || !bitmapData.equals(data)) {
                bitmapWorkerTask.cancel(true);
            } else {
                // The same work is already in progress
                return false;
            }
        }
        // No task associated with the ImageView, or an existing task was
        // cancelled
        return true;
    }

    public static void cancelWork(ImageView imageView) {
        final BitmapWorkerTask bitmapWorkerTask = getBitmapWorkerTask(imageView);
        if (bitmapWorkerTask != null) {
            bitmapWorkerTask.cancel(true);
        }
    }

    /**
     * Yields a task only while the view's drawable is still an AsyncDrawable placeholder. Yields
     * null for a null view, any other drawable, or a task already garbage collected.
     */
    private static BitmapWorkerTask getBitmapWorkerTask(ImageView imageView) {
        if (imageView != null) {
            final Drawable drawable = imageView.getDrawable();
            if (drawable instanceof AsyncDrawable) {
                final AsyncDrawable asyncDrawable = (AsyncDrawable) drawable;
                return asyncDrawable.getBitmapWorkerTask();
            }
        }

        return null;
    }

    public void addImageCache(ImageCache imageCache) {
        mImageCache = imageCache;
    }

    public ImageCache getImageCache() {
        return mImageCache;
    }

    /**
     * Null data is ignored. Data objects whose String.valueOf forms match share one cache entry.
     */
    public void loadImage(Object data, ImageView imageView) {
        if (data == null) {
            return;
        }

        AnimationDrawable value = null;
        if (mImageCache != null) {
            value = mImageCache.getBitmapFromMemCache(String.valueOf(data));
        }

        if (value != null) {
            // Bitmap found in memory cache
            imageView.setImageDrawable(value);
        } else if (cancelPotentialWork(data, imageView)) {
            // The placeholder must be set before the task runs, because getAttachedImageView and
            // cancelPotentialWork find the task only through the view's drawable.
            final BitmapWorkerTask task = new BitmapWorkerTask(imageView);
            final AsyncDrawable asyncDrawable = new AsyncDrawable(mResources, mLoadingBitmap, task);
            imageView.setImageDrawable(asyncDrawable);

            // The serial executor runs one load at a time, in the order requested.
            task.executeOnExecutor(AsyncTask.SERIAL_EXECUTOR, data);
        }
    }

    protected abstract AnimationDrawable processBitmap(Object data);

    /**
     * This also clears the pause flag.
     */
    public void setExitTasksEarly(boolean exitTasksEarly) {
        mExitTasksEarly = exitTasksEarly;
        setPauseWork(false);
    }

    public void setImageFadeIn(boolean fadeIn) {
        mFadeInBitmap = fadeIn;
    }

    /**
     * With fade-in, the drawable fades in from transparent over FADE_IN_TIME (200 ms), and the
     * loading bitmap is set as the view's background. The animation is started in both branches.
     */
    private void setImageDrawable(ImageView imageView, AnimationDrawable drawable) {
        if (mFadeInBitmap) {
            final TransitionDrawable td = new TransitionDrawable(new Drawable[]{
                    new ColorDrawable(mResources.getColor(android.R.color.transparent)),
                    drawable
            });
            imageView.setBackgroundDrawable(new BitmapDrawable(mResources, mLoadingBitmap));
            imageView.setImageDrawable(td);
            td.startTransition(FADE_IN_TIME);
        } else {
            imageView.setImageDrawable(drawable);
        }
        drawable.start();
    }

    public void setLoadingImage(Bitmap bitmap) {
        mLoadingBitmap = bitmap;
    }

    public void setLoadingImage(int resId) {
        mLoadingBitmap = BitmapFactory.decodeResource(mResources, resId);
    }

    private void setPauseWork(boolean pauseWork) {
        mPauseWork = pauseWork;
    }

    /**
     * Holds the ImageView weakly so a pending load does not keep a discarded view alive.
     */
    private class BitmapWorkerTask extends AsyncTask<Object, Void, AnimationDrawable> {
        private final WeakReference<ImageView> imageViewReference;
        private Object data;

        public BitmapWorkerTask(ImageView imageView) {
            imageViewReference = new WeakReference<>(imageView);
        }

        /**
         * Background processing.
         */
        @Override
        protected AnimationDrawable doInBackground(Object... params) {
            // Stored for cancelPotentialWork. Until this runs, data is null, so any new request
            // for the same view cancels this task.
            data = params[0];
            final String dataString = String.valueOf(data);
            AnimationDrawable bitmap = null;

            // Wait here if work is paused and the task is not cancelled
            synchronized (mPauseWorkLock) {
                // The condition is rechecked after every wake-up. Interrupts are swallowed and
                // only lead to that recheck.
                while (mPauseWork && !isCancelled()) {
                    try {
                        mPauseWorkLock.wait();
                    } catch (InterruptedException e) {
                    }
                }
            }

            // If this task has not been cancelled by another thread and the ImageView that was
            // originally bound to this task is still bound back to this task and our "exit early"
            // flag is not set, create a new bitmap.
            if (bitmap == null && !isCancelled() && getAttachedImageView() != null && !mExitTasksEarly) {
                bitmap = processBitmap(params[0]);
            }

            // If the bitmap was processed and the image cache is available, then add the processed
            // bitmap to the cache for future use. Note we don't check if the task was cancelled
            // here, if it was, and the thread is still running, we may as well add the processed
            // bitmap to our cache as it might be used again in the future
            if (bitmap != null && mImageCache != null) {
                mImageCache.addBitmapToCache(dataString, bitmap);
            }

            return bitmap;
        }

        /**
         * Once the image is processed, associates it to the imageView
         */
        @Override
        protected void onPostExecute(AnimationDrawable bitmap) {
            // if cancel was called on this task or the "exit early" flag is set then we're done
            if (isCancelled() || mExitTasksEarly) {
                bitmap = null;
            }

            // This is null if the view has since been bound to another request or collected, which
            // keeps a stale image off a recycled view.
            final ImageView imageView = getAttachedImageView();
            if (bitmap != null && imageView != null) {
                setImageDrawable(imageView, bitmap);
            }
        }

        @Override
        protected void onCancelled(AnimationDrawable bitmap) {
            super.onCancelled(bitmap);
            synchronized (mPauseWorkLock) {
                mPauseWorkLock.notifyAll();
            }
        }

        /**
         * Returns the ImageView associated with this task as long as the ImageView's task still
         * points to this task as well. Returns null otherwise.
         */
        private ImageView getAttachedImageView() {
            // A collected view gives null here, so getBitmapWorkerTask also returns null and the
            // identity check fails.
            final ImageView imageView = imageViewReference.get();
            final BitmapWorkerTask bitmapWorkerTask = getBitmapWorkerTask(imageView);

            if (this == bitmapWorkerTask) {
                return imageView;
            }

            return null;
        }
    }

    /**
     * A custom Drawable that will be attached to the imageView while the work is in progress.
     * Contains a reference to the actual worker task, so that it can be stopped if a new binding is
     * required, and makes sure that only the last started worker task can bind its result.
     */
    private static class AsyncDrawable extends BitmapDrawable {
        /**
         * Held weakly so the placeholder drawable does not keep a finished or cancelled task
         * alive.
         */
        private final WeakReference<BitmapWorkerTask> bitmapWorkerTaskReference;

        public AsyncDrawable(Resources res, Bitmap bitmap, BitmapWorkerTask bitmapWorkerTask) {
            super(res, bitmap);
            bitmapWorkerTaskReference = new WeakReference<>(bitmapWorkerTask);
        }

        public BitmapWorkerTask getBitmapWorkerTask() {
            return bitmapWorkerTaskReference.get();
        }
    }

    /**
     * LruCache uses its default per-entry size of 1 here, so cacheSize is the maximum number of
     * cached drawables, not bytes.
     */
    public class ImageCache {

        private LruCache<String, AnimationDrawable> mBitmapCache;

        public ImageCache(int cacheSize) {
            mBitmapCache = new LruCache<>(cacheSize);
        }

        public void addBitmapToCache(String data, AnimationDrawable bitmap) {
            mBitmapCache.put(data, bitmap);
        }

        public AnimationDrawable getBitmapFromMemCache(String data) {
            return mBitmapCache.get(data);
        }

        public void clearCache() {
            mBitmapCache.evictAll();
        }
    }
}
