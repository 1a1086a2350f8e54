package qsbk.app.remix.ui.widget;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.SurfaceTexture;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Handler;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.Surface;
import android.view.TextureView;
import android.view.WindowManager;
import android.widget.FrameLayout;

import com.facebook.drawee.view.SimpleDraweeView;

import java.io.IOException;

import qsbk.app.core.utils.Logger;
import qsbk.app.remix.model.Video;

/**
 * Plays one video through Android's MediaPlayer onto a TextureView, with the video's picture as
 * a cover until the first frame plays. It loops, starts only when its VideoCanPlayListener allows
 * it, and turns a tap into pause/resume (unless the single-tap listener takes it) and a double tap
 * into the double-tap listener. Progress is reported in percent (duration 100): the buffered part
 * while preparing, the played part while playing.
 */
public class VideoPlayerView extends FrameLayout implements TextureView.SurfaceTextureListener {
    private static final String TAG = VideoPlayerView.class.getSimpleName();
    private static final int PROGRESS_INTERVAL = 200;
    private static final int PROGRESS_MAX = 100;

    public interface OnDoubleClickListener {
        void doubleClick();
    }

    public interface OnSingleClickListener {
        /**
         * True when the tap was used up, so playback is left as it is.
         */
        boolean singleClick();
    }

    public interface VideoCanPlayListener {
        boolean isVideoCanPlay();
    }

    public interface OnProgressUpdateListener {
        void onUserPause(boolean isPause);

        void hideProgress();

        void onProgressUpdate(int progress, int duration);

        void onCompletion();

        void onBufferingStart(int position, int duration);

        void onBufferingEnd();
    }

    private final TextureView mTextureView;
    private final SimpleDraweeView mCoverView;
    private final GestureDetector mGestureDetector;
    private final Handler mHandler = new Handler();

    private OnDoubleClickListener mDoubleClickListener;
    private OnSingleClickListener mSingleClickListener;
    private VideoCanPlayListener mCanPlayListener;
    private OnProgressUpdateListener mProgressListener;

    private Video mVideo;
    private String mPath;
    private MediaPlayer mPlayer;
    private Surface mSurface;
    private boolean mPrepared;
    private boolean mUserPaused;
    private boolean mCoverCleared;
    private int mBufferPercent;
    private boolean mAutoPlay = true;
    private boolean mLoop = true;
    private boolean mPlayBtnClickable = true;
    private boolean mDoubleTapLike = true;
    /** Playback began since the video was opened or last ran to its end. */
    private boolean mStarted;
    private float mVolumeRate = 1f;

    private final Runnable mProgressRunnable = new Runnable() {
        @Override
        public void run() {
            if (mPlayer == null) {
                return;
            }
            if (mProgressListener != null) {
                mProgressListener.onProgressUpdate(getProgress(), PROGRESS_MAX);
            }
            mHandler.postDelayed(this, PROGRESS_INTERVAL);
        }
    };

    public VideoPlayerView(Context context) {
        this(context, null);
    }

