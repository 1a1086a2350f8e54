/*
 * Tests the live list page of the home pager. The tests cover a banner carousel row above the
 * lives ordered by audience, leaving out the signed-in user's own live, and opening a live room
 * and applying what it reports on return. They also cover the three kinds of banner, the
 * one-minute rule for refreshing on return to the home tab, the end-of-list message, and showing
 * the last list when the server cannot answer. The helper loaded waits for an expected count with
 * no load running, then lays the window out so rows and the carousel can be reached. The pager
 * opens on this page, so no tab tap is needed before loading.
 */
package qsbk.app.remix.ui.feed;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;

import qsbk.app.core.model.User;
import qsbk.app.core.provider.UserInfoProvider;
import qsbk.app.core.utils.SharedPrefs;
import qsbk.app.live.widget.DotView;
import qsbk.app.remix.R;
import qsbk.app.remix.model.Video;
import qsbk.app.remix.ui.MainActivity;
import qsbk.app.remix.ui.live.LiveListFragment;

public class LiveListFragmentTest extends HomeTestCase {

    private LiveListFragment loaded(MainActivity main, int count) {
        LiveListFragment live = homePage(main, 1);
        waitFor(() -> live.mItems.size() == count && !live.isLoading);
        layout(main.getWindow().getDecorView());
        return live;
    }

    @Test
    public void theLiveTabShowsBannersAndTheMostWatchedLivesFirst() {
        MainActivity main = startMain();
        LiveListFragment live = loaded(main, 4);
        // The expected order of stream ids, most watched first. Later tests rely on this order
        // when they index into the list and the rows.
        assertEquals("s1003", live.mItems.get(0).stream_id);
        assertEquals("s1002", live.mItems.get(1).stream_id);
        assertEquals("s1006", live.mItems.get(2).stream_id);
        assertEquals("live_1004", live.mItems.get(3).stream_id);
        // The banner carousel is the first row, then one cell per live.
        assertEquals(5, list(live).getAdapter().getItemCount());
        // Three dots on the indicator, one per banner.
        DotView dots = (DotView) live.getView().getRootView().findViewById(R.id.dot_view);
        assertEquals(3, dots.getDotCount());
        // Position 1 is the first live, so its cell carries the top stream's audience and author.
        View first = row(list(live), 1);
        assertEquals("1.6万人", ((TextView) first.findViewById(R.id.tv_num)).getText().toString());
        assertEquals("段子老司机", ((TextView) first.findViewById(R.id.tv_name)).getText().toString());
    }

    @Test
    public void theUsersOwnLiveIsLeftOut() throws Exception {
        // User 1006 owns stream s1006, so signing in as them drops that live and leaves three of
        // the four.
        signInAs1006();
        MainActivity main = startMain();
        LiveListFragment live = loaded(main, 3);
        for (Video video : live.mItems) {
            assertNotEquals("s1006", video.stream_id);
        }
    }

    @Test
    public void aTapOpensThatLiveAndALiveThatEndedLeavesTheList() {
        MainActivity main = startMain();
        LiveListFragment live = loaded(main, 4);
        // Adapter position 2 is the second live, after the banner row.
        row(list(live), 2).performClick();
        ShadowActivity.IntentForResult room = shadowOf(main).getNextStartedActivityForResult();
        assertEquals(UserInfoProvider.LIVE_ROOM_ACTIVITY, room.intent.getComponent().getClassName());
        // The room is started for result with request code 1009, the list as its source, and the
        // tapped Video as a serializable extra.
        assertEquals(1009, room.requestCode);
        assertEquals("livelist", room.intent.getStringExtra(UserInfoProvider.EXTRA_FROM));
        assertEquals("s1002", ((Video) room.intent.getSerializableExtra(UserInfoProvider.EXTRA_VIDEO)).stream_id);

        // liveStatus 0 reports the live as ended, so on a RESULT_OK the list removes that stream
        // and drops to three.
        Intent ended = new Intent().putExtra("liveStreamId", "s1002").putExtra("liveStatus", 0);
        shadowOf(main).receiveResult(room.intent, Activity.RESULT_OK, ended);
        assertEquals(3, live.mItems.size());
        assertFalse(live.mItems.contains(room.intent.getSerializableExtra(UserInfoProvider.EXTRA_VIDEO)));
    }

    @Test
    public void backFromALiveItsCellShowsTheNewAudience() {
        MainActivity main = startMain();
        LiveListFragment live = loaded(main, 4);
        row(list(live), 1).performClick();
        ShadowActivity.IntentForResult room = shadowOf(main).getNextStartedActivityForResult();
        // liveStatus 1 keeps the live, and the room's audience count and follow flag are written
        // into that item.
        Intent running = new Intent().putExtra("liveStreamId", "s1003").putExtra("liveStatus", 1)
                .putExtra("liveOnlineUserCount", 20000L).putExtra("isFollowLiveUser", true);
        shadowOf(main).receiveResult(room.intent, Activity.RESULT_OK, running);
        assertEquals(4, live.mItems.size());
        assertEquals(20000, live.mItems.get(0).visitors_count);
        assertTrue(live.mItems.get(0).author.is_follow);
        // Read through row() again so the rebound cell shows the updated count.
        assertEquals("20000人", ((TextView) row(list(live), 1).findViewById(R.id.tv_num)).getText().toString());
    }

