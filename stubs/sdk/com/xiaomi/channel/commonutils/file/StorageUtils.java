// Stand-in for com.xiaomi.channel.commonutils.file.StorageUtils of the Xiaomi push SDK, a closed binary
// that no registry serves.
package com.xiaomi.channel.commonutils.file;

import android.os.Environment;

public class StorageUtils {

    public static boolean isExternalStorageAvailable() {
        try {
            return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
        } catch (RuntimeException e) {
            return false;
        }
    }
}
