/*
 * Tests the hot grid page of the home pager against the server's data. The tests cover the first
 * page's order by score, paging on scroll until nothing more comes, opening the hot video pager
 * from a cell, taking back what that pager loaded, dropping videos deleted elsewhere on resume,
 * and the network error view with its retry. openHot switches the pager to page 0, waits for ten
 * items with no load running, then lays the window out again so rows exist before row() or
 * scrolling is used. The grid and the pager share their list through AppController's temp cached
 * feeds, and deletions reach the grid through its delete list.
 */
package qsbk.app.remix.ui.feed;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.view.View;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.shadows.ShadowActivity;

import java.util.ArrayList;
import java.util.Arrays;

import qsbk.app.core.net.UrlConstants;
import qsbk.app.remix.AppController;
import qsbk.app.remix.R;
import qsbk.app.remix.model.Video;
import qsbk.app.remix.ui.MainActivity;

public class HotGridFragmentTest extends HomeTestCase {

    private HotGridFragment openHot(MainActivity main) {
        tapPagerTab(home(main), 0);
        HotGridFragment hot = homePage(main, 0);
        waitFor(() -> hot.mItems.size() == 10 && !hot.isLoading);
        // Layout is run again after loading because the rows for the new items are only created
        // during a layout pass.
        layout(main.getWindow().getDecorView());
        return hot;
    }

    /**
     * Reduces videos to their ids so whole lists can be compared with one assertArrayEquals.
     */
    private static long[] ids(java.util.List<Video> videos) {
        long[] ids = new long[videos.size()];
        for (int i = 0; i < ids.length; i++) {
            ids[i] = videos.get(i).id;
        }
        return ids;
    }

    @Test
    public void theHotTabShowsTheMostLikedVideosFirst() {
        MainActivity main = startMain();
        HotGridFragment hot = openHot(main);
        // The expected first page in order, with score 1 at the top and 10 at the tenth place, so
        // a smaller score ranks higher.
        assertArrayEquals(new long[]{2005, 2002, 2007, 2004, 2113, 2112, 2111, 2110, 2109, 2008}, ids(hot.mItems));
        assertEquals(1, hot.mItems.get(0).score);
        assertEquals(10, hot.mItems.get(9).score);
        // Adapter position 0 is the first video's cell, whose author name and vote count are read.
        View first = row(list(hot), 0);
        assertEquals("Remix小助手", ((TextView) first.findViewById(R.id.tv_name)).getText().toString());
        assertEquals("300", ((TextView) first.findViewById(R.id.tv_vote)).getText().toString());
    }

    @Test
    public void scrollingDownLoadsTheNextHotVideosByScore() {
        MainActivity main = startMain();
        HotGridFragment hot = openHot(main);
        // A 4000 pixel scroll in an 800 pixel high window reaches the end of the grid, which
        // starts loading the next page.
        list(hot).scrollBy(0, 4000);
        waitFor(() -> hot.mItems.size() == 20 && !hot.isLoading);
        assertEquals(2108, hot.mItems.get(10).id);
        assertEquals(11, hot.mItems.get(10).score);
        // The window is laid out again before each scroll so the newly appended rows exist and the
        // scroll can reach the new end.
        layout(main.getWindow().getDecorView());
        list(hot).scrollBy(0, 4000);
        // The third load brings only one more video, yet hasMore stays true. Only the following
        // load, which adds nothing, clears it and leaves the count at 21.
        waitFor(() -> hot.mItems.size() == 21 && !hot.isLoading);
        assertEquals(2101, hot.mItems.get(20).id);
        assertTrue(hot.hasMore);
        layout(main.getWindow().getDecorView());
        list(hot).scrollBy(0, 4000);
        waitFor(() -> !hot.hasMore && !hot.isLoading);
        assertEquals(21, hot.mItems.size());
    }

