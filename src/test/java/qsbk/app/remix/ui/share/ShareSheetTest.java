/*
 * Checks the share sheet, ShareActivity, as opened from each entry point. These are a video page
 * through AppUtils.toShareVideo with a request code, the publish step, a web page, and a live room
 * through the core user-info provider. The tests use the host activity, startSheet, itemTitles,
 * tapItem and the mSheet controller from ShareTestCase. They compare the grid titles in order, the
 * views shown, how the sheet closes, and what copy link and more hand out. The private mShare
 * field is read by reflection to see the server's share text arrive.
 */
package qsbk.app.remix.ui.share;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.view.ViewParent;

import java.lang.reflect.Field;
import java.util.Arrays;

import com.r0adkll.slidr.widget.SliderPanel;

import org.junit.Test;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;

import qsbk.app.core.model.CommonVideo;
import qsbk.app.core.model.Share;
import qsbk.app.core.utils.CoreManager;
import qsbk.app.core.utils.SharedPrefs;
import qsbk.app.remix.R;
import qsbk.app.remix.model.Video;
import qsbk.app.remix.ui.MainActivity;
import qsbk.app.remix.ui.base.BaseShareActivity;
import qsbk.app.remix.util.AppUtils;
import qsbk.app.remix.util.MediaPaths;

public class ShareSheetTest extends ShareTestCase {

    /**
     * toShareVideo starts the sheet for a result on the host. The recorded intent is then used to
     * build the sheet itself.
     */
    private ShareActivity openFromVideoPage(Video video) {
        AppUtils.toShareVideo(mHost, video, MediaPaths.getLocalVideoFilePath(video.getVideoUrl()), 100);
        return startSheet(shadowOf(mHost).getNextStartedActivityForResult().intent);
    }

    private static Share shareOf(ShareActivity sheet) throws Exception {
        // mShare is declared on BaseShareActivity, so the field is looked up there and not on
        // ShareActivity.
        Field field = BaseShareActivity.class.getDeclaredField("mShare");
        field.setAccessible(true);
        return (Share) field.get(sheet);
    }

    private String clipboardText() {
        ClipboardManager clipboard = (ClipboardManager) mHost.getSystemService(Context.CLIPBOARD_SERVICE);
        // Returns null when nothing has been copied. The preset-target test uses this to tell
        // before from after.
        return clipboard.hasPrimaryClip() ? clipboard.getPrimaryClip().getItemAt(0).getText().toString() : null;
    }

    @Test
    public void videoPageOpensTheSheetWithItsItemsInOrder() throws Exception {
        signIn("13800000001", "123456");
        Video video = video(2002);
        String path = MediaPaths.getLocalVideoFilePath(video.getVideoUrl());
        AppUtils.toShareVideo(mHost, video, path, 100);
        ShadowActivity.IntentForResult started = shadowOf(mHost).getNextStartedActivityForResult();
        // The request code, from=video and the local file path all reach the sheet's intent
        // unchanged.
        assertEquals(100, started.requestCode);
        assertEquals("video", started.intent.getStringExtra("from"));
        assertEquals(path, started.intent.getStringExtra("path"));

        ShareActivity sheet = startSheet(started.intent);
        // Ten items for a signed-in viewer of video 2002, which has no delete item. The inspect
        // item and the other video item stay hidden while their switches are off.
        assertEquals(Arrays.asList("美拍", "朋友圈", "微信好友", "QQ好友", "QQ空间", "新浪微博", "复制链接", "更多", "保存到本地", "举报"),
                itemTitles(sheet));
        assertEquals(View.VISIBLE, sheet.findViewById(R.id.tv_share_to).getVisibility());
        assertEquals(View.GONE, sheet.findViewById(R.id.ll_publish_success).getVisibility());
    }

