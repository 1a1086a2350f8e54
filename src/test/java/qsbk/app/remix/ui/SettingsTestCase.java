package qsbk.app.remix.ui;

import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.view.View;

import org.json.JSONObject;
import org.junit.Before;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;


import qsbk.app.core.model.User;
import qsbk.app.core.utils.CryptoUtils;
import qsbk.app.remix.AppController;
import qsbk.app.remix.AppTestCase;
import qsbk.app.remix.util.AccountManager;

/**
 * Settings, feedback and web pages against the API stand-in: signs in the way a login stores the
 * account, taps views by id or text, and reads what was started.
 */
public abstract class SettingsTestCase extends AppTestCase {
    /** 小鹿同学, a plain user. */
    protected static final String PHONE_1001 = "13800000001";
    /** 夜跑的猫, on the staff of the stand-in (may send the debug commands). */
    protected static final String PHONE_1006 = "13800000006";

    @Before
    public void clearStartedScreens() throws Exception {
        startedScreens();
    }

    protected User signIn(String phone) throws Exception {
        String password = PHONE_1006.equals(phone) ? "abc123" : "123456";
        JSONObject session = call("POST", "/v1/user/mobile/signin",
                "phone_number=" + phone + "&password=" + CryptoUtils.encryptMD5(password), null);
        User user = AppController.fromJson(session.getJSONObject("user").toString(), User.class);
        AccountManager.getInstance().clearAccount();
        AccountManager.getInstance().setUser(user);
        AccountManager.getInstance().setToken(session.getString("token"));
        return user;
    }

    /** Calls the API stand-in as the app would, with the stored token when signed in. */
    protected JSONObject call(String method, String path, String form, String token) throws Exception {
        if (token == null && AccountManager.getInstance().isLogin()) {
            token = AccountManager.getInstance().getToken();
        }
        return new JSONObject(request(method, path, "POST".equals(method) && form == null ? "" : form, token));
    }

    /** The shown dialog holding this text, or null. */
    protected static Dialog dialogWith(String text) {
        idle(100);
        Dialog dialog = ShadowDialog.getLatestDialog();
        return dialog != null && dialog.isShowing() && findByText(dialog.getWindow().getDecorView(), text) != null ? dialog : null;
    }

    /** Taps the view with this text in the dialog shown last. */
    protected static void clickInLatestDialog(String text) {
        idle(100);
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertNotNull("no dialog", dialog);
        View button = findByText(dialog.getWindow().getDecorView(), text);
        assertNotNull("no \"" + text + "\" in the dialog", button);
        button.performClick();
        idle(100);
    }

    /** The next screen started by any activity or the application, or null. */
    protected static Intent nextStarted() {
        return shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
    }

    protected static void startedScreens() {
        while (nextStarted() != null) {
            // drop what earlier steps started
        }
    }

    protected static String className(Intent intent) {
        return intent.getComponent() != null ? intent.getComponent().getClassName() : null;
    }
}