    @Test
    public void aTapOpensTheHotPagerAtThatVideoWithTheGridsList() {
        MainActivity main = startMain();
        HotGridFragment hot = openHot(main);
        row(list(hot), 2).performClick();
        // The tapped cell starts the pager for result with request code 1004 and position 2. The
        // whole grid list goes through AppController's temp cached feeds, not the intent.
        ShadowActivity.IntentForResult pager = shadowOf(main).getNextStartedActivityForResult();
        assertEquals(HotVideoActivity.class.getName(), pager.intent.getComponent().getClassName());
        assertEquals(1004, pager.requestCode);
        assertEquals(2, pager.intent.getIntExtra("position", -1));
        assertArrayEquals(ids(hot.mItems), ids(AppController.getInstance().getTempCachedFeeds()));
    }

    @Test
    public void backFromThePagerTheGridHoldsWhatThePagerLoadedAndShowsWhereItStopped() {
        MainActivity main = startMain();
        HotGridFragment hot = openHot(main);
        row(list(hot), 0).performClick();
        ShadowActivity.IntentForResult pager = shadowOf(main).getNextStartedActivityForResult();
        // The pager read on to a video it loaded itself, past the grid's end.
        ArrayList<Video> read = new ArrayList<>(hot.mItems);
        // This simulates the pager reading past the grid: the cached list gets one extra video,
        // 2999, and 10 is stored as the position reached.
        read.add(Video.newInstance(2999));
        AppController.getInstance().setTempCachedFeeds(read, 10);
        // Result code 1006 from the pager makes the grid copy the cached list, so it grows from 10
        // to 11. After layout, the grid has scrolled so that position 10 is visible.
        shadowOf(main).receiveResult(pager.intent, 1006, null);
        assertEquals(11, hot.mItems.size());
        assertEquals(2999, hot.mItems.get(10).id);
        layout(main.getWindow().getDecorView());
        assertTrue(hot.mGridLayoutManager.findLastVisibleItemPosition() >= 10);
    }

    @Test
    public void videosDeletedElsewhereLeaveTheGridOnReturn() {
        org.robolectric.android.controller.ActivityController<MainActivity> controller =
                org.robolectric.Robolectric.buildActivity(MainActivity.class).setup();
        MainActivity main = controller.get();
        HotGridFragment hot = openHot(main);
        // The deletions are set while the activity is paused, so the resume is what applies them.
        // Video 2002 leaves the grid, and 2003, which the grid never held, changes nothing.
        controller.pause();
        AppController.getInstance().setDeleteVideos(Arrays.asList(Video.newInstance(2002), Video.newInstance(2003)));
        controller.resume();
        assertArrayEquals(new long[]{2005, 2007, 2004, 2113, 2112, 2111, 2110, 2109, 2008}, ids(hot.mItems));
    }

    @Test
    public void withoutTheServerAnErrorShowsAndATapOnItRetries() {
        // The working address is kept so the retry can point back at it, while port 1 on the
        // loopback address makes the first load fail.
        String working = mServer.getUrl();
        UrlConstants.setApiDomain("http://127.0.0.1:1");
        MainActivity main = startMain();
        tapPagerTab(home(main), 0);
        HotGridFragment hot = homePage(main, 0);
        waitFor(() -> hot.mEmpty.getVisibility() == View.VISIBLE && !hot.isLoading);
        assertTrue(hot.mItems.isEmpty());
        // On error the empty view takes the list's place: the refresh layout is hidden and the
        // empty view shows the network error text.
        assertEquals(View.GONE, hot.mSwipeRefreshLayout.getVisibility());
        assertNotNull(findByText(hot.mEmpty, main.getString(R.string.empty_network_error)));

        UrlConstants.setApiDomain(working);
        // A tap on the error view retries the load. Once ten items arrive, the list is back and
        // the error view is hidden.
        hot.mEmpty.performClick();
        waitFor(() -> hot.mItems.size() == 10 && !hot.isLoading);
        assertEquals(View.GONE, hot.mEmpty.getVisibility());
        assertEquals(View.VISIBLE, hot.mSwipeRefreshLayout.getVisibility());
    }
}
