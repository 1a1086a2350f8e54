/*
 * Exercises the login chooser and the dialog form used by live screens, with the test playing each
 * third-party sign-in app. installApp registers a package that answers the SDK's action, so the
 * screen finds WeChat, QQ or the open platform present; the test then reads the intent the screen
 * sent and answers as that app would, using mServer.sns to issue codes or tokens for a given
 * openid. WeChat answers come back through WXEntryActivity, while QQ and the open platform answer
 * through an activity result. Each flow ends by checking the session, the saved login type and any
 * follow-up screen.
 */
package qsbk.app.remix.ui.login;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.os.Bundle;

import com.tencent.connect.common.Constants;
import com.tencent.mm.sdk.modelbase.BaseResp;
import com.tencent.mm.sdk.modelmsg.SendAuth;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;

import qsbk.app.core.model.LoginData;
import qsbk.app.core.utils.CoreManager;
import qsbk.app.core.utils.SharedPrefs;
import qsbk.app.live.ui.LiveBaseActivity;
import qsbk.app.remix.R;
import qsbk.app.remix.util.AccountManager;
import qsbk.app.remix.wxapi.WXEntryActivity;

public class LoginActivityTest extends LoginTestCase {

    /**
     * Package names passed to installApp; QIUSHI is the package the open-platform login is sent
     * to.
     */
    static final String WECHAT = "com.tencent.mm";
    static final String QQ = "com.tencent.mobileqq";
    static final String QIUSHI = "qsbk.app";

    private LoginActivity open() {
        return Robolectric.buildActivity(LoginActivity.class).setup().get();
    }

    /** WeChat, asked to sign in, answers through the app's entry activity. */
    private void wechatAnswers(BaseResp resp) {
        // The WeChat request is a plain start, not for a result, so it is read from the
        // application's started-activity queue; its state extra must equal
        // BaseBindActivity.WX_STATE, the same value a successful answer echoes back.
        Intent request = nextStarted(null);
        assertEquals("com.tencent.mm.openapi.SEND_REQ", request.getAction());
        assertEquals(BaseBindActivity.WX_STATE, request.getStringExtra("_wxapi_sendauth_req_state"));
        // The response is written into extras in the SDK's bundle layout and handed to a newly
        // created WXEntryActivity, the path through which the login screen receives the answer.
        Bundle extras = new Bundle();
        resp.toBundle(extras);
        Robolectric.buildActivity(WXEntryActivity.class, new Intent().putExtras(extras)).setup();
    }

    /**
     * A successful answer carrying a code that mServer.sns exchanges for this openid, with the
     * matching state.
     */
    private SendAuth.Resp wechatSignIn(String openid) {
        SendAuth.Resp resp = new SendAuth.Resp();
        resp.errCode = BaseResp.ErrCode.ERR_OK;
        resp.code = mServer.sns.authorizeCode(openid);
        resp.state = BaseBindActivity.WX_STATE;
        return resp;
    }

    @Test
    public void logsInWithWechat() {
        // Without this registration the button only reports that WeChat is missing, as the next
        // test shows.
        installApp(WECHAT, "com.tencent.mm.openapi.SEND_REQ");
        LoginActivity login = open();
        click(login, R.id.btn_wechat);
        wechatAnswers(wechatSignIn("wx_openid_1001"));

        waitFor(login::isFinishing);
        assertEquals(Activity.RESULT_OK, shadowOf(login).getResultCode());
        assertTrue(loggedInAs(1001));
        // A WeChat login is saved with loginType 1.
        assertEquals(1, LoginData.getLoginDataList().get(0).loginType);
        // WeChat becomes the live push share platform
        assertEquals(2, SharedPrefs.instance().getInt("live_push_default_share_platform", -1));
    }

