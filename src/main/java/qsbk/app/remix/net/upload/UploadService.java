/*
 * Runs one task at a time as a chain of main-thread callbacks. onStartCommand queues the draft and
 * calls uploadNext, which picks the first waiting task. startTask checks the clips and merges
 * several into one file, then prepareCover makes the cover on a worker thread and posts back. The
 * token request, video upload, optional cover upload and publish follow, and each path ends in
 * finishTask, which calls uploadNext again. mCurrentTask marks the task in flight, and callbacks
 * check isCurrent first, so late results are dropped. Files made on the way go in mTempFiles and
 * are deleted when the task ends.
 */
package qsbk.app.remix.net.upload;

import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Handler;
import android.os.IBinder;
import android.text.TextUtils;

import com.google.gson.reflect.TypeToken;

import org.json.JSONObject;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import qsbk.app.core.net.ApiUrls;
import qsbk.app.core.net.HttpClient;
import qsbk.app.core.net.RequestCallback;
import qsbk.app.core.net.response.ApiResponse;
import qsbk.app.core.net.upload.IUploadListener;
import qsbk.app.core.net.upload.NormalUpload;
import qsbk.app.core.net.upload.UploadTask;
import qsbk.app.core.utils.FileUtils;
import qsbk.app.core.utils.Logger;
import qsbk.app.remix.AppController;
import qsbk.app.remix.R;
import qsbk.app.remix.model.Video;
import qsbk.app.remix.model.VideoFilterData;
import qsbk.app.remix.net.response.CachedVideoList;
import qsbk.app.remix.ui.user.DraftActivity;
import qsbk.app.remix.util.AppUtils;
import qsbk.app.remix.util.DraftStorage;
import qsbk.app.remix.util.NotificationHelper;
import qsbk.app.ye.videotools.utils.ThumbNail;
import qsbk.app.ye.videotools.utils.VideoEditer;

/**
 * Uploads drafts one at a time, in the order of UploadManager's queue: the clips become one file,
 * a cover frame is taken at the draft's cover time, both are sent to the upload server with the
 * tokens the API hands out, and the publish request makes the video. A published draft leaves the
 * draft cache with its files; a failed one stays, marked failed, to be sent again. Progress and
 * results go to UploadManager's listeners and to a notification.
 */
public class UploadService extends Service {
    private static final String TAG = UploadService.class.getSimpleName();

    public static final String ACTION_UPLOAD_VIDEO = "qsbk.app.remix.net.upload.action.UPLOAD_VIDEO";
    public static final String EXTRA_VIDEO_ID = "video_id";
    public static final String EXTRA_CONTENT = "content";
    /**
     * All states of an upload share this key, so each new notification replaces the last one.
     */
    public static final String NOTIFICATION_KEY = "upload_video";
    /**
     * Width and height, in pixels, of the frame ThumbNail is asked for.
     */
    private static final int COVER_SIZE = 480;

    /** The text each draft goes out with, when the one who queued it gave one. */
    private final Map<Long, String> mContents = new HashMap<>();
    /**
     * Made in onCreate, so what prepareCover posts to it runs on the main thread, where all other
     * state here is touched.
     */
    private Handler mHandler;
    /**
     * The task being sent, or null when idle; uploadNext starts nothing while it is set.
     */
    private UploadTask mCurrentTask;
    /**
     * Clips of the current task, set in startTask and nulled in finishTask; publish reads its
     * first clip.
     */
    private ArrayList<Video> mCurrentDrafts;
    /**
     * The merged video and the cover file of the current task, deleted when it ends.
     */
    private final List<String> mTempFiles = new ArrayList<>();
    /**
     * Non-null only while several clips are being merged, so onDestroy can stop the merge.
     */
    private VideoEditer mEditer;
    /**
     * Highest percent shown in the notification so far; -1 lets the 0% at a task's start show.
     */
    private int mNotifiedProgress = -1;
    /**
     * Set in onDestroy; it makes isCurrent false and stops uploadNext from starting anything.
     */
    private boolean mDestroyed;

    /**
     * A null content makes publish use the text stored with the draft.
     */
    public static void startActionUploadVideo(Context context, long videoId, String content) {
        Intent intent = new Intent(context, UploadService.class);
        intent.setAction(ACTION_UPLOAD_VIDEO);
        intent.putExtra(EXTRA_VIDEO_ID, videoId);
        intent.putExtra(EXTRA_CONTENT, content);
        context.startService(intent);
    }

