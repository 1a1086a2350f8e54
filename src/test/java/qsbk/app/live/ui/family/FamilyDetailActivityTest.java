/*
 * Drives the family detail screen against the test server; FamilyTestCase supplies opening by id,
 * row lookup and direct server calls. Each test signs in as a family's creator, as a member, or
 * not at all, and then opens a family. It checks the header, the member and anchor lists (each
 * padded to four rows with waiting slots), the gathering records, what avatars and the crest open,
 * the notice expander, applying, leaving and editing. A test changes server state either through
 * the screen or directly through call(), then reads the result back through the screen or through
 * the detail, profile and user-query endpoints. The steps within each test are ordered: for
 * example, the edit result reaches the detail screen only after the form has finished.
 */
package qsbk.app.live.ui.family;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;

import qsbk.app.core.model.User;
import qsbk.app.core.net.HttpClient;
import qsbk.app.live.R;
import qsbk.app.remix.ui.user.UserPageActivity;
import qsbk.app.remix.ui.user.UserPagesTestCase;
import qsbk.app.remix.util.AccountManager;

public class FamilyDetailActivityTest extends FamilyTestCase {

    @Test
    public void theCreatorSeesTheFamilyWithItsMembersAnchorsAndGatherings() throws Exception {
        login();
        // openLoaded takes the family id and the name the screen is expected to show once it has
        // loaded.
        FamilyDetailActivity activity = openLoaded(1, "小鹿的快乐家族");
        assertEquals("鹿", text(activity, R.id.tv_badge));
        // Members are shown as a count over a total, 3 of 20.
        assertEquals("3/20", text(activity, R.id.tv_member_num));
        assertEquals("家族排名：第1名", text(activity, R.id.tv_rank));
        assertEquals("小鹿同学", text(activity, R.id.tv_head_name));
        assertTrue(text(activity, R.id.tv_notice).startsWith("欢迎来到小鹿的快乐家族"));
        assertEquals(View.VISIBLE, activity.findViewById(R.id.iv_setting).getVisibility());
        assertEquals(View.GONE, activity.findViewById(R.id.ll_apply).getVisibility());

        // Three members by fame, padded with one waiting slot.
        RecyclerView members = activity.findViewById(R.id.rv_members);
        // Row 3 is the filler after the three real members, and its credit line is hidden.
        assertEquals(4, members.getAdapter().getItemCount());
        assertEquals("小鹿同学", text(row(activity, R.id.rv_members, 0), R.id.tv_name));
        // Fame is shortened with 万, ten thousand, so 1.3万 stands for about 13,000.
        assertEquals("声望 1.3万", text(row(activity, R.id.rv_members, 0), R.id.tv_credit));
        assertEquals("橘子汽水", text(row(activity, R.id.rv_members, 1), R.id.tv_name));
        assertEquals("虚位以待", text(row(activity, R.id.rv_members, 3), R.id.tv_name));
        assertEquals(View.GONE, row(activity, R.id.rv_members, 3).findViewById(R.id.tv_credit).getVisibility());

        // Two anchors, two empty seats.
        assertEquals(4, ((RecyclerView) activity.findViewById(R.id.rv_anchors)).getAdapter().getItemCount());
        assertEquals("阿飞爱跳舞", text(row(activity, R.id.rv_anchors, 0), R.id.tv_name));
        // Contribution uses the same shortening: 5.2万 is about 52,000.
        assertEquals("家族贡献 5.2万 券", text(row(activity, R.id.rv_anchors, 0), R.id.tv_credit));
        assertEquals("虚位以待", text(row(activity, R.id.rv_anchors, 2), R.id.tv_name));
        assertEquals(View.GONE, row(activity, R.id.rv_anchors, 2).findViewById(R.id.tv_credit).getVisibility());

        // The gathering records load on their own, so the wait requires both records and a filled
        // first anchor row, since the checks below read both.
        waitFor(() -> ((RecyclerView) activity.findViewById(R.id.rv_gather_record)).getAdapter().getItemCount() == 2
                && "阿飞爱跳舞".equals(text(row(activity, R.id.rv_anchors, 0), R.id.tv_name)));
        // Each record names the host, how many came and the total sent; 1.2万 is about 12,000.
        assertEquals("在 阿飞爱跳舞 的直播间集结，3 人到场，送出 1.2万 券",
                text(row(activity, R.id.rv_gather_record, 0), R.id.tv_content));

        // The creator, a member and an anchor open their user pages; a waiting slot opens nothing.
        activity.findViewById(R.id.tv_head_name).performClick();
        Intent page = shadowOf(activity).getNextStartedActivity();
        assertEquals(UserPageActivity.class.getName(), page.getComponent().getClassName());
        // The user page gets the User as a serializable extra; id 1001 is the family's creator.
        assertEquals(1001L, ((User) page.getSerializableExtra("user")).id);
        row(activity, R.id.rv_members, 1).findViewById(R.id.iv_avatar).performClick();
        page = shadowOf(activity).getNextStartedActivity();
        assertEquals(1004L, ((User) page.getSerializableExtra("user")).id);
        // A member's page also carries origin_id, equal to the id.
        assertEquals(1004L, ((User) page.getSerializableExtra("user")).origin_id);
        row(activity, R.id.rv_anchors, 0).findViewById(R.id.iv_avatar).performClick();
        page = shadowOf(activity).getNextStartedActivity();
        assertEquals(1002L, ((User) page.getSerializableExtra("user")).id);
        row(activity, R.id.rv_members, 3).findViewById(R.id.iv_avatar).performClick();
        // The filler's avatar starts nothing, so no started activity is waiting.
        assertNull(shadowOf(activity).getNextStartedActivity());

        // The crest opens full size.
        activity.findViewById(R.id.iv_family_avatar).performClick();
        Intent large = shadowOf(activity).getNextStartedActivity();
        assertEquals(qsbk.app.core.ui.BrowseLargeImageActivity.class.getName(), large.getComponent().getClassName());
        // The crest URL ends in the avatar file named after the creator's id.
        assertTrue(large.getStringExtra("url").endsWith("/files/avatar/1001.png"));

        activity.findViewById(R.id.iv_back).performClick();
        assertTrue(activity.isFinishing());
    }

