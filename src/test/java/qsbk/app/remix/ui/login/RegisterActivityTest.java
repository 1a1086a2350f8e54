/*
 * Covers phone sign-up: requesting an SMS code, the 60-second resend countdown, input checks,
 * refusal of registered numbers, signing up while another account is active, the protocol link,
 * and the profile step that follows. Codes are read from mServer.getVerifyCode once requestCode
 * has seen the sent confirmation, so tests type the code that was issued. A successful sign-up
 * starts InfoCompleteActivity with a User whose name is empty; finishing that step writes the name
 * to the session and to the stored LoginData and then starts RecommendFollowActivity.
 */
package qsbk.app.remix.ui.login;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowToast;

import qsbk.app.core.model.LoginData;
import qsbk.app.core.model.User;
import qsbk.app.core.net.UrlConstants;
import qsbk.app.core.utils.SharedPrefs;
import qsbk.app.remix.R;
import qsbk.app.remix.util.AccountManager;

public class RegisterActivityTest extends LoginTestCase {

    /**
     * A number sign-up accepts; 13800000001 belongs to an existing account, which
     * aRegisteredPhoneGetsNoCode relies on.
     */
    private static final String PHONE = "13900000009";

    private RegisterActivity open() {
        return Robolectric.buildActivity(RegisterActivity.class).setup().get();
    }

    private static TextView getCode(Activity activity) {
        return activity.findViewById(R.id.btn_get_code);
    }

    /**
     * Waits for the sent confirmation, which by then means mServer holds a code for the number.
     */
    private void requestCode(RegisterActivity activity, String phone) {
        type(activity, R.id.et_phone, phone);
        click(activity, R.id.btn_get_code);
        waitFor(() -> "验证码已发送".equals(snackbar(activity)));
    }

    @Test
    public void signsUpThenCompletesTheProfile() {
        RegisterActivity register = open();
        assertEquals("注册", register.getTitle().toString());
        requestCode(register, PHONE);
        type(register, R.id.et_pwd, "secret1");
        type(register, R.id.et_code, mServer.getVerifyCode(PHONE));
        click(register, R.id.btn_register);
        waitFor(register::isFinishing);
        assertEquals(Activity.RESULT_OK, shadowOf(register).getResultCode());
        assertEquals("注册成功", ShadowToast.getTextOfLatestToast());
        assertTrue(AccountManager.getInstance().isLogin());
        // Kept to check that the profile step updates this account rather than making another, and
        // to form the uid-prefixed recommend_follow key.
        long uid = AccountManager.getInstance().getUserId();

        Intent next = nextStarted(register);
        assertEquals(InfoCompleteActivity.class.getName(), next.getComponent().getClassName());
        assertEquals("", ((User) next.getSerializableExtra("user")).name);
        InfoCompleteActivity info = Robolectric.buildActivity(InfoCompleteActivity.class, next).setup().get();
        type(info, R.id.et_nick_name, "新来的朋友");
        click(info, R.id.tv_action);
        waitFor(info::isFinishing);
        assertEquals(Activity.RESULT_OK, shadowOf(info).getResultCode());
        assertEquals("新来的朋友", AccountManager.getInstance().getUser().name);
        assertEquals(uid, AccountManager.getInstance().getUserId());
        assertEquals("新来的朋友", LoginData.getLoginDataList().get(0).user.name);
        assertEquals(RecommendFollowActivity.class.getName(), nextStarted(info).getComponent().getClassName());
        assertTrue(SharedPrefs.instance().getBoolean(uid + "recommend_follow", false));
    }

    @Test
    public void getCodeCountsDownSixtySeconds() {
        RegisterActivity register = open();
        assertFalse(getCode(register).isEnabled());
        type(register, R.id.et_phone, PHONE);
        assertTrue(getCode(register).isEnabled());
        click(register, R.id.btn_get_code);
        waitFor(() -> !getCode(register).isEnabled());
        // the first tick comes at once
        assertEquals("重新发送: 59s", getCode(register).getText().toString());
        idle(1000);
        assertEquals("重新发送: 58s", getCode(register).getText().toString());
        // editing the number does not cut the countdown short
        type(register, R.id.et_phone, "13900000008");
        assertFalse(getCode(register).isEnabled());
        idle(59000);
        assertTrue(getCode(register).isEnabled());
        assertEquals("获取验证码", getCode(register).getText().toString());
    }

