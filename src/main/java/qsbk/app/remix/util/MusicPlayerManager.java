package qsbk.app.remix.util;

import android.media.MediaPlayer;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;

import java.io.Closeable;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

import qsbk.app.core.utils.Logger;
import qsbk.app.core.utils.ToastUtils;
import qsbk.app.remix.R;
import qsbk.app.remix.model.Music;

/**
 * Plays one song at a time for the music screens. A song is first fetched whole into the music
 * cache (MediaPaths.getCacheMusicFilePath), reporting the bytes fetched as its progress; then it
 * plays from that file over and over until paused or stopped. A song already in the local music
 * folder or the cache plays at once.
 */
public class MusicPlayerManager {
    private static final String TAG = MusicPlayerManager.class.getSimpleName();
    private static final int TIMEOUT = 15000;

    public interface PlayerListener {
        /**
         * The part of the song fetched so far; the song is cached once currentPosition reaches
         * totalDuration.
         */
        void onProgressUpdate(int currentPosition, int totalDuration);

        /**
         * The song played to its end; it starts over while it is still meant to play.
         */
        void onCompletion();

        /**
         * A song's play state changed without the screen asking (another song took over, or it
         * could not be fetched or played).
         */
        void onNotifyItemChanged();
    }

    private static MusicPlayerManager sInstance;

    private final Handler mHandler = new Handler(Looper.getMainLooper());
    private Music mMusic;
    private PlayerListener mListener;
    private MediaPlayer mPlayer;
    private boolean mPrepared;
    /** The cached file of the current song once it is there but the song was paused meanwhile. */
    private String mReadyPath;
    /** Goes up with each new song and each stop, so a late answer about an older song is dropped. */
    private volatile int mSession;

    private MusicPlayerManager() {
    }

    public static synchronized MusicPlayerManager getInstance() {
        if (sInstance == null) {
            sInstance = new MusicPlayerManager();
        }
        return sInstance;
    }

    /**
     * The song being fetched, played or paused, or null.
     */
    public Music getMusic() {
        return mMusic;
    }

    public void setOnProgressUpdateListener(PlayerListener listener) {
        mListener = listener;
    }

    /**
     * Makes the song the current one and starts it: the song playing before is stopped and reset.
     */
    public void setMusic(Music music) {
        if (mMusic != null && mMusic != music) {
            mMusic.reset();
            notifyItemChanged();
        }
        releasePlayer();
        mReadyPath = null;
        final int session = ++mSession;
        mMusic = music;
        if (music == null) {
            return;
        }
        music.setPlaying();
        final String url = music.song_url;
        if (TextUtils.isEmpty(url)) {
            onFailed(session);
            return;
        }
        File local = MediaPaths.getLocalMusicFile(url);
        File cache = new File(MediaPaths.getCacheMusicFilePath(url));
        if (local.isFile() && local.length() > 0) {
            onFileReady(session, local);
        } else if (cache.isFile() && cache.length() > 0) {
            onFileReady(session, cache);
        } else {
            fetch(session, url, cache);
        }
    }

    public void play() {
        if (mMusic == null) {
            return;
        }
        mMusic.setPlaying();
        if (mPlayer != null) {
            if (mPrepared && !mPlayer.isPlaying()) {
                mPlayer.start();
            }
        } else if (mReadyPath != null) {
            openPlayer(mReadyPath);
        }
    }

    public void pause() {
        if (mMusic == null) {
            return;
        }
        mMusic.setPause();
        if (mPlayer != null && mPrepared && mPlayer.isPlaying()) {
            mPlayer.pause();
        }
    }

    /**
     * Ends playback and any fetch; the song is no longer current (the screen resets its state).
     */
    public void stop() {
        mSession++;
        releasePlayer();
        mReadyPath = null;
        mMusic = null;
    }

    public void release() {
        stop();
        mListener = null;
    }

