/*
 * Drives the share sheet's video actions end to end: saving to the gallery from a local or
 * downloaded file, deletion by the author, reporting, inspector review, and handing the video to
 * the qiuvideo app. Each test opens the sheet the way a video page does, through
 * AppUtils.toShareVideo on the host, then taps items and dialogs. It checks toasts, files on disk,
 * activity results, stat events and the server's later answers. Within a test, later steps rely on
 * server state changed by earlier ones, such as a report that an inspector then passes.
 */
package qsbk.app.remix.ui.share;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Intent;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Paths;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import qsbk.app.core.utils.SharedPrefs;
import qsbk.app.remix.AppController;
import qsbk.app.remix.R;
import qsbk.app.remix.model.Video;
import qsbk.app.remix.ui.login.LoginActivity;
import qsbk.app.remix.util.AccountManager;
import qsbk.app.remix.util.AppUtils;
import qsbk.app.remix.util.DraftStorage;
import qsbk.app.remix.util.MediaPaths;

public class ShareVideoActionsTest extends ShareTestCase {

    private ShareActivity openFromVideoPage(Video video) {
        // The local path comes from MediaPaths for the video's URL, and 100 is the request code.
        // The intent this starts for result is what the sheet is built from.
        AppUtils.toShareVideo(mHost, video, MediaPaths.getLocalVideoFilePath(video.getVideoUrl()), 100);
        return startSheet(shadowOf(mHost).getNextStartedActivityForResult().intent);
    }

    /**
     * The inspector menu appears only after asynchronous work, so this polls until the latest
     * dialog is a showing AlertDialog with a list view.
     */
    private AlertDialog waitForMenu() {
        waitFor(() -> {
            Dialog dialog = ShadowDialog.getLatestDialog();
            return dialog instanceof AlertDialog && dialog.isShowing() && ((AlertDialog) dialog).getListView() != null;
        });
        return (AlertDialog) ShadowDialog.getLatestDialog();
    }

    /**
     * About 30 rounds of idle(50) plus a 30 ms sleep give background work time to finish when a
     * test checks that something did not happen.
     */
    private static void waitABit() throws InterruptedException {
        for (int i = 0; i < 30; i++) {
            idle(50);
            Thread.sleep(30);
        }
    }

    @Test
    public void saveMakesTheWatermarkedCopyOnceFromTheLocalFile() throws Exception {
        Video video = video(2002);
        // The played file sits where MediaPaths maps the URL, so the save can use it without a
        // download.
        File local = new File(MediaPaths.getLocalVideoFilePath(video.getVideoUrl()));
        local.getParentFile().mkdirs();
        Files.write(local.toPath(), "played video 2002".getBytes("UTF-8"));
        assertFalse(MediaPaths.isLocalVideoExist(null));
        ShareActivity sheet = openFromVideoPage(video);
        tapItem(sheet, R.string.share_save);
        // The copy is named after the URL's file name with a second .mp4, e.g. 2002.mp4.mp4 under
        // DraftStorage.getSaveRoot().
        File saved = new File(DraftStorage.getSaveRoot(), "2002.mp4.mp4");
        waitFor(() -> "视频已保存到相册".equals(ShadowToast.getTextOfLatestToast()));
        // The copy's bytes equal the local file's content, so the save read that file and not the
        // server's.
        assertEquals("played video 2002", new String(Files.readAllBytes(saved.toPath()), "UTF-8"));
        // Stat entries read event|label|...; this one is share_video with the video id, then
        // save|click|0_0.
        assertTrue(statEvents().toString(), statEvents().contains("share_video|2002|save|click|0_0"));

        // a second save finds the copy and does not make it again
        Files.write(saved.toPath(), "kept".getBytes("UTF-8"));
        // Reset so the next assertion sees only the second save's toast.
        ShadowToast.reset();
        ShareActivity again = openFromVideoPage(video);
        tapItem(again, R.string.share_save);
        // No wait is needed here: when the copy already exists, the toast comes straight from the
        // tap.
        assertEquals("视频已保存到相册", ShadowToast.getTextOfLatestToast());
        waitABit();
        // After background work has had time, the marker text is still there, so the existing copy
        // was not written again.
        assertEquals("kept", new String(Files.readAllBytes(saved.toPath()), "UTF-8"));
    }

