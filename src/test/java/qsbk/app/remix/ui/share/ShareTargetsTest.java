/*
 * Checks what each share target receives when tapped in the sheet and how its answer comes back.
 * WeChat answers through its entry activity, QQ and Qzone through activity results, and Weibo and
 * Meipai through new intents delivered to the sheet. installApp fakes a target app as installed by
 * registering a package with an action; without that call the target counts as missing. Live
 * shares register mLiveListener with the LiveShareNotifier singleton, and removeLiveListener takes
 * it off after each test. Success and cancel are read from the latest toast and the recorded stat
 * events.
 */
package qsbk.app.remix.ui.share;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.sina.weibo.sdk.auth.Oauth2AccessToken;
import com.tencent.connect.common.Constants;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;

import qsbk.app.core.utils.CoreManager;
import qsbk.app.live.ui.share.LiveShareNotifier;
import qsbk.app.remix.R;
import qsbk.app.remix.model.Video;
import qsbk.app.remix.util.AppUtils;
import qsbk.app.remix.util.DraftStorage;
import qsbk.app.remix.util.MediaPaths;
import qsbk.app.remix.wxapi.WXEntryActivity;

public class ShareTargetsTest extends ShareTestCase {
    /**
     * Types of live shares that succeeded, in order, filled by mLiveListener.
     */
    private final List<String> mLiveShares = new ArrayList<>();
    private final LiveShareNotifier.OnShareSuccessListener mLiveListener = new LiveShareNotifier.OnShareSuccessListener() {
        @Override
        public void onShareSuccess(String shareType) {
            mLiveShares.add(shareType);
        }
    };

    @After
    public void removeLiveListener() {
        // The notifier is a singleton, so a listener left in place would keep collecting during
        // later tests.
        LiveShareNotifier.getInstance().removeListener(mLiveListener);
    }

    private ShareActivity openFromVideoPage(Video video) {
        AppUtils.toShareVideo(mHost, video, MediaPaths.getLocalVideoFilePath(video.getVideoUrl()), 100);
        return startSheet(shadowOf(mHost).getNextStartedActivityForResult().intent);
    }

    /**
     * The room and stream ids make this a live share, so its stat events carry stream88 as the id.
     */
    private ShareActivity openFromLive(long id) throws Exception {
        Video live = video(id);
        live.room_id = 88;
        live.stream_id = "stream88";
        // The listener is registered before the share starts, so a success from any target is
        // heard.
        LiveShareNotifier.getInstance().addListener(mLiveListener);
        CoreManager.getInstance().getUserInfoProvider().toShare(mHost, live, "live", 0);
        return startSheet(shadowOf(mHost).getNextStartedActivity());
    }

