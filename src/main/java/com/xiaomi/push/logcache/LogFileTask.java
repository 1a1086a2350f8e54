/*
 * Packs the app's logs for a time window into a file under a .logcache folder in external storage,
 * then queues that file on the owning LogManager as a PackedLogTask and runs the queue. packLogs
 * must run before enqueue, because enqueue adds a task only when packLogs left an existing file in
 * logFile.
 */
package com.xiaomi.push.logcache;

import com.xiaomi.channel.commonutils.file.StorageUtils;

import java.io.File;
import java.util.Date;

class LogFileTask extends LogManager.BaseTask {
    final Date startTime;
    final String key;
    final Date endTime;
    final boolean immediate;
    final String tag;
    final int logLevel;
    final LogManager owner;
    File logFile;

    LogFileTask(LogManager owner, int logLevel, Date startTime, Date endTime, String tag, String key, boolean immediate) {
        // owner.super() ties the inner BaseTask to owner. The same owner is kept in a field for
        // its context and task queue.
        owner.super();
        this.owner = owner;

        this.logLevel = logLevel;
        this.startTime = startTime;
        this.endTime = endTime;
        this.tag = tag;
        this.key = key;
        this.immediate = immediate;
    }

    @Override
    public void packLogs() {
        if(StorageUtils.isExternalStorageAvailable()) {
            try {
	            File packDir = new File(this.owner.context.getExternalFilesDir(null) + "/.logcache");
                packDir.mkdirs();
                // Packing goes ahead only if the folder exists after mkdirs, whether it was just
                // made or was already there.
                if(packDir.isDirectory()) {
                    LogPacker packer = new LogPacker();
                    packer.setLogLevel(this.logLevel);
                    this.logFile = packer.pack(this.owner.context, this.startTime, this.endTime, packDir);
                }
            } catch (NullPointerException e) {
	            return;
            }
        }

    }

    @Override
    public void enqueue() {
        if(this.logFile != null && this.logFile.exists()) {
            this.owner.tasks.add(this.owner.new PackedLogTask(this.tag, this.key, this.logFile, this.immediate));
        }

		// processTasks(0L) runs whether or not a task was added.
		owner.processTasks(0L);
    }
}
