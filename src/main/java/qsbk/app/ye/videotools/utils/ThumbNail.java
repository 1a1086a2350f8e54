package qsbk.app.ye.videotools.utils;

import android.graphics.Bitmap;
import android.media.MediaMetadataRetriever;

import java.util.Arrays;

import qsbk.app.core.utils.Logger;
import qsbk.app.ye.videotools.filter.FrameRenderer;

/**
 * Frames of a local video file, or of clips played one after another, scaled to fit the size given
 * at creation and drawn through the filter set on it.
 */
public class ThumbNail {
    private static final String TAG = ThumbNail.class.getSimpleName();

    private final MediaMetadataRetriever mRetriever;
    private final int mWidth;
    private final int mHeight;
    private final int mOption;
    /** Clip videos: one retriever per clip, and the beats pairs [clip index, clip end time in ms]. */
    private final MediaMetadataRetriever[] mClips;
    private final int[] mBeats;
    private FrameRenderer mFilter;

    private ThumbNail(MediaMetadataRetriever retriever, int width, int height, int option) {
        this(retriever, null, null, width, height, option);
    }

    private ThumbNail(MediaMetadataRetriever retriever, MediaMetadataRetriever[] clips, int[] beats, int width, int height, int option) {
        mRetriever = retriever;
        mClips = clips;
        mBeats = beats;
        mWidth = width;
        mHeight = height;
        mOption = option;
    }

    public static ThumbNail create(String path, int width, int height) {
        return create(path, width, height, MediaMetadataRetriever.OPTION_PREVIOUS_SYNC);
    }

    /**
     * A video cut from clips to a song: beats holds pairs of [clip index, end time in ms of that
     * piece], in play order, each piece playing its clip from the start. Null when beats has no
     * whole pair, names a clip not given, or a clip can not be read.
     */
    public static ThumbNail create(String[] paths, int[] beats, int width, int height) {
        if (paths == null || paths.length == 0 || beats == null || beats.length < 2 || beats.length % 2 != 0) {
            return null;
        }
        for (int i = 0; i < beats.length; i += 2) {
            if (beats[i] < 0 || beats[i] >= paths.length) {
                return null;
            }
        }
        MediaMetadataRetriever[] clips = new MediaMetadataRetriever[paths.length];
        for (int i = 0; i < paths.length; i++) {
            clips[i] = open(paths[i]);
            if (clips[i] == null) {
                new ThumbNail(null, Arrays.copyOf(clips, i), beats, width, height, 0).release();
                return null;
            }
        }
        return new ThumbNail(null, clips, beats.clone(), width, height, MediaMetadataRetriever.OPTION_PREVIOUS_SYNC);
    }

    private static MediaMetadataRetriever open(String path) {
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            retriever.setDataSource(path);
            return retriever;
        } catch (RuntimeException e) {
            Logger.e(TAG, "can not open " + path + ": " + e);
            try {
                retriever.release();
            } catch (Exception ignored) {
            }
            return null;
        }
    }

    public void setFilter(FrameRenderer filter) {
        mFilter = filter;
    }

    /**
     * Opens the file; null when it can not be read as a video. option picks the frame near a time as
     * MediaMetadataRetriever's OPTION_* values do (0: the sync frame at or before it).
     */
    public static ThumbNail create(String path, int width, int height, int option) {
        MediaMetadataRetriever retriever = open(path);
        return retriever == null ? null : new ThumbNail(retriever, width, height, option);
    }

    /**
     * The frame at timeMs, scaled to fit width x height with its aspect kept; null when there is none.
     */
    public Bitmap getFrameAt(long timeMs) {
        Bitmap frame;
        try {
            timeMs = Math.max(0, timeMs);
            MediaMetadataRetriever retriever = mRetriever;
            if (mClips != null) {
                // the piece playing at timeMs, and the time into its clip
                int piece = 0;
                long start = 0;
                while (piece < mBeats.length - 2 && timeMs >= mBeats[piece + 1]) {
                    start = mBeats[piece + 1];
                    piece += 2;
                }
                retriever = mClips[mBeats[piece]];
                timeMs = Math.max(0, timeMs - start);
            }
            frame = retriever.getFrameAtTime(timeMs * 1000, mOption);
        } catch (RuntimeException e) {
            Logger.e(TAG, "no frame at " + timeMs + ": " + e);
            return null;
        }
        if (frame != null && mFilter != null) {
            Bitmap filtered = mFilter.render(frame);
            if (filtered != frame) {
                frame.recycle();
            }
            frame = filtered;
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
        MediaMetadataRetriever[] retrievers = mClips != null ? mClips : new MediaMetadataRetriever[]{mRetriever};
        for (MediaMetadataRetriever retriever : retrievers) {
            try {
                retriever.release();
            } catch (Exception e) {
                Logger.e(TAG, "release failed: " + e);
            }
        }
    }
}
