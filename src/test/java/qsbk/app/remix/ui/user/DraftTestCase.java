package qsbk.app.remix.ui.user;

import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Environment;
import android.support.v7.widget.RecyclerView;
import android.view.View;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowEnvironment;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.lang.reflect.Field;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import qsbk.app.remix.AppController;
import qsbk.app.remix.R;
import qsbk.app.remix.model.Draft;
import qsbk.app.remix.model.Video;
import qsbk.app.remix.net.response.CachedVideoList;
import qsbk.app.remix.net.upload.UploadManager;
import qsbk.app.remix.net.upload.UploadService;
import qsbk.app.remix.util.DraftStorage;
import qsbk.app.remix.util.NotificationHelper;

/**
 * Drafts as a recording leaves them (clip files under the draft root, the draft cache listing their
 * clips), the draft list, and the upload service run the way Android would run the intents the app
 * sends it.
 */
public abstract class DraftTestCase extends UserPagesTestCase {
    protected static final long DRAFT_A = 1765000000001L;
    protected static final long DRAFT_B = 1765000000002L;
    protected ServiceController<UploadService> mService;

    @Before
    public void resetDrafts() throws Exception {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        // the upload queue outlives one test's application
        UploadManager manager = UploadManager.getInstance();
        manager.clearUploadingQueue();
        manager.setProgress(0);
        Field listeners = UploadManager.class.getDeclaredField("mListeners");
        listeners.setAccessible(true);
        ((List<?>) listeners.get(manager)).clear();
        mService = null;
    }

    /** A draft of clips (each a file of its own bytes) with the text it will be published with. */
    protected List<Video> draft(long id, String content, int clips) throws Exception {
        List<Video> videos = new ArrayList<>();
        for (int i = 0; i < clips; i++) {
            File file = new File(DraftStorage.getDraftVideoRoot(), id + "_" + i + ".mp4");
            file.getParentFile().mkdirs();
            try (FileOutputStream out = new FileOutputStream(file)) {
                // 40 KB, so the upload reports progress several times
                for (int k = 0; k < 1024; k++) {
                    out.write(String.format("clip %d of %d %014d\n", i, id, k).getBytes(StandardCharsets.UTF_8));
                }
            }
            Video video = Video.newInstance(id);
            video.content = content;
            video.draft = new Draft();
            video.draft.path = file.getAbsolutePath();
            videos.add(video);
        }
        return videos;
    }

    protected static void saveDrafts(List<Video> videos) {
        AppController.getInstance().saveVideosToDraftCache(new CachedVideoList(videos));
    }

    protected static List<Video> cachedDrafts() {
        CachedVideoList list = AppController.getInstance().getCachedDraftVideos();
        return list == null || list.feeds == null ? new ArrayList<Video>() : list.feeds;
    }

    protected DraftActivity openDrafts() {
        DraftActivity activity = Robolectric.buildActivity(DraftActivity.class).setup().get();
        idle(100);
        return activity;
    }

    protected static RecyclerView draftList(Activity activity) {
        return activity.findViewById(R.id.recyclerview);
    }

    protected static View row(Activity activity, int position) {
        RecyclerView list = draftList(activity);
        list.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 480, 800);
        View row = list.getLayoutManager().findViewByPosition(position);
        assertNotNull("no row " + position, row);
        return row;
    }

    protected static boolean shown(View row, int id) {
        return row.findViewById(id).getVisibility() == View.VISIBLE;
    }

    /**
     * Delivers the upload service intents the app has sent, to one running service as Android does.
     * Nothing of the upload has run yet when this returns.
     */
    protected void runUploadService() {
        Intent intent;
        while ((intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService()) != null) {
            if (!UploadService.class.getName().equals(intent.getComponent().getClassName())) {
                continue;
            }
            if (mService == null) {
                mService = Robolectric.buildService(UploadService.class, intent).create();
            }
            // called straight, so the main looper runs only when the test idles it
            mService.get().onStartCommand(intent, 0, 1);
        }
    }

    protected static boolean queueIdle() {
        return UploadManager.getInstance().isNoWaitingOrUploadingTask();
    }

    /** The upload notification's title, or null when none is shown. */
    protected static String uploadNotificationTitle() {
        NotificationManager nm = (NotificationManager) RuntimeEnvironment.getApplication().getSystemService(Context.NOTIFICATION_SERVICE);
        Notification n = shadowOf(nm).getNotification(UploadService.NOTIFICATION_KEY, NotificationHelper.ID_PROGRESS);
        return n == null ? null : String.valueOf(n.extras.getCharSequence(Notification.EXTRA_TITLE));
    }

    /** The signed-in user's videos on the server, newest first. */
    protected JSONArray myVideos() throws Exception {
        return call("GET", "/v1/user/" + ME + "/videos", "page=1", null).getJSONArray("feeds");
    }

    protected static byte[] fetch(String url) throws Exception {
        HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
        try (InputStream in = conn.getInputStream()) {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[8192];
            int n;
            while ((n = in.read(buffer)) != -1) {
                out.write(buffer, 0, n);
            }
            return out.toByteArray();
        }
    }

    protected static byte[] bytes(Video clip) throws Exception {
        return Files.readAllBytes(new File(clip.draft.path).toPath());
    }

    protected static JSONObject first(JSONArray array) throws Exception {
        return array.getJSONObject(0);
    }
}