    /**
     * Searches the view tree depth first for a TextView with exactly this text. It is used for
     * messages shown inside the sheet rather than as a toast.
     */
    private static boolean shows(View view, String text) {
        if (view instanceof TextView && text.equals(((TextView) view).getText().toString())) {
            return true;
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                if (shows(((ViewGroup) view).getChildAt(i), text)) {
                    return true;
                }
            }
        }
        return false;
    }

    /** WeChat hands its answer to the app's entry screen. */
    private void wechatAnswers(int errCode) {
        // Builds the extras the WeChat SDK reads: a command type and the error code. The tests
        // below show 0 reported as success and -2 as a cancel.
        Intent answer = new Intent();
        answer.putExtra("_wxapi_command_type", 2);
        answer.putExtra("_wxapi_baseresp_errcode", errCode);
        // Starting WXEntryActivity with the answer is what delivers it; the short idle lets the
        // result reach the sheet.
        Robolectric.buildActivity(WXEntryActivity.class, answer).setup();
        idle(10);
    }

    /**
     * Writes a small text file where the app looks for the saved video, so that a copy of it can
     * be compared later.
     */
    private File localFile(Video video, String content) throws Exception {
        File file = new File(MediaPaths.getLocalVideoFilePath(video.getVideoUrl()));
        file.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(file)) {
            out.write(content.getBytes("UTF-8"));
        }
        return file;
    }

    @Test
    public void withoutWechatNothingIsSent() throws Exception {
        ShareActivity sheet = openFromVideoPage(video(2002));
        tapItem(sheet, R.string.share_wechat_friend);
        // No activity is started, and the not-installed message appears inside the sheet.
        assertNull(shadowOf(sheet).getNextStartedActivity());
        assertTrue(shows(sheet.getWindow().getDecorView(), sheet.getString(R.string.login_wechat_not_installed)));
    }

    @Test
    public void aLiveShareToTheTimelineIsCountedWhenWechatAnswers() throws Exception {
        // Fakes WeChat as installed by making its send action resolvable.
        installApp("com.tencent.mm", "com.tencent.mm.openapi.SEND_REQ");
        ShareActivity sheet = openFromLive(2004);
        tapItem(sheet, R.string.share_friend_circle);
        Intent request = shadowOf(sheet).getNextStartedActivity();
        assertEquals("com.tencent.mm.openapi.SEND_REQ", request.getAction());
        // Scene 1 is used for the timeline, against 0 for a friend in the next test, and the link
        // carries from=wxtl.
        assertEquals(1, request.getIntExtra("_wxapi_sendmessagetowx_req_scene", -1));
        assertEquals("https://m.funnyapp.example/share/video/2004?from=wxtl", request.getStringExtra("_wxvideoobject_videoUrl"));
        assertEquals("翻唱一首老歌", request.getStringExtra("_wxobject_title"));
        assertNotNull(request.getByteArrayExtra("_wxobject_thumbdata"));

        wechatAnswers(0);
        assertEquals("分享成功", ShadowToast.getTextOfLatestToast());
        // The live listener hears exactly one success, named by the same code as the link's tag.
        assertEquals(List.of("wxtl"), mLiveShares);
        assertTrue(statEvents().toString(), statEvents().contains("share_live|stream88|wxtl|success|0_0"));
        // back from WeChat, a live share closes the sheet
        mSheet.pause().resume();
        assertTrue(sheet.isFinishing());
    }

    @Test
    public void aCancelInWechatIsToldAndNotCounted() throws Exception {
        installApp("com.tencent.mm", "com.tencent.mm.openapi.SEND_REQ");
        ShareActivity sheet = openFromVideoPage(video(2002));
        tapItem(sheet, R.string.share_wechat_friend);
        Intent request = shadowOf(sheet).getNextStartedActivity();
        assertEquals(0, request.getIntExtra("_wxapi_sendmessagetowx_req_scene", -1));
        assertEquals("阿飞爱跳舞的Remix视频", request.getStringExtra("_wxobject_title"));
        wechatAnswers(-2);
        assertEquals("已取消分享", ShadowToast.getTextOfLatestToast());
        // A cancel records no success event.
        assertFalse(statEvents().toString().contains("success"));
    }

    @Test
    public void withoutQqTheShareFails() throws Exception {
        ShareActivity sheet = openFromVideoPage(video(2002));
        // When QQ is missing the share ends in a failure toast, not in an in-sheet message as with
        // WeChat.
        tapItem(sheet, R.string.share_qq_friend);
        assertEquals("分享失败", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void qqGetsThePageAndItsAnswerIsToldAndCounted() throws Exception {
        installApp("com.tencent.mobileqq", "com.tencent.mobileqq.openapi.SHARE");
        ShareActivity sheet = openFromVideoPage(video(2002));
        tapItem(sheet, R.string.share_qq_friend);
        // QQ is started for a result, so its answer comes back through receiveResult with the
        // SDK's request code.
        ShadowActivity.IntentForResult request = shadowOf(sheet).getNextStartedActivityForResult();
        assertEquals(Constants.REQUEST_QQ_SHARE, request.requestCode);
        assertEquals("阿飞爱跳舞的Remix视频", request.intent.getStringExtra("title"));
        assertEquals("一分钟学会这个舞步", request.intent.getStringExtra("summary"));
        assertEquals("https://m.funnyapp.example/share/video/2002?from=qq", request.intent.getStringExtra("targetUrl"));
        assertEquals(mServer.getUrl() + "/files/cover/2002.png", request.intent.getStringExtra("imageUrl"));

        // A response with ret 0 is reported as success.
        Intent answer = new Intent().putExtra(Constants.KEY_RESPONSE, "{\"ret\":0}");
        shadowOf(sheet).receiveResult(request.intent, Activity.RESULT_OK, answer);
        assertEquals("分享成功", ShadowToast.getTextOfLatestToast());
        assertTrue(statEvents().toString(), statEvents().contains("share_video|2002|qq|success|0_0"));
    }

    @Test
    public void qzoneGetsThePictureListAndACancelIsTold() throws Exception {
        installApp("com.tencent.mobileqq", "com.tencent.mobileqq.openapi.SHARE");
        ShareActivity sheet = openFromVideoPage(video(2003));
        tapItem(sheet, R.string.share_qq_zone);
        ShadowActivity.IntentForResult request = shadowOf(sheet).getNextStartedActivityForResult();
        assertEquals(Constants.REQUEST_QZONE_SHARE, request.requestCode);
        // Qzone gets the cover as a one-item list under imageUrl, where QQ gets a single string.
        assertEquals(List.of(mServer.getUrl() + "/files/cover/2003.png"), request.intent.getStringArrayListExtra("imageUrl"));
        assertEquals("https://m.funnyapp.example/share/video/2003?from=qzone", request.intent.getStringExtra("targetUrl"));

        // A cancelled result with no data is reported as a cancel.
        shadowOf(sheet).receiveResult(request.intent, Activity.RESULT_CANCELED, null);
        assertEquals("已取消分享", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void weiboSignsInOnceAndThenPostsStraightAway() throws Exception {
        // Both the sign-in action and the post action are made resolvable. With no token saved
        // yet, the first tap goes to sign-in.
        installApp("com.sina.weibo", "com.sina.weibo.action.sso.AUTHORIZE");
        installApp("com.sina.weibo", "com.sina.weibo.sdk.action.ACTION_WEIBO_ACTIVITY");
        ShareActivity sheet = openFromVideoPage(video(2002));
        tapItem(sheet, R.string.share_sina_weibo);
        ShadowActivity.IntentForResult signIn = shadowOf(sheet).getNextStartedActivityForResult();
        assertEquals("com.sina.weibo.action.sso.AUTHORIZE", signIn.intent.getAction());

        // The sign-in answer carries a token, a lifetime in seconds and a user id. Receiving it
        // saves the token and goes straight on to the post.
        Intent granted = new Intent().putExtra("access_token", "wb_token").putExtra("expires_in", "3600").putExtra("uid", "42");
        shadowOf(sheet).receiveResult(signIn.intent, Activity.RESULT_OK, granted);
        Oauth2AccessToken stored = AccessTokenStore.readAccessToken(sheet);
        assertTrue(stored.isSessionValid());
        assertEquals("wb_token", stored.getToken());
        Intent post = shadowOf(sheet).getNextStartedActivity();
        assertEquals("com.sina.weibo.sdk.action.ACTION_WEIBO_ACTIVITY", post.getAction());
        assertEquals("wb_token", post.getStringExtra("_weibo_token"));
        assertEquals("一分钟学会这个舞步【来Remix看阿飞爱跳舞的视频：https://m.funnyapp.example/share/video/2002?from=wb】",
                post.getStringExtra("_weibo_message_text"));
        assertNotNull(post.getByteArrayExtra("_weibo_message_image"));

        // Weibo answers with a new intent to the sheet
        mSheet.newIntent(new Intent().putExtra("_weibo_resp_errcode", 0));
        assertEquals("分享成功", ShadowToast.getTextOfLatestToast());
        // The sheet closes once Weibo has answered.
        assertTrue(sheet.isFinishing());

        // A second share finds the saved token, so the post starts at once and no sign-in follows
        // it.
        ShareActivity again = openFromVideoPage(video(2003));
        tapItem(again, R.string.share_sina_weibo);
        Intent second = shadowOf(again).getNextStartedActivity();
        assertEquals("com.sina.weibo.sdk.action.ACTION_WEIBO_ACTIVITY", second.getAction());
        assertNull(shadowOf(again).getNextStartedActivity());
    }

    @Test
    public void aFailedWeiboPostIsTold() throws Exception {
        installApp("com.sina.weibo", "com.sina.weibo.sdk.action.ACTION_WEIBO_ACTIVITY");
        // A token valid for one more minute is saved beforehand, so the tap posts without signing
        // in.
        Oauth2AccessToken token = new Oauth2AccessToken();
        token.setToken("wb_token");
        token.setExpiresTime(System.currentTimeMillis() + 60000);
        AccessTokenStore.writeAccessToken(mHost, token);
        ShareActivity sheet = openFromVideoPage(video(2002));
        tapItem(sheet, R.string.share_sina_weibo);
        assertNotNull(shadowOf(sheet).getNextStartedActivity());
        // Error code 2 is reported as a failure and still closes the sheet.
        mSheet.newIntent(new Intent().putExtra("_weibo_resp_errcode", 2));
        assertEquals("分享失败", ShadowToast.getTextOfLatestToast());
        assertTrue(sheet.isFinishing());
    }

    @Test
    public void withoutMeipaiTheSheetOffersItsDownload() throws Exception {
        ShareActivity sheet = openFromVideoPage(video(2002));
        tapItem(sheet, R.string.share_meipai);
        // With Meipai missing, a dialog offers the download, and its button opens the download
        // address with ACTION_VIEW.
        clickInDialog("去下载");
        Intent open = shadowOf(sheet).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, open.getAction());
        assertEquals("http://meipai.dl.meitu.com/meipai_remix.apk", open.getDataString());
    }

    @Test
    public void meipaiGetsTheWatermarkedCopyAndItsAnswerIsTold() throws Exception {
        installApp("com.meitu.meipaimv", "com.meitu.meipaimv.sdk.action.SEND_MESSAGE");
        Video video = video(2002);
        // The saved local video is what Meipai is given, as a copy placed under the draft root.
        localFile(video, "local video 2002");
        ShareActivity sheet = openFromVideoPage(video);
        tapItem(sheet, R.string.share_meipai);
        // The copy is made before Meipai is started, so the test waits for the start.
        waitFor(() -> shadowOf(sheet).peekNextStartedActivity() != null);
        Intent send = shadowOf(sheet).getNextStartedActivity();
        assertEquals("com.meitu.meipaimv.sdk.action.SEND_MESSAGE", send.getAction());
        // The copy is named after the local file with .mp4 added again.
        File copy = new File(DraftStorage.getSaveRoot() + "/2002.mp4.mp4");
        assertEquals(copy.getPath(), send.getStringExtra("meipai_video_path"));
        assertEquals("local video 2002", new String(Files.readAllBytes(copy.toPath()), "UTF-8"));

        // A failure answer appends its error text after the failure message. A later answer of 0
        // still counts as a success.
        mSheet.newIntent(new Intent().putExtra("meipai_resp_errcode", -3).putExtra("meipai_resp_errstr", "网络不给力"));
        assertEquals("分享失败: 网络不给力", ShadowToast.getTextOfLatestToast());
        mSheet.newIntent(new Intent().putExtra("meipai_resp_errcode", 0));
        assertEquals("分享成功", ShadowToast.getTextOfLatestToast());
        assertTrue(statEvents().toString(), statEvents().contains("share_video|2002|meipai|success|0_0"));
    }

    @Test
    public void afterPublishingMeipaiGetsTheRecordedFileAsIs() throws Exception {
        installApp("com.meitu.meipaimv", "com.meitu.meipaimv.sdk.action.SEND_MESSAGE");
        // After publishing, the recorded file itself is passed on, with no copy made.
        File record = new File(DraftStorage.getRecordOutPath());
        record.getParentFile().mkdirs();
        Files.write(record.toPath(), "recorded".getBytes("UTF-8"));
        AppUtils.toShareVideo(mHost, video(2006), "publish", record.getPath());
        ShareActivity sheet = startSheet(shadowOf(mHost).getNextStartedActivity());
        tapItem(sheet, R.string.share_meipai);
        assertEquals(record.getPath(), shadowOf(sheet).getNextStartedActivity().getStringExtra("meipai_video_path"));
    }

    @Test
    public void meipaiAnsweringAClosedSheetOpensItJustToTellTheResult() {
        // An answer that arrives with no sheet open starts one, which shows the result and
        // finishes at once.
        Intent answer = new Intent(mHost, ShareActivity.class).putExtra("meipai_resp_errcode", -2);
        ShareActivity sheet = startSheet(answer);
        assertEquals("已取消分享", ShadowToast.getTextOfLatestToast());
        assertTrue(sheet.isFinishing());
    }
}
