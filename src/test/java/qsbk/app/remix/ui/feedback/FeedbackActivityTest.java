/*
 * Tests FeedbackActivity, built fresh by open(), against mServer. Plain text goes to the server's
 * feedback store together with the contact and the signed-in user's id. Text starting with "#"
 * takes effect for the PHONE_1006 account, while for PHONE_1001 it is stored as ordinary feedback.
 * Text starting with "@@" is handled on the device and never reaches the server: it sets
 * preferences, switches domains or opens screens. submit fills both fields and clicks submit.
 * Results are read from dialogs, toasts, the snackbar, shared preferences and the server's store.
 */
package qsbk.app.remix.ui.feedback;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.List;

import qsbk.app.core.net.ApiUrls;
import qsbk.app.core.net.UrlConstants;
import qsbk.app.core.utils.SharedPrefs;
import qsbk.app.core.web.ui.WebActivity;
import qsbk.app.live.ui.NetworkConfigActivity;
import qsbk.app.live.ui.NetworkDiagnosisActivity;
import qsbk.app.remix.R;
import qsbk.app.remix.ui.SettingActivity;
import qsbk.app.remix.ui.SettingsTestCase;
import qsbk.app.remix.util.AccountManager;

public class FeedbackActivityTest extends SettingsTestCase {

    private FeedbackActivity open() {
        return Robolectric.buildActivity(FeedbackActivity.class).setup().get();
    }

    private static void submit(FeedbackActivity feedback, String content, String contact) {
        type(feedback, R.id.feedback_content, content);
        type(feedback, R.id.contact, contact);
        click(feedback, R.id.submit);
    }

    @Test
    public void feedbackReachesTheServer() throws Exception {
        signIn(PHONE_1001);
        FeedbackActivity feedback = open();
        assertEquals("意见反馈", feedback.getTitle().toString());
        // The header greeting depends on the signed-in user.
        assertTrue(text(feedback, R.id.tv_header).startsWith("「小鹿同学」，"));
        submit(feedback, "  上传到一半卡住了  ", "wx_remix");
        waitFor(() -> dialogWith("感谢你的反馈，我们会认真处理") != null);
        List<String[]> stored = mServer.settings.feedbacks();
        assertEquals(1, stored.size());
        // The content is stored trimmed, next to the contact and the sender's user id.
        assertArrayEquals(new String[]{"上传到一半卡住了", "wx_remix", "1001"}, stored.get(0));

        clickInLatestDialog("确定");
        // Confirming the dialog closes the screen.
        assertTrue(feedback.isFinishing());
        // the contact is kept for next time, also signed out
        AccountManager.getInstance().clearAccount();
        FeedbackActivity next = open();
        assertEquals("wx_remix", text(next, R.id.contact));
        assertTrue(text(next, R.id.tv_header).startsWith("你好，"));
    }

    @Test
    public void anEmptyFeedbackIsRefused() {
        FeedbackActivity feedback = open();
        // Content made only of spaces counts as empty.
        submit(feedback, "   ", "");
        assertEquals("反馈内容不能为空", snackbar(feedback));
        // Waits longer so that a late request would have reached the server before the store is
        // checked.
        idle(500);
        assertTrue(mServer.settings.feedbacks().isEmpty());
        assertFalse(feedback.isFinishing());
    }

    @Test
    public void aRefusalOfTheServerIsShown() {
        FeedbackActivity feedback = open();
        // With the server stopped the request fails. The screen stays open and submit is clickable
        // again for a retry.
        mServer.stop();
        submit(feedback, "能加个夜间模式吗", "");
        waitFor(() -> "网络连接失败，请检查网络后重试".equals(ShadowToast.getTextOfLatestToast()));
        assertFalse(feedback.isFinishing());
        assertTrue(feedback.findViewById(R.id.submit).isClickable());
        // Port 0 picks any free port, so mServer points at a running server again.
        mServer = apiserver.ApiServer.start(0);
    }

    @Test
    public void theStaffTurnsOnInspectModeFromTheServer() throws Exception {
        signIn(PHONE_1006);
        FeedbackActivity feedback = open();
        submit(feedback, "#inspect on", "");
        waitFor(feedback::isFinishing);
        assertEquals("已开启审核模式", ShadowToast.getTextOfLatestToast());
        assertEquals("inspect_on", SharedPrefs.instance().getString("inspect_mode", null));
        // The command was acted on locally and not stored as feedback.
        assertTrue(mServer.settings.feedbacks().isEmpty());

        FeedbackActivity off = open();
        submit(off, "#inspect off", "");
        waitFor(off::isFinishing);
        assertEquals("inspect_off", SharedPrefs.instance().getString("inspect_mode", null));
    }

    @Test
    public void aPlainUserCannotSendStaffCommands() throws Exception {
        signIn(PHONE_1001);
        FeedbackActivity feedback = open();
        submit(feedback, "#inspect on", "");
        waitFor(() -> dialogWith("感谢你的反馈，我们会认真处理") != null);
        assertNull(SharedPrefs.instance().getString("inspect_mode", null));
        // For this account the command text is stored unchanged as feedback.
        assertEquals("#inspect on", mServer.settings.feedbacks().get(0)[0]);
    }

