/*
 * Tests the followings and fans list screen. open() starts UserListActivity with a "user" and a
 * "from" extra ("follow" or "fans") and waits until the first load ends; tests then read rows by
 * adapter position. Follow-button clicks are checked against the button text, AppController's
 * follow cache and profile(id). Other cases cover another user's empty lists, pull-to-refresh,
 * asking again for a failed page, and closing when an extra is missing.
 */
package qsbk.app.remix.ui.user;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.support.v7.widget.RecyclerView;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.util.ReflectionHelpers;

import qsbk.app.core.model.User;
import qsbk.app.core.widget.EmptyPlaceholderView;
import qsbk.app.remix.AppController;
import qsbk.app.remix.R;

public class UserListActivityTest extends UserPagesTestCase {

    /**
     * The refresher's spinner serves as the load signal: waitFor polls until it stops. idle(100)
     * then lets the adapter lay out rows so findViewByPosition can return them.
     */
    private UserListActivity open(User user, String from) {
        Intent intent = new Intent().putExtra("user", user).putExtra("from", from);
        UserListActivity activity = Robolectric.buildActivity(UserListActivity.class, intent).setup().get();
        waitFor(() -> !((android.support.v4.widget.SwipeRefreshLayout) activity.findViewById(R.id.refresher)).isRefreshing());
        idle(100);
        return activity;
    }

    /**
     * Unlike the draft helper, this forces no measure or layout and asserts nothing. It relies on
     * the layout from open(), and a position that is not laid out comes back null.
     */
    private static View row(Activity activity, int position) {
        return ((RecyclerView) activity.findViewById(R.id.recyclerview)).getLayoutManager().findViewByPosition(position);
    }

    private static String text(View root, int id) {
        return ((TextView) root.findViewById(id)).getText().toString();
    }

    /**
     * Unfollowing needs a confirm dialog. The button reads "关注" as soon as the user confirms,
     * before the request ends, so the test then waits for 1002 to appear in the follow cache and
     * expects false both there and in profile(1002).
     */
    @Test
    public void listsMyFollowingsAndUnfollowsOneAfterAConfirm() throws Exception {
        login();
        UserListActivity activity = open(user(ME), "follow");
        assertEquals("我的关注", text(activity.getWindow().getDecorView(), R.id.tv_title));
        assertEquals(2, ((RecyclerView) activity.findViewById(R.id.recyclerview)).getAdapter().getItemCount());
        assertEquals("阿飞爱跳舞", text(row(activity, 0), R.id.tv_name));
        assertEquals("Remix小助手", text(row(activity, 1), R.id.tv_name));
        assertEquals("已关注", text(row(activity, 0), R.id.tv_follow));

        row(activity, 0).findViewById(R.id.tv_follow).performClick();
        clickInLatestDialog("确定");
        assertEquals("关注", text(row(activity, 0), R.id.tv_follow));
        waitFor(() -> AppController.getInstance().getFollowCache().containsKey(1002L));
        assertFalse(AppController.getInstance().getFollowCache().get(1002L));
        assertFalse(profile(1002).getBoolean("is_follow"));
    }

    /**
     * Following a fan has no dialog. After only idle(50) the button already reads "已关注", while the
     * cache entry for 1004 turns true only when the request finishes.
     */
    @Test
    public void followsAFanBack() throws Exception {
        login();
        UserListActivity activity = open(user(ME), "fans");
        assertEquals("我的粉丝", text(activity.getWindow().getDecorView(), R.id.tv_title));
        assertEquals("橘子汽水", text(row(activity, 0), R.id.tv_name));
        assertEquals("关注", text(row(activity, 0), R.id.tv_follow));
        row(activity, 0).findViewById(R.id.tv_follow).performClick();
        idle(50);
        assertEquals("已关注", text(row(activity, 0), R.id.tv_follow));
        waitFor(() -> Boolean.TRUE.equals(AppController.getInstance().getFollowCache().get(1004L)));
        assertTrue(profile(1004).getBoolean("is_follow"));
    }

