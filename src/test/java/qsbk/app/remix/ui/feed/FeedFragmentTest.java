/*
 * Drives the newest-video pager end to end. Each test fills the app's cached feed list, starts
 * NewestDetailActivity through the shared helpers and takes the page on screen. It then acts on
 * that page's views as a user would and checks three things: the views, the activities started for
 * a result, and what the server reports through video() and call(). openOn must run first, because
 * it sets mActivity and mPager, which nextStarted and the page swipes read. Lifecycle moves go
 * through the inherited mController, and waitFor and idle let loads, playback and requests finish
 * before any assertion.
 */
package qsbk.app.remix.ui.feed;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.media.MediaPlayer;
import android.os.SystemClock;
import android.telephony.TelephonyManager;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;

import com.google.gson.JsonObject;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;

import qsbk.app.core.net.ApiUrls;
import qsbk.app.core.utils.CoreManager;
import qsbk.app.core.utils.SharedPrefs;
import qsbk.app.remix.AppController;
import qsbk.app.remix.R;
import qsbk.app.remix.model.Video;
import qsbk.app.remix.ui.login.LoginActivity;
import qsbk.app.remix.ui.widget.VideoPlayerView;
import qsbk.app.remix.util.AccountManager;

/**
 * The video page as the newest pager shows it: the page on screen plays, and its buttons.
 */
public class FeedFragmentTest extends VideoTestCase {
    /**
     * Set by openOn in every test; nextStarted and the window and finishing checks read the
     * activity it started.
     */
    private NewestDetailActivity mActivity;
    /**
     * The pager fragment of mActivity; tests switch pages through its mViewPager and wait on its
     * mLoading flag.
     */
    private BaseVideoFragment mPager;

    /** Opens the pager on the given videos (as fetched by the current user) at the first one. */
    private FeedFragment openOn(long... ids) throws Exception {
        // Each id is fetched with whatever token AccountManager holds at that moment, so per-user
        // fields such as voted match that user. The JSON is then turned back into a Video through
        // the app's own parser.
        List<Video> videos = new ArrayList<>();
        for (long id : ids) {
            videos.add(AppController.fromJson(video(id, AccountManager.getInstance().getToken()).toString(), Video.class));
        }
        // Delegates, so a test can also hand over Video objects it built itself, as the id-only
        // test does.
        return openOn(videos);
    }

