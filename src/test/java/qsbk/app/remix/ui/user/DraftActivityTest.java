/*
 * Covers DraftActivity and the upload path it starts: listing drafts with their cover frames,
 * deleting, editing back into VideoPublishActivity, and uploading through UploadService and
 * UploadManager to the test server. draft(id, content, n) gives the n clips of one draft, and
 * findSameVideos groups a row's clips, so draft B's two clips form one row. Cover frames come from
 * ShadowMediaMetadataRetriever, keyed by file path and time in microseconds. Upload tests start
 * the service with runUploadService, then wait for queueIdle before reading myVideos and
 * cachedDrafts.
 */
package qsbk.app.remix.ui.user;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import qsbk.app.core.net.upload.UploadTask;
import qsbk.app.remix.R;
import qsbk.app.remix.ui.SettingActivity;
import qsbk.app.remix.model.Music;
import qsbk.app.remix.model.Video;
import qsbk.app.remix.net.upload.UploadManager;
import qsbk.app.remix.net.upload.UploadService;
import qsbk.app.remix.ui.feed.AllVideoActivity;
import qsbk.app.remix.ui.login.LoginActivity;
import qsbk.app.remix.ui.video.VideoPublishActivity;
import qsbk.app.remix.util.DraftStorage;

public class DraftActivityTest extends DraftTestCase {

    /** Draft A: one clip. Draft B: two clips cut to a song, its cover 1.5 s in (in the second clip). */
    private List<Video> twoDrafts() throws Exception {
        List<Video> all = new ArrayList<>(draft(DRAFT_A, "第一个草稿", 1));
        List<Video> b = draft(DRAFT_B, "两段拼起来", 2);
        // Draft settings live on the first clip. The beats pair each clip index with a time, so a
        // 1500 ms cover falls in clip 1, 500 ms past its 1000 ms boundary.
        b.get(0).coverTime = 1500;
        b.get(0).song_data = new Music();
        b.get(0).song_data.id = "3001";
        b.get(0).song_data.beats = new int[]{0, 1000, 1, 2500};
        all.addAll(b);
        saveDrafts(all);
        return all;
    }

    private static Bitmap frame(int width, int height) {
        // A blank bitmap whose size alone tells which clip's frame ended up on a row.
        return Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
    }

    /** The cover shown on a row, told apart by its size. */
    private static String coverSize(View row) {
        Bitmap bitmap = shownBitmap(row);
        return bitmap == null ? null : bitmap.getWidth() + "x" + bitmap.getHeight();
    }

    private static Bitmap shownBitmap(View row) {
        Drawable drawable = ((ImageView) row.findViewById(R.id.iv_image)).getDrawable();
        // Null when the image view holds no drawable or one that is not a BitmapDrawable, e.g.
        // before the cover has loaded.
        return drawable instanceof BitmapDrawable ? ((BitmapDrawable) drawable).getBitmap() : null;
    }

