/*
 * Tests gifts on a video page opened through NewestDetailActivity on a single cached video. It
 * covers the gift box, sending from the balance, the login and balance checks before a send, the
 * pay screen, and the large gift stage. openOn sets mPage and mBox, which the box helpers then act
 * on, while the balance and coin counts are read from the server through call() and video(). Tests
 * that watch animations pause the Choreographer, so frames advance only through idle, and play()
 * steps time in 16 ms frames.
 */
package qsbk.app.remix.ui.feed;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.google.gson.JsonObject;

import java.util.Collections;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowChoreographer;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import qsbk.app.core.net.ApiUrls;
import qsbk.app.live.animation.BaseGiftAnimation;
import qsbk.app.live.model.GiftContent;
import qsbk.app.live.model.GiftInfo;
import qsbk.app.live.model.GiftItem;
import qsbk.app.live.model.LiveUser;
import qsbk.app.live.widget.LargeGiftLayout;
import qsbk.app.live.widget.GiftBox;
import qsbk.app.pay.ui.PayActivity;
import qsbk.app.remix.AppController;
import qsbk.app.remix.R;
import qsbk.app.remix.model.Video;
import qsbk.app.remix.util.AccountManager;

/**
 * Gifts on the video page: the gift box, sending, paying and the large gift animations.
 */
public class GiftsTest extends VideoTestCase {

    /**
     * Set by each openOn; send, waitForBalance and the assertions read them.
     */
    private FeedFragment mPage;
    private GiftBox mBox;

