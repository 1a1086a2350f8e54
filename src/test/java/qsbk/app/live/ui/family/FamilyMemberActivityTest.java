/*
 * Covers the all-members and supported-anchors lists reached from the family detail screen. The
 * member list is built from a family id and an identity extra. With identity 1, which the
 * creator's detail passes, another member's more button opens a menu with an expel option. A
 * successful expel removes the row, and the detail reloads its member rows once it receives the
 * activity result. With identity 2, the first row's more button is hidden, and pulling up for more
 * ends after an empty page. The anchor list is ranked by contribution, and a family with no
 * anchors shows its empty view.
 */
package qsbk.app.live.ui.family;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;

import qsbk.app.core.model.User;
import qsbk.app.core.widget.refresh.SwipeRefreshLayoutBoth;
import qsbk.app.live.R;
import qsbk.app.remix.ui.user.UserPageActivity;

public class FamilyMemberActivityTest extends FamilyTestCase {

    /**
     * The helper takes a FamilyMemberActivity yet is also called with FamilyAnchorActivity, so
     * that class is one; both find their list under the same id.
     */
    private static RecyclerView list(FamilyMemberActivity activity) {
        return activity.findViewById(R.id.recyclerview);
    }

    @Test
    public void theCreatorSeesTheMembersAndExpelsOne() throws Exception {
        login();
        FamilyDetailActivity detail = openLoaded(1, "小鹿的快乐家族");
        detail.findViewById(R.id.tv_all_members).performClick();
        ShadowActivity.IntentForResult all = shadowOf(detail).getNextStartedActivityForResult();
        assertEquals(FamilyMemberActivity.class.getName(), all.intent.getComponent().getClassName());
        // The creator's detail passes identity 1 to the member list.
        assertEquals(1, all.intent.getIntExtra("identity", 0));

        FamilyMemberActivity activity = Robolectric.buildActivity(FamilyMemberActivity.class, all.intent).setup().get();
        assertEquals("家族成员", text(activity, R.id.tv_title));
        // Three members and no filler rows, unlike the detail screen.
        waitFor(() -> list(activity).getAdapter().getItemCount() == 3);
        idle(100);
        // The creator heads the list once, then the others by fame.
        assertEquals("小鹿同学", text(row(activity, R.id.recyclerview, 0), R.id.tv_username));
        assertEquals("橘子汽水", text(row(activity, R.id.recyclerview, 1), R.id.tv_username));
        // Fame below ten thousand is written in full.
        assertEquals("声望 8600", text(row(activity, R.id.recyclerview, 1), R.id.tv_contribute));
        assertEquals("段子老司机", text(row(activity, R.id.recyclerview, 2), R.id.tv_username));
        // The viewer's own row has the "me" mark, which opens nothing.
        ImageView me = row(activity, R.id.recyclerview, 0).findViewById(R.id.iv_more);
        // The viewer's row shows the me drawable and has no click listener.
        assertEquals(R.drawable.live_gift_rank_me, shadowOf(me.getDrawable()).getCreatedFromResId());
        assertFalse(me.hasOnClickListeners());

        row(activity, R.id.recyclerview, 1).findViewById(R.id.avatar).performClick();
        Intent page = shadowOf(activity).getNextStartedActivity();
        assertEquals(UserPageActivity.class.getName(), page.getComponent().getClassName());
        assertEquals(1004L, ((User) page.getSerializableExtra("user")).id);

        row(activity, R.id.recyclerview, 2).findViewById(R.id.iv_more).performClick();
        idle(100);
        // The expel option reuses the tv_quit id from the detail menu but with its own text.
        TextView expel = (TextView) findInWindows(R.id.tv_quit);
        assertEquals("踢出家族", expel.getText().toString());
        expel.performClick();
        clickInLatestDialog("确定");
        waitFor(() -> list(activity).getAdapter().getItemCount() == 2);
        assertEquals("已踢出家族", ShadowToast.getTextOfLatestToast());
        // The server agrees: family 1 counts 2, and user 1003's profile has no family.
        assertEquals(2, call("GET", "/v1/family/detail", "family_id=1", null).getInt("member_count"));
        assertFalse(profile(1003).has("family_info"));

        // Back on the family, the creator's member row is asked again.
        shadowOf(detail).receiveResult(all.intent, android.app.Activity.RESULT_OK, null);
        // Once the result reaches the detail, its third member row becomes a filler because only
        // two members remain.
        waitFor(() -> "虚位以待".equals(text(row(detail, R.id.rv_members, 2), R.id.tv_name)));
    }

