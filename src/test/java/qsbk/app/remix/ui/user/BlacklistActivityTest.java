/*
 * Checks BlacklistActivity against the test server. Signed in as the blocking account, it lists
 * the single blocked user, removes that user in place, and opens the user's page for result,
 * reloading when that page returns. Signed out, it offers a login from its empty view. login,
 * profile, call and findByText come from UserPagesTestCase.
 */
package qsbk.app.remix.ui.user;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;

import qsbk.app.core.model.User;
import qsbk.app.remix.R;
import qsbk.app.remix.ui.login.LoginActivity;

public class BlacklistActivityTest extends UserPagesTestCase {

    /** User 1006, who has blocked user 1003. */
    private void loginAsBlocker() throws Exception {
        login("13800000006", "abc123");
    }

    private BlacklistActivity open() {
        BlacklistActivity activity = Robolectric.buildActivity(BlacklistActivity.class).setup().get();
        // The first load is taken as done once the SwipeRefreshLayout stops refreshing; idle(100)
        // then lets the rows be laid out.
        waitFor(() -> !((android.support.v4.widget.SwipeRefreshLayout) activity.findViewById(R.id.refresher)).isRefreshing());
        idle(100);
        return activity;
    }

    private static RecyclerView list(Activity activity) {
        return activity.findViewById(R.id.recyclerview);
    }

    @Test
    public void listsTheBlockedAndRemovesOne() throws Exception {
        loginAsBlocker();
        BlacklistActivity activity = open();
        assertEquals("黑名单", ((TextView) activity.findViewById(R.id.tv_title)).getText().toString());
        // The blocker has exactly one blocked user, 1003, shown with its name and level text.
        assertEquals(1, list(activity).getAdapter().getItemCount());
        View row = list(activity).getLayoutManager().findViewByPosition(0);
        assertEquals("段子老司机", ((TextView) row.findViewById(R.id.tv_name)).getText().toString());
        assertEquals("Lv.8", ((TextView) row.findViewById(R.id.tv_level)).getText().toString());

        // Removing empties the list in place and shows the empty text. The server's profile for
        // 1003 then has is_block false.
        row.findViewById(R.id.tv_delete).performClick();
        waitFor(() -> "已移出黑名单".equals(ShadowToast.getTextOfLatestToast()));
        assertEquals(0, list(activity).getAdapter().getItemCount());
        assertNotNull(findByText(activity.findViewById(R.id.empty), "黑名单里还没有人"));
        assertFalse(profile(1003).getBoolean("is_block"));
    }

    @Test
    public void aRowOpensTheUserAndTheListReloadsOnReturn() throws Exception {
        loginAsBlocker();
        BlacklistActivity activity = open();
        list(activity).getLayoutManager().findViewByPosition(0).performClick();
        // The row starts UserPageActivity for result, with request code 1007 and the row's User in
        // the user extra.
        ShadowActivity.IntentForResult page = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(UserPageActivity.class.getName(), page.intent.getComponent().getClassName());
        assertEquals(1003, ((User) page.intent.getSerializableExtra("user")).id);
        assertEquals(1007, page.requestCode);

        // Taken off the blacklist on the user's page.
        call("POST", "/v1/user/1003/blacklist/delete", "f_source=1&f_uid=1003", null);
        // Even a RESULT_CANCELED return reloads the list, and since the block was lifted on the
        // server meanwhile, the reload is empty.
        shadowOf(activity).receiveResult(page.intent, Activity.RESULT_CANCELED, null);
        waitFor(() -> list(activity).getAdapter().getItemCount() == 0);
    }

    @Test
    public void loggedOutItAsksForALogin() {
        BlacklistActivity activity = open();
        // With no session, the empty view shows at once and its login text starts LoginActivity
        // for result.
        View empty = activity.findViewById(R.id.empty);
        assertEquals(View.VISIBLE, empty.getVisibility());
        findByText(empty, activity.getString(R.string.empty_to_login)).performClick();
        ShadowActivity.IntentForResult login = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(LoginActivity.class.getName(), login.intent.getComponent().getClassName());
    }
}