    @Test
    public void wechatMissingOrCancelledSaysSo() {
        // Three failures in turn: with no WeChat installed a snackbar appears before any request,
        // a cancel answer gets its own message, and an OK answer with a code mServer.sns never
        // issued fails the exchange with the server's text "invalid code". In none of them does
        // the screen finish or a session start.
        LoginActivity login = open();
        click(login, R.id.btn_wechat);
        assertEquals("没有安装微信，请换一种方式登录", snackbar(login));

        installApp(WECHAT, "com.tencent.mm.openapi.SEND_REQ");
        SendAuth.Resp cancel = new SendAuth.Resp();
        cancel.errCode = BaseResp.ErrCode.ERR_USER_CANCEL;
        click(login, R.id.btn_wechat);
        wechatAnswers(cancel);
        assertEquals("已取消登录", snackbar(login));

        SendAuth.Resp stale = new SendAuth.Resp();
        stale.errCode = BaseResp.ErrCode.ERR_OK;
        stale.code = "used_code";
        click(login, R.id.btn_wechat);
        wechatAnswers(stale);
        waitFor(() -> "invalid code".equals(snackbar(login)));
        assertFalse(login.isFinishing());
        assertFalse(AccountManager.getInstance().isLogin());
    }

    @Test
    public void logsInWithTheOpenPlatformAndGetsRecommendations() {
        // The open platform is asked for a result with scope user_info; its answer carries the
        // token, openid and expiry as string extras.
        installApp(QIUSHI, "qsbk.app.open.action.AUTHORIZE");
        LoginActivity login = open();
        click(login, R.id.btn_qiubai);
        ShadowActivity.IntentForResult auth = shadowOf(login).getNextStartedActivityForResult();
        assertEquals("user_info", auth.intent.getStringExtra("scope"));
        Intent answer = new Intent()
                .putExtra("access_token", mServer.sns.authorize("qb", "qb_openid_1003"))
                .putExtra("openid", "qb_openid_1003")
                .putExtra("expires_in", "7200");
        shadowOf(login).receiveResult(auth.intent, Activity.RESULT_OK, answer);

        // Besides signing in 1003 with the profile name from mServer, the login starts
        // RecommendFollowActivity and sets the uid-prefixed key 1003recommend_follow to true.
        waitFor(login::isFinishing);
        assertTrue(loggedInAs(1003));
        assertEquals("段子老司机", AccountManager.getInstance().getUser().name);
        assertTrue(startedScreens().contains(RecommendFollowActivity.class.getName()));
        assertTrue(SharedPrefs.instance().getBoolean("1003recommend_follow", false));
    }

    @Test
    public void aNewQQAccountSignsUpWithItsQQProfile() throws Exception {
        // addAccount gives mServer an unregistered QQ identity with a nickname and avatar path;
        // QQ's answer is a JSON string under Constants.KEY_RESPONSE with ret 0, a token, the
        // openid and an expiry in seconds.
        installApp(QQ, "com.tencent.mobileqq.openapi.LOGIN");
        mServer.sns.addAccount("qq", "qq_openid_2001", "QQ小伙伴", "/files/avatar/1002.png");
        LoginActivity login = open();
        click(login, R.id.btn_qq);
        ShadowActivity.IntentForResult auth = shadowOf(login).getNextStartedActivityForResult();
        JSONObject response = new JSONObject()
                .put("ret", 0)
                .put("access_token", mServer.sns.authorize("qq", "qq_openid_2001"))
                .put("openid", "qq_openid_2001")
                .put("expires_in", 7776000);
        shadowOf(login).receiveResult(auth.intent, Activity.RESULT_OK, new Intent().putExtra(Constants.KEY_RESPONSE, response.toString()));

        // An unknown QQ identity is not signed in directly: after a server round trip the screen
        // starts SnsSignupActivity for a result with type "3", which fills the nickname from the
        // QQ profile; confirming creates the account with that name, the profile's avatar and
        // loginType 3.
        waitFor(() -> shadowOf(login).peekNextStartedActivityForResult() != null);
        ShadowActivity.IntentForResult signupIntent = shadowOf(login).getNextStartedActivityForResult();
        assertEquals(SnsSignupActivity.class.getName(), signupIntent.intent.getComponent().getClassName());
        assertEquals("3", signupIntent.intent.getStringExtra("type"));
        SnsSignupActivity signup = Robolectric.buildActivity(SnsSignupActivity.class, signupIntent.intent).setup().get();
        waitFor(() -> "QQ小伙伴".equals(text(signup, R.id.et_nick_name)));
        click(signup, R.id.tv_action);
        waitFor(signup::isFinishing);
        assertEquals(Activity.RESULT_OK, shadowOf(signup).getResultCode());
        assertTrue(AccountManager.getInstance().isLogin());
        assertEquals("QQ小伙伴", AccountManager.getInstance().getUser().name);
        assertTrue(AccountManager.getInstance().getUser().headurl.endsWith("/files/avatar/1002.png"));
        assertEquals(3, LoginData.getLoginDataList().get(0).loginType);

        // The chooser finishes with RESULT_OK only once the signup screen's result is delivered to
        // it.
        shadowOf(login).receiveResult(signupIntent.intent, Activity.RESULT_OK, new Intent());
        assertTrue(login.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(login).getResultCode());
    }

