/*
 * Keeps the app-wide upload queue, its saved copy and the listeners that hear upload progress and
 * results. A lazily created singleton holds the queue in memory, and the methods that read or
 * change it take a read-write lock. Each change writes the whole queue as JSON into SharedPrefs,
 * so after a restart getUnfinishedTask can find work left undone. The head of the list is the task
 * being worked on: callers peek at it, remove it or rotate it to the tail. Listener registration,
 * progress and notify calls take no lock and are separate from the queue.
 */
package qsbk.app.remix.net.upload;

import android.text.TextUtils;

import com.google.gson.reflect.TypeToken;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.locks.ReentrantReadWriteLock;

import qsbk.app.core.net.upload.UploadTask;
import qsbk.app.core.utils.Logger;
import qsbk.app.core.utils.SharedPrefs;
import qsbk.app.remix.AppController;
import qsbk.app.remix.model.Video;

public class UploadManager {
    private static final String TAG = UploadManager.class.getSimpleName();
    /**
     * Created on the first getInstance call; the synchronized method keeps two threads from
     * building two instances.
     */
    private static UploadManager mInstance;
    private final String UPLOADING_QUEUE = "UPLOADING_QUEUE";

    private ArrayList<UploadListener> mListeners = new ArrayList<>();
    private ArrayList<UploadTask> mQueue = new ArrayList<>(); //上传等待队列
    /**
     * Highest percentage reported for the current upload; each result resets it to 0.
     */
    private int mProgress; // 当前上传进度

    /**
     * Guards mQueue only; mListeners and mProgress are read and written without it.
     */
    final ReentrantReadWriteLock lock = new ReentrantReadWriteLock();

    private UploadManager() {
    }

    public static synchronized UploadManager getInstance() {
        if (mInstance == null) {
            mInstance = new UploadManager();
        }

        return mInstance;
    }

    public int getProgress() {
        return mProgress;
    }

    public void addListener(UploadListener listener) {
        mListeners.add(listener);
        Logger.d(TAG, "upload progress listener size " + mListeners.size());
    }

    public void removeListener(UploadListener listener) {
        mListeners.remove(listener);
        Logger.d(TAG, "upload progress listener size " + mListeners.size());
    }

    public boolean isContains(UploadListener listener) {
        return mListeners.contains(listener);
    }

    public void addTaskToQueue(UploadTask task) {
        try {
            lock.writeLock().lockInterruptibly();

            // Any entry equal to task is taken out first, so re-adding it moves it to the tail
            // instead of listing it twice.
            if (mQueue.contains(task)) {
                mQueue.remove(task);
            }
            task.setState(UploadTask.STATE_WAITING);
            mQueue.add(task); // 将视频加入队列中
            cacheUploadingQueue();
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            lock.writeLock().unlock();
        }

    }

    /**
     * Sets a queued task's state and saves the queue, so a restart sees where the task got to.
     */
    public void setTaskState(UploadTask task, int state) {
        try {
            lock.writeLock().lockInterruptibly();

            task.setState(state);
            // The save reflects the new state only when task is the same object held in mQueue.
            cacheUploadingQueue();
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            lock.writeLock().unlock();
        }
    }

