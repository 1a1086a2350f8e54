/*
 * Answers the page's "user" calls with a JSON {login, user} built from CoreManager's
 * UserInfoProvider. A "login" call with nobody signed in parks its callback, makes this plugin the
 * host's focus plugin and opens sign-in with request code 801. The host then hands the activity
 * result to onActivityResult, which answers the parked callback once.
 */
package qsbk.app.core.web.plugin;

import android.content.Intent;

import org.json.JSONException;
import org.json.JSONObject;

import qsbk.app.core.model.User;
import qsbk.app.core.provider.UserInfoProvider;
import qsbk.app.core.utils.CoreManager;

/**
 * The signed-in user for the page: "info" answers {login, user}; "login" asks the user to sign in
 * when nobody is, then answers the same, or code 1 when the user backs out.
 */
public class UserPlugin extends JsPlugin {
    public static final String MODEL = "user";
    public static final int REQUEST_LOGIN = 801;

    /**
     * The callback of the login call waiting on the sign-in screen. A later login call replaces
     * it, and onDestroy drops it so a late result answers nothing.
     */
    private JsCallback mLoginCallback;

    @Override
    public void exec(String action, JSONObject args, JsCallback callback) throws JSONException {
        UserInfoProvider provider = CoreManager.getInstance().getUserInfoProvider();
        if ("info".equals(action)) {
            callback.sendResult(0, "", userInfo(provider));
        } else if ("login".equals(action)) {
            if (provider.isLogin()) {
                callback.sendResult(0, "", userInfo(provider));
            } else {
                mLoginCallback = callback;
                // Must come before toLogin so the sign-in result is routed to this plugin.
                getContext().setFocusPlugin(this);
                provider.toLogin(getContext().getCurActivity(), REQUEST_LOGIN);
            }
        } else {
            callback.sendResult(1, "action:" + action + " is not exist...", "");
        }
    }

    private static JSONObject userInfo(UserInfoProvider provider) throws JSONException {
        JSONObject info = new JSONObject();
        boolean login = provider.isLogin();
        info.put("login", login);
        // "user" is left out when nobody is signed in or the provider returns no user, so the page
        // may get {login} alone.
        User user = login ? provider.getUser() : null;
        if (user != null) {
            JSONObject u = new JSONObject();
            u.put("id", user.getOriginId());
            u.put("source", user.getOrigin());
            u.put("name", user.name);
            u.put("headurl", user.headurl);
            info.put("user", u);
        }
        return info;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode != REQUEST_LOGIN || mLoginCallback == null) {
            return;
        }
        JsCallback callback = mLoginCallback;
        // Cleared before answering so a repeated result cannot answer the same call twice.
        mLoginCallback = null;
        UserInfoProvider provider = CoreManager.getInstance().getUserInfoProvider();
        // Success is judged by the provider's sign-in state, not by resultCode, so a user who
        // backs out gets code 1 "not login".
        if (provider.isLogin()) {
            try {
                callback.sendResult(0, "", userInfo(provider));
            } catch (JSONException e) {
                callback.sendResult(1, e.getMessage(), "");
            }
        } else {
            callback.sendResult(1, "not login", "");
        }
    }

    @Override
    public void onDestroy() {
        mLoginCallback = null;
    }
}