    @Test
    public void theAuthorGetsDeleteAndTheInspectAndQiuVideoItemsFollowTheirSwitches() throws Exception {
        signIn("13800000001", "123456");
        // Both switches are set before the sheet opens.
        SharedPrefs.instance().putString("inspect_mode", "inspect_on");
        SharedPrefs.instance().putBoolean("share_qiuvideo", true);
        ShareActivity sheet = openFromVideoPage(video(2001));
        // The extra items follow save to local, in the order delete, inspect, then the other video
        // item.
        assertEquals(Arrays.asList("美拍", "朋友圈", "微信好友", "QQ好友", "QQ空间", "新浪微博", "复制链接", "更多", "保存到本地", "删除作品", "审核", "糗视频"),
                itemTitles(sheet));
    }

    @Test
    public void aWebPageSheetHasOnlyTheShareTargets() throws Exception {
        CommonVideo page = new CommonVideo();
        page.share = new Share();
        page.share.caption = "活动页";
        page.share.wb_info = "快来参加";
        page.share.url = "https://m.funnyapp.example/event";
        page.share.imageUrl = mServer.getUrl() + "/files/cover/2001.png";
        page.thumbnail_url = page.share.imageUrl;
        CoreManager.getInstance().getUserInfoProvider().toShare(mHost, page, "web");
        Intent intent = shadowOf(mHost).getNextStartedActivity();
        // sns 0 means no preset target, so the grid is shown. The live test below passes 6
        // instead.
        assertEquals(0, intent.getIntExtra("sns", -1));
        ShareActivity sheet = startSheet(intent);
        // A web page gets only the seven share targets, with no save, delete or report item.
        assertEquals(Arrays.asList("朋友圈", "微信好友", "QQ好友", "QQ空间", "新浪微博", "复制链接", "更多"), itemTitles(sheet));
    }

    @Test
    public void afterPublishingTheSheetShowsSuccessAndClosesOnlyByItsIcon() throws Exception {
        Video video = video(2006);
        // The publish form takes a recorded file path instead of a request code, and starts the
        // sheet without asking for a result.
        AppUtils.toShareVideo(mHost, video, "publish", "/sdcard/Remix/Record/record.mp4");
        ShareActivity sheet = startSheet(shadowOf(mHost).getNextStartedActivity());
        assertEquals("美拍", itemTitles(sheet).get(0));
        // Eight items, headed by the same first item as the video page sheet.
        assertEquals(8, itemTitles(sheet).size());
        assertEquals(View.VISIBLE, sheet.findViewById(R.id.ll_publish_success).getVisibility());
        assertEquals(View.VISIBLE, sheet.findViewById(R.id.layout_close).getVisibility());
        assertEquals(View.GONE, sheet.findViewById(R.id.tv_share_to).getVisibility());
        // The container is disabled, so a tap around the grid does not close this sheet; only the
        // close icon does.
        assertFalse(sheet.findViewById(R.id.container).isEnabled());

        sheet.findViewById(R.id.iv_close).performClick();
        assertTrue(sheet.isFinishing());
    }

