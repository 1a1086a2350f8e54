/*
 * Checks how the upload queue kept in SharedPrefs under UPLOADING_QUEUE is recovered when
 * SplashActivity starts. Signed in, both left-over tasks are marked failed, UploadService is
 * started for draft A, and A is then uploaded while B stays a draft. Signed out, no service starts
 * and A remains the unfinished task. The last test checks that re-adding a failed task moves it to
 * the end as waiting.
 */
package qsbk.app.remix.net.upload;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;

import qsbk.app.core.net.upload.UploadTask;
import qsbk.app.core.utils.SharedPrefs;
import qsbk.app.remix.model.Video;
import qsbk.app.remix.ui.SplashActivity;
import qsbk.app.remix.ui.user.DraftTestCase;

public class UploadQueueTest extends DraftTestCase {

    /** The queue as a run that died while sending draft A, with B waiting behind it, left it. */
    private void queueLeftByADeadRun() throws Exception {
        // Both drafts are also saved in the draft store, so the recovered tasks refer to existing
        // videos.
        List<Video> drafts = new ArrayList<>(draft(DRAFT_A, "没传完的", 1));
        drafts.addAll(draft(DRAFT_B, "排队的", 1));
        saveDrafts(drafts);
        SharedPrefs.instance().putString("UPLOADING_QUEUE",
                "[{\"id\":" + DRAFT_A + ",\"state\":1},{\"id\":" + DRAFT_B + ",\"state\":0}]");
    }

    private static Intent nextStartedService() {
        // peek leaves the intent in Robolectric's record, unlike getNextStartedService.
        return shadowOf(RuntimeEnvironment.getApplication()).peekNextStartedService();
    }

    @Test
    public void anUploadCutOffByARestartGoesOnWhenTheAppStarts() throws Exception {
        login();
        queueLeftByADeadRun();
        Robolectric.buildActivity(SplashActivity.class).setup();
        idle(10);

        Intent intent = nextStartedService();
        assertEquals(UploadService.class.getName(), intent.getComponent().getClassName());
        assertEquals(DRAFT_A, intent.getLongExtra(UploadService.EXTRA_VIDEO_ID, 0));
        // what was left unfinished is failed, so it is not resumed twice
        List<UploadTask> cached = UploadManager.getInstance().getCachedUploadingQueue();
        // Both entries are failed, so getUnfinishedTask finds nothing and a second start cannot
        // resume A again.
        assertTrue(cached.get(0).isFailed() && cached.get(1).isFailed());
        assertNull(UploadManager.getInstance().getUnfinishedTask());

        runUploadService();
        // Done when the queue is idle and only B remains a draft. A then appears among the user's
        // videos with its text.
        waitFor(() -> queueIdle() && cachedDrafts().size() == 1);
        assertEquals("没传完的", first(myVideos()).getString("content"));
        assertEquals(DRAFT_B, cachedDrafts().get(0).id);
    }

    @Test
    public void loggedOutTheCutOffUploadWaitsForALogin() throws Exception {
        queueLeftByADeadRun();
        Robolectric.buildActivity(SplashActivity.class).setup();
        idle(10);
        assertNull(nextStartedService());
        assertEquals(DRAFT_A, UploadManager.getInstance().getUnfinishedTask().getId());
    }

    @Test
    public void sendingAgainPutsATaskAtTheEndAsWaitingAndIsKept() {
        UploadManager manager = UploadManager.getInstance();
        UploadTask a = new UploadTask(DRAFT_A);
        manager.addTaskToQueue(a);
        manager.addTaskToQueue(new UploadTask(DRAFT_B));
        manager.setTaskState(a, UploadTask.STATE_FAILED);
        assertTrue(manager.getCachedUploadingQueue().get(0).isFailed());

        // Re-adding A replaces its old entry instead of duplicating it. The queue stays at two,
        // with B first and the new A last and waiting.
        manager.addTaskToQueue(new UploadTask(DRAFT_A));
        List<UploadTask> cached = manager.getCachedUploadingQueue();
        assertEquals(2, cached.size());
        assertEquals(DRAFT_B, cached.get(0).getId());
        assertEquals(DRAFT_A, cached.get(1).getId());
        assertTrue(cached.get(1).isWaiting());
    }
}
