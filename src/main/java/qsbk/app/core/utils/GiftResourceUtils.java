package qsbk.app.core.utils;

import android.content.Context;
import android.text.TextUtils;

import java.io.File;

/**
 * Where the gift and decoration pictures downloaded from the server are kept: one file per url
 * under the app's files, named by the url's MD5 with the url's extension.
 */
public class GiftResourceUtils {
    private static final String DIR = "gift_res";

    public static File getGiftResDir() {
        Context context = CoreManager.getInstance().getAppContext();
        return new File(context.getFilesDir(), DIR);
    }

    public static String getDownloadedGiftResPath(String url) {
        if (TextUtils.isEmpty(url)) {
            return null;
        }
        String name = url;
        int query = name.indexOf('?');
        if (query >= 0) {
            name = name.substring(0, query);
        }
        int dot = name.lastIndexOf('.');
        String ext = dot > name.lastIndexOf('/') ? name.substring(dot) : "";
        return new File(getGiftResDir(), EncryptUtils.encryptMD5(url) + ext).getAbsolutePath();
    }
}
