// Stand-in for com.xiaomi.push.logcache.LogManager of the Xiaomi push SDK, a closed binary that no
// registry serves; only what the app's LogFileTask uses, and the entry the SDK runs when its server
// asks for a device's logs. Tasks run one by one on a worker thread: a BaseTask packs (packLogs) and
// then queues its result (enqueue); a PackedLogTask is a packed log file waiting for its upload,
// which stays queued (the push server is not reachable here).
package com.xiaomi.push.logcache;

import android.content.Context;

import java.io.File;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

public class LogManager {

    final Context context;
    final ConcurrentLinkedQueue<Task> tasks = new ConcurrentLinkedQueue<>();
    private final ScheduledExecutorService mExecutor = Executors.newSingleThreadScheduledExecutor();

    public LogManager(Context context) {
        this.context = context.getApplicationContext();
    }

    /** The server asked for the logs of [start, end] at this level and above. */
    public void requestLogs(int logLevel, Date start, Date end, String tag, String key, boolean immediate) {
        tasks.add(new LogFileTask(this, logLevel, start, end, tag, key, immediate));
        processTasks(0L);
    }

    /** The packed log files waiting for upload, oldest first. */
    public List<PackedLogTask> getPackedLogs() {
        List<PackedLogTask> packed = new ArrayList<>();
        for (Task task : tasks) {
            if (task instanceof PackedLogTask) {
                packed.add((PackedLogTask) task);
            }
        }
        return packed;
    }

    void processTasks(long delayMillis) {
        mExecutor.schedule(new Runnable() {
            @Override
            public void run() {
                for (Task task : tasks) {
                    if (task instanceof BaseTask) {
                        tasks.remove(task);
                        BaseTask baseTask = (BaseTask) task;
                        baseTask.packLogs();
                        baseTask.enqueue();
                        return;
                    }
                }
            }
        }, delayMillis, TimeUnit.MILLISECONDS);
    }

    abstract static class Task {
    }

    abstract class BaseTask extends Task {
        public abstract void packLogs();

        public abstract void enqueue();
    }

    public class PackedLogTask extends Task {
        public final String tag;
        public final String key;
        public final File file;
        public final boolean immediate;

        PackedLogTask(String tag, String key, File file, boolean immediate) {
            this.tag = tag;
            this.key = key;
            this.file = file;
            this.immediate = immediate;
        }
    }
}
