/*
 * One song of the music library with its remote url, an optional local draft file, and play and
 * cache state that other code sets while the song plays. saveToLocal copies a fully streamed song
 * from its cache path to the local music folder, both paths named by MediaPaths from song_url.
 */
package qsbk.app.remix.model;

import android.text.TextUtils;

import java.io.Closeable;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.Serializable;

import qsbk.app.remix.util.MediaPaths;

public class Music implements Serializable {

    private static final int STATE_IDLE = 0;
    private static final int STATE_PLAYING = 1;
    private static final int STATE_PAUSE = 2;

    public String id;
    public String name;
    public String author;
    public String album_pic;
    public String song_url;
    /** Pairs of [clip index, clip end time in ms] of a clip video cut to this song. */
    public int[] beats;
    public Draft draft;

    /**
     * Being transient, these are left out of serialization; a deserialized Music comes back with
     * state 0 (idle) and no cache done, the same as after reset.
     */
    private transient int mState;
    private transient boolean mCacheCompleted;

    public Music() {
    }

    public boolean hasDraft() {
        return draft != null && !TextUtils.isEmpty(draft.path);
    }

    /**
     * The "no music" entry of the record screen: nothing to download and no local song.
     */
    public boolean isEmptyMusic() {
        // Having either a url or a local draft is enough to count as a real song.
        return TextUtils.isEmpty(song_url) && !hasDraft();
    }

    public void reset() {
        mState = STATE_IDLE;
        mCacheCompleted = false;
    }

    public boolean isPlaying() {
        return mState == STATE_PLAYING;
    }

    public void setPlaying() {
        mState = STATE_PLAYING;
    }

    public boolean isPause() {
        return mState == STATE_PAUSE;
    }

    public void setPause() {
        mState = STATE_PAUSE;
    }

    public boolean isCacheCompleted() {
        return mCacheCompleted;
    }

    public void setCacheCompleted(boolean cacheCompleted) {
        mCacheCompleted = cacheCompleted;
    }

    /**
     * Copies the fully streamed song from the music cache to the local music folder, where the
     * record screen looks for it. Does nothing once the local file exists.
     */
    public boolean saveToLocal() {
        // Returns false both when there is nothing to copy and when the local copy already exists,
        // so false does not always mean failure.
        if (TextUtils.isEmpty(song_url) || MediaPaths.isLocalMusicExist(song_url)) {
            return false;
        }
        File cacheFile = new File(MediaPaths.getCacheMusicFilePath(song_url));
        // An empty cache file counts as missing, so a stream that wrote nothing is never copied.
        if (!cacheFile.isFile() || cacheFile.length() == 0) {
            return false;
        }
        File localFile = MediaPaths.getLocalMusicFile(song_url);
        File parent = localFile.getParentFile();
        // The folder is created when absent; if that fails the copy is not tried.
        if (parent != null && !parent.exists() && !parent.mkdirs()) {
            return false;
        }
        // Writing to a ".tmp" sibling and renaming means the local path only ever holds a whole
        // file; a copy cut off midway leaves just the temp file, which is deleted.
        File tempFile = new File(localFile.getPath() + ".tmp");
        InputStream in = null;
        OutputStream out = null;
        try {
            in = new FileInputStream(cacheFile);
            out = new FileOutputStream(tempFile);
            byte[] buffer = new byte[8192];
            int len;
            while ((len = in.read(buffer)) != -1) {
                out.write(buffer, 0, len);
            }
            // Closing before the rename flushes every byte first; setting out to null stops the
            // finally block from closing it a second time.
            out.close();
            out = null;
            if (tempFile.renameTo(localFile)) {
                return true;
            }
            // A failed rename leaves the temp file behind, so it is removed for the next attempt.
            tempFile.delete();
            return false;
        } catch (IOException e) {
            e.printStackTrace();
            tempFile.delete();
            return false;
        } finally {
            closeQuietly(in);
            closeQuietly(out);
        }
    }

    /**
     * Close errors are dropped because the outcome has already been decided by then.
     */
    private static void closeQuietly(Closeable closeable) {
        if (closeable != null) {
            try {
                closeable.close();
            } catch (IOException ignored) {
            }
        }
    }
}
