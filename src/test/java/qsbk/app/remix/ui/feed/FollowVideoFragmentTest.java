/*
 * Drives the follow tab of the main screen. Tests sign in as user 1001 or 1006 through inherited
 * helpers, tap the second main tab, and wait until FollowVideoFragment holds its items and has
 * stopped loading. The item list mixes section titles, live streams, a blank tile and videos, and
 * tests check it by id and by row position. Server state is set up through request() and the push
 * queue of mServer, and unread counts are written to SharedPrefs before startMain reads them.
 */
package qsbk.app.remix.ui.feed;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;

import com.ixintui.pushsdk.PushSdkApi;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;

import qsbk.app.core.net.ApiUrls;
import qsbk.app.core.provider.UserInfoProvider;
import qsbk.app.core.utils.SharedPrefs;
import qsbk.app.remix.AppController;
import qsbk.app.remix.R;
import qsbk.app.remix.model.Video;
import qsbk.app.remix.ui.MainActivity;
import qsbk.app.remix.ui.login.LoginActivity;
import qsbk.app.remix.util.AccountManager;

public class FollowVideoFragmentTest extends HomeTestCase {

    private static FollowVideoFragment follow(MainActivity main) {
        // The follow tab is found by its tag, MainActivity.TAB_FOLLOW, in the support fragment
        // manager.
        return (FollowVideoFragment) main.getSupportFragmentManager().findFragmentByTag(MainActivity.TAB_FOLLOW);
    }

    /** User 1001's main screen on the follow tab, its first page loaded and laid out. */
    private FollowVideoFragment openFollowTabAs1001() throws Exception {
        // Signs in before the main screen starts, so the tab loads 1001's feed at once.
        signInAs1001();
        MainActivity main = startMain();
        tapMainTab(main, 1);
        FollowVideoFragment follow = follow(main);
        // 14 items make up the first page: the live title, one live, a blank tile, the video title
        // and ten videos.
        waitFor(() -> follow.mItems.size() == 14 && !follow.isLoading);
        // Laying out the decor view gives the list rows their sizes, so row() and scrolling can
        // reach them.
        layout(main.getWindow().getDecorView());
        return follow;
    }

    /**
     * Maps items to their ids, so a whole list is compared with one assertArrayEquals.
     */
    private static long[] ids(java.util.List<Video> videos) {
        long[] ids = new long[videos.size()];
        for (int i = 0; i < ids.length; i++) {
            ids[i] = videos.get(i).id;
        }
        return ids;
    }

    @Test
    public void loggedOutItAsksForALoginAndAfterItShowsTheFollowedLivesAndVideos() throws Exception {
        // Logged out, the tab shows its empty view with the not-logged-in text, and the home
        // fragment is hidden.
        MainActivity main = startMain();
        tapMainTab(main, 1);
        FollowVideoFragment follow = follow(main);
        assertTrue(follow.isVisible());
        assertTrue(home(main).isHidden());
        assertEquals(View.VISIBLE, follow.mEmpty.getVisibility());
        assertNotNull(findByText(follow.mEmpty, main.getString(R.string.follow_not_login)));

        // The login link in the empty view starts the login screen for result 1001.
        clickText(follow.mEmpty, main.getString(R.string.empty_to_login));
        ShadowActivity.IntentForResult login = shadowOf(main).getNextStartedActivityForResult();
        assertEquals(LoginActivity.class.getName(), login.intent.getComponent().getClassName());
        assertEquals(1001, login.requestCode);

        signInAs1001();
        // Signing in before answering with RESULT_OK makes the tab load the followed lives and
        // videos.
        shadowOf(main).receiveResult(login.intent, Activity.RESULT_OK, new Intent());
        waitFor(() -> follow.mItems.size() == 14 && !follow.isLoading);
        // The live part: its title, the live of 1002 and a blank tile; then the video part.
        assertArrayEquals(new long[]{Video.ID_TAB_LIVE, 51002, Video.ID_EMPTY_ARTICLE, Video.ID_TAB_VIDEO,
                2007, 2005, 2002, 2113, 2112, 2111, 2110, 2109, 2108, 2107}, ids(follow.mItems));
        // mStreams follows the live-part rows, so index 1 is the live of 1002, with stream s1002.
        assertEquals("s1002", follow.mStreams.get(1).stream_id);
        assertEquals(View.GONE, follow.mEmpty.getVisibility());
    }

