/*
 * Writes three push-SDK log lines at info, warning and error level, asks a LogManager for them by
 * level and time range, and waits on its packed list, which fills from work done off the test
 * thread. The packed zip is opened and its single entry read back to check which lines made it in.
 * Other tests check that a request matching no lines, or one made with external storage removed,
 * packs nothing.
 */
package com.xiaomi.push.logcache;

import static org.junit.Assert.*;

import android.content.Context;
import android.os.Environment;
import android.util.Log;

import com.xiaomi.mipush.sdk.Logger;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowEnvironment;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.nio.charset.StandardCharsets;
import java.util.Date;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import qsbk.app.remix.AppTestCase;

/**
 * The push SDK asked for a device's logs: the lines of a time range at a level and above are packed
 * into a file under external storage, which is queued for upload.
 */
public class LogFileTaskTest extends AppTestCase {

    private final Context mContext = RuntimeEnvironment.getApplication();
    /**
     * One minute back, so lines written during the test fall inside every range that starts here.
     */
    private final Date mStart = new Date(System.currentTimeMillis() - 60000);

    /**
     * Polls every 20 ms and fails after 10 s. The list it returns may hold more than count
     * entries.
     */
    private static List<LogManager.PackedLogTask> waitForPacked(LogManager manager, int count) throws InterruptedException {
        long deadline = System.currentTimeMillis() + 10000;
        while (manager.getPackedLogs().size() < count) {
            assertTrue("timed out", System.currentTimeMillis() < deadline);
            Thread.sleep(20);
        }
        return manager.getPackedLogs();
    }

    /**
     * Reads only the first entry, whose name must be LogPacker.ENTRY_NAME, and decodes it as
     * UTF-8.
     */
    private static String unzip(File file) throws Exception {
        try (ZipInputStream in = new ZipInputStream(new FileInputStream(file))) {
            ZipEntry entry = in.getNextEntry();
            assertEquals(LogPacker.ENTRY_NAME, entry.getName());
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[4096];
            int n;
            while ((n = in.read(buffer)) > 0) {
                out.write(buffer, 0, n);
            }
            return out.toString(StandardCharsets.UTF_8.name());
        }
    }

    /**
     * One line per level, so a WARN request keeps two of them and a VERBOSE or INFO request keeps
     * all three.
     */
    private void writeLogs() {
        Logger.log(mContext, Log.INFO, "connected");
        Logger.log(mContext, Log.WARN, "connection lost");
        Logger.log(mContext, Log.ERROR, "register failed");
    }

    @Test
    public void packsTheRangeAtTheLevelAndQueuesIt() throws Exception {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        writeLogs();
        LogManager manager = new LogManager(mContext);
        Date end = new Date(System.currentTimeMillis() + 60000);
        manager.requestLogs(Log.WARN, mStart, end, "upload", "k1", true);
        // another request for the range at another level gets its own pack
        manager.requestLogs(Log.INFO, mStart, end, "upload", "k2", true);

        // The first packed task is the first request, so packs come out in request order.
        LogManager.PackedLogTask packed = waitForPacked(manager, 2).get(0);
        assertEquals("upload", packed.tag);
        assertEquals("k1", packed.key);
        assertTrue(packed.immediate);
        assertEquals(new File(mContext.getExternalFilesDir(null), ".logcache"), packed.file.getParentFile());
        String lines = unzip(packed.file);
        // The info line falls below WARN. The kept lines show their level letter right before the
        // message.
        assertFalse(lines.contains("connected"));
        assertTrue(lines.contains(" W connection lost"));
        assertTrue(lines.contains(" E register failed"));
    }

    @Test
    public void withoutExternalStorageNothingIsQueued() throws Exception {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_REMOVED);
        writeLogs();
        LogManager manager = new LogManager(mContext);
        manager.requestLogs(Log.VERBOSE, mStart, new Date(System.currentTimeMillis() + 60000), "no storage", "k", true);
        long deadline = System.currentTimeMillis() + 10000;
        // Waits for the queue to drain, then a little longer so a task still running can finish
        // before the checks.
        while (!manager.tasks.isEmpty() && System.currentTimeMillis() < deadline) {
            Thread.sleep(20);
        }
        Thread.sleep(300);
        assertTrue(manager.tasks.isEmpty());
        assertFalse(new File(mContext.getExternalFilesDir(null), ".logcache").exists());
    }

    @Test
    public void aRangeOrLevelWithoutLinesQueuesNothing() throws Exception {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        writeLogs();
        Date end = new Date(System.currentTimeMillis() + 60000);
        LogManager manager = new LogManager(mContext);
        // Nothing was logged in the first second of the epoch, and no line is at ASSERT level, so
        // these two requests pack nothing.
        manager.requestLogs(Log.VERBOSE, new Date(0), new Date(1000), "too old", "k", false);
        manager.requestLogs(Log.ASSERT, mStart, end, "no such level", "k", false);
        manager.requestLogs(Log.VERBOSE, mStart, end, "all", "k", false);
        // tasks run in order: once the last is packed, the earlier ones are done
        List<LogManager.PackedLogTask> packed = waitForPacked(manager, 1);
        // Exactly one pack shows that the two empty requests added none.
        assertEquals(1, packed.size());
        assertEquals("all", packed.get(0).tag);
        assertTrue(unzip(packed.get(0).file).contains(" I connected"));
    }
}
