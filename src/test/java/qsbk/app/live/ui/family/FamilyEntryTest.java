/*
 * Checks two places outside the family screens that open a family: a row in the family notice list
 * and the family label on a user's page. Each tap must start FamilyDetailActivity with the family
 * id as a long familyId extra. The notice path then builds that activity from the started intent
 * and waits for the family's name. The user-page path also checks the badge extra.
 */
package qsbk.app.live.ui.family;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.support.v7.widget.RecyclerView;
import android.view.View;

import org.junit.Test;
import org.robolectric.Robolectric;

import qsbk.app.live.R;
import qsbk.app.remix.ui.adapter.UserPageAdapter;
import qsbk.app.remix.ui.user.UserPageActivity;

/** Where the app shows a family, a tap opens it. */
public class FamilyEntryTest extends FamilyTestCase {

    @Test
    public void aFamilyNoticeOpensItsFamily() throws Exception {
        login();
        FamilyMessageActivity activity = Robolectric.buildActivity(FamilyMessageActivity.class).setup().get();
        RecyclerView list = activity.findViewById(R.id.recyclerview);
        // Waits for both notices from the server; the idle lets the rows bind before one is
        // tapped.
        waitFor(() -> list.getAdapter().getItemCount() == 2);
        idle(100);
        row(activity, R.id.recyclerview, 0).performClick();
        Intent family = shadowOf(activity).getNextStartedActivity();
        assertEquals(FamilyDetailActivity.class.getName(), family.getComponent().getClassName());
        assertEquals(1L, family.getLongExtra("familyId", 0));
        // Building the detail from the started intent shows that its extras are enough to load the
        // family.
        FamilyDetailActivity detail = Robolectric.buildActivity(FamilyDetailActivity.class, family).setup().get();
        waitFor(() -> "小鹿的快乐家族".equals(text(detail, R.id.tv_family_name)));
    }

    @Test
    public void theFamilyOnAUserPageOpensIt() throws Exception {
        login();
        // The user page gets member 1004 as a serializable extra, and that member belongs to
        // family 1.
        Intent intent = new Intent().putExtra("user", user(1004));
        UserPageActivity activity = Robolectric.buildActivity(UserPageActivity.class, intent).setup().get();
        RecyclerView list = activity.findViewById(qsbk.app.remix.R.id.recyclerview);
        // The header row must exist and show the family label, which the wait requires after the
        // progress bar is gone.
        waitFor(() -> !((UserPageAdapter) list.getAdapter()).isShowingProgressBar()
                && list.getLayoutManager().findViewByPosition(0) != null
                && list.getLayoutManager().findViewByPosition(0).findViewById(qsbk.app.remix.R.id.tv_family).getVisibility() == View.VISIBLE);
        idle(100);
        View badge = list.getLayoutManager().findViewByPosition(0).findViewById(qsbk.app.remix.R.id.tv_family);
        assertEquals("家族：小鹿的快乐家族", text(list.getLayoutManager().findViewByPosition(0), qsbk.app.remix.R.id.tv_family));
        badge.performClick();
        Intent family = shadowOf(activity).getNextStartedActivity();
        assertEquals(FamilyDetailActivity.class.getName(), family.getComponent().getClassName());
        assertEquals(1L, family.getLongExtra("familyId", 0));
        // The badge is passed along with the family id.
        assertEquals("鹿", family.getStringExtra("familyBadge"));
    }
}
