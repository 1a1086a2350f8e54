/*
 * Drives the account-management screen with Robolectric after signing in one or two phone
 * accounts, checking how saved sessions are listed, switched, deleted and added. Each test builds
 * its starting state through the login helper, which runs a full phone login and then empties the
 * started-screen queue, so later lookups only see screens this screen starts. Rows are reached by
 * measuring and laying out the list by hand before asking for a view holder. Taps and slides are
 * sent as raw touch events to the row's sliding layout, so the screen's own gesture handling
 * decides between a tap, a cancelled gesture and a slide.
 */
package qsbk.app.remix.ui.login;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.SystemClock;
import android.support.v7.widget.RecyclerView;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;

import qsbk.app.core.model.LoginData;
import qsbk.app.core.utils.SharedPrefs;
import qsbk.app.remix.R;
import qsbk.app.remix.util.AccountManager;

public class AccountManageActivityTest extends LoginTestCase {

    /**
     * Waiting for the login screen to finish means the session is saved; startedScreens() is
     * called only to drain whatever the login launched (1006 gets RecommendFollowActivity), so
     * later assertions see only newer starts.
     */
    private void login(String phone, String password) {
        MobileLoginActivity login = Robolectric.buildActivity(MobileLoginActivity.class).setup().get();
        type(login, R.id.et_phone, phone);
        type(login, R.id.et_pwd, password);
        click(login, R.id.btn_login);
        waitFor(login::isFinishing);
        startedScreens();
    }

    /** 小鹿同学 (1001) saved first, then 夜跑的猫 (1006), who is signed in. */
    private AccountManageActivity openWithTwoAccounts() {
        login("13800000001", "123456");
        login("13800000006", "abc123");
        return Robolectric.buildActivity(AccountManageActivity.class).setup().get();
    }