    @Test
    public void aRefreshReadsEverythingAndClearsTheTabDot() throws Exception {
        signInAs1001();
        // Unread counts of 2 for videos and 1 for lives are stored before the main screen starts,
        // so the tab dot shows on launch.
        SharedPrefs.instance().putInt("follow_video_unread", 2);
        SharedPrefs.instance().putInt("follow_live_unread", 1);
        MainActivity main = startMain();
        // The dot sits in the second child of the tab bar, which is the follow tab.
        View dot = ((android.view.ViewGroup) main.findViewById(R.id.main_tabs)).getChildAt(1).findViewById(R.id.iv_dot);
        assertEquals(View.VISIBLE, dot.getVisibility());

        tapMainTab(main, 1);
        FollowVideoFragment follow = follow(main);
        waitFor(() -> follow.mItems.size() == 14 && !follow.isLoading);
        // Loading the tab reads everything: both counts become 0, and the newest video id, 2007
        // (the first video shown), and the newest live score are stored.
        assertEquals(View.GONE, dot.getVisibility());
        assertEquals(0, SharedPrefs.instance().getInt("follow_video_unread", -1));
        assertEquals(0, SharedPrefs.instance().getInt("follow_live_unread", -1));
        assertEquals(2007, SharedPrefs.instance().getLong("follow_video_newest_id", 0));
        assertEquals(1765030000, SharedPrefs.instance().getLong("follow_live_newest_score", 0));
    }

    @Test
    public void aFollowedUsersNewLivePushedToThePhoneMarksTheTab() throws Exception {
        signInAs1001();
        // Keeps 1001's token, because signing in as 1006 replaces the current one.
        String token1001 = AccountManager.getInstance().getToken();
        signInAs1006();
        // 1006 follows 1001, then 1001 goes live, which makes the server push a message to 1006.
        request("POST", "/v1/user/follow", "f_source=2&f_uid=1001", AccountManager.getInstance().getToken());
        request("POST", "/v1/live/start", "content=hi", token1001);
        // the push cloud delivers what the server pushed to 1006
        for (String message : mServer.push.takeSent(1006)) {
            RuntimeEnvironment.getApplication().sendBroadcast(new Intent(PushSdkApi.ACTION_BROADCAST).setPackage(RuntimeEnvironment.getApplication().getPackageName())
                    .putExtra(PushSdkApi.EXTRA_CMD, PushSdkApi.CMD_MESSAGE).putExtra(PushSdkApi.EXTRA_MSG, message));
        }
        // Lets the receiver handle the broadcasts before the main screen starts.
        idle(10);
        MainActivity main = startMain();
        assertEquals(View.VISIBLE, ((android.view.ViewGroup) main.findViewById(R.id.main_tabs)).getChildAt(1).findViewById(R.id.iv_dot).getVisibility());
    }

