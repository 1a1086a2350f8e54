package qsbk.app.core.utils;

/**
 * Event-style debug lines ("tag event:msg"), written only while {@link Logger#LOGGABLE} is on.
 */
public class DebugLogger {
    private static DebugLogger sInstance;

    private DebugLogger() {
    }

    public static synchronized DebugLogger getInstance() {
        if (sInstance == null) {
            sInstance = new DebugLogger();
        }
        return sInstance;
    }

    public void debug(String tag, String event, String msg) {
        Logger.d(tag, event + ":" + msg);
    }
}