    private FeedFragment openOn(long id) throws Exception {
        // Fetched with the current token, then placed alone in the cache, so position 0 is this
        // video.
        Video video = AppController.fromJson(video(id, AccountManager.getInstance().getToken()).toString(), Video.class);
        AppController.getInstance().setTempCachedFeeds(Collections.singletonList(video));
        // With a single video, the last id stored under "newest" is the video's own id.
        AppController.getInstance().getParamsMap().put("newest", id);
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), NewestDetailActivity.class)
                .putExtra("url", ApiUrls.NEWEST).putExtra("position", 0).putExtra("page", 2);
        BaseVideoFragment pager = pager(open(NewestDetailActivity.class, intent));
        FeedFragment page = NewestDetailActivityTest.shownPage(pager);
        waitFor(() -> !pager.mLoading);
        mPage = page;
        mBox = (GiftBox) page.getView().findViewById(R.id.gift_box);
        return page;
    }

    /** Opens the gift box of the video and waits for its gifts. */
    private void openBox(long id) throws Exception {
        openOn(id).getView().findViewById(R.id.ll_gift).performClick();
        // Waits for one known gift name, which marks the box as loaded.
        waitFor(() -> findByText(mBox, "玫瑰") != null);
    }

    private void waitForBalance(long balance) {
        // The balance label is the prefix followed by the number, so 500 matches the label for a
        // balance of 500.
        waitFor(() -> findByText(mBox, "余额：" + balance) != null);
    }

    private void send(String gift) {
        // A null gift presses send with nothing selected, which the no-gift check uses.
        if (gift != null) {
            ((View) findByText(mBox, gift).getParent()).performClick();
        }
        findByText(mBox, "发送").performClick();
    }

    private long serverBalance(String token) throws Exception {
        // Reads the balance straight from the server, independent of what the box shows.
        return call("GET", "/v1/live/balance", null, token).get("balance").getAsLong();
    }

    private long coins(long id) throws Exception {
        JsonObject video = video(id, null);
        // A video with no coin_count field has received no gifts, so this returns 0.
        return video.has("coin_count") ? video.get("coin_count").getAsLong() : 0;
    }

    @Test
    public void theGiftBoxOpensWithTheVideoGiftsAndTheBalanceAndATapOnTheVideoClosesIt() throws Exception {
        login("13800000001", "123456");
        openBox(2002);
        assertTrue(mPage.isGiftBoxVisible());
        // While the box is open, the action column is hidden.
        assertEquals(View.GONE, mPage.getView().findViewById(R.id.ll_action).getVisibility());
        for (String name : new String[]{"么么哒", "气球", "飞机", "跑车", "火箭"}) {
            assertNotNull(name, findByText(mBox, name));
        }
        // a live-room gift is not offered on a video
        assertNull(findByText(mBox, "游轮"));
        waitForBalance(500);
        // A tap on the video closes the box within 400 ms and brings the action column back.
        tap(mPage.getView().findViewById(R.id.video_detail));
        idle(400);
        assertFalse(mPage.isGiftBoxVisible());
        assertEquals(View.VISIBLE, mPage.getView().findViewById(R.id.ll_action).getVisibility());
    }

    @Test
    public void aSentGiftIsPaidFromTheBalanceCountsOnTheVideoAndShowsWhoSentIt() throws Exception {
        String token = login("13800000001", "123456");
        openBox(2002);
        waitForBalance(500);
        // This gift costs 10: the balance drops from 500 to 490 on screen and on the server, and
        // the video's coins become 10.
        send("么么哒");
        waitFor(() -> !mPage.isGiftBoxVisible());
        assertEquals("10", ((TextView) mPage.getView().findViewById(R.id.tv_gift)).getText().toString());
        assertNotNull(findByText(mPage.getView().findViewById(R.id.gift_anim), "小鹿同学 送了一个么么哒"));
        assertNotNull(findByText(mBox, "余额：490"));
        assertEquals(490, serverBalance(token));
        assertEquals(10, coins(2002));
    }

    @Test
    public void aLargeGiftSentOnAVideoPlaysOnTheStage() throws Exception {
        // Frames arrive only as the clock advances, so play() sets how far the animation runs.
        ShadowChoreographer.setPaused(true);
        login("13800000001", "123456");
        openBox(2002);
        waitForBalance(500);
        send("飞机");
        waitFor(() -> !mPage.isGiftBoxVisible());
        // After 100 ms the large gift is on the stage with its sender and one picture, and not in
        // the small gift strip.
        play(100);
        LargeGiftLayout stage = mPage.mLargeGiftAnimLayout;
        assertEquals("小鹿同学 送了一个飞机", userInfo(stage));
        assertEquals(1, pictures(stage));
        assertNull(findByText(mPage.getView().findViewById(R.id.gift_anim), "小鹿同学 送了一个飞机"));
        // 7200 ms later it has ended and the stage is empty again.
        play(7200);
        assertNull(userInfo(stage));
        assertEquals(0, pictures(stage));
    }

    @Test
    public void sendingAsksForALoginThenAGiftThenEnoughBalanceBeforeAnythingIsSent() throws Exception {
        // Logged out, sending a chosen gift asks for login with result 1001 and opens no dialog.
        openBox(2002);
        send("气球");
        ShadowActivity.IntentForResult started = shadowOf(mPage.getActivity()).getNextStartedActivityForResult();
        assertEquals(1001, started.requestCode);
        assertNull(ShadowDialog.getLatestDialog());

        String token = login("13800000006", "abc123");
        // Tears the first activity down, so the next openBox starts a fresh one as the new user.
        mController.pause().stop().destroy();
        openBox(2002);
        // Clears started activities, so the null check below sees only what the no-gift send
        // starts.
        shadowOf(mPage.getActivity()).clearNextStartedActivities();
        send(null);
        idle(600);
        assertNull(ShadowDialog.getLatestDialog());
        assertNull(shadowOf(mPage.getActivity()).getNextStartedActivity());
        // With a balance of 0, the gift is refused with a dialog; neither the video's coins nor
        // the balance change.
        send("气球");
        idle(100);
        assertNotNull(findByText(ShadowDialog.getLatestDialog().getWindow().getDecorView(), "余额不足，充值后才能送礼物哦"));
        assertEquals(0, coins(2002));
        assertEquals(0, serverBalance(token));
    }

    @Test
    public void aBalanceSpentElsewhereLeadsToThePayScreenWhichPaysNothingAndTheBalanceIsReloaded() throws Exception {
        String token = login("13800000001", "123456");
        openBox(2002);
        waitForBalance(500);
        // the same account spends 300 on another phone meanwhile
        call("POST", "/v1/video/2003/reward", "gift_id=15", token);
        send("飞机");
        // The server refuses the send, and a toast and a dialog follow.
        waitFor(() -> ShadowDialog.getLatestDialog() != null);
        assertEquals("余额不足", ShadowToast.getTextOfLatestToast());
        Dialog dialog = ShadowDialog.getLatestDialog();
        // The dialog's recharge button starts PayActivity for result 103.
        findByText(dialog.getWindow().getDecorView(), "充值").performClick();
        ShadowActivity.IntentForResult started = shadowOf(mPage.getActivity()).getNextStartedActivityForResult();
        assertEquals(PayActivity.class.getName(), started.intent.getComponent().getClassName());
        assertEquals(103, started.requestCode);

        // Builds the pay screen from the started intent. Pressing pay finishes it with
        // RESULT_CANCELED, and the server balance stays 200.
        PayActivity pay = Robolectric.buildActivity(PayActivity.class, started.intent).setup().get();
        waitFor(() -> findByText(pay.getWindow().getDecorView(), "钻石余额：200") != null);
        pay.findViewById(R.id.btn_pay).performClick();
        assertTrue(pay.isFinishing());
        assertEquals(Activity.RESULT_CANCELED, shadowOf(pay).getResultCode());
        assertEquals(200, serverBalance(token));
        // Passing that result back makes the box reload its balance, now 200.
        shadowOf(mPage.getActivity()).receiveResult(started.intent, shadowOf(pay).getResultCode(), null);
        assertNotNull(findByText(mBox, "余额：200"));
    }

    /**
     * Builds a gift message for the given id and name with a fixed sender. The stage replaces the
     * "$" in the text with the gift name, as the assertions show.
     */
    private static GiftInfo gift(long id, String name) {
        GiftInfo info = new GiftInfo();
        info.m = new GiftContent();
        info.m.m = "送了一个$";
        info.m.u = new LiveUser();
        info.m.u.n = "小鹿同学";
        info.m.g = new GiftItem();
        info.m.g.i = id;
        info.m.g.n = name;
        return info;
    }

    /** The texts the stage's user info shows, when it shows. */
    private static String userInfo(LargeGiftLayout stage) {
        // Returns null when the user info is hidden, which the tests read as nothing shown.
        if (stage.mUserInfoLayout.getVisibility() != View.VISIBLE) {
            return null;
        }
        StringBuilder sb = new StringBuilder();
        collect(stage.mUserInfoLayout, sb);
        // collect adds a space after every text, so trim drops the last one and any leading blank.
        return sb.toString().trim();
    }

    /**
     * Counts only direct ImageView children, which are the pictures the stage holds.
     */
    private static int pictures(ViewGroup stage) {
        int count = 0;
        for (int i = 0; i < stage.getChildCount(); i++) {
            count += stage.getChildAt(i) instanceof ImageView ? 1 : 0;
        }
        return count;
    }

    /** Lets the given time pass, frame by frame. */
    private static void play(long millis) {
        // Steps in 16 ms frames, rounding up to a whole frame: play(100) runs 7 frames, or 112 ms.
        for (long t = 0; t < millis; t += 16) {
            idle(16);
        }
    }

    /**
     * Walks the view tree depth first and appends each TextView's text followed by a space; other
     * views add nothing.
     */
    private static void collect(View view, StringBuilder sb) {
        if (view instanceof TextView) {
            sb.append(((TextView) view).getText()).append(' ');
        } else if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                collect(((ViewGroup) view).getChildAt(i), sb);
            }
        }
    }

    @Test
    public void largeGiftsPlayInTurnSkippingOneWithoutPictureUntilReleased() throws Exception {
        // frames come with the clock only, so an animation takes its time
        ShadowChoreographer.setPaused(true);
        // Opens the page while logged out; gifts reach the stage directly, without the gift box.
        LargeGiftLayout stage = openOn(2002).mLargeGiftAnimLayout;
        // Adds an animation for gift id 99 that ends itself when its picture is invalid and fails
        // the test if it plays anyway.
        stage.addAnimation(new BaseGiftAnimation() {
            @Override
            public long getGiftId() {
                return 99;
            }

            @Override
            protected void onLoadAnim(GiftInfo info) {
                // A true result ends this animation, so the stage moves on to the next queued
                // gift.
                if (termAnimIfBitmapInvalid(info, getGiftBitmap(0))) {
                    return;
                }
                fail("played without its picture");
            }

            @Override
            protected void setUserInfoPosition(View userInfoLayout) {
                userInfoLayout.setVisibility(View.VISIBLE);
            }
        });
        // Four gifts are queued: the pictureless 99, then the plane, the balloon and the Christmas
        // box.
        stage.addGift(gift(99, "坏礼物"));
        stage.addGift(gift(15, "飞机"));
        stage.addGift(gift(14, "气球"));
        stage.addGift(gift(43, "圣诞礼盒"));
        play(100);
        // Gift 99 has been skipped, so after 100 ms the plane is on stage.
        assertEquals("小鹿同学 送了一个飞机", userInfo(stage));
        assertEquals(1, pictures(stage));
        // The plane still shows at 6900 ms, and by 7200 ms the balloon has taken over.
        play(6800);
        assertEquals("小鹿同学 送了一个飞机", userInfo(stage));
        play(300);
        assertEquals("小鹿同学 送了一个气球", userInfo(stage));
        play(7000);
        // the Christmas box shows its sender only once it has burst
        assertNull(userInfo(stage));
        // At 15500 ms in total the Christmas box shows its sender.
        play(1300);
        assertEquals("小鹿同学 送了一个圣诞礼盒", userInfo(stage));
        // Releasing clears the stage at once, and nothing shows during the 8000 ms that follow.
        stage.releaseResource();
        assertNull(userInfo(stage));
        assertEquals(0, pictures(stage));
        play(8000);
        assertNull(userInfo(stage));
    }
}
