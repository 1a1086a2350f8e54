package qsbk.app.live.ui;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.view.ViewPager;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.Robolectric;

import qsbk.app.core.model.User;
import qsbk.app.core.net.UrlConstants;
import qsbk.app.core.utils.CoreManager;
import qsbk.app.core.widget.EmptyPlaceholderView;
import qsbk.app.live.R;
import qsbk.app.live.ui.fragment.GiftRankFragment;
import qsbk.app.remix.ui.user.UserPageActivity;
import qsbk.app.remix.ui.user.UserPagesTestCase;

public class LiveRankActivityTest extends UserPagesTestCase {

    /** The rank screen as the home tab's rank button opens it. */
    private LiveRankActivity openFromHome() {
        Activity home = Robolectric.buildActivity(FragmentActivity.class).setup().get();
        CoreManager.getInstance().getUserInfoProvider().toLiveRank(home);
        Intent intent = shadowOf(home).getNextStartedActivity();
        assertEquals(LiveRankActivity.class.getName(), intent.getComponent().getClassName());
        LiveRankActivity rank = Robolectric.buildActivity(LiveRankActivity.class, intent).setup().get();
        waitFor(() -> !refresher(page(rank, 0)).isRefreshing() && !refresher(page(rank, 1)).isRefreshing());
        idle(100);
        return rank;
    }

    private static View page(LiveRankActivity rank, int position) {
        ViewPager pager = rank.findViewById(R.id.pager);
        return ((Fragment) pager.getAdapter().instantiateItem(pager, position)).getView();
    }

    private static SwipeRefreshLayout refresher(View page) {
        return page.findViewById(R.id.refresher);
    }

    private static RecyclerView list(View page) {
        return page.findViewById(R.id.recyclerview);
    }

    private static String text(View root, int id) {
        return ((TextView) root.findViewById(id)).getText().toString();
    }

    private static String row(View page, int position) {
        View row = list(page).getLayoutManager().findViewByPosition(position);
        return text(row, R.id.tv_rank) + " " + text(row, R.id.tv_name) + " " + text(row, R.id.tv_level) + " " + text(row, R.id.tv_coupon);
    }

    @Test
    public void ranksThisWeeksGiftsBothWaysAndOpensAUser() throws Exception {
        LiveRankActivity rank = openFromHome();
        assertTrue(rank.findViewById(R.id.ll_tab_gift_send).isSelected());
        View send = page(rank, 0);
        assertEquals(4, list(send).getAdapter().getItemCount());
        assertEquals("1 小鹿同学 Lv.12 送出 920 券", row(send, 0));
        assertEquals("2 阿飞爱跳舞 Lv.20 送出 480 券", row(send, 1));
        assertEquals("4 夜跑的猫 Lv.3 送出 50 券", row(send, 3));

        rank.findViewById(R.id.ll_tab_gift_receive).performClick();
        idle(500);
        assertEquals(1, ((ViewPager) rank.findViewById(R.id.pager)).getCurrentItem());
        assertTrue(rank.findViewById(R.id.ll_tab_gift_receive).isSelected());
        assertFalse(rank.findViewById(R.id.ll_tab_gift_send).isSelected());
        View receive = page(rank, 1);
        assertEquals(2, list(receive).getAdapter().getItemCount());
        assertEquals("1 橘子汽水 Lv.15 收到 1280 券", row(receive, 0));
        assertEquals("2 阿飞爱跳舞 Lv.20 收到 470 券", row(receive, 1));

        list(receive).getLayoutManager().findViewByPosition(0).performClick();
        Intent userPage = shadowOf(rank).getNextStartedActivity();
        assertEquals(UserPageActivity.class.getName(), userPage.getComponent().getClassName());
        User user = (User) userPage.getSerializableExtra("user");
        assertEquals(1004, user.origin_id);
        assertEquals("橘子汽水", user.name);

        ((ViewPager) rank.findViewById(R.id.pager)).setCurrentItem(0);
        idle(500);
        assertTrue(rank.findViewById(R.id.ll_tab_gift_send).isSelected());
        rank.findViewById(R.id.iv_up).performClick();
        assertTrue(rank.isFinishing());
    }

