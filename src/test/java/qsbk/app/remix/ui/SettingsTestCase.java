package qsbk.app.remix.ui;

import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.json.JSONObject;
import org.junit.Before;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

import qsbk.app.core.model.User;
import qsbk.app.core.utils.CryptoUtils;
import qsbk.app.remix.AppController;
import qsbk.app.remix.AppTestCase;
import qsbk.app.remix.util.AccountManager;
import qsbk.app.remix.util.AppUtils;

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
        // The double-tap guard keeps the last tap time across tests while the clock starts over.
        java.lang.reflect.Field lastClick = AppUtils.class.getDeclaredField("mLastClickTime");
        lastClick.setAccessible(true);
        lastClick.setLong(null, -1000L);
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
        String url = mServer.getUrl() + path;
        if ("GET".equals(method) && form != null) {
            url += "?" + form;
        }
        HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
        conn.setRequestMethod(method);
        if (token == null && AccountManager.getInstance().isLogin()) {
            token = AccountManager.getInstance().getToken();
        }
        if (token != null) {
            conn.setRequestProperty("qbtoken", token);
        }
        if ("POST".equals(method)) {
            conn.setDoOutput(true);
            conn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
            try (OutputStream out = conn.getOutputStream()) {
                out.write((form == null ? "" : form).getBytes("UTF-8"));
            }
        }
        return new JSONObject(read(conn));
    }

    protected static String read(HttpURLConnection conn) throws Exception {
        InputStream in = conn.getResponseCode() >= 400 ? conn.getErrorStream() : conn.getInputStream();
        ByteArrayOutputStream body = new ByteArrayOutputStream();
        byte[] buffer = new byte[4096];
        int n;
        while ((n = in.read(buffer)) != -1) {
            body.write(buffer, 0, n);
        }
        return body.toString("UTF-8");
    }

    protected static void click(Activity activity, int id) {
        activity.findViewById(id).performClick();
    }

    protected static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    protected static void type(Activity activity, int id, String text) {
        ((TextView) activity.findViewById(id)).setText(text);
    }

    protected static View findByText(View root, String text) {
        if (root instanceof TextView && text.equals(((TextView) root).getText().toString())) {
            return root;
        }
        if (root instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) root;
            for (int i = 0; i < group.getChildCount(); i++) {
                View found = findByText(group.getChildAt(i), text);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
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
