/*
 * Tests the follow-recommendation screen offered to 1006 after a phone login. Each test signs 1006
 * in, drains the started screens, opens the screen and waits for its list to load. After acting on
 * it, the test signs out and in again, using follow_count to see what the server recorded and an
 * empty started-screen queue to see that the recommendations are not offered a second time.
 */
package qsbk.app.remix.ui.login;

import static org.junit.Assert.*;

import android.support.v7.widget.RecyclerView;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowToast;

import qsbk.app.core.utils.SharedPrefs;
import qsbk.app.remix.R;
import qsbk.app.remix.util.AccountManager;

public class RecommendFollowActivityTest extends LoginTestCase {

    /** Phone login of 夜跑的猫 (1006), who follows nobody yet. */
    private void loginNewcomer() {
        MobileLoginActivity login = Robolectric.buildActivity(MobileLoginActivity.class).setup().get();
        type(login, R.id.et_phone, "13800000006");
        type(login, R.id.et_pwd, "abc123");
        click(login, R.id.btn_login);
        waitFor(login::isFinishing);
        startedScreens();
    }

    private RecommendFollowActivity open() {
        RecommendFollowActivity activity = Robolectric.buildActivity(RecommendFollowActivity.class).setup().get();
        RecyclerView list = activity.findViewById(R.id.recyclerview);
        waitFor(() -> list.getAdapter().getItemCount() > 0);
        return activity;
    }

    /**
     * measure(0, 0) passes unspecified specs; the layout to 480 by 800 then binds holders for the
     * top rows.
     */
    private static RecyclerView.ViewHolder row(RecommendFollowActivity activity, int position) {
        RecyclerView list = activity.findViewById(R.id.recyclerview);
        list.measure(0, 0);
        list.layout(0, 0, 480, 800);
        return list.findViewHolderForAdapterPosition(position);
    }

    @Test
    public void followsTheTickedUsers() {
        loginNewcomer();
        RecommendFollowActivity activity = open();
        // Four recommendations; unticking the second leaves three to follow, which matches
        // follow_count 3 after the next login.
        assertEquals(4, ((RecyclerView) activity.findViewById(R.id.recyclerview)).getAdapter().getItemCount());
        assertEquals("Remix小助手", text(row(activity, 0).itemView, R.id.tv_name));
        // untick the second one
        row(activity, 1).itemView.performClick();

        // Back does not close the screen. tv_enter finishes it at once and sets
        // 1006recommend_follow to false, while the follow request completes later, hence the wait
        // for the toast.
        activity.onBackPressed();
        assertFalse(activity.isFinishing());
        click(activity, R.id.tv_enter);
        assertTrue(activity.isFinishing());
        assertFalse(SharedPrefs.instance().getBoolean("1006recommend_follow", true));
        waitFor(() -> "关注成功".equals(ShadowToast.getTextOfLatestToast()));

        // the next login is no longer a newcomer's and counts the follows
        AccountManager.getInstance().clearAccount();
        loginNewcomer();
        assertEquals(3, AccountManager.getInstance().getUser().follow_count);
        assertTrue(startedScreens().isEmpty());
    }

    @Test
    public void ignoringFollowsNobody() throws Exception {
        loginNewcomer();
        RecommendFollowActivity activity = open();
        click(activity, R.id.tv_ignore);
        assertTrue(activity.isFinishing());
        // The ignore path shows no toast to wait for, so the test sleeps 500 ms before signing in
        // again and checking that follow_count is 0.
        Thread.sleep(500);
        AccountManager.getInstance().clearAccount();
        loginNewcomer();
        assertEquals(0, AccountManager.getInstance().getUser().follow_count);
        assertTrue(startedScreens().isEmpty());
    }

    private static String text(android.view.View view, int id) {
        return ((android.widget.TextView) view.findViewById(id)).getText().toString();
    }
}