    public VideoPlayerView(Context context, AttributeSet attrs) {
        super(context, attrs);
        mTextureView = new TextureView(context);
        mTextureView.setSurfaceTextureListener(this);
        addView(mTextureView, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
        mCoverView = new SimpleDraweeView(context);
        addView(mCoverView, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
        mGestureDetector = new GestureDetector(context, new GestureDetector.SimpleOnGestureListener() {
            @Override
            public boolean onDown(MotionEvent e) {
                return true;
            }

            @Override
            public boolean onSingleTapConfirmed(MotionEvent e) {
                onSingleTap();
                return true;
            }

            @Override
            public boolean onDoubleTap(MotionEvent e) {
                if (mDoubleTapLike && mDoubleClickListener != null) {
                    mDoubleClickListener.doubleClick();
                }
                return true;
            }
        });
    }

    public void setOnDoubleClickListener(OnDoubleClickListener listener) {
        mDoubleClickListener = listener;
    }

    public void setOnSingleClickListener(OnSingleClickListener listener) {
        mSingleClickListener = listener;
    }

    /**
     * With auto play off, a video that is ready waits for start(); until then its progress reads
     * full (100), as it does again once it ran to its end without looping.
     */
    public void setAutoPlay(boolean autoPlay) {
        mAutoPlay = autoPlay;
    }

    /**
     * With looping off, a video that ran to its end stays there, back at its start, until start().
     */
    public void setLoop(boolean loop) {
        mLoop = loop;
    }

    /**
     * Whether a tap pauses and resumes the video.
     */
    public void setPlayBtnClickable(boolean clickable) {
        mPlayBtnClickable = clickable;
    }

    /**
     * Whether a double tap reaches the double click listener (a like).
     */
    public void setDoubleTapLike(boolean doubleTapLike) {
        mDoubleTapLike = doubleTapLike;
    }

    /**
     * Plays the opened video once it is ready and allowed to play.
     */
    public void start() {
        mUserPaused = false;
        if (mPlayer != null && mPrepared && canPlay() && !mPlayer.isPlaying()) {
            startPlayback();
        }
    }

    public void setVideoCanPlayListener(VideoCanPlayListener listener) {
        mCanPlayListener = listener;
    }

    public void setOnProgressUpdateListener(OnProgressUpdateListener listener) {
        mProgressListener = listener;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        return mGestureDetector.onTouchEvent(event);
    }

    /**
     * Shows the video's picture as the cover; the video itself comes with setVideoPath.
     */
    public void setViewContent(Video video) {
        mVideo = video;
        loadCover();
    }

    private void loadCover() {
        mCoverCleared = false;
        mCoverView.setVisibility(VISIBLE);
        String url = mVideo != null ? mVideo.pic_url : null;
        if (TextUtils.isEmpty(url) && mVideo != null) {
            url = mVideo.getThumbUrl();
        }
        mCoverView.setImageURI(TextUtils.isEmpty(url) ? null : Uri.parse(url));
    }

    private boolean canPlay() {
        return mCanPlayListener == null || mCanPlayListener.isVideoCanPlay();
    }

    /**
     * Remembers the path and plays it when the listener allows; a player already on this path
     * just goes on (unless the user paused it).
     */
    public void setVideoPath(String path) {
        if (TextUtils.isEmpty(path)) {
            return;
        }
        boolean samePath = path.equals(mPath);
        mPath = path;
        if (mCoverCleared) {
            loadCover();
        }
        if (!canPlay()) {
            return;
        }
        if (mPlayer != null && samePath) {
            if (mPrepared && mAutoPlay && !mPlayer.isPlaying() && !mUserPaused) {
                startPlayback();
            }
            return;
        }
        openPlayer();
    }

    public boolean hasSetVideoPath() {
        return mPath != null;
    }

    public boolean isVideoPlaying() {
        return mPlayer != null && mPrepared && mPlayer.isPlaying();
    }

    private void openPlayer() {
        releasePlayer();
        mUserPaused = false;
        mPrepared = false;
        mStarted = false;
        mBufferPercent = 0;
        MediaPlayer player = new MediaPlayer();
        mPlayer = player;
        player.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
            @Override
            public void onPrepared(MediaPlayer mp) {
                if (mp != mPlayer) {
                    return;
                }
                mPrepared = true;
                mp.setVolume(mVolumeRate, mVolumeRate);
                if (!mAutoPlay && mProgressListener != null) {
                    mProgressListener.onProgressUpdate(getProgress(), PROGRESS_MAX);
                }
                if (mProgressListener != null) {
                    mProgressListener.onBufferingEnd();
                }
                if (mAutoPlay && canPlay() && !mUserPaused) {
                    startPlayback();
                }
            }
        });
        player.setOnBufferingUpdateListener(new MediaPlayer.OnBufferingUpdateListener() {
            @Override
            public void onBufferingUpdate(MediaPlayer mp, int percent) {
                mBufferPercent = percent;
            }
        });
        player.setOnInfoListener(new MediaPlayer.OnInfoListener() {
            @Override
            public boolean onInfo(MediaPlayer mp, int what, int extra) {
                if (mProgressListener == null || mp != mPlayer) {
                    return false;
                }
                if (what == MediaPlayer.MEDIA_INFO_BUFFERING_START) {
                    mProgressListener.onBufferingStart(getProgress(), PROGRESS_MAX);
                } else if (what == MediaPlayer.MEDIA_INFO_BUFFERING_END) {
                    mProgressListener.onBufferingEnd();
                }
                return false;
            }
        });
        player.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
            @Override
            public void onCompletion(MediaPlayer mp) {
                if (mp != mPlayer) {
                    return;
                }
                if (!mLoop) {
                    mp.seekTo(0);
                    mStarted = false;
                    keepScreenOn(false);
                    if (mProgressListener != null) {
                        mProgressListener.onProgressUpdate(getProgress(), PROGRESS_MAX);
                        mProgressListener.onCompletion();
                    }
                    return;
                }
                if (mProgressListener != null) {
                    mProgressListener.onCompletion();
                }
                // Short videos loop: back to the start and on again while still allowed.
                mp.seekTo(0);
                if (canPlay() && !mUserPaused) {
                    startPlayback();
                }
            }
        });
        player.setOnErrorListener(new MediaPlayer.OnErrorListener() {
            @Override
            public boolean onError(MediaPlayer mp, int what, int extra) {
                Logger.e(TAG, "play " + mPath + " failed: " + what + "/" + extra);
                if (mp == mPlayer) {
                    stop();
                }
                return true;
            }
        });
        try {
            if (mSurface != null) {
                player.setSurface(mSurface);
            }
            player.setDataSource(mPath);
            player.prepareAsync();
        } catch (IOException | RuntimeException e) {
            Logger.e(TAG, "can not open " + mPath + ": " + e);
            stop();
            return;
        }
        if (mProgressListener != null) {
            mProgressListener.onBufferingStart(0, PROGRESS_MAX);
        }
        mHandler.removeCallbacks(mProgressRunnable);
        mHandler.postDelayed(mProgressRunnable, PROGRESS_INTERVAL);
    }

    private void startPlayback() {
        mStarted = true;
        mPlayer.start();
        mCoverView.setVisibility(GONE);
        keepScreenOn(true);
    }

    private int getProgress() {
        if (mPlayer == null) {
            return 0;
        }
        if (!mPrepared) {
            return mBufferPercent;
        }
        if (!mAutoPlay && !mStarted) {
            return PROGRESS_MAX;
        }
        int duration = mPlayer.getDuration();
        return duration > 0 ? (int) (mPlayer.getCurrentPosition() * (long) PROGRESS_MAX / duration) : 0;
    }

    private void onSingleTap() {
        if (mSingleClickListener != null && mSingleClickListener.singleClick()) {
            return;
        }
        if (!mPlayBtnClickable) {
            return;
        }
        if (mPlayer == null) {
            if (mPath != null) {
                setVideoPath(mPath);
            }
        } else if (mUserPaused || (mPrepared && !mPlayer.isPlaying())) {
            resume();
        } else {
            pause(true);
        }
    }

    /**
     * Pauses playback; a pause by the user (isUserPause) stays until the user resumes, and is
     * reported to the progress listener.
     */
    public void pause(boolean isUserPause) {
        if (mPlayer != null && mPrepared && mPlayer.isPlaying()) {
            mPlayer.pause();
        }
        if (isUserPause) {
            mUserPaused = true;
            if (mProgressListener != null) {
                mProgressListener.onUserPause(true);
            }
        }
    }

    private void resume() {
        boolean wasUserPaused = mUserPaused;
        mUserPaused = false;
        if (wasUserPaused && mProgressListener != null) {
            mProgressListener.onUserPause(false);
        }
        if (mPrepared && canPlay()) {
            startPlayback();
        }
    }

    /**
     * Ends playback and shows the cover again; the path is kept, so setVideoPath can start over.
     */
    public void stop() {
        releasePlayer();
        mUserPaused = false;
        if (!mCoverCleared) {
            mCoverView.setVisibility(VISIBLE);
        }
        keepScreenOn(false);
        if (mProgressListener != null) {
            mProgressListener.hideProgress();
        }
    }

    /**
     * The screen stays on while a video plays; the pagers clear the flag again when they pause.
     */
    private void keepScreenOn(boolean on) {
        if (getContext() instanceof Activity) {
            if (on) {
                ((Activity) getContext()).getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
            } else {
                ((Activity) getContext()).getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
            }
        }
    }

    /**
     * Frees the player and the surface; the view is not used again.
     */
    public void release() {
        stop();
        mHandler.removeCallbacksAndMessages(null);
        if (mSurface != null) {
            mSurface.release();
            mSurface = null;
        }
    }

    /**
     * Drops the cover picture, so a page off screen holds no decoded image; setVideoPath or
     * setViewContent load it again.
     */
    public void clearCoverView() {
        mCoverCleared = true;
        mCoverView.setImageURI((Uri) null);
    }

    /**
     * Volume as a share of the stream volume: 0 mutes, 1 is full; kept for later players.
     */
    public void setVolumeRate(float rate) {
        mVolumeRate = rate;
        if (mPlayer != null) {
            mPlayer.setVolume(rate, rate);
        }
    }

    /**
     * The frame on screen, or, when the video surface can not be read, the view as drawn; null
     * before layout.
     */
    public Bitmap getCurrentPlayFrame() {
        if (mTextureView.isAvailable()) {
            Bitmap frame = mTextureView.getBitmap();
            if (frame != null) {
                return frame;
            }
        }
        if (getWidth() <= 0 || getHeight() <= 0) {
            return null;
        }
        Bitmap bitmap = Bitmap.createBitmap(getWidth(), getHeight(), Bitmap.Config.ARGB_8888);
        draw(new Canvas(bitmap));
        return bitmap;
    }

    private void releasePlayer() {
        mHandler.removeCallbacks(mProgressRunnable);
        if (mPlayer != null) {
            MediaPlayer player = mPlayer;
            mPlayer = null;
            mPrepared = false;
            try {
                player.reset();
            } catch (RuntimeException e) {
                Logger.e(TAG, "reset failed: " + e);
            }
            player.release();
        }
    }

    @Override
    public void onSurfaceTextureAvailable(SurfaceTexture surfaceTexture, int width, int height) {
        mSurface = new Surface(surfaceTexture);
        if (mPlayer != null) {
            mPlayer.setSurface(mSurface);
        }
    }

    @Override
    public void onSurfaceTextureSizeChanged(SurfaceTexture surfaceTexture, int width, int height) {
    }

    @Override
    public boolean onSurfaceTextureDestroyed(SurfaceTexture surfaceTexture) {
        if (mPlayer != null) {
            mPlayer.setSurface(null);
        }
        if (mSurface != null) {
            mSurface.release();
            mSurface = null;
        }
        return true;
    }

    @Override
    public void onSurfaceTextureUpdated(SurfaceTexture surfaceTexture) {
    }
}
