/*
 * Tests the records screen: a pager with a withdraw page and an exchange page, each loaded from
 * the pay domain into a list inside a two-way refresher. open() resolves the screen through its
 * manifest action and waits until both pages have finished their first load. The helpers reach
 * each page's fragment view, then its refresher, list and rows, scrolling a row into view before
 * reading it. pull() sends a synthetic drag that starts a top refresh or a bottom load-more. The
 * tests cover paging to the end, empty and signed-out states, and the order of replies when a
 * refresh and a next page overlap or fail.
 */
package qsbk.app.pay.ui;

import static org.junit.Assert.*;

import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.os.SystemClock;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.RecyclerView;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import qsbk.app.core.net.UrlConstants;
import qsbk.app.core.widget.EmptyPlaceholderView;
import qsbk.app.core.widget.refresh.SwipeRefreshLayoutBoth;
import qsbk.app.pay.R;
import qsbk.app.remix.ui.user.UserPagesTestCase;

public class WithdrawRecordActivityTest extends UserPagesTestCase {

    /** The records screen as the system opens it from its manifest entry. */
    private WithdrawRecordActivity open() {
        // setPackage keeps resolution inside the app under test.
        Intent intent = new Intent("qsbk.app.pay.action.WITHDRAW_RECORD").setPackage(RuntimeEnvironment.getApplication().getPackageName());
        ResolveInfo info = RuntimeEnvironment.getApplication().getPackageManager().resolveActivity(intent, 0);
        assertNotNull("no screen answers the records intent", info);
        // The manifest must map the action to this activity, not to some other screen.
        assertEquals(WithdrawRecordActivity.class.getName(), info.activityInfo.name);
        WithdrawRecordActivity activity = Robolectric.buildActivity(WithdrawRecordActivity.class, intent).setup().get();
        // A short idle lets both pages start loading first; otherwise the wait below could pass
        // before any refresh had begun.
        idle(10);
        waitFor(() -> !refresher(page(activity, 0)).isRefreshing() && !refresher(page(activity, 1)).isRefreshing());
        idle(100);
        return activity;
    }

    private static View page(WithdrawRecordActivity activity, int position) {
        ViewPager pager = activity.findViewById(R.id.pager);
        // Takes the page's fragment from the pager's adapter and returns its root view; callers
        // rely on open() having created both pages.
        return ((Fragment) pager.getAdapter().instantiateItem(pager, position)).getView();
    }

    private static SwipeRefreshLayoutBoth refresher(View page) {
        return page.findViewById(R.id.refresher);
    }

    private static RecyclerView list(View page) {
        return page.findViewById(R.id.recyclerview);
    }

    private static int count(View page) {
        return list(page).getAdapter().getItemCount();
    }

    private static String text(View root, int id) {
        return ((TextView) root.findViewById(id)).getText().toString();
    }

    private static View row(View page, int position) {
        RecyclerView list = list(page);
        // findViewByPosition returns only laid-out rows, so the list scrolls to the row and the
        // looper runs first.
        list.scrollToPosition(position);
        idle(50);
        return list.getLayoutManager().findViewByPosition(position);
    }

    private static String record(View page, int position) {
        View row = row(page, position);
        // Title and status joined by one space, the form the tests compare against.
        return text(row, R.id.tv_title) + " " + text(row, R.id.tv_status);
    }

    /** A finger pull on the list: down from its top, or up at its end. */
    private static void pull(View page, boolean up) {
        SwipeRefreshLayoutBoth refresher = refresher(page);
        float x = refresher.getWidth() / 2f;
        float start = refresher.getHeight() / 2f;
        // The drag starts at mid height and ends 400 px lower for a pull down or 400 px higher for
        // a pull up: with a height of 1000, start is 500 and an up pull ends at 100.
        float end = start + (up ? -400 : 400);
        long time = SystemClock.uptimeMillis();
        refresher.dispatchTouchEvent(MotionEvent.obtain(time, time, MotionEvent.ACTION_DOWN, x, start, 0));
        // Eight moves 10 ms apart, each an eighth of the way: in that example move 4 is at 300,
        // and the finger lifts at 100 ms.
        for (int i = 1; i <= 8; i++) {
            refresher.dispatchTouchEvent(MotionEvent.obtain(time, time + i * 10, MotionEvent.ACTION_MOVE, x, start + (end - start) * i / 8, 0));
        }
        refresher.dispatchTouchEvent(MotionEvent.obtain(time, time + 100, MotionEvent.ACTION_UP, x, end, 0));
    }

    private static void waitLoaded(View page) {
        // Same pattern as open(): let the load start, wait for the refresher to stop, then let the
        // list settle.
        idle(10);
        waitFor(() -> !refresher(page).isRefreshing());
        idle(100);
    }