    private FeedFragment openOn(List<Video> videos) {
        // The videos reach the activity through this cache, while the intent carries only url,
        // position and page, so the cache must be filled before open().
        AppController.getInstance().setTempCachedFeeds(videos);
        // Stores the last video's id under "newest". For openOn(2002, 2003) that is 2003.
        AppController.getInstance().getParamsMap().put("newest", videos.get(videos.size() - 1).id);
        // Position 0 opens the first cached video; the newest URL and page 2 are passed along with
        // it.
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), NewestDetailActivity.class)
                .putExtra("url", ApiUrls.NEWEST).putExtra("position", 0).putExtra("page", 2);
        mActivity = open(NewestDetailActivity.class, intent);
        mPager = pager(mActivity);
        // Takes the page on screen first, then waits until the pager's own load has finished
        // before the test acts.
        FeedFragment page = NewestDetailActivityTest.shownPage(mPager);
        waitFor(() -> !mPager.mLoading);
        return page;
    }

    /**
     * Looks up ids inside this page's layout only, so views repeated on neighbouring pages resolve
     * to this page.
     */
    private View view(FeedFragment page, int id) {
        return page.getView().findViewById(id);
    }

    private String text(FeedFragment page, int id) {
        return ((TextView) view(page, id)).getText().toString();
    }

    /**
     * Pops the next activity started for a result from mActivity and fails unless it exists with
     * the expected class and request code. It returns the intent so the test can answer it with
     * receiveResult.
     */
    private Intent nextStarted(String className, int requestCode) {
        ShadowActivity.IntentForResult started = shadowOf(mActivity).getNextStartedActivityForResult();
        assertNotNull(started);
        assertEquals(className, started.intent.getComponent().getClassName());
        assertEquals(requestCode, started.requestCode);
        return started.intent;
    }

    @Test
    public void showsTheVideoAndPlaysItOnceItIsReady() throws Exception {
        // Title, music line, vote count 88 and the unselected heart all come from video 2002; then
        // playback must start and the progress ring hide.
        FeedFragment page = openOn(2002, 2003);
        VideoPlayerView player = (VideoPlayerView) view(page, R.id.video_detail);
        assertEquals("一分钟学会这个舞步", text(page, R.id.tv_title));
        assertEquals("街角节拍 - 阿飞爱跳舞", text(page, R.id.tv_disc));
        assertEquals("88", text(page, R.id.tv_vote));
        assertFalse(view(page, R.id.iv_vote).isSelected());
        waitFor(player::isVideoPlaying);
        assertEquals(View.GONE, view(page, R.id.progress_view).getVisibility());
        // A bitwise test on the window flags: keep-screen-on must be set, whatever other flags are
        // present.
        assertTrue((mActivity.getWindow().getAttributes().flags & android.view.WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON) != 0);

        // Leaving the screen stops it; coming back plays it again.
        mController.pause().stop();
        assertFalse(player.isVideoPlaying());
        // restart, start and resume together mirror the activity coming back after stop; playback
        // must start again on its own.
        mController.restart().start().resume();
        waitFor(player::isVideoPlaying);
    }

    @Test
    public void theBufferingRingShowsUntilTheVideoPlays() throws Exception {
        FeedFragment page = openOn(2002, 2003);
        VideoPlayerView player = (VideoPlayerView) view(page, R.id.video_detail);
        // Swiping to the second page must start that page's own player and stop the first one.
        mPager.mViewPager.setCurrentItem(1);
        // A short idle lets the pager settle, so shownPage returns the new page and not the old
        // one.
        idle(10);
        FeedFragment second = NewestDetailActivityTest.shownPage(mPager);
        // Opened, not yet ready (the host takes 100 ms to prepare).
        assertEquals(View.VISIBLE, view(second, R.id.progress_view).getVisibility());
        waitFor(((VideoPlayerView) view(second, R.id.video_detail))::isVideoPlaying);
        assertEquals(View.GONE, view(second, R.id.progress_view).getVisibility());
        // The first page's player has stopped now that it is off screen.
        assertFalse(player.isVideoPlaying());
    }

    @Test
    public void aTapLikesAndADoubleTapOnTheVideoTakesTheLikeBack() throws Exception {
        // Signs in and returns the token used for the server-side checks below.
        String token = login("13800000001", "123456");
        FeedFragment page = openOn(2002);
        // The count and heart change at once, before any answer: 88 becomes 89 and the heart is
        // selected.
        view(page, R.id.ll_vote).performClick();
        assertEquals("89", text(page, R.id.tv_vote));
        assertTrue(view(page, R.id.iv_vote).isSelected());
        // The article's voted flag flips only once the like is answered, so waiting on it orders
        // the server checks after the request.
        waitFor(() -> page.getArticle().voted);
        assertEquals(89, video(2002, token).get("vote_count").getAsInt());
        assertTrue(video(2002, token).get("voted").getAsBoolean());

        View player = view(page, R.id.video_detail);
        // Two taps 120 ms apart on the video form a double tap, which takes the like back: the
        // count returns from 89 to 88 here and on the server.
        long now = SystemClock.uptimeMillis();
        tap(player, now);
        tap(player, now + 120);
        waitFor(() -> !page.getArticle().voted);
        assertEquals("88", text(page, R.id.tv_vote));
        assertFalse(view(page, R.id.iv_vote).isSelected());
        assertEquals(88, video(2002, token).get("vote_count").getAsInt());
    }

    @Test
    public void aSecondDoubleTapWhileTheLikeIsSentIsIgnored() throws Exception {
        // On an unliked video, a double tap likes it; a second double tap arriving while that like
        // is still pending must not undo it.
        String token = login("13800000001", "123456");
        FeedFragment page = openOn(2002);
        View player = view(page, R.id.video_detail);
        long now = SystemClock.uptimeMillis();
        tap(player, now);
        tap(player, now + 120);
        // the like is answered, but its answer has not run yet
        while (!requestsIdle()) Thread.sleep(10);
        // A second pair of taps, 1000 ms after the first pair and 120 ms apart, lands while the
        // like's answer is still queued.
        tap(player, now + 1000);
        tap(player, now + 1120);
        // Once all answers have run, the video is liked exactly once: 89 on screen and 89 on the
        // server.
        answered();
        assertTrue(page.getArticle().voted);
        assertEquals("89", text(page, R.id.tv_vote));
        assertEquals(89, video(2002, token).get("vote_count").getAsInt());
    }

    @Test
    public void aGiftAnsweredAfterSwipingOnStillCounts() throws Exception {
        login("13800000001", "123456");
        // Sends a gift, then swipes to the next page before the reward is answered; the first
        // page's gift count must still become 10.
        FeedFragment page = openOn(2002, 2003);
        view(page, R.id.ll_gift).performClick();
        View box = view(page, R.id.gift_box);
        // The box fills asynchronously, so this waits until both the balance label and the gift
        // tile are present.
        waitFor(() -> findByText(box, "余额：500") != null && findByText(box, "么么哒") != null);
        ((View) findByText(box, "么么哒").getParent()).performClick();
        // Clicking the send label sends the gift selected just before.
        findByText(box, "发送").performClick();
        mPager.mViewPager.setCurrentItem(1);
        answered();
        assertEquals("10", text(page, R.id.tv_gift));
    }

    @Test
    public void aLikeWhileLoggedOutAsksForLoginThenGoesThrough() throws Exception {
        // Nobody is signed in, so the like opens the login screen for result 1001 and leaves the
        // count at 40.
        FeedFragment page = openOn(2004);
        view(page, R.id.ll_vote).performClick();
        Intent login = nextStarted(LoginActivity.class.getName(), 1001);
        assertEquals("40", text(page, R.id.tv_vote));

        // Signing in and then answering the login with RESULT_OK lets the pending like go through:
        // 40 becomes 41, and the server records it.
        String token = login("13800000006", "abc123");
        shadowOf(mActivity).receiveResult(login, Activity.RESULT_OK, new Intent());
        waitFor(() -> page.getArticle().voted);
        assertEquals("41", text(page, R.id.tv_vote));
        assertTrue(video(2004, token).get("voted").getAsBoolean());
    }

    @Test
    public void aLikeAlreadyMadeElsewhereIsTakenOverWithoutAnError() throws Exception {
        // The video is liked from outside the page first, so the page's own like meets a like this
        // user has already made.
        String token = login("13800000001", "123456");
        FeedFragment page = openOn(2006);
        call("POST", "/v1/video/2006/like", "", token);
        // Clears earlier toasts, so the final null check only sees toasts caused by the click.
        ShadowToast.reset();

        view(page, R.id.ll_vote).performClick();
        waitFor(() -> page.getArticle().voted);
        // The count shows 10, the single like already made, not 11, and the heart ends up
        // selected.
        assertEquals("10", text(page, R.id.tv_vote));
        assertTrue(view(page, R.id.iv_vote).isSelected());
        assertNull(ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void aFailedLikeRestoresTheHeartAndSaysWhy() throws Exception {
        login("13800000001", "123456");
        FeedFragment page = openOn(2006);
        // Swaps the signed-in token for one the server rejects, so the like request fails.
        AccountManager.getInstance().setToken("expired");
        view(page, R.id.ll_vote).performClick();
        // The heart turns on before the answer arrives.
        assertTrue(view(page, R.id.iv_vote).isSelected());
        // The vote button is clickable again only after the failure has been handled, so both
        // conditions together mark the end of the request.
        waitFor(() -> view(page, R.id.ll_vote).isClickable() && ShadowToast.getTextOfLatestToast() != null);
        assertEquals("登录已失效，请重新登录", ShadowToast.getTextOfLatestToast());
        // The failure rolls the page back: the heart is unselected and the count returns to 9.
        assertFalse(view(page, R.id.iv_vote).isSelected());
        assertEquals("9", text(page, R.id.tv_vote));
    }

    @Test
    public void pausingShowsTheFollowButtonWhichFollowsTheAuthor() throws Exception {
        String token = login("13800000001", "123456");
        FeedFragment page = openOn(2003);
        VideoPlayerView player = (VideoPlayerView) view(page, R.id.video_detail);
        // While the video plays, the follow button stays hidden.
        waitFor(player::isVideoPlaying);
        assertEquals(View.GONE, view(page, R.id.fl_follow).getVisibility());

        // A single tap pauses the video; the idle gives the tap time to be recognised as single
        // and handled.
        tap(player, SystemClock.uptimeMillis());
        idle(400);
        assertFalse(player.isVideoPlaying());
        assertEquals(View.VISIBLE, view(page, R.id.fl_follow).getVisibility());

        view(page, R.id.fl_follow).performClick();
        // The followed mark shows at once, while the follow button hides only after the follow is
        // answered.
        assertEquals(View.VISIBLE, view(page, R.id.iv_followed).getVisibility());
        waitFor(() -> page.getArticle().author.is_follow);
        assertEquals(View.GONE, view(page, R.id.fl_follow).getVisibility());
        assertEquals(View.VISIBLE, view(page, R.id.iv_followed).getVisibility());
        // The follow is also stored in the app-wide follow cache under the author's id, 1003, and
        // on the server.
        assertTrue(AppController.getInstance().getFollowCache().get(1003L));
        assertTrue(video(2003, token).getAsJsonObject("author").get("is_follow").getAsBoolean());
    }

    @Test
    public void aFollowWhileLoggedOutAsksForLoginThenGoesThrough() throws Exception {
        // Logged out, the follow follows the like's flow: login is started for result 1001, and
        // the follow completes after RESULT_OK.
        FeedFragment page = openOn(2004);
        tap(view(page, R.id.video_detail), SystemClock.uptimeMillis());
        idle(400);
        view(page, R.id.fl_follow).performClick();
        Intent login = nextStarted(LoginActivity.class.getName(), 1001);

        String token = login("13800000006", "abc123");
        shadowOf(mActivity).receiveResult(login, Activity.RESULT_OK, new Intent());
        waitFor(() -> page.getArticle().author.is_follow);
        assertTrue(video(2004, token).getAsJsonObject("author").get("is_follow").getAsBoolean());
    }

    @Test
    public void commentsOpenOverABlurredFrameAndBringBackTheCounts() throws Exception {
        FeedFragment page = openOn(2005);
        VideoPlayerView player = (VideoPlayerView) view(page, R.id.video_detail);
        waitFor(player::isVideoPlaying);

        // Opening comments pauses the video at once; after a short idle a blurred frame covers it,
        // and the comment screen starts for result 102 carrying video 2005.
        view(page, R.id.ll_comment).performClick();
        assertFalse(player.isVideoPlaying());
        idle(120);
        assertEquals(View.VISIBLE, view(page, R.id.blurred_view).getVisibility());
        Intent comments = nextStarted("qsbk.app.remix.ui.CommentActivity", 102);
        assertEquals(2005, ((Video) comments.getSerializableExtra("article")).id);

        // Stops the activity before the result arrives, as happens while the comment screen covers
        // it.
        mController.pause().stop();
        // The result's commentCount and voteCount replace the counts the page shows.
        shadowOf(mActivity).receiveResult(comments, Activity.RESULT_OK,
                new Intent().putExtra("commentCount", 4).putExtra("voteCount", 301));
        assertEquals("4", text(page, R.id.tv_comment));
        assertEquals("301", text(page, R.id.tv_vote));
        mController.restart().start().resume();
        // After resuming and a 400 ms idle, the blurred frame is gone and playback starts again.
        idle(400);
        assertEquals(View.GONE, view(page, R.id.blurred_view).getVisibility());
        waitFor(player::isVideoPlaying);
    }

    @Test
    public void theAuthorsPageAnswersWhetherTheUserNowFollows() throws Exception {
        FeedFragment page = openOn(2004);
        // The avatar opens the author's user page for result 101, with the author in the user
        // extra.
        view(page, R.id.avatar).performClick();
        Intent userPage = nextStarted("qsbk.app.remix.ui.user.UserPageActivity", 101);
        assertEquals("橘子汽水", ((qsbk.app.core.model.User) userPage.getSerializableExtra("user")).name);
        assertEquals(View.GONE, view(page, R.id.iv_followed).getVisibility());

        // An is_follow of true in the page's answer shows the followed mark.
        shadowOf(mActivity).receiveResult(userPage, Activity.RESULT_OK, new Intent().putExtra("is_follow", true));
        assertEquals(View.VISIBLE, view(page, R.id.iv_followed).getVisibility());
    }

    @Test
    public void shareKeepsPlayingUntilTheShareScreenCovers() throws Exception {
        FeedFragment page = openOn(2001);
        VideoPlayerView player = (VideoPlayerView) view(page, R.id.video_detail);
        waitFor(player::isVideoPlaying);
        // Share starts the share screen for REQUEST_CODE_SHARE with the video and disables its own
        // button until the activity resumes.
        view(page, R.id.iv_share).performClick();
        Intent share = nextStarted("qsbk.app.remix.ui.share.ShareActivity", FeedFragment.REQUEST_CODE_SHARE);
        assertEquals(2001, ((Video) share.getSerializableExtra("article")).id);
        assertFalse(view(page, R.id.iv_share).isEnabled());

        // Pause alone leaves playback running; only stop halts it.
        mController.pause();
        assertTrue(player.isVideoPlaying());
        mController.stop();
        assertFalse(player.isVideoPlaying());
        mController.restart().start().resume();
        // The share button is enabled again as soon as the activity has resumed.
        assertTrue(view(page, R.id.iv_share).isEnabled());
        waitFor(player::isVideoPlaying);
    }

    @Test
    public void aVideoDeletedFromItsShareScreenLeavesThePagerWithIt() throws Exception {
        login("13800000001", "123456");
        // Signs in first and opens two videos, then shares the first one, 2001.
        FeedFragment page = openOn(2001, 2004);
        view(page, R.id.iv_share).performClick();
        Intent share = nextStarted("qsbk.app.remix.ui.share.ShareActivity", FeedFragment.REQUEST_CODE_SHARE);
        // the share screen's answer to a delete
        shadowOf(mActivity).receiveResult(share, 1005, new Intent().putExtra("deleteArticle", page.getArticle()));
        assertTrue(mActivity.isFinishing());
        assertEquals(1005, shadowOf(mActivity).getResultCode());
        assertEquals(2001, ((Video) shadowOf(mActivity).getResultIntent().getSerializableExtra("deleteArticle")).id);
    }

    @Test
    public void theDiscOpensTheMusicAndALongPressItsBattle() throws Exception {
        FeedFragment page = openOn(2001);
        // A click starts the music screen without a result; 3001 is the music of video 2001.
        view(page, R.id.iv_disc).performClick();
        Intent music = shadowOf(mActivity).getNextStartedActivity();
        assertEquals("qsbk.app.remix.ui.music.MusicDetailActivity", music.getComponent().getClassName());
        assertEquals("3001", ((qsbk.app.remix.model.Music) music.getSerializableExtra("music")).id);

        // A long press on the same view starts the battle screen instead.
        view(page, R.id.iv_disc).performLongClick();
        assertEquals("qsbk.app.remix.ui.music.MusicBattleActivity", shadowOf(mActivity).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void aVideoHandedOverWithOnlyItsIdIsLoadedAndPlayed() throws Exception {
        // This Video carries only its id, so the page must fetch the rest before it can show the
        // title, author and count 66.
        FeedFragment page = openOn(Arrays.asList(Video.newInstance(2007)));
        waitFor(() -> "猫咪也会跳舞".equals(text(page, R.id.tv_title)));
        assertEquals("阿飞爱跳舞", page.getArticle().author.name);
        assertEquals("66", text(page, R.id.tv_vote));
        waitFor(((VideoPlayerView) view(page, R.id.video_detail))::isVideoPlaying);
        // Complete now, so a tap works at once.
        view(page, R.id.avatar).performClick();
        // The avatar opens the user page for result 101 once the author has been loaded.
        nextStarted("qsbk.app.remix.ui.user.UserPageActivity", 101);
    }

    @Test
    public void aCallMutesTheVideoUntilItEnds() throws Exception {
        FeedFragment page = openOn(2002);
        VideoPlayerView view = (VideoPlayerView) view(page, R.id.video_detail);
        waitFor(view::isVideoPlaying);
        // Gives the page more time after playback starts, before the call states are changed.
        idle(300);
        // The player's MediaPlayer is a private field, so reflection reads it and its volume is
        // checked through its shadow.
        Field field = VideoPlayerView.class.getDeclaredField("mPlayer");
        field.setAccessible(true);
        MediaPlayer player = (MediaPlayer) field.get(view);
        TelephonyManager telephony = (TelephonyManager) mActivity.getSystemService(Context.TELEPHONY_SERVICE);

        // Ringing leaves the volume at 1; an answered call (off hook) mutes it to 0, and going
        // back to idle restores 1.
        shadowOf(telephony).setCallState(TelephonyManager.CALL_STATE_RINGING);
        assertEquals(1f, shadowOf(player).getLeftVolume(), 0);
        shadowOf(telephony).setCallState(TelephonyManager.CALL_STATE_OFFHOOK);
        assertEquals(0f, shadowOf(player).getLeftVolume(), 0);
        shadowOf(telephony).setCallState(TelephonyManager.CALL_STATE_IDLE);
        assertEquals(1f, shadowOf(player).getLeftVolume(), 0);
    }

    @Test
    public void openingAVideoEndsTheUsersOwnBroadcast() throws Exception {
        // Marks the user as broadcasting before any video opens.
        CoreManager.getInstance().setLiving(true);
        openOn(2002);
        assertFalse(CoreManager.getInstance().isLiving());
    }

    @Test
    public void theSlideUpTipRepeatsUntilTheCommentsCoverIt() throws Exception {
        // Opens two videos, so the slide-up tip has a next page to point to.
        FeedFragment page = openOn(2002, 2003);
        View tip = view(page, R.id.tips_up_slide);
        // The tip's animation has to run at least twice, which shows that it repeats.
        waitFor(() -> shadowOf(tip).getAnimations().size() >= 2);

        view(page, R.id.ll_comment).performClick();
        idle(100);
        // Counts the tip's animations once comments are open; three more seconds must add none,
        // and the tip must be gone.
        int shown = shadowOf(tip).getAnimations().size();
        idle(3000);
        assertEquals(View.GONE, tip.getVisibility());
        assertEquals(shown, shadowOf(tip).getAnimations().size());
    }

    @Test
    public void noSlideUpTipOnceTheUserHasSwiped() throws Exception {
        // With this preference false, the tip must not animate at all, even after playback and two
        // more seconds.
        SharedPrefs.instance().putBoolean("newest_show_up_slide_tips", false);
        FeedFragment page = openOn(2002, 2003);
        waitFor(((VideoPlayerView) view(page, R.id.video_detail))::isVideoPlaying);
        idle(2000);
        assertTrue(shadowOf(view(page, R.id.tips_up_slide)).getAnimations().isEmpty());
    }
}
