package qsbk.app.ye.videotools.utils;

import android.graphics.Bitmap;
import android.media.MediaMetadataRetriever;

import qsbk.app.core.utils.Logger;

/**
 * Frames of a local video file, scaled to fit the size given at creation.
 */
public class ThumbNail {
    private static final String TAG = ThumbNail.class.getSimpleName();

    private final MediaMetadataRetriever mRetriever;
    private final int mWidth;
    private final int mHeight;
    private final int mOption;

    private ThumbNail(MediaMetadataRetriever retriever, int width, int height, int option) {
        mRetriever = retriever;
        mWidth = width;
        mHeight = height;
        mOption = option;
    }

    /**
     * Opens the file; null when it can not be read as a video. option picks the frame near a time as
     * MediaMetadataRetriever's OPTION_* values do (0: the sync frame at or before it).
     */
    public static ThumbNail create(String path, int width, int height, int option) {
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            retriever.setDataSource(path);
        } catch (RuntimeException e) {
            Logger.e(TAG, "can not open " + path + ": " + e);
            try {
                retriever.release();
            } catch (Exception ignored) {
            }
            return null;
        }
        return new ThumbNail(retriever, width, height, option);
    }

    /**
     * The frame at timeMs, scaled to fit width x height with its aspect kept; null when there is none.
     */
    public Bitmap getFrameAt(long timeMs) {
        Bitmap frame;
        try {
            frame = mRetriever.getFrameAtTime(Math.max(0, timeMs) * 1000, mOption);
        } catch (RuntimeException e) {
            Logger.e(TAG, "no frame at " + timeMs + ": " + e);
            return null;
        }
        if (frame == null || mWidth <= 0 || mHeight <= 0) {
            return frame;
        }
        float scale = Math.min((float) mWidth / frame.getWidth(), (float) mHeight / frame.getHeight());
        if (scale >= 1f) {
            return frame;
        }
        Bitmap scaled = Bitmap.createScaledBitmap(frame, Math.max(1, Math.round(frame.getWidth() * scale)),
                Math.max(1, Math.round(frame.getHeight() * scale)), true);
        if (scaled != frame) {
            frame.recycle();
        }
        return scaled;
    }

    public void release() {
        try {
            mRetriever.release();
        } catch (Exception e) {
            Logger.e(TAG, "release failed: " + e);
        }
    }
}
