/*
 * Checks whether external storage is mounted and creates fresh empty files, turning every failed
 * step into an IOException that names the path.
 */
package qsbk.app.core.utils;

import android.os.Environment;

import java.io.File;
import java.io.IOException;

public class StorageUtils {

    private StorageUtils() {
    }

    public static boolean isSDCardMounted() {
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }

    /**
     * Makes the directory when missing and returns a new empty file there, replacing any old one.
     */
    public static File createNewFile(String dir, String name) throws IOException {
        File parent = new File(dir);
        // exists() is checked again after a failed mkdirs in case another thread or process made
        // the directory in the meantime.
        if (!parent.exists() && !parent.mkdirs() && !parent.exists()) {
            throw new IOException("can't make dirs " + parent.getAbsolutePath());
        }
        File file = new File(parent, name);
        // Deleting first lets createNewFile succeed and leaves an empty file instead of the old
        // content.
        if (file.exists() && !file.delete()) {
            throw new IOException("can't delete " + file.getAbsolutePath());
        }
        if (!file.createNewFile()) {
            throw new IOException("can't create " + file.getAbsolutePath());
        }
        return file;
    }
}