    @Test
    public void aMembersGiftsInALiveFillANewFamily() throws Exception {
        login();
        // The creator leaves family 1 first so that a new family can be created; the new id comes
        // from the create reply.
        call("POST", "/v1/family/exit", "family_id=1", null);
        long fid = call("POST", "/v1/family/create", "family_name=" + enc("小鹿新家") + "&family_badge=" + enc("新") + "&family_notice=", null).getLong("family_id");
        // the live room's requests: entering 夜跑的猫's live and sending two gifts of 10
        call("POST", "/v1/live/enter", "room_id=51006", null);
        // Two of gift 2, each worth 10 per the comment above, makes the 20 read below as both the
        // sender's fame and the anchor's contribution.
        call("POST", "/v1/live/gift/send", "rid=51006&gift_id=2&count=2", null);
        FamilyDetailActivity activity = openLoaded(fid, "小鹿新家");
        assertEquals("声望 20", text(row(activity, R.id.rv_members, 0), R.id.tv_credit));
        assertEquals("夜跑的猫", text(row(activity, R.id.rv_anchors, 0), R.id.tv_name));
        assertEquals("家族贡献 20 券", text(row(activity, R.id.rv_anchors, 0), R.id.tv_credit));
        // Only this user sent gifts in that room, so the record counts one person.
        assertEquals("在 夜跑的猫 的直播间集结，1 人到场，送出 20 券",
                text(row(activity, R.id.rv_gather_record, 0), R.id.tv_content));
    }

