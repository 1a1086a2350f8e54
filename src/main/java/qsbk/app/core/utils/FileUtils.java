/*
 * Small file helpers that take path strings or File objects: existence checks and deletion that
 * treat a null or empty path as nothing to do, recursive emptying of a directory, and reading a
 * whole file into a string.
 */
package qsbk.app.core.utils;

import android.text.TextUtils;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;

public class FileUtils {

    private FileUtils() {
    }

    public static boolean isFileExist(String path) {
        return !TextUtils.isEmpty(path) && new File(path).exists();
    }

    public static boolean deleteFileIfExist(String path) {
        if (TextUtils.isEmpty(path)) {
            return false;
        }
        File file = new File(path);
        // Gives false both when the file is missing and when the delete fails.
        return file.exists() && file.delete();
    }

    /**
     * Deletes everything inside the directory; the directory itself stays, so its owners can
     * keep writing there.
     */
    public static void deleteDir(String path) {
        if (TextUtils.isEmpty(path)) {
            return;
        }
        File dir = new File(path);
        if (dir.isDirectory()) {
            deleteChildren(dir);
        }
    }

    private static void deleteChildren(File dir) {
        File[] children = dir.listFiles();
        // listFiles gives null when the directory can't be read, and then nothing is deleted.
        if (children == null) {
            return;
        }
        for (File child : children) {
            if (child.isDirectory()) {
                // Children go first because File.delete can't remove a directory that still has
                // entries.
                deleteChildren(child);
            }
            child.delete();
        }
    }

    /**
     * The whole file as UTF-8 text.
     */
    public static String getContent(File file) throws IOException {
        InputStream in = new FileInputStream(file);
        try {
            // The file length only sizes the first buffer, at least 32 bytes; the loop reads until
            // end of stream whatever the length said.
            ByteArrayOutputStream out = new ByteArrayOutputStream((int) Math.max(file.length(), 32));
            byte[] buffer = new byte[8192];
            int len;
            while ((len = in.read(buffer)) != -1) {
                out.write(buffer, 0, len);
            }
            return out.toString("UTF-8");
        } finally {
            // Closing happens in finally, so the stream is released even when reading or decoding
            // throws.
            in.close();
        }
    }
}