    @Test
    public void pagesMyWithdrawsThenShowsMyExchanges() throws Exception {
        login();
        WithdrawRecordActivity activity = open();
        assertTrue(activity.findViewById(R.id.ll_tab_withdraw).isSelected());
        View withdraws = page(activity, 0);
        // 11 rows: the total header plus ten withdraws.
        assertEquals(11, count(withdraws));
        View header = row(withdraws, 0);
        assertEquals("累计提现（元）", text(header, R.id.tv_total_label));
        assertEquals("238.00", text(header, R.id.tv_total));
        assertEquals("提现 ¥30.00 处理中", record(withdraws, 1));
        assertEquals("提现 ¥20.00 提现失败", record(withdraws, 2));
        assertEquals("提现 ¥50.00 已到账", record(withdraws, 3));

        // Scrolling far down asks for the next page, which adds two rows, giving 13.
        list(withdraws).scrollBy(0, 5000);
        waitFor(() -> count(withdraws) == 13);
        idle(100);
        assertEquals("提现 ¥100.00 已到账", record(withdraws, 12));

        list(withdraws).scrollToPosition(12);
        idle(50);
        // Pulling up at the last row makes a bottom load; the server has no more, so a toast shows
        // and the count stays 13.
        pull(withdraws, true);
        assertEquals(SwipeRefreshLayoutBoth.SwipeRefreshLayoutDirection.BOTTOM, refresher(withdraws).getDirection());
        waitLoaded(withdraws);
        assertEquals("没有更多内容了", ShadowToast.getTextOfLatestToast());
        assertEquals(13, count(withdraws));

        // The tab click moves the pager to page 1 and moves the selection between the tabs.
        activity.findViewById(R.id.ll_tab_exchange).performClick();
        idle(500);
        assertEquals(1, ((ViewPager) activity.findViewById(R.id.pager)).getCurrentItem());
        assertTrue(activity.findViewById(R.id.ll_tab_exchange).isSelected());
        assertFalse(activity.findViewById(R.id.ll_tab_withdraw).isSelected());
        View exchanges = page(activity, 1);
        // 4 rows: the header and three exchanges.
        assertEquals(4, count(exchanges));
        assertEquals("累计兑换（元）", text(row(exchanges, 0), R.id.tv_total_label));
        assertEquals("14.20", text(row(exchanges, 0), R.id.tv_total));
        assertEquals("800 券兑换 80 钻石 ¥8.00", record(exchanges, 1));
        assertEquals("120 券兑换 12 钻石 ¥1.20", record(exchanges, 3));

        // The up button finishes the screen.
        activity.findViewById(R.id.iv_up).performClick();
        assertTrue(activity.isFinishing());
    }

    @Test
    public void withNoRecordsEachTabSaysSo() throws Exception {
        // This account has no withdraws or exchanges, so both pages show their empty text.
        login("13800000006", "abc123");
        WithdrawRecordActivity activity = open();
        EmptyPlaceholderView withdraws = page(activity, 0).findViewById(R.id.empty);
        EmptyPlaceholderView exchanges = page(activity, 1).findViewById(R.id.empty);
        assertEquals(View.VISIBLE, withdraws.getVisibility());
        assertNotNull(findByText(withdraws, "还没有提现记录"));
        assertEquals(View.VISIBLE, exchanges.getVisibility());
        assertNotNull(findByText(exchanges, "还没有兑换记录"));
    }

    @Test
    public void signedOutTheRecordsFailUntilARetryAfterLogin() throws Exception {
        // No login before opening, so the first load fails on both pages.
        WithdrawRecordActivity activity = open();
        View withdraws = page(activity, 0);
        EmptyPlaceholderView empty = withdraws.findViewById(R.id.empty);
        assertEquals(View.VISIBLE, empty.getVisibility());
        assertNotNull(findByText(empty, "请先登录"));
        // While the empty view shows, the refresher is hidden.
        assertEquals(View.GONE, refresher(withdraws).getVisibility());

        login();
        // The retry button is found by its text, after login, so the reload succeeds.
        findByText(empty, "点击重试").performClick();
        waitLoaded(withdraws);
        assertEquals(View.GONE, empty.getVisibility());
        assertEquals(View.VISIBLE, refresher(withdraws).getVisibility());
        assertEquals(11, count(withdraws));
    }

    @Test
    public void aRefreshWhileTheNextPageLoadsKeepsTheOrder() throws Exception {
        login();
        View withdraws = page(open(), 0);
        // Scrolling down starts the next page's request.
        list(withdraws).scrollBy(0, 5000);
        // the next page is answered before the pull, its reply waits on the main looper
        while (!requestsIdle()) Thread.sleep(10);
        // Back at the top, a pull down refreshes while the next page's reply still waits;
        // answered() then runs both replies.
        list(withdraws).scrollBy(0, -5000);
        pull(withdraws, false);
        answered();
        // The refresh's first page alone remains: 11 rows with the newest record first, not the
        // late page appended after it.
        assertEquals(11, count(withdraws));
        assertEquals("提现 ¥30.00 处理中", record(withdraws, 1));
    }

    @Test
    public void aPullUpAfterAFailedRefreshDoesNotRepeatRecords() throws Exception {
        login();
        WithdrawRecordActivity activity = open();
        View withdraws = page(activity, 0);
        list(withdraws).scrollBy(0, 5000);
        waitFor(() -> count(withdraws) == 13);
        idle(100);

        list(withdraws).scrollToPosition(0);
        idle(50);
        // Port 1 refuses connections, so the refresh started by the pull fails.
        UrlConstants.setPayDomain("http://127.0.0.1:1");
        pull(withdraws, false);
        // The pull starts the refresh at once, before any reply.
        assertTrue(refresher(withdraws).isRefreshing());
        waitLoaded(withdraws);
        // The failed refresh keeps all 13 rows.
        assertEquals(13, count(withdraws));

        // With the domain restored, a pull up at the last row loads again.
        UrlConstants.setPayDomain(mServer.getUrl());
        list(withdraws).scrollToPosition(12);
        idle(50);
        pull(withdraws, true);
        waitLoaded(withdraws);
        // The list ends with 11 rows, the newest first and the tenth in place, so no record
        // appears twice.
        assertEquals(11, count(withdraws));
        assertEquals("提现 ¥30.00 处理中", record(withdraws, 1));
        assertEquals("提现 ¥10.00 已到账", record(withdraws, 10));
    }
}
