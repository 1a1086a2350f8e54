/*
 * Covers phone-and-password login: the login button's enabling, local format checks, server
 * errors, the clear button, and a password reset through RegisterActivity. The login helper builds
 * a fresh screen, types both fields and taps login, returning the screen so a test can wait for it
 * to finish or read its snackbar. Whether RecommendFollowActivity follows depends on the account:
 * 1001 gets none, 1006 does.
 */
package qsbk.app.remix.ui.login;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowActivity;

import qsbk.app.core.model.LoginData;
import qsbk.app.core.utils.SharedPrefs;
import qsbk.app.remix.R;
import qsbk.app.remix.util.AccountManager;

public class MobileLoginActivityTest extends LoginTestCase {

    private MobileLoginActivity open() {
        return Robolectric.buildActivity(MobileLoginActivity.class).setup().get();
    }

    /**
     * Returns right after the tap, while the login request is still pending, so callers must wait
     * for the outcome.
     */
    private MobileLoginActivity login(String phone, String password) {
        MobileLoginActivity activity = open();
        type(activity, R.id.et_phone, phone);
        type(activity, R.id.et_pwd, password);
        click(activity, R.id.btn_login);
        return activity;
    }

    @Test
    public void logsInWithPhoneAndPassword() {
        MobileLoginActivity activity = open();
        // Disabled on an empty form and enabled once both fields have text.
        assertFalse(activity.findViewById(R.id.btn_login).isEnabled());
        type(activity, R.id.et_phone, "13800000001");
        type(activity, R.id.et_pwd, "123456");
        assertTrue(activity.findViewById(R.id.btn_login).isEnabled());
        click(activity, R.id.btn_login);

        waitFor(activity::isFinishing);
        assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
        assertTrue(loggedInAs(1001));
        assertEquals("小鹿同学", AccountManager.getInstance().getUser().name);
        assertEquals(1, LoginData.getLoginDataList().size());
        // an account that already follows people skips the recommendations
        assertNull(nextStarted(activity));
    }

    @Test
    public void aNewAccountGetsRecommendations() {
        MobileLoginActivity activity = login("13800000006", "abc123");
        waitFor(activity::isFinishing);
        assertTrue(loggedInAs(1006));
        assertEquals(RecommendFollowActivity.class.getName(), nextStarted(activity).getComponent().getClassName());
        assertTrue(SharedPrefs.instance().getBoolean("1006recommend_follow", false));
    }

    @Test
    public void wrongPhoneNumbersAndPasswordsGetTheirMessages() {
        // Format checks run before any request, so their snackbar is already there after the short
        // idle in snackbar(): a space, 10 digits instead of 11, and a 5-character password each
        // get a message. Server rejections arrive later and need waitFor.
        assertEquals("手机号不能包含空格", snackbar(login("138 0000001", "123456")));
        assertEquals("手机号应为11位", snackbar(login("1380000000", "123456")));
        assertEquals("密码应为6到20位", snackbar(login("13800000001", "12345")));

        MobileLoginActivity wrong = login("13800000001", "654321");
        waitFor(() -> "登录失败: 手机号或密码错误".equals(snackbar(wrong)));
        MobileLoginActivity unknown = login("13900000000", "123456");
        waitFor(() -> "登录失败: 该手机号尚未注册".equals(snackbar(unknown)));
        assertFalse(wrong.isFinishing());
        assertFalse(AccountManager.getInstance().isLogin());
    }

    @Test
    public void clearButtonsEmptyTheFields() {
        MobileLoginActivity activity = open();
        // Any typed text shows iv_clear; tapping it empties the phone field, hides the button
        // again and, with the field empty, disables login.
        type(activity, R.id.et_phone, "138");
        assertEquals(View.VISIBLE, activity.findViewById(R.id.iv_clear).getVisibility());
        click(activity, R.id.iv_clear);
        assertEquals("", activity.getPhone());
        assertEquals(View.GONE, activity.findViewById(R.id.iv_clear).getVisibility());
        assertFalse(activity.findViewById(R.id.btn_login).isEnabled());
    }

    @Test
    public void forgottenPasswordIsResetWithAnSmsCode() {
        // The typed number is passed on with from=forgetPwd; RegisterActivity opened that way
        // retitles itself, hides the protocol row and prefills the number, and the code typed
        // later is read from mServer once the sent message shows.
        MobileLoginActivity login = open();
        type(login, R.id.et_phone, "13800000001");
        click(login, R.id.btn_forget_pwd);
        ShadowActivity.IntentForResult forget = shadowOf(login).getNextStartedActivityForResult();
        assertEquals("forgetPwd", forget.intent.getStringExtra("from"));

        RegisterActivity reset = Robolectric.buildActivity(RegisterActivity.class, forget.intent).setup().get();
        assertEquals("找回密码", reset.getTitle().toString());
        assertEquals(View.GONE, reset.findViewById(R.id.ll_protocol).getVisibility());
        assertEquals("13800000001", reset.getPhone());
        click(reset, R.id.btn_get_code);
        waitFor(() -> mServer.getVerifyCode("13800000001") != null && "验证码已发送".equals(snackbar(reset)));
        type(reset, R.id.et_pwd, "654321");
        type(reset, R.id.et_code, mServer.getVerifyCode("13800000001"));
        click(reset, R.id.btn_register);
        waitFor(reset::isFinishing);
        assertTrue(loggedInAs(1001));
        // a reset skips the profile completion
        assertFalse(startedScreens().contains(InfoCompleteActivity.class.getName()));

        // Delivering the reset's RESULT_OK back also finishes the login screen with RESULT_OK.
        shadowOf(login).receiveResult(forget.intent, Activity.RESULT_OK, new Intent());
        assertTrue(login.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(login).getResultCode());

        // Signing out allows both passwords to be tried: the old one is now rejected and the new
        // one signs 1001 in, so the reset changed the stored password.
        AccountManager.getInstance().clearAccount();
        MobileLoginActivity old = login("13800000001", "123456");
        waitFor(() -> "登录失败: 手机号或密码错误".equals(snackbar(old)));
        MobileLoginActivity fresh = login("13800000001", "654321");
        waitFor(fresh::isFinishing);
        assertTrue(loggedInAs(1001));
    }
}