    @Test
    public void theOwnPageMenuOpensTheDraftsAndTheSettings() throws Exception {
        login();
        UserPageActivity page = Robolectric.buildActivity(UserPageActivity.class,
                new Intent().putExtra("user", user(ME))).setup().get();
        // The settings icon is shown only after the own-profile load finishes. Its menu opens in a
        // separate window, so findInWindows is used to find the items.
        waitFor(() -> page.findViewById(R.id.ic_setting).getVisibility() == View.VISIBLE);
        page.findViewById(R.id.ic_setting).performClick();
        TextView item = (TextView) findInWindows(R.id.tv_draft);
        assertEquals("草稿箱", item.getText().toString());
        item.performClick();
        assertEquals(DraftActivity.class.getName(), shadowOf(page).getNextStartedActivity().getComponent().getClassName());

        // The menu is opened a second time for the settings item.
        page.findViewById(R.id.ic_setting).performClick();
        findInWindows(R.id.tv_setting).performClick();
        assertEquals(SettingActivity.class.getName(), shadowOf(page).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void listsOneRowPerDraftWithItsCoverFrame() throws Exception {
        List<Video> drafts = twoDrafts();
        // Frame times are in microseconds. Draft A's clip gives 30x20 at 0. B's first clip also
        // gets a 24x24 frame at 1.5 s, which would show only if the cover time were read against
        // the first clip.
        ShadowMediaMetadataRetriever.addFrame(drafts.get(0).draft.path, 0, frame(30, 20));
        // 1.5 s into the cut is 0.5 s into B's second clip
        ShadowMediaMetadataRetriever.addFrame(drafts.get(1).draft.path, 1500000, frame(24, 24));
        ShadowMediaMetadataRetriever.addFrame(drafts.get(2).draft.path, 500000, frame(20, 30));

        DraftActivity activity = openDrafts();
        assertEquals("草稿箱", ((TextView) activity.findViewById(R.id.tv_title)).getText().toString());
        assertEquals(2, draftList(activity).getAdapter().getItemCount());
        // Row 1 groups both of B's clips.
        assertEquals(2, activity.findSameVideos(1).size());
        waitFor(() -> "30x20".equals(coverSize(row(activity, 0))) && "20x30".equals(coverSize(row(activity, 1))));

        View row = row(activity, 0);
        // An idle row shows edit, upload and delete, and none of the wait, progress or re-upload
        // controls.
        assertTrue(shown(row, R.id.tv_edit) && shown(row, R.id.tv_upload) && shown(row, R.id.tv_delete));
        assertFalse(shown(row, R.id.tv_wait) || shown(row, R.id.ll_upload_progress) || shown(row, R.id.btn_reupload));
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void theCoverOfAClipDraftHasTheFilterOfTheClipAtTheCoverTime() throws Exception {
        List<Video> clips = draft(DRAFT_B, "三段", 3);
        clips.get(0).coverTime = 1500;
        clips.get(0).song_data = new Music();
        clips.get(0).song_data.beats = new int[]{0, 1000, 1, 2500, 2, 4000};
        // Only the middle clip, where the 1500 ms cover falls, is mono. A pure red frame turned
        // gray has equal red, green and blue.
        clips.get(1).draft.filter = "mono";
        saveDrafts(clips);
        Bitmap red = frame(20, 20);
        red.eraseColor(Color.RED);
        ShadowMediaMetadataRetriever.addFrame(clips.get(1).draft.path, 500000, red);

        DraftActivity activity = openDrafts();
        waitFor(() -> shownBitmap(row(activity, 0)) != null);
        int pixel = shownBitmap(row(activity, 0)).getPixel(10, 10);
        assertEquals(Color.red(pixel), Color.green(pixel));
        assertEquals(Color.red(pixel), Color.blue(pixel));
    }

    @Test
    public void noDraftsShowsTheEmptyText() {
        // With nothing saved, the list is empty and the empty view carries the no-drafts text.
        DraftActivity activity = openDrafts();
        assertEquals(0, draftList(activity).getAdapter().getItemCount());
        assertNotNull(findByText(activity.findViewById(R.id.empty), "还没有草稿"));
    }

    @Test
    public void deletingADraftRemovesItsClipsAndFiles() throws Exception {
        List<Video> drafts = twoDrafts();
        DraftActivity activity = openDrafts();
        // Deleting row 1 removes draft B: both of its clip files go, and only draft A's clip stays
        // cached.
        row(activity, 1).findViewById(R.id.tv_delete).performClick();
        clickInLatestDialog("删除");

        assertEquals(1, draftList(activity).getAdapter().getItemCount());
        assertFalse(new File(drafts.get(1).draft.path).exists());
        assertFalse(new File(drafts.get(2).draft.path).exists());
        assertTrue(new File(drafts.get(0).draft.path).exists());
        List<Video> cached = cachedDrafts();
        assertEquals(1, cached.size());
        assertEquals(DRAFT_A, cached.get(0).id);
    }

    @Test
    public void editingADraftGoesBackToPublishingAndPublishesIt() throws Exception {
        login();
        List<Video> drafts = twoDrafts();
        // A leftover record piece that opening a draft for editing must clear.
        File piece = new File(DraftStorage.getPieceWiseRecordOutPathRoot(), "piece_0.mp4");
        piece.getParentFile().mkdirs();
        assertTrue(piece.createNewFile());

        DraftActivity activity = openDrafts();
        // Tapping the row body opens VideoPublishActivity for result with REQUEST_EDIT and both of
        // B's clips, in order, in the videos extra.
        row(activity, 1).performClick();
        ShadowActivity.IntentForResult edit = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(VideoPublishActivity.class.getName(), edit.intent.getComponent().getClassName());
        assertEquals(DraftActivity.REQUEST_EDIT, edit.requestCode);
        @SuppressWarnings("unchecked")
        ArrayList<Video> clips = (ArrayList<Video>) edit.intent.getSerializableExtra("videos");
        assertEquals(2, clips.size());
        assertEquals(drafts.get(2).draft.path, clips.get(1).draft.path);
        assertFalse("left-over record pieces are cleared", piece.exists());

        // Built from the same intent, the publish screen starts with B's content. Publishing saves
        // the edited text into the cached draft before the upload.
        VideoPublishActivity publish = Robolectric.buildActivity(VideoPublishActivity.class, edit.intent).setup().get();
        TextView content = publish.findViewById(R.id.et_content);
        assertEquals("两段拼起来", content.getText().toString());
        content.setText("改过的描述");
        publish.findViewById(R.id.btn_publish).performClick();
        assertTrue(publish.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(publish).getResultCode());
        assertEquals("改过的描述", cachedDrafts().get(1).content);

        runUploadService();
        // Once the queue is idle, only A's clip stays cached, and the newest of the user's videos
        // has the edited text.
        waitFor(() -> queueIdle() && cachedDrafts().size() == 1);
        assertEquals("改过的描述", first(myVideos()).getString("content"));

        // Returning RESULT_OK reloads the list down to draft A.
        shadowOf(activity).receiveResult(edit.intent, Activity.RESULT_OK, null);
        idle(100);
        assertEquals(1, draftList(activity).getAdapter().getItemCount());
        assertEquals(DRAFT_A, activity.findSameVideos(0).get(0).id);
    }

    @Test
    public void uploadingADraftPublishesItAndRemovesTheDraft() throws Exception {
        login();
        List<Video> drafts = twoDrafts();
        int before = myVideos().length();
        final List<Integer> progress = new ArrayList<>();
        // Records every progress value the manager reports, for the check at the end.
        UploadManager.getInstance().addListener(new UploadManager.UploadListener() {
            @Override
            public void onUpdateProgress(long taskId, int p) {
                progress.add(p);
            }

            @Override
            public void onResult(boolean isSuccess, long taskId, Video video, ArrayList<Video> draftVideos) {
            }
        });

        // A's clip bytes are read before the upload, because the file is removed afterwards.
        byte[] clip = bytes(drafts.get(0));
        DraftActivity activity = openDrafts();
        View row = row(activity, 0);
        row.findViewById(R.id.tv_upload).performClick();
        // The tap moves the row to waiting, hides its actions and opens AllVideoActivity with
        // from=publish.
        assertTrue(shown(row, R.id.tv_wait));
        assertFalse(shown(row, R.id.ll_action));
        Intent all = shadowOf(activity).getNextStartedActivity();
        assertEquals(AllVideoActivity.class.getName(), all.getComponent().getClassName());
        assertEquals("publish", all.getStringExtra("from"));

        runUploadService();
        waitFor(() -> queueIdle() && draftList(activity).getAdapter().getItemCount() == 1);
        // One more video on the server, with A's content and exactly A's clip bytes. The local
        // clip is gone, and B's two clips stay cached.
        assertEquals(before + 1, myVideos().length());
        assertEquals("第一个草稿", first(myVideos()).getString("content"));
        assertArrayEquals(clip, fetch(first(myVideos()).getString("video_url")));
        assertFalse(new File(drafts.get(0).draft.path).exists());
        assertEquals(2, cachedDrafts().size());
        assertEquals("发布成功", uploadNotificationTitle());
        assertEquals(Integer.valueOf(0), progress.get(0));
        // Progress starts at 0, is reported more than twice, and its last value is at least 90.
        assertTrue(progress.toString(), progress.get(progress.size() - 1) >= 90 && progress.size() > 2);
    }

    @Test
    public void progressStaysOnItsRowWhenTheListScrolls() throws Exception {
        login();
        List<Video> drafts = new ArrayList<>();
        // Twelve one-clip drafts with ids DRAFT_A to DRAFT_A + 11 give the list room to scroll.
        for (int i = 0; i < 12; i++) {
            drafts.addAll(draft(DRAFT_A + i, "草稿" + i, 1));
        }
        saveDrafts(drafts);
        DraftActivity activity = openDrafts();
        View recycled = row(activity, 0);
        recycled.findViewById(R.id.tv_upload).performClick();
        // a row scrolled out goes straight to the pool, as it does after a longer scroll
        draftList(activity).setItemViewCacheSize(0);
        draftList(activity).scrollBy(0, 200);
        // The first row's view has been rebound to a later position, so draft A's upload progress
        // must not appear on it.
        assertTrue(draftList(activity).getChildAdapterPosition(recycled) > 0);
        runUploadService();
        // Stops waiting either when the rebound view wrongly shows progress or when the queue
        // empties.
        waitFor(() -> shown(recycled, R.id.ll_upload_progress) || queueIdle());
        assertFalse(shown(recycled, R.id.ll_upload_progress));
    }

    @Test
    public void loggedOutUploadAsksForALoginFirst() throws Exception {
        twoDrafts();
        DraftActivity activity = openDrafts();
        row(activity, 0).findViewById(R.id.tv_upload).performClick();
        // Signed out, upload starts LoginActivity with REQUEST_LOGIN and starts no service.
        ShadowActivity.IntentForResult login = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(LoginActivity.class.getName(), login.intent.getComponent().getClassName());
        assertEquals(DraftActivity.REQUEST_LOGIN, login.requestCode);
        assertNull(shadowOf(activity.getApplication()).getNextStartedService());
    }

    @Test
    public void aFailedUploadShowsOnTheRowAndCanBeSentAgain() throws Exception {
        login();
        List<Video> drafts = twoDrafts();
        File clip = new File(drafts.get(0).draft.path);
        File aside = new File(clip.getPath() + ".aside");
        // Moving the clip aside makes the upload fail. The row shows the failure with a re-upload
        // button, and all three clips stay cached.
        assertTrue(clip.renameTo(aside));

        DraftActivity activity = openDrafts();
        row(activity, 0).findViewById(R.id.tv_upload).performClick();
        runUploadService();
        waitFor(() -> queueIdle() && shown(row(activity, 0), R.id.tv_upload_failed));
        View row = row(activity, 0);
        assertTrue(shown(row, R.id.btn_reupload));
        assertFalse(shown(row, R.id.tv_upload) || shown(row, R.id.tv_delete));
        assertEquals("上传失败", uploadNotificationTitle());
        assertEquals(3, cachedDrafts().size());

        // With the file back, re-upload puts the row into waiting and then publishes draft A.
        assertTrue(aside.renameTo(clip));
        row.findViewById(R.id.btn_reupload).performClick();
        assertTrue(shown(row, R.id.tv_wait));
        runUploadService();
        waitFor(() -> queueIdle() && draftList(activity).getAdapter().getItemCount() == 1);
        assertEquals("第一个草稿", first(myVideos()).getString("content"));
    }

    @Test
    public void draftsGoOneAtATimeAndClipsGoAsOneVideoWithTheirCover() throws Exception {
        login();
        List<Video> drafts = twoDrafts();
        // B's cover frame: 1500 ms lands 500 ms (500000 µs) into its second clip.
        ShadowMediaMetadataRetriever.addFrame(drafts.get(2).draft.path, 500000, frame(20, 30));
        byte[] first = bytes(drafts.get(1)), second = bytes(drafts.get(2));
        DraftActivity activity = openDrafts();
        row(activity, 0).findViewById(R.id.tv_upload).performClick();
        row(activity, 1).findViewById(R.id.tv_upload).performClick();
        runUploadService();
        // Uploads run one at a time in tap order: A uploads while B waits.
        assertTrue(UploadManager.getInstance().getTaskById(DRAFT_A).isUploading());
        assertTrue(UploadManager.getInstance().getTaskById(DRAFT_B).isWaiting());

        waitFor(() -> queueIdle() && draftList(activity).getAdapter().getItemCount() == 0);
        // the later one is the newer video
        assertEquals("两段拼起来", myVideos().getJSONObject(0).getString("content"));
        assertEquals("第一个草稿", myVideos().getJSONObject(1).getString("content"));
        // B's two clips arrive as one file, the first clip's bytes then the second's. B has a
        // cover image and song 3001, while A's pic_url is empty.
        byte[] joined = new byte[first.length + second.length];
        System.arraycopy(first, 0, joined, 0, first.length);
        System.arraycopy(second, 0, joined, first.length, second.length);
        assertArrayEquals(joined, fetch(myVideos().getJSONObject(0).getString("video_url")));
        assertTrue(fetch(myVideos().getJSONObject(0).getString("pic_url")).length > 0);
        assertEquals("", myVideos().getJSONObject(1).getString("pic_url"));
        assertEquals("3001", myVideos().getJSONObject(0).getJSONObject("song_data").getString("id"));
        assertTrue(cachedDrafts().isEmpty());
        // 0 is View.VISIBLE: the empty view shows once no drafts remain.
        assertEquals(0, activity.findViewById(R.id.empty).getVisibility());
    }

    @Test
    public void editingStopsAnUploadAndLeavesItFailed() throws Exception {
        login();
        twoDrafts();
        int before = myVideos().length();
        DraftActivity activity = openDrafts();
        row(activity, 0).findViewById(R.id.tv_upload).performClick();
        runUploadService();
        assertTrue(UploadManager.getInstance().getTaskById(DRAFT_A).isUploading());

        row(activity, 1).findViewById(R.id.tv_edit).performClick();
        // Editing another draft stops UploadService. Destroying the service leaves the running
        // task failed.
        Intent stopped = shadowOf(activity.getApplication()).getNextStoppedService();
        assertEquals(UploadService.class.getName(), stopped.getComponent().getClassName());
        mService.destroy();
        assertTrue(UploadManager.getInstance().getTaskById(DRAFT_A).isFailed());

        // Idles and sleeps past the point where the stopped upload could still land. The server
        // then has no new video and all three clips are still cached.
        idle(1000);
        waitFor(() -> shown(row(activity, 0), R.id.btn_reupload));
        Thread.sleep(300);
        idle(500);
        assertEquals(before, myVideos().length());
        assertEquals(3, cachedDrafts().size());
    }

    @Test
    public void theUploadingRowFollowsProgressForwardOnly() throws Exception {
        login();
        twoDrafts();
        UploadManager manager = UploadManager.getInstance();
        // A task for draft B is put into the uploading state at 20% before the list opens, so the
        // row binds from the manager's current state.
        UploadTask task = new UploadTask(DRAFT_B);
        manager.addTaskToQueue(task);
        manager.setTaskState(task, UploadTask.STATE_UPLOADING);
        manager.setProgress(20);

        DraftActivity activity = openDrafts();
        View row = row(activity, 1);
        assertTrue(shown(row, R.id.ll_upload_progress));
        assertEquals("上传中 20%", ((TextView) row.findViewById(R.id.tv_progress)).getText().toString());

        manager.notifyUpdateProgress(DRAFT_B, 40);
        idle(10);
        assertEquals("上传中 40%", ((TextView) row.findViewById(R.id.tv_progress)).getText().toString());
        // A value below the one shown, 30 after 40, is ignored, yet 0 is shown, so progress can
        // start again from zero.
        manager.notifyUpdateProgress(DRAFT_B, 30);
        idle(10);
        assertEquals(40, ((android.widget.ProgressBar) row.findViewById(R.id.progress_view)).getProgress());
        manager.notifyUpdateProgress(DRAFT_B, 0);
        idle(10);
        assertEquals("上传中 0%", ((TextView) row.findViewById(R.id.tv_progress)).getText().toString());
        // a draft with a task can't be opened for editing
        row.performClick();
        assertNull(shadowOf(activity).getNextStartedActivityForResult());
    }
}