    /**
     * After a restart: sends again the draft whose upload the last run did not finish. The other
     * unfinished ones are left failed, to be sent again from the draft list. Only when logged in.
     */
    public static boolean resumeUnfinishedUpload(Context context) {
        if (!AppUtils.isLogin()) {
            return false;
        }
        UploadTask task = UploadManager.getInstance().getUnfinishedTask();
        if (task == null) {
            return false;
        }
        Logger.d(TAG, "resume upload of " + task.getId());
        // Null content: the draft goes out with its own stored text.
        startActionUploadVideo(context, task.getId(), null);
        return true;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Created on the main thread, so posted work returns to it.
        mHandler = new Handler();
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Only started, never bound.
        return null;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null && ACTION_UPLOAD_VIDEO.equals(intent.getAction())) {
            // An id of 0 means no draft was named; nothing is queued, but uploadNext still runs
            // below.
            long videoId = intent.getLongExtra(EXTRA_VIDEO_ID, 0);
            if (videoId != 0) {
                String content = intent.getStringExtra(EXTRA_CONTENT);
                // A null content leaves any text stored earlier for this id in place.
                if (content != null) {
                    mContents.put(videoId, content);
                }
                UploadTask queued = UploadManager.getInstance().getTaskById(videoId);
                // a draft being sent is not queued a second time
                if (queued == null || !queued.isUploading()) {
                    UploadManager.getInstance().addTaskToQueue(new UploadTask(videoId));
                }
            }
        }
        // Runs for any intent, so a start with nothing waiting ends in stopSelf.
        uploadNext();
        // After the process is killed the system doesn't restart the service with this intent;
        // resumeUnfinishedUpload is the way back.
        return START_NOT_STICKY;
    }

    @Override
    public void onDestroy() {
        // Set first, so callbacks still on the way see isCurrent false and do nothing.
        mDestroyed = true;
        if (mEditer != null) {
            mEditer.stop();
        }
        // The loop below walks a copy, so it doesn't rely on the queue staying unchanged while
        // states are set.
        UploadManager manager = UploadManager.getInstance();
        // stopped from outside: what was waiting or being sent is failed, to be sent again by hand
        for (UploadTask task : new ArrayList<>(manager.getUploadingQueue())) {
            if (task.isWaiting() || task.isUploading()) {
                manager.setTaskState(task, UploadTask.STATE_FAILED);
            }
        }
        // finishTask can't be used here because isCurrent is already false; listeners get the
        // failure directly, with the drafts still held.
        if (mCurrentTask != null) {
            UploadTask task = mCurrentTask;
            mCurrentTask = null;
            deleteTempFiles();
            NotificationHelper.instance().cancelNotification(NOTIFICATION_KEY);
            manager.notifyUploadResult(false, task.getId(), null, mCurrentDrafts);
        }
        super.onDestroy();
    }

    private void uploadNext() {
        // Only one task runs at a time; a start while busy just leaves the new task queued.
        if (mDestroyed || mCurrentTask != null) {
            return;
        }
        UploadManager manager = UploadManager.getInstance();
        // failed tasks at the head go to the end, so the head becomes the next waiting one
        int size = manager.getUploadingQueue().size();
        UploadTask head = manager.peekUploadingQueue();
        for (int i = 0; i < size && head != null && !head.isWaiting(); i++) {
            manager.moveTaskToQueueEnd();
            head = manager.peekUploadingQueue();
        }
        // Nothing is waiting, so the service ends.
        if (head == null || !head.isWaiting()) {
            stopSelf();
            return;
        }
        startTask(head);
    }

    private void startTask(final UploadTask task) {
        UploadManager manager = UploadManager.getInstance();
        // Set before any step, so the callbacks of this task pass isCurrent.
        mCurrentTask = task;
        mNotifiedProgress = -1;
        manager.setTaskState(task, UploadTask.STATE_UPLOADING);
        manager.setProgress(0);
        // mNotifiedProgress is -1, so this shows 0% in the notification.
        updateProgress(task, 0);

        // The clips are all cached videos with this id that still have a draft; it is empty when
        // the draft is gone.
        mCurrentDrafts = findDraftVideos(task.getId());
        if (mCurrentDrafts.isEmpty()) {
            // isCurrent holds here since mCurrentTask was just set; finishTask marks the task
            // failed and moves on.
            finishTask(task, false, null, getString(R.string.draft_not_exist));
            return;
        }
        for (Video clip : mCurrentDrafts) {
            // One missing clip fails the whole task.
            if (!FileUtils.isFileExist(clip.draft.path)) {
                finishTask(task, false, null, getString(R.string.draft_file_missing));
                return;
            }
        }
        if (mCurrentDrafts.size() == 1) {
            // A single clip is sent from its own path, without a copy.
            prepareCover(task, mCurrentDrafts.get(0).draft.path);
            return;
        }
        // several clips are sent as one video
        final String target = DraftStorage.getUploadRoot() + "/" + task.getId() + ".mp4";
        // Listed as temporary at once, so the merged file is deleted whether the task succeeds,
        // fails or the service is destroyed.
        mTempFiles.add(target);
        mEditer = VideoEditer.create();
        for (Video clip : mCurrentDrafts) {
            mEditer.addDataSource(clip.draft.path);
        }
        mEditer.setTargetPath(target);
        mEditer.setOnCompletionListener(new VideoEditer.OnCompletionListener() {
            @Override
            public void onCompletion(VideoEditer editer) {
                mEditer = null;
                // The merge may finish after the service was destroyed or the task ended; then
                // nothing follows.
                if (isCurrent(task)) {
                    prepareCover(task, target);
                }
            }
        });
        mEditer.setOnErrorListener(new VideoEditer.OnErrorListener() {
            @Override
            public void onError(VideoEditer editer, int what, int extra) {
                mEditer = null;
                // finishTask checks isCurrent itself, so an error after the task ended does
                // nothing.
                finishTask(task, false, null, getString(R.string.draft_upload_failed));
            }
        });
        // Both listeners are set before the merge starts, so no result is missed.
        mEditer.prepare();
        mEditer.start();
    }

    /**
     * Takes the cover frame off the main thread, then asks for the upload tokens.
     */
    private void prepareCover(final UploadTask task, final String videoPath) {
        // Read here on the main thread and handed to the worker, since finishTask may null the
        // field meanwhile.
        final ArrayList<Video> clips = mCurrentDrafts;
        new Thread(new Runnable() {
            @Override
            public void run() {
                final String coverPath = saveCover(task.getId(), clips);
                // Back on the main thread, where mTempFiles and the task state are kept.
                mHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        if (coverPath != null) {
                            // Listed before the isCurrent check, so a cover made for a task that
                            // ended meanwhile is still kept for deletion.
                            mTempFiles.add(coverPath);
                        }
                        if (isCurrent(task)) {
                            // A null cover path still goes on: the video is sent without a cover.
                            requestUploadToken(task, videoPath, coverPath);
                        }
                    }
                });
            }
        }, "upload-cover").start();
    }

    /**
     * The frame at the draft's cover time as a JPEG file, or null when no frame can be had.
     */
    private String saveCover(long videoId, ArrayList<Video> clips) {
        // The first clip carries the cover time, the filter, the song and the location used for
        // the whole video.
        Video first = clips.get(0);
        ThumbNail thumbNail = null;
        try {
            // Several clips with song beats get a thumbnail built over all their paths and the
            // beats; otherwise, or when that gives null, the first clip alone is used.
            if (clips.size() > 1 && first.song_data != null && first.song_data.beats != null) {
                String[] paths = new String[clips.size()];
                for (int i = 0; i < paths.length; i++) {
                    paths[i] = clips.get(i).draft.path;
                }
                thumbNail = ThumbNail.create(paths, first.song_data.beats, COVER_SIZE, COVER_SIZE);
            }
            if (thumbNail == null) {
                thumbNail = ThumbNail.create(first.draft.path, COVER_SIZE, COVER_SIZE);
            }
            if (thumbNail == null) {
                return null;
            }
            // The first clip's filter is applied, so the cover frame gets the same filter as the
            // clip.
            thumbNail.setFilter(VideoFilterData.getFilter(this, first.getFilter()));
            Bitmap frame = thumbNail.getFrameAt(first.coverTime);
            if (frame == null) {
                return null;
            }
            File file = new File(DraftStorage.getUploadRoot(), videoId + "_cover.jpg");
            File dir = file.getParentFile();
            // Makes the upload root when it is missing; no folder means no cover.
            if (!dir.exists() && !dir.mkdirs()) {
                return null;
            }
            OutputStream out = new FileOutputStream(file);
            try {
                // JPEG at quality 90.
                frame.compress(Bitmap.CompressFormat.JPEG, 90, out);
            } finally {
                // Closed even when compress throws.
                out.close();
            }
            return file.getAbsolutePath();
        } catch (IOException | RuntimeException e) {
            Logger.e(TAG, "no cover for " + videoId + ": " + e);
            return null;
        } finally {
            if (thumbNail != null) {
                // Released on every path, including the early null returns.
                thumbNail.release();
            }
        }
    }

    private void requestUploadToken(final UploadTask task, final String videoPath, final String coverPath) {
        HttpClient.getInstance().post(ApiUrls.VIDEO_UPLOAD_TOKEN, new RequestCallback() {
            @Override
            public Map<String, String> getParams() {
                Map<String, String> params = new HashMap<>();
                // "1" asks for a cover key and token too; "0" when there is no cover file.
                params.put("cover", coverPath != null ? "1" : "0");
                return params;
            }

            @Override
            public void onSuccess(ApiResponse response) {
                // Answers for a task that already ended are ignored.
                if (!isCurrent(task)) {
                    return;
                }
                String token = response.getSimpleDataStr("token");
                String key = response.getSimpleDataStr("key");
                // Video key and token are required; the cover ones are optional and checked in
                // uploadVideo.
                if (TextUtils.isEmpty(token) || TextUtils.isEmpty(key)) {
                    finishTask(task, false, null, getString(R.string.draft_upload_failed));
                    return;
                }
                uploadVideo(task, videoPath, key, token, coverPath,
                        response.getSimpleDataStr("cover_key"), response.getSimpleDataStr("cover_token"));
            }

            @Override
            public void onFailed(int code, String message) {
                finishTask(task, false, null, message);
            }
        });
    }

    private void uploadVideo(final UploadTask task, String videoPath, final String key, String token,
                             final String coverPath, final String coverKey, final String coverToken) {
        NormalUpload upload = new NormalUpload();
        upload.addUploadListener(new IUploadListener() {
            @Override
            public void uploadProgress(String k, double ratio) {
                // Example: a ratio of 0.5 gives (int) 49.5 = 49; a ratio above 1 is capped to 99.
                if (isCurrent(task)) {
                    // the last percent is the publish request's
                    updateProgress(task, (int) (Math.min(1d, ratio) * 99));
                }
            }

            @Override
            public void uploadStat(String serverUrl, boolean success, String info, JSONObject response) {
                if (!isCurrent(task)) {
                    return;
                }
                // Failure ends the task; success goes on to the cover when a cover file and its
                // token exist, else straight to publish.
                if (!success) {
                    finishTask(task, false, null, info);
                } else if (coverPath != null && !TextUtils.isEmpty(coverToken)) {
                    uploadCover(task, key, coverPath, coverKey, coverToken);
                } else {
                    // Without a cover token the video is published with no cover_key; the cover
                    // file is still deleted as a temporary file.
                    publish(task, key, null);
                }
            }
        });
        upload.uploadFile(videoPath, key, token, null);
    }

    private void uploadCover(final UploadTask task, final String videoKey, String coverPath, final String coverKey, String coverToken) {
        NormalUpload upload = new NormalUpload();
        upload.addUploadListener(new IUploadListener() {
            // The cover is small next to the video, and its progress is not shown; the percent
            // stays at the video's 99.
            @Override
            public void uploadProgress(String k, double ratio) {
            }

            @Override
            public void uploadStat(String serverUrl, boolean success, String info, JSONObject response) {
                if (!isCurrent(task)) {
                    return;
                }
                if (success) {
                    publish(task, videoKey, coverKey);
                } else {
                    finishTask(task, false, null, info);
                }
            }
        });
        upload.uploadFile(coverPath, coverKey, coverToken, null);
    }

    private void publish(final UploadTask task, final String videoKey, final String coverKey) {
        // mCurrentDrafts is set here, since every step before publish checked isCurrent.
        final Video first = mCurrentDrafts.get(0);
        // containsKey lets a text given with the start win even when it is empty; otherwise the
        // draft's own text is used.
        final String content = mContents.containsKey(task.getId()) ? mContents.get(task.getId()) : first.getContent();
        HttpClient.getInstance().post(ApiUrls.VIDEO_PUBLISH, new RequestCallback() {
            @Override
            public Map<String, String> getParams() {
                Map<String, String> params = new HashMap<>();
                params.put("key", videoKey);
                if (coverKey != null) {
                    params.put("cover_key", coverKey);
                }
                params.put("content", content);
                params.put("cover_time", "" + first.coverTime);
                if (first.song_data != null && !TextUtils.isEmpty(first.song_data.id)) {
                    params.put("song_id", first.song_data.id);
                }
                if (!TextUtils.isEmpty(first.location)) {
                    params.put("location", first.location);
                }
                return params;
            }

            @Override
            public void onSuccess(ApiResponse response) {
                // The feed may be missing; then the success notification shows empty text.
                Video video = response.getResponse("feed", new TypeToken<Video>() {
                });
                finishTask(task, true, video, null);
            }

            @Override
            public void onFailed(int code, String message) {
                finishTask(task, false, null, message);
            }
        });
    }

    private boolean isCurrent(UploadTask task) {
        // A callback counts only for the very task object in flight and only while the service
        // lives; results of an earlier run of the same draft fail this check.
        return !mDestroyed && mCurrentTask == task;
    }

    private void updateProgress(UploadTask task, int progress) {
        // Listeners get every value; the notification only moves forward.
        UploadManager.getInstance().notifyUpdateProgress(task.getId(), progress);
        // Example: 0 shows, 49 shows, a later 49 or 30 is skipped.
        if (progress > mNotifiedProgress) {
            mNotifiedProgress = progress;
            NotificationHelper.instance().showNotification(this, NOTIFICATION_KEY,
                    getString(R.string.draft_uploading_title),
                    getString(R.string.video_play_uploading_percent, progress),
                    progress, System.currentTimeMillis(), null);
        }
    }

    private void finishTask(UploadTask task, boolean success, Video video, String message) {
        // Only the first result of a task counts; later ones from other branches are dropped.
        if (!isCurrent(task)) {
            return;
        }
        UploadManager manager = UploadManager.getInstance();
        ArrayList<Video> drafts = mCurrentDrafts;
        // Cleared before listeners hear of it, so uploadNext at the end can start the next task.
        mCurrentTask = null;
        mCurrentDrafts = null;
        // The text goes with the task; a later resend without text uses the draft's own.
        mContents.remove(task.getId());
        deleteTempFiles();
        if (success) {
            manager.setTaskState(task, UploadTask.STATE_SUCCESS);
            // Removes the clips from the cache, deletes their files and saves the cache.
            deleteDraft(task.getId());
            UploadTask head = manager.peekUploadingQueue();
            // Removed only when it is still at the head, where uploadNext left it.
            if (head != null && head.getId() == task.getId()) {
                manager.removeUploadingQueue();
            }
            NotificationHelper.instance().showNotification(this, NOTIFICATION_KEY,
                    getString(R.string.draft_upload_success), video != null ? video.getContent() : "",
                    -1, System.currentTimeMillis(), null);
        } else {
            Logger.d(TAG, "upload of " + task.getId() + " failed: " + message);
            // A failed task stays in the queue; uploadNext only takes waiting tasks, so it is sent
            // again only after a new start.
            manager.setTaskState(task, UploadTask.STATE_FAILED);
            Intent intent = new Intent(this, DraftActivity.class);
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            // Tapping the failure notification opens the draft list; the new-task flag is needed
            // to start an activity from a service.
            PendingIntent contentIntent = PendingIntent.getActivity(this, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);
            NotificationHelper.instance().showNotification(this, NOTIFICATION_KEY,
                    getString(R.string.draft_upload_failed),
                    TextUtils.isEmpty(message) ? getString(R.string.draft_upload_again) : message,
                    -1, System.currentTimeMillis(), contentIntent);
        }
        // The drafts were taken before the fields were cleared, so listeners still get them.
        manager.notifyUploadResult(success, task.getId(), video, drafts);
        uploadNext();
    }

    private void deleteTempFiles() {
        for (String path : mTempFiles) {
            FileUtils.deleteFileIfExist(path);
        }
        // Cleared so the next task does not delete these paths again.
        mTempFiles.clear();
    }

    static ArrayList<Video> findDraftVideos(long videoId) {
        ArrayList<Video> clips = new ArrayList<>();
        CachedVideoList list = AppController.getInstance().getCachedDraftVideos();
        if (list != null && list.feeds != null) {
            for (Video video : list.feeds) {
                // Cache order is kept, which is the order the clips are merged in.
                if (video != null && video.id == videoId && video.hasDraft()) {
                    clips.add(video);
                }
            }
        }
        return clips;
    }

    /**
     * A published draft leaves the draft cache, and its clips are deleted.
     */
    private static void deleteDraft(long videoId) {
        CachedVideoList list = AppController.getInstance().getCachedDraftVideos();
        if (list == null || list.feeds == null) {
            return;
        }
        // The iterator allows removing entries while walking the list.
        Iterator<Video> it = list.feeds.iterator();
        while (it.hasNext()) {
            Video video = it.next();
            // Every entry with this id leaves the cache, but only entries that have a draft have a
            // file to delete.
            if (video != null && video.id == videoId) {
                if (video.hasDraft()) {
                    FileUtils.deleteFileIfExist(video.draft.path);
                }
                it.remove();
            }
        }
        // Saved once, after all entries are removed.
        AppController.getInstance().saveVideosToDraftCache(list);
    }
}