    @Test
    public void saveDownloadsAVideoNotPlayedYetFirst() throws Exception {
        // Video 2003 has no local file, so the save shows a ProgressDialog and downloads it first.
        Video video = video(2003);
        ShareActivity sheet = openFromVideoPage(video);
        tapItem(sheet, R.string.share_save);
        Dialog progress = ShadowDialog.getLatestDialog();
        assertTrue(progress instanceof ProgressDialog);

        waitFor(() -> "视频已保存到相册".equals(ShadowToast.getTextOfLatestToast()));
        // Both the cached local file and the saved copy must equal the file the server serves from
        // stubs/api-server.
        byte[] served = Files.readAllBytes(Paths.get("stubs/api-server/files/video/2003.mp4"));
        assertArrayEquals(served, Files.readAllBytes(Paths.get(MediaPaths.getLocalVideoFilePath(video.getVideoUrl()))));
        assertArrayEquals(served, Files.readAllBytes(new File(DraftStorage.getSaveRoot(), "2003.mp4.mp4").toPath()));
        assertFalse(progress.isShowing());
    }

    @Test
    public void aVideoThatCanNotBeLoadedIsNotSaved() throws Exception {
        Video video = video(2003);
        // A file the server lacks makes the download fail. The progress dialog closes and no copy
        // is written.
        video.video_url = mServer.getUrl() + "/files/video/missing.mp4";
        ShareActivity sheet = openFromVideoPage(video);
        tapItem(sheet, R.string.share_save);
        waitFor(() -> "视频还没加载完，请稍后再试".equals(ShadowToast.getTextOfLatestToast()));
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
        assertFalse(new File(DraftStorage.getSaveRoot(), "missing.mp4.mp4").exists());
    }

    @Test
    public void theAuthorDeletesTheVideoAndTheCallerIsTold() throws Exception {
        signIn("13800000001", "123456");
        // This account's profile holds four videos before the delete and three after it.
        assertEquals(4, AccountManager.getInstance().getUser().pic_count);
        ShareActivity sheet = openFromVideoPage(video(2001));
        tapItem(sheet, R.string.share_delete_works);
        // Confirms in the delete dialog; the sheet finishes only after the server call returns.
        clickInDialog("删除");
        waitFor(sheet::isFinishing);

        assertEquals("删除成功", ShadowToast.getTextOfLatestToast());
        // Result code 1005 carries the deleted Video under deleteArticle. The video also joins
        // AppController's delete list, and the server then answers -404 for it.
        assertEquals(1005, shadowOf(sheet).getResultCode());
        assertEquals(2001, ((Video) shadowOf(sheet).getResultIntent().getSerializableExtra("deleteArticle")).id);
        assertEquals(3, AccountManager.getInstance().getUser().pic_count);
        assertEquals(2001, AppController.getInstance().getDeleteVideos().get(0).id);
        assertEquals(-404, get("/v1/share?rv_id=2001").get("err").getAsInt());
    }

    @Test
    public void cancellingTheDeleteKeepsTheVideo() throws Exception {
        signIn("13800000001", "123456");
        ShareActivity sheet = openFromVideoPage(video(2008));
        tapItem(sheet, R.string.share_delete_works);
        // Cancel leaves the sheet open, and the server still answers err 0 for 2008.
        clickInDialog("取消");
        waitABit();
        assertFalse(sheet.isFinishing());
        assertEquals(0, get("/v1/share?rv_id=2008").get("err").getAsInt());
    }

