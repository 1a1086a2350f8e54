/*
 * Joins the added source files byte for byte, in the order they were added, into one target file
 * on a daemon worker thread, and reports progress, completion and errors to listeners through a
 * Handler. Callers add sources, set the target and listeners, call prepare() and then start().
 * stop() may come from any thread, and the worker sees it through a volatile flag. The worker
 * writes a ".part" file next to the target and renames it only once every source has been copied.
 */
package qsbk.app.ye.videotools.utils;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;

import qsbk.app.core.utils.Logger;

/**
 * Stands in for the video library's native editor, which is not in this build. Without an encoder it
 * does not re-encode: start() copies the data sources one after the other into the target path on a
 * worker thread, and the watermark given to addWaterMark is kept but not drawn into the frames.
 * Progress is reported in kilobytes written out of the sources' total. Like MediaPlayer, it calls its
 * listeners on the looper of the thread that created it.
 */
public class VideoEditer {
    private static final String TAG = VideoEditer.class.getSimpleName();

    /**
     * Sent as the what argument of every error. extra is MEDIA_ERROR_NO_SOURCE when start() runs
     * unprepared, and MEDIA_ERROR_IO when the copy fails.
     */
    public static final int MEDIA_ERROR_UNKNOWN = 1;
    public static final int MEDIA_ERROR_IO = -1004;
    public static final int MEDIA_ERROR_NO_SOURCE = -1010;

    /**
     * Bound to the creating thread's looper, or to the main looper when that thread has none, so
     * no callback runs on the worker.
     */
    private final Handler mHandler;
    /**
     * Copy order is add order, and a path added twice is copied twice.
     */
    private final List<String> mSources = new ArrayList<>();
    private String mTargetPath;
    private WaterMark mWaterMark;
    /**
     * Set only by prepare(). Adding a source or target later does not clear it, so prepare()
     * should be the last setup call before start().
     */
    private boolean mPrepared;
    /**
     * Written by the caller's thread and read by the worker before each write.
     */
    private volatile boolean mStopped;
    private OnCompletionListener mOnCompletionListener;
    private OnErrorListener mOnErrorListener;
    private OnProgressListener mOnProgressListener;

    public interface OnCompletionListener {
        void onCompletion(VideoEditer editer);
    }

    public interface OnErrorListener {
        void onError(VideoEditer editer, int what, int extra);
    }

    public interface OnProgressListener {
        void onProgress(VideoEditer editer, int current, int duration);
    }

    /** The id to print at (x, y) px from the top left corner. */
    private static class WaterMark {
        final int x;
        final int y;
        final long id;

        WaterMark(int x, int y, long id) {
            this.x = x;
            this.y = y;
            this.id = id;
        }
    }

    private VideoEditer() {
        Looper looper = Looper.myLooper();
        mHandler = new Handler(looper != null ? looper : Looper.getMainLooper());
    }

    public static VideoEditer create() {
        return new VideoEditer();
    }

    public void setOnCompletionListener(OnCompletionListener listener) {
        mOnCompletionListener = listener;
    }

    public void setOnErrorListener(OnErrorListener listener) {
        mOnErrorListener = listener;
    }

    public void setOnProgressListener(OnProgressListener listener) {
        mOnProgressListener = listener;
    }

    public void addDataSource(String path) {
        mSources.add(path);
    }

    /**
     * The context is not used, and a second call replaces the first watermark.
     */
    public void addWaterMark(Context context, int x, int y, long id) {
        mWaterMark = new WaterMark(x, y, id);
    }

    public void setTargetPath(String path) {
        mTargetPath = path;
    }

    /**
     * Checks that every source exists and a target is set; start() reports an error otherwise.
     */
    public void prepare() {
        // False when there is no source or no target. The loop below can only lower it: with two
        // sources where the second is not a regular file, the result is false.
        mPrepared = !mSources.isEmpty() && !TextUtils.isEmpty(mTargetPath);
        for (String source : mSources) {
            if (TextUtils.isEmpty(source) || !new File(source).isFile()) {
                mPrepared = false;
            }
        }
    }