    private GiftRankFragment show(GiftRankFragment fragment) {
        FragmentActivity host = Robolectric.buildActivity(FragmentActivity.class).setup().get();
        host.getSupportFragmentManager().beginTransaction().add(android.R.id.content, fragment).commitNow();
        // Hosts one GiftRankFragment alone: commitNow makes its view exist at once, and the wait
        // and idle let the first load finish and bind its rows.
        waitFor(() -> !refresher(fragment.getView()).isRefreshing());
        idle(100);
        return fragment;
    }

    @Test
    public void aUsersRankOverAllTimeCountsOnlyTheirGiftsAndStaysInTheRoom() {
        // With the third argument true, tapping a row starts no activity, as the check below
        // shows.
        GiftRankFragment fragment = show((GiftRankFragment) GiftRankFragment.newInstance(
                GiftRankFragment.TYPE_SEND, user(1004), true, GiftRankFragment.PERIOD_ALL));
        View page = fragment.getView();
        assertEquals(2, list(page).getAdapter().getItemCount());
        // Scoped to user 1004, the same top sender shows 800, not the 920 of the weekly list for
        // everyone.
        assertEquals("1 小鹿同学 Lv.12 送出 800 券", row(page, 0));
        assertEquals("2 阿飞爱跳舞 Lv.20 送出 480 券", row(page, 1));
        list(page).getLayoutManager().findViewByPosition(0).performClick();
        assertNull(shadowOf(fragment.getActivity()).getNextStartedActivity());

        GiftRankFragment allTime = show((GiftRankFragment) GiftRankFragment.newInstance(
                GiftRankFragment.TYPE_SEND, null, false, GiftRankFragment.PERIOD_ALL));
        // With no user and the all-time period, the top sender's total is 1480, above any weekly
        // figure.
        assertEquals("1 阿飞爱跳舞 Lv.20 送出 1480 券", row(allTime.getView(), 0));

        GiftRankFragment today = show((GiftRankFragment) GiftRankFragment.newInstance(
                GiftRankFragment.TYPE_RECEIVE, user(1006), false, GiftRankFragment.PERIOD_DAY));
        assertEquals(1, list(today.getView()).getAdapter().getItemCount());
        assertEquals("1 阿飞爱跳舞 Lv.20 收到 50 券", row(today.getView(), 0));
    }

    @Test
    public void anEmptyRankSaysSoAndAFailedOneRetriesOnATap() {
        GiftRankFragment empty = show((GiftRankFragment) GiftRankFragment.newInstance(
                GiftRankFragment.TYPE_RECEIVE, user(1005), false, GiftRankFragment.PERIOD_WEEK));
        EmptyPlaceholderView emptyView = empty.getView().findViewById(R.id.empty);
        assertEquals(View.VISIBLE, emptyView.getVisibility());
        assertNotNull(findByText(emptyView, "还没有人上榜"));

        // Port 1 on localhost refuses connections, so the load fails and the placeholder shows the
        // network error.
        UrlConstants.setLiveDomain("http://127.0.0.1:1");
        GiftRankFragment failed = show((GiftRankFragment) GiftRankFragment.newInstance(
                GiftRankFragment.TYPE_SEND, null, false, GiftRankFragment.PERIOD_WEEK));
        EmptyPlaceholderView errorView = failed.getView().findViewById(R.id.empty);
        assertEquals(View.VISIBLE, errorView.getVisibility());
        assertNotNull(findByText(errorView, "网络连接失败，请检查网络后重试"));

        // The domain is restored before the tap, so the retry reaches the server, fills four rows
        // and hides the placeholder.
        UrlConstants.setLiveDomain(mServer.getUrl());
        findByText(errorView, "点击重试").performClick();
        waitFor(() -> list(failed.getView()).getAdapter().getItemCount() == 4);
        idle(100);
        assertEquals(View.GONE, errorView.getVisibility());
        assertEquals("1 小鹿同学 Lv.12 送出 920 券", row(failed.getView(), 0));
    }
}
