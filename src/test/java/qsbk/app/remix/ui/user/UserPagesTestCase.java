package qsbk.app.remix.ui.user;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.fail;

import android.app.Dialog;
import android.view.View;
import android.view.WindowManagerGlobal;

import org.json.JSONObject;
import org.robolectric.shadows.ShadowDialog;

import java.net.URLEncoder;

import qsbk.app.core.model.User;
import qsbk.app.core.utils.CryptoUtils;
import qsbk.app.remix.AppController;
import qsbk.app.remix.AppTestCase;
import qsbk.app.remix.util.AccountManager;

/**
 * Signs in through the API stand-in the way the app stores an account, and finds views in dialogs
 * and popups by their text.
 */
public abstract class UserPagesTestCase extends AppTestCase {
    protected static final long ME = 1001;

    /** Signs in user 1001 (phone 13800000001) and stores the account as a login does. */
    protected User login() throws Exception {
        return login("13800000001", "123456");
    }

    protected User login(String phone, String password) throws Exception {
        JSONObject session = call("POST", "/v1/user/mobile/signin",
                "phone_number=" + phone + "&password=" + CryptoUtils.encryptMD5(password), null);
        User user = AppController.fromJson(session.getJSONObject("user").toString(), User.class);
        AccountManager.getInstance().clearAccount();
        AccountManager.getInstance().setUser(user);
        AccountManager.getInstance().setToken(session.getString("token"));
        return user;
    }

    /** A user as other screens pass one to the user page: its ids only. */
    protected static User user(long id) {
        User user = new User();
        user.id = id;
        user.platform_id = id;
        user.origin = id == 1003 ? 1 : 2;
        user.origin_id = id;
        return user;
    }

    /** Calls the API stand-in directly, as the signed-in user when there is one. */
    protected JSONObject call(String method, String path, String form, String token) throws Exception {
        if (token == null && AccountManager.getInstance().isLogin()) {
            token = AccountManager.getInstance().getToken();
        }
        return new JSONObject(request(method, path, "POST".equals(method) && form == null ? "" : form, token));
    }

    protected static String enc(String value) throws Exception {
        return URLEncoder.encode(value, "UTF-8");
    }

    /** The profile as the signed-in user sees it. */
    protected JSONObject profile(long uid) throws Exception {
        return call("GET", "/v1/user/query", "query_source=" + user(uid).origin + "&query_source_id=" + uid, null);
    }

    /** Taps the button with this text in the dialog shown last. */
    protected static void clickInLatestDialog(String text) {
        idle(100);
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertNotNull("no dialog", dialog);
        View button = findByText(dialog.getWindow().getDecorView(), text);
        assertNotNull("no \"" + text + "\" in the dialog", button);
        button.performClick();
        idle(100);
    }

    /** The view with this id in any window on screen, popups included, last window first. */
    protected static View findInWindows(int id) {
        java.util.List<View> roots = WindowManagerGlobal.getInstance().getWindowViews();
        for (int i = roots.size() - 1; i >= 0; i--) {
            View view = roots.get(i).findViewById(id);
            if (view != null && view.isShown()) {
                return view;
            }
        }
        fail("no view " + id + " on screen");
        return null;
    }
}