    @Test
    public void bannersOpenTheirWebPageLiveRoomOrUserPage() throws Exception {
        MainActivity main = startMain();
        LiveListFragment live = loaded(main, 4);
        ViewPager carousel = (ViewPager) live.getView().getRootView().findViewById(R.id.carousel_view_pager);

        // Pages repeat the three banners: page 3 is the web banner, 4 the live one, 5 the user one.
        ((View) carousel.getAdapter().instantiateItem(carousel, 3)).performClick();
        Intent web = shadowOf(main).getNextStartedActivity();
        assertEquals("qsbk.app.core.web.ui.WebActivity", web.getComponent().getClassName());
        assertEquals("https://m.app-remix.com/activity/dance", web.getStringExtra("link"));

        // User 1003 is live, so the live banner opens the room.
        ((View) carousel.getAdapter().instantiateItem(carousel, 4)).performClick();
        // The live banner first asks the server whether the anchor is live, so the room starts
        // only after that request and must be awaited.
        waitFor(() -> shadowOf(main).peekNextStartedActivity() != null);
        Intent room = shadowOf(main).getNextStartedActivity();
        assertEquals(UserInfoProvider.LIVE_ROOM_ACTIVITY, room.getComponent().getClassName());
        assertEquals("1003", room.getStringExtra(UserInfoProvider.EXTRA_ANCHOR_ID));
        assertEquals(1, room.getLongExtra(UserInfoProvider.EXTRA_ANCHOR_SOURCE, 0));

        ((View) carousel.getAdapter().instantiateItem(carousel, 5)).performClick();
        Intent page = shadowOf(main).getNextStartedActivity();
        assertEquals("qsbk.app.remix.ui.user.UserPageActivity", page.getComponent().getClassName());
        assertEquals(1004, ((User) page.getSerializableExtra("user")).origin_id);
    }

    @Test
    public void aLiveBannerOpensTheUserPageWhenTheLiveCannotBeChecked() {
        MainActivity main = startMain();
        LiveListFragment live = loaded(main, 4);
        ViewPager carousel = (ViewPager) live.getView().getRootView().findViewById(R.id.carousel_view_pager);
        // The server the app was using is stopped and a new one is started on port 0. The live
        // check for user 1003 therefore fails, and the banner falls back to that user's page.
        mServer.stop();
        mServer = apiserver.ApiServer.start(0);
        ((View) carousel.getAdapter().instantiateItem(carousel, 4)).performClick();
        waitFor(() -> shadowOf(main).peekNextStartedActivity() != null);
        Intent page = shadowOf(main).getNextStartedActivity();
        assertEquals("qsbk.app.remix.ui.user.UserPageActivity", page.getComponent().getClassName());
        assertEquals(1003, ((User) page.getSerializableExtra("user")).origin_id);
    }

    @Test
    public void comingBackWithinAMinuteKeepsTheListAndLaterRefreshesIt() {
        MainActivity main = startMain();
        LiveListFragment live = loaded(main, 4);
        // Leaving for the follow tab and coming back is what triggers the return check. One item
        // is removed while away so that any refresh would show.
        tapMainTab(main, 1);
        live.mItems.remove(0);
        tapMainTab(main, 0);
        // Idling 500 ms gives a refresh time to run, so a count still at three shows none happened
        // within the minute.
        idle(500);
        assertEquals(3, live.mItems.size());

        tapMainTab(main, 1);
        // Backdating the last browse time by 61 seconds puts it past the one-minute limit, so the
        // next return to home reloads the list back to four.
        SharedPrefs.instance().putLong("last_time_browse_live_list", System.currentTimeMillis() - 61 * 1000);
        tapMainTab(main, 0);
        waitFor(() -> live.mItems.size() == 4 && !live.isLoading);
    }

    @Test
    public void pullingUpAtTheEndSaysThereIsNoMore() {
        MainActivity main = startMain();
        LiveListFragment live = loaded(main, 4);
        // Dragging from 600 up to 100 pulls at the bottom, which sets the refresh direction to
        // BOTTOM and starts a load of more lives.
        drag(live.mSwipeRefreshLayout, 600, 100);
        assertEquals(qsbk.app.core.widget.refresh.SwipeRefreshLayoutBoth.SwipeRefreshLayoutDirection.BOTTOM, live.mSwipeRefreshLayout.getDirection());
        // All lives are already shown, so the load adds nothing: a no-more toast appears, the
        // count stays four and hasMore is cleared.
        waitFor(() -> main.getString(R.string.no_more_content).equals(ShadowToast.getTextOfLatestToast()));
        assertEquals(4, live.mItems.size());
        assertFalse(live.hasMore);
    }

    @Test
    public void withoutTheServerTheLastListIsShown() {
        // A first activity loads the list once. After the server is swapped, a second activity
        // still shows that last list with the empty view hidden.
        MainActivity first = startMain();
        loaded(first, 4);
        mServer.stop();
        mServer = apiserver.ApiServer.start(0);
        MainActivity main = startMain();
        LiveListFragment live = homePage(main, 1);
        waitFor(() -> live.mItems.size() == 4 && !live.isLoading);
        assertEquals(View.GONE, live.mEmpty.getVisibility());
        assertEquals("s1003", live.mItems.get(0).stream_id);
    }
}