    @Test
    public void reportingNeedsASignIn() throws Exception {
        ShareActivity sheet = openFromVideoPage(video(2002));
        // Signed out, the report item starts LoginActivity instead of showing the report dialog.
        tapItem(sheet, R.string.share_report);
        assertEquals(LoginActivity.class.getName(), shadowOf(sheet).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void aReportReachesTheInspectorWhoPassesTheVideo() throws Exception {
        signIn("13800000001", "123456");
        ShareActivity sheet = openFromVideoPage(video(2002));
        tapItem(sheet, R.string.share_report);
        // The reason is checked first, then the report button in the same dialog sends it.
        chooseInDialog("虚假广告");
        clickInDialog("举报");
        waitFor(() -> "举报成功，我们会尽快处理".equals(ShadowToast.getTextOfLatestToast()));

        // signIn replaces the first session. The inspector menu needs both this account and
        // inspect_mode set to inspect_on in SharedPrefs.
        signIn("13800000006", "abc123");
        SharedPrefs.instance().putString("inspect_mode", "inspect_on");
        ShareActivity inspect = openFromVideoPage(video(2002));
        tapItem(inspect, R.string.share_superadmin);
        AlertDialog menu = waitForMenu();
        // The menu order is fixed: item 0 deletes the video and item 1 passes it.
        assertEquals("删除视频", menu.getListView().getAdapter().getItem(0).toString());
        assertEquals("审核通过", menu.getListView().getAdapter().getItem(1).toString());
        shadowOf(menu).clickOnItem(1);
        waitFor(inspect::isFinishing);
        assertEquals("操作成功", ShadowToast.getTextOfLatestToast());

        // the report is cleared, so passing it again is refused
        ShareActivity again = openFromVideoPage(video(2002));
        tapItem(again, R.string.share_superadmin);
        shadowOf(waitForMenu()).clickOnItem(1);
        waitFor(again::isFinishing);
        // The refusal toast is the server's err code followed by its message, and the video itself
        // stays available with err 0.
        assertEquals("-404该视频没有待处理的举报", ShadowToast.getTextOfLatestToast());
        assertEquals(0, get("/v1/share?rv_id=2002").get("err").getAsInt());
    }

    @Test
    public void theInspectorDeletesAVideo() throws Exception {
        signIn("13800000006", "abc123");
        SharedPrefs.instance().putString("inspect_mode", "inspect_on");
        ShareActivity sheet = openFromVideoPage(video(2004));
        tapItem(sheet, R.string.share_superadmin);
        // Item 0 deletes, after which the server answers -404 for 2004.
        shadowOf(waitForMenu()).clickOnItem(0);
        waitFor(sheet::isFinishing);
        assertEquals("操作成功", ShadowToast.getTextOfLatestToast());
        assertEquals(-404, get("/v1/share?rv_id=2004").get("err").getAsInt());
    }

    @Test
    public void whoIsNoInspectorGetsNoMenu() throws Exception {
        // This account has inspect_mode on but gets no menu and the sheet stays open, so the flag
        // alone does not unlock the menu.
        signIn("13800000001", "123456");
        SharedPrefs.instance().putString("inspect_mode", "inspect_on");
        ShareActivity sheet = openFromVideoPage(video(2004));
        tapItem(sheet, R.string.share_superadmin);
        waitABit();
        assertNull(ShadowDialog.getLatestDialog());
        assertFalse(sheet.isFinishing());
    }

    @Test
    public void qiuVideoGetsTheVideoAndItsAbsenceIsTold() throws Exception {
        // share_qiuvideo shows the qiuvideo item. checkActivities(true) makes startActivity throw
        // for intents no installed activity resolves, which the sheet reports with a failure
        // toast.
        SharedPrefs.instance().putBoolean("share_qiuvideo", true);
        shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);
        ShareActivity sheet = openFromVideoPage(video(2005));
        tapItem(sheet, "糗视频");
        assertEquals("分享失败", ShadowToast.getTextOfLatestToast());

        // Once installApp registers an activity for the share action, the same tap starts it, with
        // the video serialized as JSON in the video extra.
        installApp("qsbk.app.qiuvideo", "qsbk.app.qiuvideo.sdk.ACTION_SHARE");
        tapItem(sheet, "糗视频");
        Intent intent = shadowOf(sheet).getNextStartedActivity();
        assertEquals("qsbk.app.qiuvideo.sdk.ACTION_SHARE", intent.getAction());
        assertEquals(2005, AppController.fromJson(intent.getStringExtra("video"), Video.class).id);
    }
}
