// Stand-in for com.xiaomi.push.logcache.LogPacker of the Xiaomi push SDK, a closed binary that no
// registry serves; the members LogFileTask uses. It packs the lines of the SDK's log files (written by
// the stand-in com.xiaomi.mipush.sdk.Logger) that fall in a time range and are at the set level or
// above into one zip file.
package com.xiaomi.push.logcache;

import android.content.Context;
import android.util.Log;

import com.xiaomi.mipush.sdk.Logger;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.text.ParseException;
import java.util.Date;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

public class LogPacker {
    public static final String ENTRY_NAME = "log.txt";

    private int mLogLevel = Log.VERBOSE;

    public void setLogLevel(int logLevel) {
        mLogLevel = logLevel;
    }

    /**
     * @return the zip file in dir, or null when no line matches or it cannot be written
     */
    public File pack(Context context, Date start, Date end, File dir) {
        File[] logs = Logger.getLogDir(context).listFiles();
        if (logs == null) {
            return null;
        }
        java.util.Arrays.sort(logs);
        StringBuilder matched = new StringBuilder();
        for (File log : logs) {
            try (BufferedReader in = new BufferedReader(new InputStreamReader(new FileInputStream(log), StandardCharsets.UTF_8))) {
                String line;
                while ((line = in.readLine()) != null) {
                    if (matches(line, start, end)) {
                        matched.append(line).append('\n');
                    }
                }
            } catch (IOException e) {
                Log.w("LogPacker", "cannot read " + log, e);
            }
        }
        if (matched.length() == 0) {
            return null;
        }
        File file = new File(dir, "log_" + mLogLevel + "_" + start.getTime() + "_" + end.getTime() + ".zip");
        try (ZipOutputStream out = new ZipOutputStream(new FileOutputStream(file))) {
            out.putNextEntry(new ZipEntry(ENTRY_NAME));
            out.write(matched.toString().getBytes(StandardCharsets.UTF_8));
            out.closeEntry();
        } catch (IOException e) {
            file.delete();
            return null;
        }
        return file;
    }

    private boolean matches(String line, Date start, Date end) {
        // "<time> <level letter> <text>", as Logger writes it
        if (line.length() < Logger.TIME_FORMAT.length() + 2) {
            return false;
        }
        try {
            Date time = Logger.newTimeFormat().parse(line.substring(0, Logger.TIME_FORMAT.length()));
            int level = Logger.levelOf(line.charAt(Logger.TIME_FORMAT.length() + 1));
            return !time.before(start) && !time.after(end) && level >= mLogLevel;
        } catch (ParseException e) {
            return false;
        }
    }
}
