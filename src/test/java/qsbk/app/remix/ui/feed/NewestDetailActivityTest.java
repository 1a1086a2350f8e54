/*
 * Drives NewestDetailActivity, a vertical video pager, under Robolectric against the local API
 * server held in mServer. Each test fetches a feed page through feeds(), hands it over through
 * AppController's temp cache and params map, as the grid does, and opens the activity. It then
 * steers the pager by setting its ViewPager item or by synthetic drags on its two
 * SwipeRefreshLayouts. Results are read from the pager's fields (mItems, mLoading, the refresh
 * layouts), from the player views, from shared preferences and from AppController after back.
 * openNewest fills the cache and map before it builds the activity.
 */
package qsbk.app.remix.ui.feed;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.SystemClock;
import android.support.v4.widget.SwipeRefreshLayout;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;


import apiserver.VideoSeed;
import qsbk.app.core.net.ApiUrls;
import qsbk.app.core.utils.SharedPrefs;
import qsbk.app.core.widget.EmptyPlaceholderView;
import qsbk.app.remix.AppController;
import qsbk.app.remix.R;
import qsbk.app.remix.model.Video;
import qsbk.app.remix.ui.widget.VideoPlayerView;

public class NewestDetailActivityTest extends VideoTestCase {

    /** Opens the pager as the newest grid does: its list, the tapped position, its next page and cursor. */
    private NewestDetailActivity openNewest(List<Video> handedOver, int position, int nextPage) {
        // The id of the last handed-over video is the cursor, stored both under the "newest" key
        // and as the "last" extra. An empty list throws here, so callers pass at least one video.
        long last = handedOver.get(handedOver.size() - 1).id;
        AppController.getInstance().setTempCachedFeeds(handedOver);
        AppController.getInstance().getParamsMap().put("newest", last);
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), NewestDetailActivity.class)
                .putExtra("url", ApiUrls.NEWEST).putExtra("position", position).putExtra("page", nextPage)
                .putExtra("last", last);
        return open(NewestDetailActivity.class, intent);
    }

    /**
     * Looks up the player inside one page's own view, so the players of two pages can be compared.
     * The page's view must exist, which shownPage waits for.
     */
    static VideoPlayerView player(FeedFragment page) {
        return page.getView().findViewById(R.id.video_detail);
    }

    static FeedFragment shownPage(BaseVideoFragment pager) {
        // Waits for both the fragment and its view, because the current fragment can exist before
        // its view does, and player() would throw on a null view.
        waitFor(() -> pager.getCurrentFeedFragment() != null && pager.getCurrentFeedFragment().getView() != null);
        return pager.getCurrentFeedFragment();
    }

    /** A finger pulling from one height to another over the view. */
    static void drag(View view, float fromY, float toY) {
        // Every event carries the same down time, so the view reads them as one gesture.
        long down = SystemClock.uptimeMillis();
        float x = view.getWidth() / 2f;
        view.dispatchTouchEvent(MotionEvent.obtain(down, down, MotionEvent.ACTION_DOWN, x, fromY, 0));
        // Ten moves 16 ms apart each cover a tenth of the distance. For 50 to 700, step i lands at
        // 50 + 65*i, so 115, 180, up to 700, giving a gradual pull instead of a jump.
        for (int i = 1; i <= 10; i++) {
            view.dispatchTouchEvent(MotionEvent.obtain(down, down + i * 16, MotionEvent.ACTION_MOVE, x, fromY + (toY - fromY) * i / 10, 0));
        }
        // The up event comes 200 ms after the down, 40 ms after the last move at 160 ms.
        view.dispatchTouchEvent(MotionEvent.obtain(down, down + 200, MotionEvent.ACTION_UP, x, toY, 0));
    }

    @Test
    public void swipesThroughTheHandedOverVideosPlayingOnlyTheOneOnScreen() throws Exception {
        // Three videos, opened on the middle one with page 2 as the next to load.
        List<Video> firstPage = feeds("/v1/videos/newest", "page=1&count=3");
        NewestDetailActivity activity = openNewest(firstPage, 1, 2);
        BaseVideoFragment pager = pager(activity);

        FeedFragment page = shownPage(pager);
        assertEquals(1, pager.getCurrentItem());
        assertEquals(firstPage.get(1).id, page.getArticle().id);
        assertEquals(firstPage.get(1).content, ((TextView) page.getView().findViewById(R.id.tv_title)).getText().toString());
        // The method reference binds to this page's player now, so the later check still reads the
        // old page.
        waitFor(player(page)::isVideoPlaying);

        // Setting the ViewPager item stands for a swipe. idle(10) lets the page change and the
        // playback callbacks run.
        pager.mViewPager.setCurrentItem(2);
        idle(10);
        FeedFragment next = shownPage(pager);
        assertEquals(firstPage.get(2).id, next.getArticle().id);
        waitFor(player(next)::isVideoPlaying);
        // Only the video on screen may play, so the previous page's player must have stopped.
        assertFalse(player(page).isVideoPlaying());
        // Moving on was the user's doing, so the slide-up tip of this pager is not shown again.
        assertFalse(SharedPrefs.instance().getBoolean("newest_show_up_slide_tips", true));
    }

    @Test
    public void nearTheEndItLoadsTheNextPageAfterTheHandedOverOne() throws Exception {
        // Seeds more videos on the server so that a second page exists beyond the ten handed over.
        VideoSeed.addVideos(mServer, 6, 1003, null, 10);
        List<Video> firstPage = feeds("/v1/videos/newest", "page=1&count=10");
        // Position 8 of 10 puts the pager near its end, where the next page is expected to be
        // requested.
        NewestDetailActivity activity = openNewest(firstPage, 8, 2);
        BaseVideoFragment pager = pager(activity);

        List<Long> all = new ArrayList<>();
        // A single request for count=20 gives the expected order: the first page, then the second.
        // The pager must reach exactly that list, with no duplicates or gaps.
        for (Video video : feeds("/v1/videos/newest", "page=1&count=20")) {
            all.add(video.id);
        }
        waitFor(() -> pager.mItems.size() == all.size());
        List<Long> shown = new ArrayList<>();
        for (Video video : pager.mItems) {
            shown.add(video.id);
        }
        assertEquals(all, shown);
        // Appending the new page must not move the current item off position 8.
        assertEquals(8, pager.getCurrentItem());
    }

    @Test
    public void backHandsTheListAndTheReadPositionToTheGrid() throws Exception {
        List<Video> firstPage = feeds("/v1/videos/newest", "page=1&count=4");
        NewestDetailActivity activity = openNewest(firstPage, 0, 2);
        BaseVideoFragment pager = pager(activity);
        shownPage(pager);
        pager.mViewPager.setCurrentItem(3);
        idle(10);
        // A page answered after back would be added with the pager no longer told (the screen is finishing).
        answered();

        activity.onBackPressed();
        assertTrue(activity.isFinishing());
        // The grid gets result code 1006. AppController holds read position 3, the item moved to,
        // and the pager's whole list, including any page loaded after the hand-over.
        assertEquals(1006, shadowOf(activity).getResultCode());
        assertEquals(3, AppController.getInstance().getTempCachedFeedReadPosition());
        assertEquals(pager.mItems, AppController.getInstance().getTempCachedFeeds());
    }

    @Test
    public void pullingDownOnTheFirstVideoReloadsTheFeed() throws Exception {
        List<Video> firstPage = feeds("/v1/videos/newest", "page=1&count=2");
        NewestDetailActivity activity = openNewest(firstPage, 0, 2);
        BaseVideoFragment pager = pager(activity);
        shownPage(pager);
        // Waits for the pager's own load of page 2 to finish, so its item count cannot be confused
        // with the reload. Only then is a newer video seeded.
        waitFor(() -> !pager.mLoading && pager.mItems.size() > 2);
        long newest = VideoSeed.addVideos(mServer, 1, 1004, null, 1);
        // The size of a fresh first page is what a reload should leave in the pager, replacing the
        // handed-over items and the loaded page.
        int pageSize = feeds("/v1/videos/newest", "page=1").size();

        // Pulling from y 50 to 700 on the top layout starts its refresh spinner.
        drag(pager.mSwipeRefreshLayout, 50, 700);
        assertTrue(pager.mSwipeRefreshLayout.isRefreshing());
        // The spinner calls its listener when its animation ends on screen, which Robolectric does
        // not draw; the call is made here.
        Field listener = SwipeRefreshLayout.class.getDeclaredField("mListener");
        // mListener is private in SwipeRefreshLayout, so it is read by reflection.
        listener.setAccessible(true);
        ((SwipeRefreshLayout.OnRefreshListener) listener.get(pager.mSwipeRefreshLayout)).onRefresh();
        // The newly seeded video at index 0 shows that the reload rebuilt the list from the top.
        waitFor(() -> !pager.mItems.isEmpty() && pager.mItems.get(0).id == newest);
        assertEquals(pageSize, pager.mItems.size());
    }

    @Test
    public void pullingUpOnTheLastVideoSaysThereIsNoMore() throws Exception {
        // count=100 asks for the whole feed in one page. Opening on its last item, with page 2
        // next, leaves nothing more to load.
        List<Video> all = feeds("/v1/videos/newest", "page=1&count=100");
        NewestDetailActivity activity = openNewest(all, all.size() - 1, 2);
        BaseVideoFragment pager = pager(activity);
        shownPage(pager);
        // The bottom layout is checked only after the opening load has settled.
        waitFor(() -> !pager.mLoading);
        assertTrue(pager.mSwipeRefreshLayoutBottom.isEnabled());

        // Clears earlier toasts, so the latest toast can only come from this pull.
        ShadowToast.reset();
        // Dragging upward from 600 to 100 pulls the bottom layout.
        drag(pager.mSwipeRefreshLayoutBottom, 600, 100);
        assertTrue(pager.mSwipeRefreshLayoutBottom.isRefreshing());
        waitFor(() -> !pager.mSwipeRefreshLayoutBottom.isRefreshing());
        assertEquals(activity.getString(R.string.no_more_content), ShadowToast.getTextOfLatestToast());
        // The empty next page leaves the item count unchanged.
        assertEquals(all.size(), pager.mItems.size());
    }

    @Test
    public void aFailedLoadShowsTheErrorAndATapRetries() throws Exception {
        // With no temp cache and no page or last extras, the pager loads FOLLOWVIDEO itself. The
        // account was cleared before the test, and that load is expected to fail and show the
        // placeholder.
        AppController.getInstance().setTempCachedFeeds(null);
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), NewestDetailActivity.class)
                .putExtra("url", ApiUrls.FOLLOWVIDEO).putExtra("position", 0);
        NewestDetailActivity activity = open(NewestDetailActivity.class, intent);
        BaseVideoFragment pager = pager(activity);
        EmptyPlaceholderView empty = activity.findViewById(R.id.empty);
        waitFor(() -> empty.getVisibility() == View.VISIBLE && !pager.mLoading);
        // Pull-to-refresh stays off while the error placeholder is shown.
        assertFalse(pager.mSwipeRefreshLayout.isEnabled());
        // Back on an empty pager just closes it.
        assertTrue(pager.mItems.isEmpty());

        // After sign-in the follow feed answers, and the tap on the placeholder retries the same
        // url.
        login("13800000001", "123456");
        List<Video> followed = feeds("/v1/videos/follow", "page=1");
        empty.performClick();
        waitFor(() -> !pager.mItems.isEmpty() && !pager.mLoading);
        assertEquals(followed.size(), pager.mItems.size());
        assertEquals(View.GONE, empty.getVisibility());
        for (Video video : pager.mItems) {
            // Every loaded item must come from author 1002 or 1005, the only authors accepted
            // here.
            assertTrue(video.author.id == 1002 || video.author.id == 1005);
        }
        // With items loaded, back still finishes the activity.
        activity.onBackPressed();
        assertTrue(activity.isFinishing());
    }
}