    @Test
    public void aLiveOpensItsRoomAndAVideoOpensTheFollowPagerAtIt() throws Exception {
        FollowVideoFragment follow = openFollowTabAs1001();
        MainActivity main = (MainActivity) follow.getActivity();

        // Titles and blank tiles do nothing.
        row(list(follow), 0).performClick();
        row(list(follow), 2).performClick();
        // Neither the title row at 0 nor the blank tile at 2 started anything.
        assertNull(shadowOf(main).peekNextStartedActivity());

        // Row 1, the live of 1002, opens its room for result 1009 with "followlist" as the source.
        row(list(follow), 1).performClick();
        ShadowActivity.IntentForResult room = shadowOf(main).getNextStartedActivityForResult();
        assertEquals(UserInfoProvider.LIVE_ROOM_ACTIVITY, room.intent.getComponent().getClassName());
        assertEquals(1009, room.requestCode);
        assertEquals("followlist", room.intent.getStringExtra(UserInfoProvider.EXTRA_FROM));

        idle(600);
        // Row 5 holds 2005, the second video: rows 0 to 2 are the live part and row 3 is the video
        // title. Its position among the videos is therefore 1.
        row(list(follow), 5).performClick();
        ShadowActivity.IntentForResult pager = shadowOf(main).getNextStartedActivityForResult();
        assertEquals(NewestDetailActivity.class.getName(), pager.intent.getComponent().getClassName());
        assertEquals(1004, pager.requestCode);
        assertEquals(ApiUrls.FOLLOWVIDEO, pager.intent.getStringExtra("url"));
        assertEquals(1, pager.intent.getIntExtra("position", -1));
        // last is the id of the last loaded video, 2107, and the ten loaded videos are handed to
        // the pager through the temporary cache.
        assertEquals(2107, pager.intent.getLongExtra("last", 0));
        assertEquals(2, pager.intent.getIntExtra("page", 0));
        assertEquals(10, AppController.getInstance().getTempCachedFeeds().size());
        assertEquals(2005, AppController.getInstance().getTempCachedFeeds().get(1).id);
    }

    @Test
    public void aVideoDeletedInThePagerLeavesTheFollowVideos() throws Exception {
        FollowVideoFragment follow = openFollowTabAs1001();
        // Answers the pager's request 1004 with result 1005 and video 2005 as deleteArticle, as
        // the pager does after a delete.
        follow.onActivityResult(1004, 1005, new Intent().putExtra("deleteArticle", Video.newInstance(2005)));
        assertFalse(follow.mFeeds.contains(Video.newInstance(2005)));
    }

    @Test
    public void anEndedLiveLeavesTheFollowGridWithItsTitle() throws Exception {
        FollowVideoFragment follow = openFollowTabAs1001();
        MainActivity main = (MainActivity) follow.getActivity();
        row(list(follow), 1).performClick();
        ShadowActivity.IntentForResult room = shadowOf(main).getNextStartedActivityForResult();
        // liveStatus 0 for stream s1002 reports that the live has ended.
        shadowOf(main).receiveResult(room.intent, Activity.RESULT_OK,
                new Intent().putExtra("liveStreamId", "s1002").putExtra("liveStatus", 0));
        // The whole live part leaves, its title and blank tile included: 14 items become 11, and
        // the video title moves to the top.
        assertEquals(11, follow.mItems.size());
        assertEquals(Video.ID_TAB_VIDEO, follow.mItems.get(0).id);
        assertEquals(2007, follow.mItems.get(1).id);
        assertTrue(follow.mStreams.isEmpty());
    }

    @Test
    public void scrollingDownLoadsTheRestOfTheFollowedVideos() throws Exception {
        FollowVideoFragment follow = openFollowTabAs1001();
        // Scrolling far past the end loads the next page: six more videos, 2106 down to 2101, make
        // 20 items.
        list(follow).scrollBy(0, 5000);
        waitFor(() -> follow.mItems.size() == 20 && !follow.isLoading);
        assertEquals(2106, follow.mItems.get(14).id);
        assertEquals(2101, follow.mItems.get(19).id);
        // The live part is loaded once: no stream came twice.
        assertEquals(3, follow.mStreams.size());
    }

    @Test
    public void anotherAccountGetsItsOwnFollowGrid() throws Exception {
        signInAs1001();
        // Builds the activity directly to keep its controller, which the account switch below
        // pauses and resumes.
        ActivityController<MainActivity> controller = org.robolectric.Robolectric.buildActivity(MainActivity.class).setup();
        MainActivity main = controller.get();
        tapMainTab(main, 1);
        FollowVideoFragment follow = follow(main);
        waitFor(() -> follow.mItems.size() == 14 && !follow.isLoading);

        // The account changes while the screen is paused. On resume the tab must reload for 1006,
        // who follows nobody, and show the empty message.
        controller.pause();
        signInAs1006();
        controller.resume();
        waitFor(() -> follow.mItems.isEmpty() && !follow.isLoading && follow.mEmpty.getVisibility() == View.VISIBLE);
        assertNotNull(findByText(follow.mEmpty, main.getString(R.string.empty_followed_message)));
    }
}