    @Test
    public void anExpelTheServerRefusesLeavesTheRow() throws Exception {
        login();
        // Opening the list directly with identity 1 skips the detail screen.
        Intent intent = new Intent().putExtra("familyId", 1L).putExtra("identity", 1);
        FamilyMemberActivity activity = Robolectric.buildActivity(FamilyMemberActivity.class, intent).setup().get();
        waitFor(() -> list(activity).getAdapter().getItemCount() == 3);
        idle(100);
        // Gone meanwhile: the server says he is no member.
        assertEquals(0, call("POST", "/v1/family/expel", "family_id=1&user_source=1&user_id=1003", null).getInt("err"));
        row(activity, R.id.recyclerview, 2).findViewById(R.id.iv_more).performClick();
        idle(100);
        findInWindows(R.id.tv_quit).performClick();
        clickInLatestDialog("确定");
        waitFor(() -> "踢出失败，请稍后再试".equals(ShadowToast.getTextOfLatestToast()));
        // After the refusal the row stays.
        assertEquals(3, list(activity).getAdapter().getItemCount());
    }

    @Test
    public void aMemberSeesNoExpelMenuAndPullsForMoreUntilTheEnd() throws Exception {
        login("13800000006", "abc123");
        // Identity 2 opens the list as an ordinary member.
        Intent intent = new Intent().putExtra("familyId", 2L).putExtra("identity", 2);
        FamilyMemberActivity activity = Robolectric.buildActivity(FamilyMemberActivity.class, intent).setup().get();
        waitFor(() -> list(activity).getAdapter().getItemCount() == 2);
        idle(100);
        assertEquals(View.GONE, row(activity, R.id.recyclerview, 0).findViewById(R.id.iv_more).getVisibility());
        assertEquals(View.VISIBLE, row(activity, R.id.recyclerview, 1).findViewById(R.id.iv_more).getVisibility());
        SwipeRefreshLayoutBoth refresher = activity.findViewById(R.id.refresher);
        // Page 2 is empty; after it a pull up asks nothing and stops its spinner.
        for (int i = 0; i < 2; i++) {
            // true is the upward pull for the next page; two rounds cover the empty page and then
            // the pull made after the end.
            pull(refresher, true);
            waitFor(() -> !refresher.isRefreshing());
            idle(100);
        }
        // Still only the two members from the first page.
        assertEquals(2, list(activity).getAdapter().getItemCount());
    }

    @Test
    public void theAnchorsTheFamilySupportsMostFirst() throws Exception {
        login();
        FamilyDetailActivity detail = openLoaded(1, "小鹿的快乐家族");
        detail.findViewById(R.id.tv_all_anchors).performClick();
        Intent anchors = shadowOf(detail).getNextStartedActivity();
        assertEquals(FamilyAnchorActivity.class.getName(), anchors.getComponent().getClassName());
        FamilyAnchorActivity activity = Robolectric.buildActivity(FamilyAnchorActivity.class, anchors).setup().get();
        assertEquals("支持的主播", text(activity, R.id.tv_title));
        waitFor(() -> list(activity).getAdapter().getItemCount() == 2);
        idle(100);
        View first = row(activity, R.id.recyclerview, 0);
        // Ranks start at 1, highest contribution first, so 52,000 comes before 8800.
        assertEquals("1", text(first, R.id.tv_rank));
        assertEquals("阿飞爱跳舞", text(first, R.id.tv_username));
        assertEquals("家族贡献 5.2万 券", text(first, R.id.tv_credit));
        assertEquals("家族贡献 8800 券", text(row(activity, R.id.recyclerview, 1), R.id.tv_credit));
        // A tap anywhere on the row opens that anchor's page, user 1002.
        first.performClick();
        Intent page = shadowOf(activity).getNextStartedActivity();
        assertEquals(1002L, ((User) page.getSerializableExtra("user")).id);
    }

    @Test
    public void aFamilyWithoutAnchorsSaysSo() throws Exception {
        login();
        // No identity extra is given, and family 2 supports no anchors.
        Intent intent = new Intent().putExtra("familyId", 2L);
        FamilyAnchorActivity activity = Robolectric.buildActivity(FamilyAnchorActivity.class, intent).setup().get();
        // The empty view becomes visible once the empty reply has been shown.
        waitFor(() -> activity.findViewById(R.id.empty).getVisibility() == View.VISIBLE);
        idle(300);
        assertNotNull(findByText(activity.findViewById(R.id.empty), "家族还没有支持的主播"));
    }
}
