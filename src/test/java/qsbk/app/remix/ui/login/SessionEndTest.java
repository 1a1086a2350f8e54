/*
 * Robolectric tests of how the app reacts when the server ends a session. The first test signs in
 * through the phone login screen and ends that token with a direct HTTP call to the server. It
 * then opens a screen whose request meets the dead token, and checks that the account and stored
 * logins are cleared and that the login prompt leads on to the login screen. The second test
 * checks that a signed-out request starts no screen at all. Both share the base case's mServer and
 * the AccountManager singleton.
 */
package qsbk.app.remix.ui.login;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;

import java.net.HttpURLConnection;
import java.net.URL;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;

import qsbk.app.core.model.LoginData;
import qsbk.app.remix.R;
import qsbk.app.remix.ui.DialogToLoginActivity;
import qsbk.app.remix.util.AccountManager;

/**
 * The server ends a session (here the account logs out elsewhere): the next request made with it
 * logs the app out and asks the user to log in again.
 */
public class SessionEndTest extends LoginTestCase {

    private void loginAs1001() {
        MobileLoginActivity login = Robolectric.buildActivity(MobileLoginActivity.class).setup().get();
        type(login, R.id.et_phone, "13800000001");
        type(login, R.id.et_pwd, "123456");
        click(login, R.id.btn_login);
        // Login is asynchronous, so the form is done only once its activity finishes; the account
        // is signed in from then on.
        waitFor(login::isFinishing);
        // The screens started by the login are read here and the result is dropped, before the
        // session test looks for the prompt.
        startedScreens();
    }

    private void logoutElsewhere(String token) throws Exception {
        HttpURLConnection conn = (HttpURLConnection) new URL(mServer.getUrl() + "/v1/user/logout").openConnection();
        conn.setRequestMethod("POST");
        conn.setRequestProperty("qbtoken", token);
        // Reading the response code sends the POST. Asserting 200 makes sure the token is dead
        // before the app uses it again.
        assertEquals(200, conn.getResponseCode());
        conn.disconnect();
    }

    @Test
    public void anEndedSessionAsksToLogInAgain() throws Exception {
        loginAs1001();
        logoutElsewhere(AccountManager.getInstance().getToken());

        // Creating this screen makes a request with the ended token, which starts the logout path.
        Robolectric.buildActivity(RecommendFollowActivity.class).setup();
        waitFor(() -> !AccountManager.getInstance().isLogin());
        assertTrue(LoginData.getLoginDataList().isEmpty());
        Intent prompt = nextStarted(null);
        assertEquals(DialogToLoginActivity.class.getName(), prompt.getComponent().getClassName());
        assertEquals("登录已失效，请重新登录", prompt.getStringExtra("message"));

        // The prompt intent is replayed into a real DialogToLoginActivity, so the dialog it shows
        // can be checked.
        DialogToLoginActivity activity = Robolectric.buildActivity(DialogToLoginActivity.class, prompt).setup().get();
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        // The button is found by its visible label, and clickText reports whether a matching view
        // took the click.
        assertTrue(clickText(dialog.getWindow().getDecorView(), "去登录"));
        assertEquals(LoginActivity.class.getName(), nextStarted(activity).getComponent().getClassName());
        assertTrue(activity.isFinishing());
    }

    @Test
    public void aLoggedOutRequestDoesNotPrompt() {
        Robolectric.buildActivity(RecommendFollowActivity.class).setup();
        // A signed-out request gets a second to run, and then the looper is drained. An empty list
        // of started screens shows that no prompt was raised.
        idle(1000);
        waitFor(() -> true);
        assertTrue(startedScreens().isEmpty());
    }
}