    @Test
    public void wrongInputGetsItsMessage() {
        RegisterActivity register = open();
        type(register, R.id.et_phone, "1390000000a");
        click(register, R.id.btn_get_code);
        assertEquals("手机号只能是数字", snackbar(register));
        type(register, R.id.et_phone, "1390000000");
        click(register, R.id.btn_get_code);
        assertEquals("手机号应为11位", snackbar(register));

        type(register, R.id.et_phone, PHONE);
        type(register, R.id.et_pwd, "12345");
        type(register, R.id.et_code, "123456");
        click(register, R.id.btn_register);
        assertEquals("密码应为6到20位", snackbar(register));
        type(register, R.id.et_pwd, "secret1");
        type(register, R.id.et_code, "12345");
        click(register, R.id.btn_register);
        assertEquals("验证码应为6位", snackbar(register));
        type(register, R.id.et_code, "");
        assertFalse(register.findViewById(R.id.btn_register).isEnabled());

        requestCode(register, PHONE);
        // Chooses a six-digit code that cannot equal the issued one, so it passes the local check
        // and is rejected by mServer.
        String wrong = mServer.getVerifyCode(PHONE).equals("000000") ? "111111" : "000000";
        type(register, R.id.et_code, wrong);
        click(register, R.id.btn_register);
        waitFor(() -> "注册失败: 验证码错误".equals(snackbar(register)));
        assertFalse(AccountManager.getInstance().isLogin());
    }

    @Test
    public void aRegisteredPhoneGetsNoCode() {
        // For a registered number the request fails, mServer stores no code, and the button stays
        // enabled because no countdown starts.
        RegisterActivity register = open();
        type(register, R.id.et_phone, "13800000001");
        click(register, R.id.btn_get_code);
        waitFor(() -> "验证码发送失败: 该手机号已注册".equals(snackbar(register)));
        assertTrue(getCode(register).isEnabled());
        assertNull(mServer.getVerifyCode("13800000001"));
    }

    @Test
    public void signUpWhileAnotherAccountIsSignedInGetsItsOwnIdentity() {
        // With 1001 signed in, the sign-up gets a new uid and adds a second saved login next to
        // the first.
        MobileLoginActivity login = Robolectric.buildActivity(MobileLoginActivity.class).setup().get();
        type(login, R.id.et_phone, "13800000001");
        type(login, R.id.et_pwd, "123456");
        click(login, R.id.btn_login);
        waitFor(() -> loggedInAs(1001));

        RegisterActivity register = open();
        requestCode(register, PHONE);
        type(register, R.id.et_pwd, "secret1");
        type(register, R.id.et_code, mServer.getVerifyCode(PHONE));
        click(register, R.id.btn_register);
        waitFor(register::isFinishing);
        assertTrue(AccountManager.getInstance().isLogin());
        assertNotEquals(1001, AccountManager.getInstance().getUserId());
        assertEquals(2, LoginData.getLoginDataList().size());
    }

    @Test
    public void theProtocolOpensAsAWebPage() {
        // The protocol link starts WebActivity with UrlConstants.USER_POLICY as its link and a
        // title extra.
        RegisterActivity register = open();
        click(register, R.id.tv_user_protocol);
        Intent web = nextStarted(register);
        assertEquals("qsbk.app.core.web.ui.WebActivity", web.getComponent().getClassName());
        assertEquals(UrlConstants.USER_POLICY, web.getStringExtra("link"));
        assertEquals("用户协议", web.getStringExtra("title"));
    }

    @Test
    public void profileCompletionNeedsAFreeNameAndCannotBeLeft() {
        // The empty-name and too-short errors appear in nick_name_tips at once ("abc" counts 3
        // where at least 4 are needed, a Chinese character counting 2), while the taken name 小鹿同学
        // needs a server check and comes back as a snackbar. Back is ignored, so the new account
        // keeps its empty name.
        RegisterActivity register = open();
        requestCode(register, PHONE);
        type(register, R.id.et_pwd, "secret1");
        type(register, R.id.et_code, mServer.getVerifyCode(PHONE));
        click(register, R.id.btn_register);
        waitFor(register::isFinishing);
        InfoCompleteActivity info = Robolectric.buildActivity(InfoCompleteActivity.class, nextStarted(register)).setup().get();
        TextView tips = info.findViewById(R.id.nick_name_tips);

        click(info, R.id.tv_action);
        assertEquals("昵称不能为空", tips.getText().toString());
        type(info, R.id.et_nick_name, "abc");
        click(info, R.id.tv_action);
        assertEquals("昵称至少4个字符，一个汉字算两个", tips.getText().toString());
        type(info, R.id.et_nick_name, "小鹿同学");
        click(info, R.id.tv_action);
        waitFor(() -> "该昵称已被使用".equals(snackbar(info)));

        info.onBackPressed();
        idle(100);
        assertFalse(info.isFinishing());
        assertEquals("", AccountManager.getInstance().getUser().name);
    }
}
