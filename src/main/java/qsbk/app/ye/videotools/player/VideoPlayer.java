/*
 * Copies a video from an http(s) url or a local file into a cache file on a worker thread and
 * reports back through its listeners. Progress and errors pass through postInfo and postError,
 * which run on the handler's looper and drop everything once release has set mReleased; the worker
 * itself checks that flag between reads. Bytes go to a .part file that is renamed onto the target
 * when the source stream ends, so a partial copy never sits at the target path.
 */
package qsbk.app.ye.videotools.player;

import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

import qsbk.app.core.utils.Logger;

/**
 * Stands in for the video library's native player, which is not in this build. It has no renderer:
 * it does the part the app's Java code relies on, caching. setDataSource(url, cachePath) opens the
 * source and caches it into cachePath on a worker thread, reporting the cached share through
 * OnInfoListener (what {@link #MEDIA_INFO_CACHE_PROGRESS}, extra = percent, 100 when complete) and a
 * failure through OnErrorListener. Like MediaPlayer, it calls its listeners on the looper of the
 * thread that created it.
 */
public class VideoPlayer {
    private static final String TAG = VideoPlayer.class.getSimpleName();

    public static final int MEDIA_INFO_CACHE_PROGRESS = 1;
    /**
     * MEDIA_ERROR_UNKNOWN is the what and MEDIA_ERROR_IO the extra of a failed copy; an empty url
     * or cache path posts the same what with extra 0.
     */
    public static final int MEDIA_ERROR_UNKNOWN = 1;
    public static final int MEDIA_ERROR_IO = -1004;

    private final Handler mHandler;
    private OnErrorListener mOnErrorListener;
    private OnInfoListener mOnInfoListener;
    private volatile boolean mReleased;

    public interface OnErrorListener {
        void onError(VideoPlayer player, int what, int extra);
    }

    public interface OnInfoListener {
        void onInfo(VideoPlayer player, int what, int extra);
    }

    private VideoPlayer() {
        // Looper.myLooper is null on a thread without a looper; such callers get their callbacks
        // on the main thread instead.
        Looper looper = Looper.myLooper();
        mHandler = new Handler(looper != null ? looper : Looper.getMainLooper());
    }

    /**
     * The native player returns null when its library can not be loaded; this one always loads.
     */
    public static VideoPlayer create() {
        return new VideoPlayer();
    }

    public void setOnErrorListener(OnErrorListener listener) {
        mOnErrorListener = listener;
    }

    public void setOnInfoListener(OnInfoListener listener) {
        mOnInfoListener = listener;
    }

    public void setDataSource(final String url, final String cachePath) {
        if (TextUtils.isEmpty(url) || TextUtils.isEmpty(cachePath)) {
            // Posted rather than called directly, so the error reaches the listener after
            // setDataSource returns, on the handler's looper, as a failed copy does.
            postError(MEDIA_ERROR_UNKNOWN, 0);
            return;
        }
        Thread thread = new Thread(new Runnable() {
            @Override
            public void run() {
                cache(url, new File(cachePath));
            }
        }, "VideoPlayer-cache");
        thread.setDaemon(true);
        thread.start();
    }

    /**
     * Stops caching; a partly cached file is dropped.
     */
    public void release() {
        mReleased = true;
        // Queued progress and error posts are dropped; anything the worker posts later is filtered
        // by the mReleased check inside each runnable.
        mHandler.removeCallbacksAndMessages(null);
    }

    private void cache(String url, File target) {
        // A non-empty cache file from an earlier run is reported as done with no copy made.
        if (target.isFile() && target.length() > 0) {
            postInfo(MEDIA_INFO_CACHE_PROGRESS, 100);
            return;
        }
        File part = new File(target.getPath() + ".part");
        HttpURLConnection conn = null;
        try {
            File dir = target.getParentFile();
            if (dir != null && !dir.exists() && !dir.mkdirs()) {
                throw new IOException("can not create " + dir);
            }
            InputStream in;
            long total;
            if (url.startsWith("http://") || url.startsWith("https://")) {
                conn = (HttpURLConnection) new URL(url).openConnection();
                conn.setConnectTimeout(15000);
                conn.setReadTimeout(30000);
                if (conn.getResponseCode() != HttpURLConnection.HTTP_OK) {
                    throw new IOException("http " + conn.getResponseCode());
                }
                // getContentLength is -1 when the server sends no length; total is then not above
                // 0 and no percent is posted until the final 100.
                total = conn.getContentLength();
                in = conn.getInputStream();
            } else {
                File source = new File(url.startsWith("file://") ? url.substring("file://".length()) : url);
                total = source.length();
                in = new FileInputStream(source);
            }
            OutputStream out = new FileOutputStream(part);
            try {
                byte[] buffer = new byte[8192];
                long done = 0;
                int lastPercent = 0;
                int n;
                while ((n = in.read(buffer)) != -1) {
                    // Checked once per buffer, so release stops the copy at the next chunk and the
                    // catch below deletes the partial file without posting an error.
                    if (mReleased) {
                        throw new IOException("released");
                    }
                    out.write(buffer, 0, n);
                    done += n;
                    if (total > 0) {
                        // done is a long, so done * 100 cannot overflow on big files; the cap of
                        // 99 keeps 100 for after the rename. E.g. total 1,000,000: after 8192
                        // bytes the share is 0, after 16384 it is 1.
                        int percent = (int) Math.min(99, done * 100 / total);
                        // Only a rise is posted, so at most 99 progress messages go out however
                        // small the buffer reads are.
                        if (percent > lastPercent) {
                            lastPercent = percent;
                            postInfo(MEDIA_INFO_CACHE_PROGRESS, percent);
                        }
                    }
                }
            } finally {
                out.close();
                in.close();
            }
            if (!part.renameTo(target)) {
                throw new IOException("can not write " + target);
            }
            postInfo(MEDIA_INFO_CACHE_PROGRESS, 100);
        } catch (IOException e) {
            Logger.e(TAG, "cache " + url + " failed: " + e);
            part.delete();
            if (!mReleased) {
                postError(MEDIA_ERROR_UNKNOWN, MEDIA_ERROR_IO);
            }
        } finally {
            if (conn != null) {
                conn.disconnect();
            }
        }
    }

    private void postInfo(final int what, final int extra) {
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                if (!mReleased && mOnInfoListener != null) {
                    mOnInfoListener.onInfo(VideoPlayer.this, what, extra);
                }
            }
        });
    }

    private void postError(final int what, final int extra) {
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                if (!mReleased && mOnErrorListener != null) {
                    mOnErrorListener.onError(VideoPlayer.this, what, extra);
                }
            }
        });
    }
}
