/*
 * Drives the main activity's home tab through its pager. The tests check that the three pages are
 * the hot grid, the live list and the discover page, that the live title starts selected, and that
 * a repeat tap on a title or on the bottom home tab reloads the page shown. The search and rank
 * icons are checked by the class name of the activity each one starts. Each test builds a new main
 * activity through startMain, which lays the window out at 480 by 800 so views can be found and
 * clicked.
 */
package qsbk.app.remix.ui.feed;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import org.junit.Test;

import qsbk.app.core.provider.UserInfoProvider;
import qsbk.app.remix.R;
import qsbk.app.remix.ui.MainActivity;
import qsbk.app.remix.ui.live.LiveListFragment;

public class HomeGridPagerFragmentTest extends HomeTestCase {

    @Test
    public void theHomeTabHasHotLiveAndDiscoverAndOpensOnLive() {
        MainActivity main = startMain();
        HomeGridPagerFragment home = home(main);
        // Pages come from the pager's adapter by index, and the 0, 1, 2 order checked here is the
        // order the other tests use when they pass indices to homePage and tapPagerTab.
        assertTrue(homePage(main, 0) instanceof HotGridFragment);
        assertTrue(homePage(main, 1) instanceof LiveListFragment);
        assertTrue(homePage(main, 2) instanceof DiscoverFragment);
        assertNotNull(findByText(home.getView(), main.getString(R.string.share_video)));
        // The pager opens on page 1, so the live title is selected and the hot title, which shows
        // the share_video text, is not.
        assertTrue(findByText(home.getView(), main.getString(R.string.grid_pager_live)).isSelected());
        assertFalse(findByText(home.getView(), main.getString(R.string.share_video)).isSelected());

        tapPagerTab(home, 0);
        assertTrue(findByText(home.getView(), main.getString(R.string.share_video)).isSelected());
        HotGridFragment hot = homePage(main, 0);
        try {
            // The hot page loads only once it is shown, so its ten items are awaited after the
            // tap. If the wait fails with an AssertionError, it is rethrown with the page's
            // loading, visibility, empty-view and running-request state added to the message.
            waitFor(() -> hot.mItems.size() == 10);
        } catch (AssertionError e) {
            throw new AssertionError("hot " + hot.mItems.size() + " loading " + hot.isLoading + " vis " + hot.getUserVisibleHint() + " visible " + hot.isVisible() + " parentHidden " + hot.getParentFragment().isHidden() + " empty " + hot.mEmpty.getVisibility() + " running " + qsbk.app.core.net.HttpClient.getRunningCount());
        }
    }

    @Test
    public void tappingTheShownTitleAgainRefreshesThatPage() {
        MainActivity main = startMain();
        LiveListFragment live = homePage(main, 1);
        waitFor(() -> live.mItems.size() == 4 && !live.isLoading);
        // Dropping one loaded item makes a reload visible, since only a new fetch brings the count
        // back to four.
        live.mItems.remove(0);
        // Tab 1 is the page already shown, so this is a repeat tap rather than a switch, and it is
        // what must trigger the refresh.
        tapPagerTab(home(main), 1);
        waitFor(() -> !live.isLoading && live.mItems.size() == 4);
    }

    @Test
    public void tappingTheHomeTabAgainRefreshesThePageShown() {
        MainActivity main = startMain();
        LiveListFragment live = homePage(main, 1);
        waitFor(() -> live.mItems.size() == 4 && !live.isLoading);
        live.mItems.remove(0);
        // Bottom tab 0 is home, which is already selected, so this repeat tap should refresh the
        // live page the home pager shows.
        tapMainTab(main, 0);
        waitFor(() -> !live.isLoading && live.mItems.size() == 4);
    }

    @Test
    public void searchOpensTheUserSearch() {
        MainActivity main = startMain();
        home(main).getView().findViewById(R.id.iv_search).performClick();
        // Only the class name of the intent the click started is compared.
        assertEquals("qsbk.app.remix.ui.search.SearchUserActivity", shadowOf(main).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void theRankButtonOpensTheLiveRanking() {
        MainActivity main = startMain();
        home(main).getView().findViewById(R.id.iv_live_rank).performClick();
        assertEquals(UserInfoProvider.LIVE_RANK_ACTIVITY, shadowOf(main).getNextStartedActivity().getComponent().getClassName());
    }
}
