/*
 * Logs with the calling class's name as tag, read from the stack trace at index 4, so each logging
 * method must call getClassName directly to keep that depth.
 */
package lib.open.qiushibaike.com;

import android.util.Log;

public class Logger {
    public static void d(String msg) {
        Log.d(Logger.getClassName(4), msg);
    }

    public static void d(String label, String value) {
        Log.d(Logger.getClassName(4), label + ":" + value);
    }

    public static void e(String value) {
        Log.e(Logger.getClassName(4), value);
    }

    public static String getClassName(int order) {
        return Thread.currentThread().getStackTrace()[order].getClassName();
    }
}