    /**
     * Robolectric does not lay out a RecyclerView by itself, and findViewHolderForAdapterPosition
     * only finds rows bound by a layout pass, so this forces one 480 pixels wide with the height
     * capped at 800.
     */
    private static RecyclerView list(Activity activity) {
        RecyclerView list = activity.findViewById(R.id.recyclerview);
        list.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.AT_MOST));
        list.layout(0, 0, 480, list.getMeasuredHeight());
        return list;
    }

    /**
     * Lays the list out again on every call, so rows reflect the adapter after a deletion; a
     * position with no bound row gives a null holder and this throws.
     */
    private static View row(Activity activity, int position) {
        return list(activity).findViewHolderForAdapterPosition(position).itemView;
    }

    /**
     * Sends a down at (10,10) and, 100 ms later, endAction at (toX,12). With toX 10 or 12 the
     * finger barely moves, so ACTION_UP reads as a tap; toX 200 moves 190 pixels sideways, which
     * the tests use to open the delete action; ACTION_CANCEL ends the gesture with no tap.
     */
    private static void touch(View row, float toX, int endAction) {
        View slide = row.findViewById(R.id.slide_item_layout);
        long now = SystemClock.uptimeMillis();
        slide.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 10, 10, 0));
        slide.dispatchTouchEvent(MotionEvent.obtain(now, now + 100, endAction, toX, 12, 0));
    }

    private static String name(View row) {
        return ((TextView) row.findViewById(R.id.name)).getText().toString();
    }

    @Test
    public void listsTheSavedAccountsAndSwitches() {
        AccountManageActivity activity = openWithTwoAccounts();
        assertEquals("账号管理", activity.getTitle().toString());
        assertEquals(2, list(activity).getAdapter().getItemCount());
        assertEquals("小鹿同学", name(row(activity, 0)));
        // iv_cur marks the current account, which is the one signed in last (1006 at position 1).
        assertEquals(View.GONE, row(activity, 0).findViewById(R.id.iv_cur).getVisibility());
        assertEquals("夜跑的猫", name(row(activity, 1)));
        assertEquals(View.VISIBLE, row(activity, 1).findViewById(R.id.iv_cur).getVisibility());

        // tapping the current account does nothing
        touch(row(activity, 1), 10, MotionEvent.ACTION_UP);
        assertFalse(activity.isFinishing());

        // Tapping another account switches to it, finishes with RESULT_OK and names it in a toast.
        touch(row(activity, 0), 12, MotionEvent.ACTION_UP);
        assertTrue(activity.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
        assertEquals("已切换到 小鹿同学", ShadowToast.getTextOfLatestToast());
        assertTrue(loggedInAs(1001));

        // the saved session still works: 小鹿同学's recommendations load
        RecommendFollowActivity recommend = Robolectric.buildActivity(RecommendFollowActivity.class).setup().get();
        // The recommendation list loads asynchronously, so the test polls until both items arrive,
        // which shows the token saved for 1001 is still accepted after the switch.
        waitFor(() -> list(recommend).getAdapter().getItemCount() == 2);
    }

    @Test
    public void aScrollIsNotATap() {
        AccountManageActivity activity = openWithTwoAccounts();
        // A cancelled gesture must not count as a tap: the screen stays open and 1006 stays signed
        // in.
        touch(row(activity, 0), 12, MotionEvent.ACTION_CANCEL);
        assertFalse(activity.isFinishing());
        assertTrue(loggedInAs(1006));
    }

    @Test
    public void slidingARowOffersItsDeletion() {
        AccountManageActivity activity = openWithTwoAccounts();
        View first = row(activity, 0);
        // Sliding 190 pixels opens the delete action; deleting an account that is not current
        // leaves the session and the screen as they were, and removes it from both the list and
        // the stored LoginData list.
        touch(first, 200, MotionEvent.ACTION_UP);
        assertEquals(View.VISIBLE, first.findViewById(R.id.tv_delete).getVisibility());
        first.findViewById(R.id.tv_delete).performClick();

        assertEquals("删除成功", ShadowToast.getTextOfLatestToast());
        assertEquals(1, list(activity).getAdapter().getItemCount());
        assertEquals("夜跑的猫", name(row(activity, 0)));
        assertEquals(1, LoginData.getLoginDataList().size());
        assertTrue(loggedInAs(1006));
        assertFalse(activity.isFinishing());
    }

    @Test
    public void deletingTheCurrentAccountSwitchesToTheNext() {
        AccountManageActivity activity = openWithTwoAccounts();
        // tv_action toggles edit mode, relabelling itself and showing each row's view_edit
        // control, which deletes without a slide.
        click(activity, R.id.tv_action);
        assertEquals("完成", text(activity, R.id.tv_action));
        View current = row(activity, 1);
        assertEquals(View.VISIBLE, current.findViewById(R.id.view_edit).getVisibility());
        // Deleting the signed-in account makes the remaining one (1001) current and sets RESULT_OK
        // while keeping the screen open; tapping the now-current row then does nothing.
        current.findViewById(R.id.view_edit).performClick();

        assertTrue(loggedInAs(1001));
        assertFalse(activity.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
        assertEquals(1, list(activity).getAdapter().getItemCount());
        assertEquals(View.VISIBLE, row(activity, 0).findViewById(R.id.iv_cur).getVisibility());
        row(activity, 0).performClick();
        assertFalse(activity.isFinishing());
    }

    @Test
    public void deletingTheLastAccountLogsOut() {
        // With one saved account, deleting it ends the session: the "user" pref is removed, the
        // token is empty, the saved list is empty, and LoginActivity is started for a result with
        // request code 1001.
        login("13800000001", "123456");
        AccountManageActivity activity = Robolectric.buildActivity(AccountManageActivity.class).setup().get();
        click(activity, R.id.tv_action);
        row(activity, 0).findViewById(R.id.view_edit).performClick();

        assertFalse(AccountManager.getInstance().isLogin());
        assertNull(SharedPrefs.instance().getString("user", null));
        assertEquals("", SharedPrefs.instance().getString("token", ""));
        assertTrue(LoginData.getLoginDataList().isEmpty());
        ShadowActivity.IntentForResult next = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(LoginActivity.class.getName(), next.intent.getComponent().getClassName());
        assertEquals(1001, next.requestCode);
    }

    @Test
    public void addsAnotherAccountThroughLogin() {
        // The add button opens LoginActivity for a result; the test signs 1006 in directly and
        // then delivers RESULT_OK for that request, after which the list holds two rows, 1006 is
        // marked current and the screen passes RESULT_OK on.
        login("13800000001", "123456");
        AccountManageActivity activity = Robolectric.buildActivity(AccountManageActivity.class).setup().get();
        assertEquals(1, list(activity).getAdapter().getItemCount());
        click(activity, R.id.tv_add_account);
        ShadowActivity.IntentForResult add = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(LoginActivity.class.getName(), add.intent.getComponent().getClassName());

        login("13800000006", "abc123");
        shadowOf(activity).receiveResult(add.intent, Activity.RESULT_OK, new Intent());
        assertEquals(2, list(activity).getAdapter().getItemCount());
        assertEquals(View.VISIBLE, row(activity, 1).findViewById(R.id.iv_cur).getVisibility());
        assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
    }
}
