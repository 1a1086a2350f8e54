package qsbk.app.remix.util;

import android.os.Environment;

import java.io.File;

import qsbk.app.core.utils.FileUtils;

/**
 * Where drafts, records, music and saved videos live on the SD card.
 */
public class DraftStorage {

    public static String getRoot() {
        return Environment.getExternalStorageDirectory().getAbsolutePath() + "/Remix";
    }

    public static String getDraftCacheRoot() {
        return getRoot() + "/Draft/Data";
    }

    public static String getDraftVideoRoot() {
        return getRoot() + "/Draft/Clips";
    }

    public static String getMusicCacheRoot() {
        return getRoot() + "/Cache/Music";
    }

    public static String getVideoCacheRoot() {
        return getRoot() + "/Cache/Video";
    }

    /**
     * Downloaded images kept on the SD card (Fresco keeps its own cache in the app's cache dir).
     */
    public static String getImageCacheDir() {
        return getRoot() + "/Cache/Image";
    }

    public static String getMusicRoot() {
        return getRoot() + "/Music";
    }

    public static String getVideoRoot() {
        return getRoot() + "/Video";
    }

    public static String getSaveRoot() {
        return Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DCIM).getAbsolutePath() + "/Remix";
    }

    public static String getPieceWiseRecordOutPathRoot() {
        return getRoot() + "/Record/Pieces";
    }

    public static String getRecordOutPath() {
        return getRoot() + "/Record/record.mp4";
    }

    public static String getRecordReversePrefix() {
        return getRoot() + "/Record/reverse_";
    }

    public static String getRecordFastMixPath() {
        return getRoot() + "/Record/fast_mix.mp4";
    }

    /** Where the upload service puts the one file it sends for a draft of several clips. */
    public static String getUploadRoot() {
        return getRoot() + "/Upload";
    }

    /**
     * Deletes what a recording leaves behind: the pieces, the record output, its reversed copies and
     * the fast mix. Drafts keep their clips under the draft root and are not touched.
     */
    public static void deleteRecordFiles() {
        FileUtils.deleteDir(getPieceWiseRecordOutPathRoot());
        FileUtils.deleteFileIfExist(getRecordOutPath());
        FileUtils.deleteFileIfExist(getRecordFastMixPath());
        File[] reversed = new File(getRecordReversePrefix()).getParentFile().listFiles();
        if (reversed != null) {
            String prefix = new File(getRecordReversePrefix()).getName();
            for (File file : reversed) {
                if (file.getName().startsWith(prefix)) {
                    file.delete();
                }
            }
        }
    }
}