    /**
     * For user 1003 the titles lack the "我的" form used for ME's lists. Both lists are empty, so
     * the placeholder is shown with text addressed to TA.
     */
    @Test
    public void someoneElsesEmptyListsSayWhose() throws Exception {
        login();
        UserListActivity fans = open(user(1003), "fans");
        assertEquals("粉丝", text(fans.getWindow().getDecorView(), R.id.tv_title));
        EmptyPlaceholderView empty = fans.findViewById(R.id.empty);
        assertEquals(View.VISIBLE, empty.getVisibility());
        assertNotNull(findByText(empty, "TA还没有粉丝"));

        UserListActivity follows = open(user(1003), "follow");
        assertNotNull(findByText(follows.findViewById(R.id.empty), "TA还没有关注任何人"));
    }

    /**
     * Row 1 opens UserPageActivity for a result, carrying user 1005. The test updates the follow
     * cache before delivering the is_follow=false result. Afterwards only row 1 turns to "关注" and
     * row 0 keeps "已关注", so only the returned user's row changes.
     */
    @Test
    public void aRowOpensTheUserAndTheFollowStateComesBackInStep() throws Exception {
        login();
        UserListActivity activity = open(user(ME), "follow");
        idle(600);
        row(activity, 1).performClick();
        ShadowActivity.IntentForResult page = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(UserPageActivity.class.getName(), page.intent.getComponent().getClassName());
        assertEquals(1005, ((User) page.intent.getSerializableExtra("user")).id);

        // The user page unfollowed him; the app's follow cache tells the list.
        User unfollowed = user(1005);
        unfollowed.is_follow = false;
        AppController.getInstance().updateFollowCache(unfollowed);
        shadowOf(activity).receiveResult(page.intent, Activity.RESULT_OK, new Intent().putExtra("is_follow", false));
        idle(100);
        assertEquals("关注", text(row(activity, 1), R.id.tv_follow));
        assertEquals("已关注", text(row(activity, 0), R.id.tv_follow));
    }

    @Test
    public void aPullReloadsTheList() throws Exception {
        login();
        UserListActivity activity = open(user(ME), "follow");
        // Following 1006 directly through call() gives the list a third entry, which the screen
        // can only show after a reload.
        call("POST", "/v1/user/follow", "f_source=2&f_uid=1006", null);
        android.support.v4.widget.SwipeRefreshLayout refresher = activity.findViewById(R.id.refresher);
        // The pull gesture hands over to the layout's listener.
        java.lang.reflect.Field listener = android.support.v4.widget.SwipeRefreshLayout.class.getDeclaredField("mListener");
        listener.setAccessible(true);
        ((android.support.v4.widget.SwipeRefreshLayout.OnRefreshListener) listener.get(refresher)).onRefresh();
        waitFor(() -> ((RecyclerView) activity.findViewById(R.id.recyclerview)).getAdapter().getItemCount() == 3);
    }

    @Test
    public void aFailedPageIsAskedForAgain() throws Exception {
        login();
        UserListActivity activity = open(user(ME), "follow");
        // Once the server is stopped, the next page request fails.
        mServer.stop();
        // both rows fit on the screen: a lifted finger asks for the next page
        activity.findViewById(R.id.recyclerview).dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 0, 0, 0));
        answered();
        // After the failure mPage is still 1, so the counter did not move past the page that
        // failed and that page will be asked for again.
        assertEquals(1, (int) ReflectionHelpers.getField(activity, "mPage"));
    }

    @Test
    public void withoutItsExtrasTheListCloses() {
        // Only the "user" extra is given, and without "from" the activity finishes during setup.
        UserListActivity activity = Robolectric.buildActivity(UserListActivity.class, new Intent().putExtra("user", user(ME))).setup().get();
        assertTrue(activity.isFinishing());
    }
}