    @Test
    public void theLongNoticeOpensAndClosesWithTheArrow() throws Exception {
        login();
        // Family 1's notice is long enough for the arrow to show.
        FamilyDetailActivity activity = openLoaded(1, "小鹿的快乐家族");
        TextView notice = activity.findViewById(R.id.tv_notice);
        // Once the screen is laid out, a pull reloads it and the arrow shows for the long notice,
        // as it stays after every further reload.
        for (int i = 0; i < 2; i++) {
            // false is the downward pull that reloads, unlike true, the upward pull for more pages
            // used in the member list tests.
            pull(activity.findViewById(R.id.refresher), false);
            waitFor(() -> !((qsbk.app.core.widget.refresh.SwipeRefreshLayoutBoth) activity.findViewById(R.id.refresher)).isRefreshing());
            // Lets the screen finish updating after the spinner stops and before the arrow is
            // read.
            idle(200);
            assertEquals(View.VISIBLE, activity.findViewById(R.id.iv_arrow_down).getVisibility());
        }
        // The collapsed notice shows 3 lines, and each arrow tap switches between 3 and 10.
        assertEquals(3, notice.getMaxLines());
        activity.findViewById(R.id.iv_arrow_down).performClick();
        assertEquals(10, notice.getMaxLines());
        activity.findViewById(R.id.iv_arrow_down).performClick();
        assertEquals(3, notice.getMaxLines());
    }

    @Test
    public void aUserInAnotherFamilyCanNotApplyAndAfterLeavingItAppliesOnce() throws Exception {
        // This account belongs to family 2, so family 1 shows neither the apply bar nor the
        // settings button.
        login("13800000006", "abc123");
        FamilyDetailActivity activity = openLoaded(1, "小鹿的快乐家族");
        assertEquals(View.GONE, activity.findViewById(R.id.ll_apply).getVisibility());
        assertEquals(View.GONE, activity.findViewById(R.id.iv_setting).getVisibility());

        // An err of 0 marks a successful reply; after leaving family 2, the apply bar appears on
        // the next open.
        assertEquals(0, call("POST", "/v1/family/exit", "family_id=2", null).getInt("err"));
        activity = openLoaded(1, "小鹿的快乐家族");
        assertEquals(View.VISIBLE, activity.findViewById(R.id.ll_apply).getVisibility());
        assertEquals("申请加入", text(activity, R.id.tv_apply));
        activity.findViewById(R.id.tv_apply).performClick();
        FamilyDetailActivity applying = activity;
        // The button changes only after the server replies, hence the wait; it then stays
        // disabled.
        waitFor(() -> "申请中".equals(text(applying, R.id.tv_apply)));
        assertFalse(activity.findViewById(R.id.tv_apply).isEnabled());
        assertEquals("申请已发送，请等待家族长同意", ShadowToast.getTextOfLatestToast());

        // The server keeps the application: the next visit shows it pending.
        activity = openLoaded(1, "小鹿的快乐家族");
        assertEquals("申请中", text(activity, R.id.tv_apply));
        assertFalse(activity.findViewById(R.id.tv_apply).isEnabled());
    }

    @Test
    public void anApplyTheServerRefusesSaysSoAndKeepsTheButton() throws Exception {
        login("13800000006", "abc123");
        call("POST", "/v1/family/exit", "family_id=2", null);
        FamilyDetailActivity activity = openLoaded(1, "小鹿的快乐家族");
        // Applied meanwhile elsewhere: the server refuses a second one.
        assertEquals(0, call("POST", "/v1/family/apply", "family_id=1", null).getInt("err"));
        activity.findViewById(R.id.tv_apply).performClick();
        waitFor(() -> "申请失败，请稍后再试".equals(ShadowToast.getTextOfLatestToast()));
        // After the refusal the button keeps its original text.
        assertEquals("申请加入", text(activity, R.id.tv_apply));
    }

