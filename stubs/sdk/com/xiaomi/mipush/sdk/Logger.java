// Stand-in for com.xiaomi.mipush.sdk.Logger of the Xiaomi push SDK, a closed binary that no registry
// serves. It keeps the app's LoggerInterface and passes the stand-in's log lines to it.
package com.xiaomi.mipush.sdk;

import android.content.Context;
import android.util.Log;

import com.xiaomi.channel.commonutils.logger.LoggerInterface;

public class Logger {
    private static final String TAG = "MiPush";
    private static LoggerInterface sLogger;

    public static synchronized void setLogger(Context context, LoggerInterface logger) {
        sLogger = logger;
        if (logger != null) {
            logger.setTag(TAG);
        }
    }

    static void log(String content) {
        LoggerInterface logger;
        synchronized (Logger.class) {
            logger = sLogger;
        }
        if (logger != null) {
            logger.log(content);
        } else {
            Log.i(TAG, content);
        }
    }
}
