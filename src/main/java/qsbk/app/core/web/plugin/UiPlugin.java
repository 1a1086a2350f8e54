/*
 * Runs one page action on the current activity and answers the page once. The answer is code 0
 * after a handled action, or code 1 for empty toast text or an unknown action.
 */
package qsbk.app.core.web.plugin;

import android.app.Activity;

import org.json.JSONException;
import org.json.JSONObject;

import qsbk.app.core.utils.ToastUtils;

/**
 * The page's hold on its screen: "toast" {text}, "title" {title} and "close".
 */
public class UiPlugin extends JsPlugin {
    public static final String MODEL = "ui";

    @Override
    public void exec(String action, JSONObject args, JsCallback callback) throws JSONException {
        Activity activity = getContext().getCurActivity();
        if ("toast".equals(action)) {
            // optString gives "" for a missing key, so both missing args and missing text end in
            // the code 1 answer below.
            String text = args != null ? args.optString("text") : "";
            if (text.length() == 0) {
                callback.sendResult(1, "text is empty", "");
                return;
            }
            ToastUtils.Short(text);
        } else if ("title".equals(action)) {
            if (args == null) {
                // Thrown to the caller rather than answered here. Args present without "title"
                // throw the same way from getString.
                throw new JSONException("title is missing");
            }
            activity.setTitle(args.getString("title"));
        } else if ("close".equals(action)) {
            activity.finish();
        } else {
            callback.sendResult(1, "action:" + action + " is not exist...", "");
            return;
        }
        callback.sendResult(0, "", "");
    }

    @Override
    public void onDestroy() {
        // holds nothing between calls
    }
}