    @Test
    public void aTapOutsideTheGridOrBackClosesTheSheet() throws Exception {
        ShareActivity sheet = openFromVideoPage(video(2002));
        // a slide down closes it too: Slidr holds the content
        ViewParent parent = sheet.findViewById(R.id.container).getParent();
        // Walks up the parents until it reaches a SliderPanel. Finding one shows the content is
        // wrapped for slide-to-close.
        while (parent != null && !(parent instanceof SliderPanel)) {
            parent = parent.getParent();
        }
        assertNotNull(parent);
        // A click on the container around the grid closes the sheet with the roll_down exit
        // animation.
        sheet.findViewById(R.id.container).performClick();
        assertTrue(sheet.isFinishing());
        assertEquals(R.anim.roll_down, shadowOf(sheet).getPendingTransitionExitAnimationResourceId());

        // A second sheet is opened because the first one is already finishing.
        ShareActivity other = openFromVideoPage(video(2002));
        other.onBackPressed();
        assertTrue(other.isFinishing());
        // alone in its task, it brings the home screen up instead of leaving the app
        assertEquals(MainActivity.class.getName(), shadowOf(other).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void copyLinkCopiesTheShareTextFromTheServerAndCloses() throws Exception {
        signIn("13800000001", "123456");
        Video video = video(2002);
        // The outdated caption lets the test see the sheet replace it with the one the server
        // sends.
        video.share.caption = "旧的文案";
        ShareActivity sheet = openFromVideoPage(video);
        // The share text arrives asynchronously, so the test polls the private field before
        // tapping.
        waitFor(() -> {
            try {
                return "一分钟学会这个舞步".equals(shareOf(sheet).caption);
            } catch (Exception e) {
                throw new AssertionError(e);
            }
        });

        tapItem(sheet, R.string.share_copy_link);
        // The copied text is the caption followed by a bracketed line that names the author and a
        // link tagged from=copy.
        assertEquals("一分钟学会这个舞步【来Remix看阿飞爱跳舞的视频：https://m.funnyapp.example/share/video/2002?from=copy】", clipboardText());
        assertEquals("链接已复制", ShadowToast.getTextOfLatestToast());
        assertTrue(sheet.isFinishing());
        // The events are used as the failure message, so a mismatch prints every event recorded.
        assertTrue(statEvents().toString(), statEvents().contains("share_video|2002|copy|click|2_1001"));
    }

    @Test
    public void moreHandsTheTextToTheSystemChooserAndStaysOpen() throws Exception {
        ShareActivity sheet = openFromVideoPage(video(2003));
        // More starts the system chooser, which wraps an ACTION_SEND carrying the share text, and
        // the sheet stays open.
        tapItem(sheet, R.string.share_more);
        Intent chooser = shadowOf(sheet).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        assertTrue(send.getStringExtra(Intent.EXTRA_TEXT).endsWith("https://m.funnyapp.example/share/video/2003?from=more】"));
        assertFalse(sheet.isFinishing());
        assertTrue(statEvents().toString(), statEvents().contains("share_video|2003|more|click|0_0"));
    }

    @Test
    public void aLiveShareClosesTheSheetOnReturnFromTheTarget() throws Exception {
        Video live = video(2004);
        live.room_id = 88;
        live.stream_id = "stream88";
        // The live form takes a target code as its last argument; 0 opens the grid.
        CoreManager.getInstance().getUserInfoProvider().toShare(mHost, live, "live", 0);
        ShareActivity sheet = startSheet(shadowOf(mHost).getNextStartedActivity());
        // A live share has no 美拍 item.
        assertFalse(itemTitles(sheet).contains("美拍"));
        tapItem(sheet, R.string.share_more);
        assertFalse(sheet.isFinishing());
        // Pause followed by resume acts out going to the chooser and coming back, which closes a
        // live sheet.
        mSheet.pause().resume();
        assertTrue(sheet.isFinishing());
        assertTrue(statEvents().toString(), statEvents().contains("share_live|stream88|more|click|0_0"));
    }

    @Test
    public void aPresetTargetIsSharedToWithoutTheGrid() throws Exception {
        Video live = video(2004);
        live.room_id = 88;
        live.stream_id = "stream88";
        // the live part passes the target's item code as its last argument
        CoreManager.getInstance().getUserInfoProvider().toShare(mHost, live, "live", 6);
        Intent intent = shadowOf(mHost).getNextStartedActivity();
        assertEquals(6, intent.getIntExtra("sns", 0));
        ShareActivity sheet = startSheet(intent);
        // With a preset target the grid container is invisible, and nothing is on the clipboard
        // yet, because the share runs after a delay.
        assertEquals(View.INVISIBLE, sheet.findViewById(R.id.dynamic_adjust_position_contain).getVisibility());
        assertNull(clipboardText());

        // The half-second wait lets the delayed share run. After it, the copy-link text is on the
        // clipboard and the sheet has closed.
        idle(500);
        assertTrue(clipboardText().endsWith("https://m.funnyapp.example/share/video/2004?from=copy】"));
        assertTrue(sheet.isFinishing());
    }
}