    /**
     * Scans linearly and returns the first match, or null when none matches or when the wait for
     * the lock is interrupted.
     */
    public UploadTask getTaskById(long taskId) {
        try {
            lock.readLock().lockInterruptibly();

            for (int i = 0; i < mQueue.size(); i++) {
                UploadTask task = mQueue.get(i);
                if (task != null && task.getId() == taskId) {
                    return task;
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            lock.readLock().unlock();
        }

        return null;
    }

    /**
     * 从缓存的上传队列中取出未完成的第一个任务，并把缓存中未完成的任务标记为上传失败
     */
    public UploadTask getUnfinishedTask() {
        boolean isNeedResume = false;
        boolean isQueueChange = false;

        // The saved copy is consulted only while nothing in memory is waiting or uploading, that
        // is, when no upload is in progress.
        if (isNoWaitingOrUploadingTask()) {
            List<UploadTask> cachedQueue = getCachedUploadingQueue();
            if (cachedQueue != null && cachedQueue.size() > 0) {
                // Only the head decides whether to resume. A saved queue of uploading A, waiting B
                // and finished C has A and B marked failed, is saved, and returns A already in the
                // failed state. A saved queue of finished C and waiting B has B marked failed and
                // returns null.
                UploadTask task = cachedQueue.get(0);
                if (task.isWaiting() || task.isUploading()) {
                    isNeedResume = true;
                }

                //缓存队列中未完成的视频都修改为上传失败状态
                for (int i = 0; i < cachedQueue.size(); i++) {
                    UploadTask unFinishedTask = cachedQueue.get(i);
                    if (unFinishedTask.isWaiting() || unFinishedTask.isUploading()) {
                        unFinishedTask.setState(UploadTask.STATE_FAILED);
                        isQueueChange = true;
                    }
                }

                if (isQueueChange) {
                    // Writes the modified saved list, not mQueue, and the next change to mQueue
                    // overwrites it.
                    cacheUploadingQueue(cachedQueue);
                }

                if (isNeedResume) {
                    return task;
                }
            }
        }

        return null;
    }

    /**
     * 获取当前上传队列中是否存在正在等待的任务
     */
    public boolean isNoWaitingTask() {
        try {
            lock.readLock().lockInterruptibly();

            for (int i = 0; i < mQueue.size(); i++) {
                UploadTask task = mQueue.get(i);
                if (task != null && task.isWaiting()) {
                    return false;
                }
            }

            return true;
        } catch (InterruptedException e) {
            e.printStackTrace();
        } finally {
            lock.readLock().unlock();
        }

        // Reached only after an interrupted wait for the lock, which this and the two checks below
        // treat as no matching task.
        return true;
    }

    /**
     * 获取当前上传队列中是否存在正在等待或正在上传的任务
     */
    public boolean isNoWaitingOrUploadingTask() {
        try {
            lock.readLock().lockInterruptibly();

            for (int i = 0; i < mQueue.size(); i++) {
                UploadTask task = mQueue.get(i);
                if (task != null && (task.isWaiting() || task.isUploading())) {
                    return false;
                }
            }

            return true;
        } catch (InterruptedException e) {
            e.printStackTrace();
        } finally {
            lock.readLock().unlock();
        }

        return true;
    }

    /**
     * 获取当前上传队列中是否存在正在上传的任务
     */
    public boolean isNoUploadingTask() {
        try {
            lock.readLock().lockInterruptibly();

            for (int i = 0; i < mQueue.size(); i++) {
                UploadTask task = mQueue.get(i);
                if (task != null && task.isUploading()) {
                    return false;
                }
            }

            return true;
        } catch (InterruptedException e) {
            e.printStackTrace();
        } finally {
            lock.readLock().unlock();
        }

        return true;
    }

    /**
     * 读取上传队列中的第一个任务，不将其移出队列
     */
    public UploadTask peekUploadingQueue() {
        try {
            lock.readLock().lockInterruptibly();

            if (mQueue.size() <= 0) {
                return null;
            }

            // Returns the head, which stays in place; an empty queue returns null above.
            return mQueue.get(0);
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            lock.readLock().unlock();
        }

        return null;
    }

    public void clearUploadingQueue() {
        try {
            lock.writeLock().lockInterruptibly();

            mQueue.clear();
            cacheUploadingQueue();
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            lock.writeLock().unlock();
        }
    }

    /**
     * 删除掉上传队列中的第一个实体
     */
    public UploadTask removeUploadingQueue() {
        try {
            lock.writeLock().lockInterruptibly();

            if (mQueue.size() <= 0) {
                return null;
            }

            // Removes from the head, the same task that peekUploadingQueue returns.
            UploadTask task = mQueue.remove(0);
            cacheUploadingQueue();
            return task;
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            lock.writeLock().unlock();
        }

        return null;
    }

    /**
     * Returns the live list, not a copy, without taking the lock; changes made through it are not
     * saved.
     */
    public ArrayList<UploadTask> getUploadingQueue() {
        return mQueue;
    }

    public void setProgress(int progress) {
        mProgress = progress;
    }

    /**
     * 不管上传队列当前是什么状态，统一把队头的上传实体移到队尾
     */
    public UploadTask moveTaskToQueueEnd() {
        try {
            lock.writeLock().lockInterruptibly();

            // Rotates the head to the tail. The queue is saved even when empty, and the method
            // always returns null.
            if (mQueue.size() > 0) {
                UploadTask task = mQueue.remove(0);
                mQueue.add(task);
            }
            cacheUploadingQueue();
        } catch (InterruptedException e) {
            e.printStackTrace();
        } finally {
            lock.writeLock().unlock();
        }

        return null;
    }

    public void notifyUpdateProgress(long taskId, int progress) {
        // mProgress only grows within one upload, while listeners receive every raw value, even a
        // lower one.
        if (progress > mProgress) {
            mProgress = progress;
        }

        // Listeners must not add or remove themselves inside a callback, since the for-each
        // iterator would throw ConcurrentModificationException.
        for (UploadListener listener : mListeners) {
            listener.onUpdateProgress(taskId, progress);
        }
    }

    public void notifyUploadResult(boolean isSuccess, long taskId, Video video, ArrayList<Video> draftVideos) {
        // Cleared before the listeners run, so getProgress returns 0 inside onResult.
        mProgress = 0;
        for (UploadListener listener : mListeners) {
            listener.onResult(isSuccess, taskId, video, draftVideos);
        }
    }

    /**
     * 将上传队列进行缓存
     */
    private void cacheUploadingQueue() {
        cacheUploadingQueue(mQueue);
    }

    private void cacheUploadingQueue(List<UploadTask> queue) {
        // Serialises the whole list each time, overwriting the previous copy stored under
        // UPLOADING_QUEUE.
        SharedPrefs.instance().putString(UPLOADING_QUEUE, AppController.toJson(queue));
    }

    public List<UploadTask> getCachedUploadingQueue() {
        String cache = SharedPrefs.instance().getString(UPLOADING_QUEUE, "");

        // With nothing saved, this returns null rather than an empty list, so callers must check
        // for null, as getUnfinishedTask does.
        if (!TextUtils.isEmpty(cache)) {
            return AppController.fromJson(cache, new TypeToken<List<UploadTask>>() {
            });
        }
        return null;
    }


    /**
     * Receives per-task progress and the final result, which also carries the uploaded video and
     * the draft list.
     */
    public interface UploadListener {
        void onUpdateProgress(long taskId, int progress);

        void onResult(boolean isSuccess, long taskId, Video video, ArrayList<Video> draftVideos);
    }
}
