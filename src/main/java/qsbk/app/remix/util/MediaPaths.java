package qsbk.app.remix.util;

import android.text.TextUtils;

import java.io.File;

/**
 * Maps media URLs and file names to local paths under the DraftStorage roots, and classifies
 * recording paths. Each path joins a root with the name that FileNameUtils extracts from the
 * input, so a given URL maps to one file. The existence checks build that path and test it on
 * disk.
 */
public class MediaPaths {
    /**
     * 获取音乐缓存地址
     */
    public static String getCacheMusicFilePath(String url) {
        return DraftStorage.getMusicCacheRoot() + File.separator
                + FileNameUtils.getFileName(url);
    }

    /**
     * 获取视频缓存地址
     *
     * @param videoUrl 视频地址
     */
    public static String getCacheVideoFilePath(String videoUrl) {
        // Null or empty input comes back unchanged instead of producing a bare root path.
        if (!TextUtils.isEmpty(videoUrl)) {
            return DraftStorage.getVideoCacheRoot() + File.separator
                    + FileNameUtils.getFileName(videoUrl);
        }
        return videoUrl;
    }

    /**
     * 获取音乐文件
     */
    public static File getLocalMusicFile(String musicUrl) {
        String localFilePath = getLocalMusicFilePath(musicUrl);
        return new File(localFilePath);
    }

    /**
     * 获取音乐文件地址
     */
    public static String getLocalMusicFilePath(String musicUrl) {
        // Unlike the video variants, this method does not check its input for null or empty.
        return DraftStorage.getMusicRoot() + File.separator
                + FileNameUtils.getFileName(musicUrl);
    }

    /**
     * 获取本地视频文件（和缓存无关的文件地址）
     */
    public static File getLocalVideoFile(String videoUrl) {
        String localFilePath = getLocalVideoFilePath(videoUrl);
        return new File(localFilePath);
    }

    /**
     * 获取视频文件地址（和缓存无关的文件地址）
     */
    public static String getLocalVideoFilePath(String videoUrl) {
        if (!TextUtils.isEmpty(videoUrl)) {
            return DraftStorage.getVideoRoot() + File.separator
                    + FileNameUtils.getFileName(videoUrl);
        }
        return videoUrl;
    }

    /**
     * 保存到本地视频文件地址
     */
    public static String getSaveVideoFilePath(String fileName) {
        return DraftStorage.getSaveRoot() + File.separator + FileNameUtils.getFileName(fileName);
    }

    /**
     * 判断音乐文件是否存在
     */
    public static boolean isLocalMusicExist(String musicUrl) {
        // Empty input returns false before any path is built.
        if (TextUtils.isEmpty(musicUrl)) {
            return false;
        } else {
            String localFilePath = MediaPaths.getLocalMusicFilePath(musicUrl);
            File file = new File(localFilePath);
            return file.exists();
        }
    }

    /**
     * 判断视频文件是否存在
     */
    public static boolean isLocalVideoExist(String videoUrl) {
        if (TextUtils.isEmpty(videoUrl)) {
            return false;
        }
        File file = getLocalVideoFile(videoUrl);
        return file.exists();
    }

    /**
     * 是否是分段录制的本地视频
     */
    public static boolean isPiecewiseRecordVideoPath(String path) {
        if (!TextUtils.isEmpty(path)) {
            // This is a prefix test, so any file under the piecewise recording root counts.
            if (path.startsWith(DraftStorage.getPieceWiseRecordOutPathRoot())) {
                return true;
            }
        }
        return false;
    }

    /**
     * 是否是录制过程相关的视频
     */
    public static boolean isRecordRelativeVideoPath(String path) {
        if (!TextUtils.isEmpty(path)) {
            // Matches the exact record output path or fast mix path, or anything under the draft
            // video roots, the piecewise root or the reverse prefix. The literal "/Draft/Video/"
            // folder under the storage root is checked in addition to getDraftVideoRoot.
            if (path.equals(DraftStorage.getRecordOutPath())
                    || path.startsWith(DraftStorage.getDraftVideoRoot())
                    || path.startsWith(DraftStorage.getRoot() + "/Draft/Video/")
                    || path.startsWith(DraftStorage.getPieceWiseRecordOutPathRoot())
                    || path.startsWith(DraftStorage.getRecordReversePrefix())
                    || path.equals(DraftStorage.getRecordFastMixPath())) {
                return true;
            }
        }
        return false;
    }
}