    public void start() {
        // The error is posted, not thrown, so start() returns normally and the error listener
        // hears it later.
        if (!mPrepared) {
            postError(MEDIA_ERROR_UNKNOWN, MEDIA_ERROR_NO_SOURCE);
            return;
        }
        mStopped = false;
        Thread thread = new Thread(new Runnable() {
            @Override
            public void run() {
                write();
            }
        }, "VideoEditer");
        // A daemon worker does not keep the JVM alive while it is still copying.
        thread.setDaemon(true);
        thread.start();
    }

    /**
     * Stops a running edit; its partial target is removed.
     */
    public void stop() {
        mStopped = true;
    }

    private void write() {
        if (mWaterMark != null) {
            Logger.d(TAG, "watermark " + mWaterMark.id + " at " + mWaterMark.x + "," + mWaterMark.y + " is not drawn without the encoder");
        }
        // Sizes are read once, before copying, and serve as the base for both the percentage and
        // the kilobyte total that are reported.
        long total = 0;
        for (String source : mSources) {
            total += new File(source).length();
        }
        File target = new File(mTargetPath);
        // Writing to a side file keeps a half-written copy off the target path until the rename
        // below.
        File part = new File(mTargetPath + ".part");
        try {
            File dir = target.getParentFile();
            if (dir != null && !dir.exists() && !dir.mkdirs()) {
                throw new IOException("can not create " + dir);
            }
            OutputStream out = new FileOutputStream(part);
            try {
                byte[] buffer = new byte[8192];
                long done = 0;
                int lastPercent = -1;
                for (String source : mSources) {
                    InputStream in = new FileInputStream(source);
                    try {
                        int n;
                        while ((n = in.read(buffer)) != -1) {
                            // Checked once per 8 KB chunk, so a stop takes effect at the next
                            // read. The catch block then deletes the part file.
                            if (mStopped) {
                                throw new IOException("stopped");
                            }
                            out.write(buffer, 0, n);
                            done += n;
                            // Progress is posted only when the whole percentage rises, at most 101
                            // times. For a 10 MB total, the first 8 KB chunk posts (8, 10240), and
                            // the next post waits until done reaches 104858 bytes. Math.max avoids
                            // division by zero when every source is empty.
                            int percent = (int) (done * 100 / Math.max(1, total));
                            if (percent > lastPercent) {
                                lastPercent = percent;
                                postProgress((int) (done / 1024), (int) Math.max(1, total / 1024));
                            }
                        }
                    } finally {
                        in.close();
                    }
                }
            } finally {
                out.close();
            }
            // A failed rename is handled like any other I/O failure.
            if (!part.renameTo(target)) {
                throw new IOException("can not write " + target);
            }
            mHandler.post(new Runnable() {
                @Override
                public void run() {
                    if (mOnCompletionListener != null) {
                        mOnCompletionListener.onCompletion(VideoEditer.this);
                    }
                }
            });
        } catch (IOException e) {
            Logger.e(TAG, "edit into " + mTargetPath + " failed: " + e);
            part.delete();
            // A stop also ends up here. The flag keeps it from being reported as an error, so a
            // stop caught mid-copy calls no listener.
            if (!mStopped) {
                postError(MEDIA_ERROR_UNKNOWN, MEDIA_ERROR_IO);
            }
        }
    }

    private void postProgress(final int current, final int duration) {
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                if (mOnProgressListener != null) {
                    mOnProgressListener.onProgress(VideoEditer.this, current, duration);
                }
            }
        });
    }

    private void postError(final int what, final int extra) {
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                if (mOnErrorListener != null) {
                    mOnErrorListener.onError(VideoEditer.this, what, extra);
                }
            }
        });
    }
}