    private void fetch(final int session, final String url, final File cache) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                File temp = new File(cache.getPath() + ".tmp");
                HttpURLConnection conn = null;
                InputStream in = null;
                OutputStream out = null;
                try {
                    File parent = cache.getParentFile();
                    if (parent != null && !parent.exists()) {
                        parent.mkdirs();
                    }
                    conn = (HttpURLConnection) new URL(url).openConnection();
                    conn.setConnectTimeout(TIMEOUT);
                    conn.setReadTimeout(TIMEOUT);
                    if (conn.getResponseCode() != HttpURLConnection.HTTP_OK) {
                        throw new IOException("answer " + conn.getResponseCode());
                    }
                    int total = conn.getContentLength();
                    in = conn.getInputStream();
                    out = new FileOutputStream(temp);
                    byte[] buffer = new byte[8192];
                    int done = 0;
                    int len;
                    while ((len = in.read(buffer)) != -1) {
                        if (session != mSession) {
                            throw new IOException("cancelled");
                        }
                        out.write(buffer, 0, len);
                        done += len;
                        if (total > done) {
                            postProgress(session, done, total);
                        }
                    }
                    out.close();
                    out = null;
                    if (total > 0 && done < total) {
                        throw new IOException("short read " + done + "/" + total);
                    }
                    if (!temp.renameTo(cache)) {
                        throw new IOException("can not move " + temp);
                    }
                    onFileReady(session, cache);
                } catch (IOException e) {
                    Logger.e(TAG, "fetch " + url + " failed: " + e);
                    temp.delete();
                    onFailed(session);
                } finally {
                    close(in);
                    close(out);
                    if (conn != null) {
                        conn.disconnect();
                    }
                }
            }
        }, "music-fetch").start();
    }

    private void postProgress(final int session, final int done, final int total) {
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                if (session == mSession && mListener != null) {
                    mListener.onProgressUpdate(done, total);
                }
            }
        });
    }

    /**
     * Reports the song as fully cached and plays it, unless it was paused meanwhile. Always runs
     * later on the main thread, so a listener set right after setMusic hears it.
     */
    private void onFileReady(final int session, final File file) {
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                if (session != mSession || mMusic == null) {
                    return;
                }
                int size = (int) file.length();
                if (mListener != null) {
                    mListener.onProgressUpdate(size, size);
                }
                if (session != mSession || mMusic == null) {
                    return;
                }
                if (mMusic.isPlaying()) {
                    openPlayer(file.getPath());
                } else {
                    mReadyPath = file.getPath();
                }
            }
        });
    }

    private void onFailed(final int session) {
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                if (session != mSession || mMusic == null) {
                    return;
                }
                ToastUtils.Short(R.string.music_play_fail);
                Music music = mMusic;
                stop();
                music.reset();
                notifyItemChanged();
            }
        });
    }

    private void openPlayer(String path) {
        releasePlayer();
        final int session = mSession;
        MediaPlayer player = new MediaPlayer();
        mPlayer = player;
        mReadyPath = path;
        player.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
            @Override
            public void onPrepared(MediaPlayer mp) {
                if (mp != mPlayer) {
                    return;
                }
                mPrepared = true;
                if (mMusic != null && mMusic.isPlaying()) {
                    mp.start();
                }
            }
        });
        player.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
            @Override
            public void onCompletion(MediaPlayer mp) {
                if (mp != mPlayer) {
                    return;
                }
                if (mListener != null) {
                    mListener.onCompletion();
                }
                if (mp == mPlayer && mMusic != null && mMusic.isPlaying()) {
                    mp.seekTo(0);
                    mp.start();
                }
            }
        });
        player.setOnErrorListener(new MediaPlayer.OnErrorListener() {
            @Override
            public boolean onError(MediaPlayer mp, int what, int extra) {
                Logger.e(TAG, "play failed: " + what + "/" + extra);
                if (mp == mPlayer) {
                    onFailed(session);
                }
                return true;
            }
        });
        try {
            player.setDataSource(path);
            player.prepareAsync();
        } catch (IOException | RuntimeException e) {
            Logger.e(TAG, "can not play " + path + ": " + e);
            onFailed(session);
        }
    }

    private void releasePlayer() {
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

    private void notifyItemChanged() {
        if (mListener != null) {
            mListener.onNotifyItemChanged();
        }
    }

    private static void close(Closeable closeable) {
        if (closeable != null) {
            try {
                closeable.close();
            } catch (IOException ignored) {
            }
        }
    }
}