    @Test
    public void aMemberLeavesTheFamilyFromTheMenu() throws Exception {
        login("13800000006", "abc123");
        // The account starts with family_info set, which leaving must clear.
        assertNotNull(AccountManager.getInstance().getUser().family_info);
        FamilyDetailActivity activity = openLoaded(2, "夜跑俱乐部");
        assertEquals("家族长很懒，还没有写公告", text(activity, R.id.tv_notice));
        assertEquals("Remix小助手", text(activity, R.id.tv_head_name));
        assertEquals(View.VISIBLE, activity.findViewById(R.id.iv_setting).getVisibility());
        activity.findViewById(R.id.iv_setting).performClick();
        idle(100);
        // The settings menu opens in its own window, so the option is searched for across windows
        // rather than in the activity.
        TextView quit = (TextView) findInWindows(R.id.tv_quit);
        assertEquals("退出家族", quit.getText().toString());
        quit.performClick();
        // Leaving takes effect only after the confirm dialog.
        clickInLatestDialog("确定");
        waitFor(activity::isFinishing);
        assertEquals("已退出家族", ShadowToast.getTextOfLatestToast());
        assertNull(AccountManager.getInstance().getUser().family_info);
        // The server's profile for user 1006 also loses family_info, and family 2 is left with one
        // member.
        assertFalse(profile(1006).has("family_info"));
        assertEquals(1, call("GET", "/v1/family/detail", "family_id=2", null).getInt("member_count"));
    }

    @Test
    public void theCreatorLeavingHandsTheFamilyOnAndTheLastOneDismissesIt() throws Exception {
        login();
        FamilyDetailActivity activity = openLoaded(1, "小鹿的快乐家族");
        activity.findViewById(R.id.iv_setting).performClick();
        idle(100);
        findInWindows(R.id.tv_quit).performClick();
        idle(100);
        // With other members present, the creator is warned that the lead passes to the top
        // contributor.
        assertNotNull(findByText(org.robolectric.shadows.ShadowDialog.getLatestDialog().getWindow().getDecorView(),
                "退出后家族长将转给贡献最高的成员，确定退出吗？"));
        clickInLatestDialog("确定");
        waitFor(activity::isFinishing);
        // A member signs in to read the detail: user 1004 is now creator, and the count went from
        // 3 to 2.
        login("13800000006", "abc123");
        JSONObject detail = call("GET", "/v1/family/detail", "family_id=1", null);
        assertEquals(1004L, detail.getJSONObject("creator").getLong("id"));
        assertEquals(2, detail.getInt("member_count"));

        // Alone in a family, the creator is told leaving dismisses it; afterwards it is gone and
        // its screen closes.
        login();
        // Having left, the creator may create a family again; its id is then read from
        // family_info.fid in the user query.
        assertEquals(0, call("POST", "/v1/family/create", "family_name=" + enc("小鹿新家") + "&family_badge=" + enc("新") + "&family_notice=", null).getInt("err"));
        long fid = call("GET", "/v1/user/query", "query_source=2&query_source_id=1001", null).getJSONObject("family_info").getLong("fid");
        activity = openLoaded(fid, "小鹿新家");
        activity.findViewById(R.id.iv_setting).performClick();
        idle(100);
        findInWindows(R.id.tv_quit).performClick();
        idle(100);
        assertNotNull(findByText(org.robolectric.shadows.ShadowDialog.getLatestDialog().getWindow().getDecorView(),
                "你是家族里唯一的成员，退出后家族将解散，确定退出吗？"));
        clickInLatestDialog("确定");
        waitFor(activity::isFinishing);
        // Opening the dismissed family's id closes the screen, as in
        // aDismissedFamilyClosesItsScreen.
        FamilyDetailActivity gone = open(fid);
        waitFor(gone::isFinishing);
    }

