/*
 * Thin wrapper over android.util.Log. Its one-argument d() takes its tag from the calling class,
 * so call sites need not pass one.
 */
package qsbk.app.core.utils;

import android.util.Log;

/**
 * Debug lines go out only while {@link #LOGGABLE} is on; errors always do.
 */
public class Logger {
    private static final String DEFAULT_TAG = "qsbk";

    /**
     * It is public and mutable, so debug output can be switched at run time; each d() call reads
     * it afresh.
     */
    public static boolean LOGGABLE = false;

    private Logger() {
    }

    public static void d(String msg) {
        if (LOGGABLE) {
            // String.valueOf prints a null message as the text "null".
            Log.d(callerTag(), String.valueOf(msg));
        }
    }

    public static void d(String tag, String msg) {
        if (LOGGABLE) {
            Log.d(tag, String.valueOf(msg));
        }
    }

    public static void e(String tag, String msg) {
        Log.e(tag, String.valueOf(msg));
    }

    public static void e(String tag, String msg, Throwable t) {
        Log.e(tag, String.valueOf(msg), t);
    }

    private static String callerTag() {
        StackTraceElement[] trace = new Throwable().getStackTrace();
        // [0] is callerTag, [1] is d(String), [2] is whoever logged.
        if (trace.length > 2) {
            String className = trace[2].getClassName();
            int dot = className.lastIndexOf('.');
            String simpleName = dot >= 0 ? className.substring(dot + 1) : className;
            int inner = simpleName.indexOf('$');
            // Nested and anonymous classes log under their outer class; for example,
            // qsbk.app.Foo$1 gives the tag Foo.
            return inner > 0 ? simpleName.substring(0, inner) : simpleName;
        }
        return DEFAULT_TAG;
    }
}
