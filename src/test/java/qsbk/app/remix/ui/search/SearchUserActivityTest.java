/*
 * Checks the user search screen against the server that UserPagesTestCase seeds. A name or a
 * numeric id submitted through the IME search action fills the list, and a search with no match
 * shows the empty view. A blank query shows a toast and leaves the list empty. Tapping a row
 * starts UserPageActivity with the User as a serializable extra.
 */
package qsbk.app.remix.ui.search;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowToast;

import qsbk.app.core.model.User;
import qsbk.app.remix.R;
import qsbk.app.remix.ui.user.UserPageActivity;
import qsbk.app.remix.ui.user.UserPagesTestCase;

public class SearchUserActivityTest extends UserPagesTestCase {

    private SearchUserActivity open() {
        return Robolectric.buildActivity(SearchUserActivity.class).setup().get();
    }

    private static void search(SearchUserActivity activity, String text) {
        EditText box = activity.findViewById(R.id.et_search);
        box.setText(text);
        box.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
    }

    private static RecyclerView list(SearchUserActivity activity) {
        return activity.findViewById(R.id.recyclerview);
    }

    @Test
    public void findsUsersByNameAndOpensOne() throws Exception {
        login();
        SearchUserActivity activity = open();
        search(activity, "阿飞");
        waitFor(() -> list(activity).getAdapter().getItemCount() == 1);
        idle(300);
        // findViewByPosition needs layout to have run, hence the idle just before it.
        View row = list(activity).getLayoutManager().findViewByPosition(0);
        assertEquals("阿飞爱跳舞", ((TextView) row.findViewById(R.id.tv_name)).getText().toString());
        assertEquals(View.GONE, activity.findViewById(R.id.empty).getVisibility());

        idle(600);
        row.performClick();
        android.content.Intent page = shadowOf(activity).getNextStartedActivity();
        assertEquals(UserPageActivity.class.getName(), page.getComponent().getClassName());
        User user = (User) page.getSerializableExtra("user");
        assertEquals(1002, user.id);
        // The avatar address is the template the response names, filled with the user's part.
        assertEquals("http://127.0.0.1:" + mServer.getPort() + "/files/avatar/1002.png", user.avatar);
    }

    @Test
    public void findsAUserByHisIdAndSaysWhenNothingIsFound() {
        SearchUserActivity activity = open();
        // A query of digits finds the user whose id it is.
        search(activity, "1004");
        waitFor(() -> list(activity).getAdapter().getItemCount() == 1);

        search(activity, "没有这个人");
        waitFor(() -> list(activity).getAdapter().getItemCount() == 0);
        idle(300);
        assertEquals(View.VISIBLE, activity.findViewById(R.id.empty).getVisibility());
        assertNotNull(findByText(activity.findViewById(R.id.empty), "没有找到相关结果"));
    }

    @Test
    public void aBlankSearchIsRefused() {
        SearchUserActivity activity = open();
        search(activity, "   ");
        assertEquals("请输入要搜索的内容", ShadowToast.getTextOfLatestToast());
        // The wait gives any request time to come back before checking that the list is still
        // empty.
        idle(500);
        assertEquals(0, list(activity).getAdapter().getItemCount());
    }
}
