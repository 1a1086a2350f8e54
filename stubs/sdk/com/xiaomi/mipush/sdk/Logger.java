// Stand-in for com.xiaomi.mipush.sdk.Logger of the Xiaomi push SDK, a closed binary that no registry
// serves. It keeps the app's LoggerInterface and passes the stand-in's log lines to it; as the SDK
// does, it also writes them to its own log files in the app's files dir, which LogPacker packs.
package com.xiaomi.mipush.sdk;

import android.content.Context;
import android.util.Log;

import com.xiaomi.channel.commonutils.logger.LoggerInterface;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

public class Logger {
    private static final String TAG = "MiPush";
    public static final String TIME_FORMAT = "yyyy-MM-dd HH:mm:ss.SSS";
    private static final String LEVELS = "VDIWEA";
    private static LoggerInterface sLogger;

    public static synchronized void setLogger(Context context, LoggerInterface logger) {
        sLogger = logger;
        if (logger != null) {
            logger.setTag(TAG);
        }
    }

    public static File getLogDir(Context context) {
        return new File(context.getFilesDir(), "MiPushLog");
    }

    public static SimpleDateFormat newTimeFormat() {
        return new SimpleDateFormat(TIME_FORMAT, Locale.US);
    }

    /** android.util.Log's priority for a level letter of a log line. */
    public static int levelOf(char letter) {
        return LEVELS.indexOf(letter) + Log.VERBOSE;
    }

    static void log(Context context, String content) {
        log(context, Log.INFO, content);
    }

    public static void log(Context context, int level, String content) {
        LoggerInterface logger;
        synchronized (Logger.class) {
            logger = sLogger;
            write(context, level, content);
        }
        if (logger != null) {
            logger.log(content);
        } else {
            Log.i(TAG, content);
        }
    }

    private static void write(Context context, int level, String content) {
        File dir = getLogDir(context.getApplicationContext());
        dir.mkdirs();
        String line = newTimeFormat().format(new Date()) + " " + LEVELS.charAt(level - Log.VERBOSE) + " " + content + "\n";
        try (Writer out = new OutputStreamWriter(new FileOutputStream(new File(dir, "log1.txt"), true), StandardCharsets.UTF_8)) {
            out.write(line);
        } catch (IOException e) {
            Log.w(TAG, "cannot write the log", e);
        }
    }
}
