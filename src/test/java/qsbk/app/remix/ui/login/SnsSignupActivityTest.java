/*
 * Tests the Weibo sign-up flow for an account the app has not seen before. weiboSignIn starts from
 * the login screen and answers the Weibo authorization with a token from the local server. It then
 * follows the result to the sign-up screen and returns that screen built from the intent. The
 * tests drive its nickname field and submit button, or press back, and read the outcome from
 * AccountManager.
 */
package qsbk.app.remix.ui.login;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowActivity;

import qsbk.app.remix.R;
import qsbk.app.remix.util.AccountManager;

public class SnsSignupActivityTest extends LoginTestCase {

    /** A Weibo account new to the app signs in: the sign-up screen opens. */
    private SnsSignupActivity weiboSignIn(LoginActivity login) {
        // An app answering the Weibo SSO action is installed, so tapping the Weibo button starts
        // it for a result.
        installApp("com.sina.weibo", "com.sina.weibo.action.sso.AUTHORIZE");
        // The account exists only on the server's SNS side, so signing in leads to sign-up rather
        // than straight in.
        mServer.sns.addAccount("wb", "5550001", "微博网友阿青", "/files/avatar/1004.png");
        click(login, R.id.btn_sina);
        ShadowActivity.IntentForResult auth = shadowOf(login).getNextStartedActivityForResult();
        // This mimics the authorizing app's reply: the uid, a token the server issued for that
        // uid, and an expiry.
        Intent answer = new Intent()
                .putExtra("uid", "5550001")
                .putExtra("access_token", mServer.sns.authorize("wb", "5550001"))
                .putExtra("expires_in", "157679999");
        shadowOf(login).receiveResult(auth.intent, Activity.RESULT_OK, answer);
        // The app checks the token with the server asynchronously, so the sign-up screen appears
        // only after that answer arrives.
        waitFor(() -> shadowOf(login).peekNextStartedActivityForResult() != null);
        Intent signup = shadowOf(login).getNextStartedActivityForResult().intent;
        assertEquals("wb", signup.getStringExtra("sns"));
        return Robolectric.buildActivity(SnsSignupActivity.class, signup).setup().get();
    }

    /**
     * The name is checked when the keyboard's done action fires, not when the text is set.
     */
    private static void checkName(SnsSignupActivity signup, String name) {
        EditText nick = signup.findViewById(R.id.et_nick_name);
        nick.setText(name);
        nick.onEditorAction(EditorInfo.IME_ACTION_DONE);
    }

    @Test
    public void weiboProfileFillsTheFormAndNamesAreChecked() {
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        SnsSignupActivity signup = weiboSignIn(login);
        waitFor(() -> "微博网友阿青".equals(text(signup, R.id.et_nick_name)));
        assertEquals("完善资料", signup.getTitle().toString());

        // Three ASCII characters count as 3, below the minimum of 4. Two Chinese characters would
        // count as 4.
        checkName(signup, "abc");
        assertEquals("昵称至少4个字符，一个汉字算两个", text(signup, R.id.nick_name_tips));
        // The surrogate pair is an emoji, which is refused whatever the length.
        checkName(signup, "笑\uD83D\uDE00脸");
        assertEquals("昵称不能包含表情符号", text(signup, R.id.nick_name_tips));
        // This name passes the local checks, so the taken-name answer comes from the server and
        // has to be waited for.
        checkName(signup, "小鹿同学");
        waitFor(() -> "该昵称已被使用".equals(text(signup, R.id.nick_name_tips)));

        // a taken name is refused on submit too
        click(signup, R.id.tv_action);
        waitFor(() -> "该昵称已被使用".equals(snackbar(signup)));
        assertFalse(AccountManager.getInstance().isLogin());

        checkName(signup, "微博新人");
        // Waiting gives the server time to answer. An empty tip means the name was accepted.
        idle(500);
        assertEquals("", text(signup, R.id.nick_name_tips));
        click(signup, R.id.tv_action);
        waitFor(signup::isFinishing);
        assertEquals("微博新人", AccountManager.getInstance().getUser().name);
    }

    @Test
    public void backCancelsTheSignUp() {
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        SnsSignupActivity signup = weiboSignIn(login);
        // Backing out cancels with RESULT_CANCELED and leaves the app signed out.
        signup.onBackPressed();
        assertTrue(signup.isFinishing());
        assertEquals(Activity.RESULT_CANCELED, shadowOf(signup).getResultCode());
        assertFalse(AccountManager.getInstance().isLogin());
    }
}