    @Test
    public void phoneEntryOffersLoginAndSignUp() {
        // The register button shows a sheet with two choices; picking one dismisses it and starts
        // RegisterActivity or MobileLoginActivity for a result, and a RESULT_OK from phone login
        // finishes the chooser with RESULT_OK as well. The same sheet object serves the second
        // tap.
        LoginActivity login = open();
        click(login, R.id.register);
        Dialog sheet = ShadowDialog.getLatestDialog();
        assertTrue(sheet.isShowing());
        sheet.findViewById(R.id.btn_register).performClick();
        assertFalse(sheet.isShowing());
        assertEquals(RegisterActivity.class.getName(), shadowOf(login).getNextStartedActivityForResult().intent.getComponent().getClassName());

        click(login, R.id.register);
        sheet.findViewById(R.id.btn_login).performClick();
        ShadowActivity.IntentForResult phone = shadowOf(login).getNextStartedActivityForResult();
        assertEquals(MobileLoginActivity.class.getName(), phone.intent.getComponent().getClassName());
        shadowOf(login).receiveResult(phone.intent, Activity.RESULT_OK, new Intent());
        assertTrue(login.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(login).getResultCode());
    }

    /**
     * A bare LiveBaseActivity with only a title-bar layout and empty init hooks, so the test gets
     * the live base class's login handling without any screen content.
     */
    public static class LiveScreen extends LiveBaseActivity {
        @Override
        protected int getLayoutId() {
            return R.layout.layout_title_bar;
        }

        @Override
        protected void initView() {
        }

        @Override
        protected void initData() {
        }
    }

    @Test
    public void liveScreensLogInThroughTheDialogWithWechat() {
        installApp(WECHAT, "com.tencent.mm.openapi.SEND_REQ");
        LiveScreen live = Robolectric.buildActivity(LiveScreen.class).setup().get();
        // Runs queued tasks for a second before the login request; toLogin then starts
        // LoginDialogActivity for a result, keeping the caller's request code 1001.
        idle(1000);
        CoreManager.getInstance().getUserInfoProvider().toLogin(live, 1001);
        ShadowActivity.IntentForResult request = shadowOf(live).getNextStartedActivityForResult();
        assertEquals(LoginDialogActivity.class.getName(), request.intent.getComponent().getClassName());
        assertEquals(1001, request.requestCode);

        LoginDialogActivity dialog = Robolectric.buildActivity(LoginDialogActivity.class, request.intent).setup().get();
        // Drains the queue so the WeChat request sent next is the first entry wechatAnswers reads.
        startedScreens();
        click(dialog, R.id.btn_wechat);
        wechatAnswers(wechatSignIn("wx_openid_1001"));
        waitFor(dialog::isFinishing);
        assertTrue(loggedInAs(1001));
        assertEquals(Activity.RESULT_OK, shadowOf(dialog).getResultCode());
    }
}