    @Test
    public void theCreatorEditsTheFamilyAndTheHeaderReloads() throws Exception {
        login();
        FamilyDetailActivity activity = openLoaded(1, "小鹿的快乐家族");
        activity.findViewById(R.id.iv_setting).performClick();
        idle(100);
        findInWindows(R.id.tv_edit).performClick();
        // The edit form is started for a result, so the detail can reload when the form returns
        // OK.
        ShadowActivity.IntentForResult edit = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(FamilyCreateActivity.class.getName(), edit.intent.getComponent().getClassName());

        // Building the form from the same intent hands it the current name and badge as extras.
        FamilyCreateActivity form = Robolectric.buildActivity(FamilyCreateActivity.class, edit.intent).setup().get();
        assertEquals("编辑家族", text(form, R.id.tv_title));
        assertEquals("小鹿的快乐家族", text(form, R.id.et_family_name));
        assertEquals("鹿", text(form, R.id.et_family_badge));
        ((TextView) form.findViewById(R.id.et_family_name)).setText("小鹿家族");
        ((TextView) form.findViewById(R.id.et_family_notice)).setText("周五八点集结");
        form.findViewById(R.id.tv_action).performClick();
        waitFor(form::isFinishing);
        assertEquals(Activity.RESULT_OK, shadowOf(form).getResultCode());

        // Robolectric does not carry the form's result back by itself, so it is delivered to the
        // detail activity here, which starts the header reload.
        shadowOf(activity).receiveResult(edit.intent, Activity.RESULT_OK, null);
        waitFor(() -> "小鹿家族".equals(text(activity, R.id.tv_family_name)));
        assertEquals("周五八点集结", text(activity, R.id.tv_notice));
        // The new name also reaches the member's profile under family_info.n.
        assertEquals("小鹿家族", profile(1004).getJSONObject("family_info").getString("n"));
    }

    @Test
    public void aFormMissingItsNameOrWithALongBadgeIsNotSent() throws Exception {
        login();
        // These extras match those the detail screen passes when editing family 1.
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), FamilyCreateActivity.class)
                .putExtra("familyId", 1L).putExtra("familyName", "小鹿的快乐家族").putExtra("familyBadge", "鹿");
        FamilyCreateActivity form = Robolectric.buildActivity(FamilyCreateActivity.class, intent).setup().get();
        ((TextView) form.findViewById(R.id.et_family_name)).setText("");
        form.findViewById(R.id.tv_action).performClick();
        // An empty name is refused with a toast before any request is made.
        assertEquals("请填写家族名", ShadowToast.getTextOfLatestToast());
        ((TextView) form.findViewById(R.id.et_family_name)).setText("小鹿");
        ((TextView) form.findViewById(R.id.et_family_badge)).setText("小鹿鹿鹿");
        form.findViewById(R.id.tv_action).performClick();
        // Badges are limited to three characters, so four are refused.
        assertEquals("家族徽章最多3个字", ShadowToast.getTextOfLatestToast());
        idle(300);
        assertFalse(form.isFinishing());
        // After the idle the form is still open and the server still has the old name, so neither
        // attempt was sent.
        assertEquals("小鹿的快乐家族", call("GET", "/v1/family/detail", "family_id=1", null).getString("family_name"));
    }

    @Test
    public void aDismissedFamilyClosesItsScreen() throws Exception {
        login();
        // The server holds no family with id 99, and the screen finishes itself after asking for
        // it.
        FamilyDetailActivity activity = open(99);
        waitFor(activity::isFinishing);
    }

    @Test
    public void signedOutAPullShowsTheFamilyAndStopsTheSpinner() {
        // Signed out, the name and badge come from the extras, and the lists still load from the
        // server.
        Intent intent = intent(1).putExtra("familyName", "小鹿的快乐家族").putExtra("familyBadge", "鹿");
        FamilyDetailActivity activity = Robolectric.buildActivity(FamilyDetailActivity.class, intent).setup().get();
        waitFor(() -> "阿飞爱跳舞".equals(text(row(activity, R.id.rv_anchors, 0), R.id.tv_name)));
        assertEquals("小鹿的快乐家族", text(activity, R.id.tv_family_name));
        qsbk.app.core.widget.refresh.SwipeRefreshLayoutBoth refresher = activity.findViewById(R.id.refresher);
        pull(refresher, false);
        idle(100);
        // The pull ends with the spinner stopped and the anchor list still padded to four rows.
        assertFalse(refresher.isRefreshing());
        assertEquals(4, ((RecyclerView) activity.findViewById(R.id.rv_anchors)).getAdapter().getItemCount());
    }
}
