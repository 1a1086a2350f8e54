package qsbk.app.remix.util;

import android.net.Uri;
import android.text.TextUtils;

/**
 * Local file names for remote files: the URL's last path segment, or the whole string for a plain name.
 */
public class FileNameUtils {

    public static String getFileName(String url) {
        if (TextUtils.isEmpty(url)) {
            return "";
        }
        String name = Uri.parse(url).getLastPathSegment();
        return TextUtils.isEmpty(name) ? String.valueOf(url.hashCode()) : name;
    }
}
