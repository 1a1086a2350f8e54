/*
 * Base for plugins that answer calls from page script. The string form of exec turns the argument
 * text into a JSON object and hands it to the subclass's exec, along with the callback for the
 * reply. The host given through setContext stays in mContext for later use.
 */
package qsbk.app.core.web.plugin;

import android.content.Intent;
import android.text.TextUtils;

import org.json.JSONException;
import org.json.JSONObject;

import qsbk.app.core.web.ui.PluginHost;

public abstract class JsPlugin {

    protected PluginHost mContext;

    // Parses the raw argument string; unparseable or empty input is passed on as null.
    public void exec(String action, String argJSON, JsCallback callback) throws JSONException {
        JSONObject args = null;
        if (!TextUtils.isEmpty(argJSON)) {
            try {
                args = new JSONObject(argJSON);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        exec(action, args, callback);
    }

    public abstract void exec(String action, JSONObject args, JsCallback callback) throws JSONException;

    public PluginHost getContext() {
        return mContext;
    }

    public void setContext(PluginHost context) {
        this.mContext = context;
    }

    /**
     * By default the activity result is ignored, and subclasses may override this.
     */
    public void onActivityResult(int requestCode, int resultCode, Intent data) {}

    public abstract void onDestroy();
}