    @Test
    public void theStaffSwitchesTheServerAndIsLoggedOut() throws Exception {
        signIn(PHONE_1006);
        String token = AccountManager.getInstance().getToken();
        // A second server on a free port is the switch target, and the finally block stops it even
        // when an assertion fails.
        apiserver.ApiServer test = apiserver.ApiServer.start(0);
        try {
            FeedbackActivity feedback = open();
            // The URL is given with a trailing slash, while the domain read back has none.
            submit(feedback, "#server " + test.getUrl() + "/", "");
            waitFor(() -> !AccountManager.getInstance().isLogin());
            assertEquals("已切换到测试服务器，请重新登录", ShadowToast.getTextOfLatestToast());
            assertTrue(feedback.isFinishing());
            assertEquals(test.getUrl(), ApiUrls.getApiDomain());
            // Derived URLs such as FEEDBACK follow the new domain.
            assertEquals(test.getUrl() + "/v1/feedback", UrlConstants.FEEDBACK);
            // the session ended at the server it belonged to
            assertEquals(-11, call("GET", "/v1/user/blacklist", null, token).getInt("err"));
            // The switch starts no other screen.
            assertNull(nextStarted());
        } finally {
            test.stop();
        }
    }

    @Test
    public void innerCommandsSetTheLocalSwitches() {
        FeedbackActivity feedback = open();
        // Each "@@" command acts at once on submit, so its toast or preference is checked without
        // waiting.
        submit(feedback, "@@biu", "");
        assertEquals("已开启 biu", ShadowToast.getTextOfLatestToast());
        assertTrue(SharedPrefs.instance().getBoolean("biu_enable", false));

        submit(feedback, "@@RTMP", "");
        assertEquals("RTMP", SharedPrefs.instance().getString("live_play_protocol", null));
        // The RTMP choice shows up as "_R_" in the version text of the settings screen.
        SettingActivity settings = Robolectric.buildActivity(SettingActivity.class).setup().get();
        assertTrue(text(settings, R.id.tv_version).contains("_R_"));

        submit(feedback, "@@speed", "");
        AlertDialog menu = ShadowAlertDialog.getLatestAlertDialog();
        // The speed menu has 9 items, and item 6 sets record_speed to 40.
        assertEquals(9, menu.getListView().getAdapter().getCount());
        shadowOf(menu).clickOnItem(6);
        assertEquals(40, SharedPrefs.instance().getInt("record_speed", 0));
        assertEquals("设置成功", ShadowToast.getTextOfLatestToast());

        submit(feedback, "@@jinshan", "");
        assertEquals("2", SharedPrefs.instance().getString("live_push_source", null));

        submit(feedback, "@@livetest2", "");
        assertEquals("直播已切换到`livetest2`环境", ShadowToast.getTextOfLatestToast());
        // A single command switches three domains: the API to TEST_DOMAIN, and live and pay to
        // their test hosts.
        assertEquals(ApiUrls.TEST_DOMAIN, ApiUrls.getApiDomain());
        assertEquals("https://livetest2.funnyapp.example", ApiUrls.getLiveDomain());
        assertEquals("https://pay.funnyapp.example/paytest", ApiUrls.getPayDomain());

        // none of them went to the server
        assertTrue(mServer.settings.feedbacks().isEmpty());
        assertFalse(feedback.isFinishing());
    }

    @Test
    public void innerCommandsOpenTheHiddenScreens() {
        FeedbackActivity feedback = open();
        submit(feedback, "@@config", "");
        // Each command starts one screen, read from the queue of started intents in order.
        assertEquals(NetworkConfigActivity.class.getName(), className(nextStarted()));
        submit(feedback, "@@ping", "");
        assertEquals(NetworkDiagnosisActivity.class.getName(), className(nextStarted()));
        submit(feedback, "@@openweb " + mServer.getUrl() + "/static/faq.html", "");
        Intent web = nextStarted();
        assertEquals(WebActivity.class.getName(), className(web));
        // The text after "@@openweb " is passed on as the link extra.
        assertEquals(mServer.getUrl() + "/static/faq.html", web.getStringExtra("link"));
    }

    /** The text of the newest snackbar on the screen, or null. */
    private static String snackbar(Activity activity) {
        // Gives the snackbar 300 ms to appear, then searches the whole window for it.
        idle(300);
        android.view.View view = find(activity.getWindow().getDecorView());
        return view == null ? null : ((TextView) view).getText().toString();
    }

    private static android.view.View find(android.view.View view) {
        // Depth-first search that returns the first view whose id is snackbar_text, or null.
        if (view.getId() == R.id.snackbar_text) {
            return view;
        }
        if (view instanceof android.view.ViewGroup) {
            android.view.ViewGroup group = (android.view.ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                android.view.View found = find(group.getChildAt(i));
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }
}
