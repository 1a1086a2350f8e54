package qsbk.app.core.web.api;

import org.json.JSONException;
import org.json.JSONObject;

import qsbk.app.core.utils.Logger;
import qsbk.app.core.web.callback.CallbackRegistry;
import qsbk.app.core.web.callback.WebCallback;
import qsbk.app.core.web.plugin.PluginManager;

/**
 * What the page may call on the native side. The page sends JSON through
 * {@code prompt("__native_call=>" + callInfo)}:
 * <ul>
 * <li>{@code {"model", "action", "callId", "args"}} runs a plugin action; the plugin answers
 * through {@code __native_callback} with the callId;</li>
 * <li>{@code {"reqId", "code", "msg", "data"}} answers a request native code sent the page
 * (QsbkWebView.reqWeb).</li>
 * </ul>
 */
public class ExposeApi {
    private static final String TAG = ExposeApi.class.getSimpleName();

    private final PluginManager mPluginManager;
    private final CallbackRegistry mCallbackRegistry;

    public ExposeApi(PluginManager pluginManager, CallbackRegistry callbackRegistry) {
        mPluginManager = pluginManager;
        mCallbackRegistry = callbackRegistry;
    }

    public void callByCallInfo(String callInfo) {
        JSONObject info;
        try {
            info = new JSONObject(callInfo);
        } catch (JSONException e) {
            // Without a callId nothing can be answered.
            Logger.e(TAG, "bad call info: " + callInfo);
            return;
        }
        if (info.has("reqId")) {
            WebCallback callback = mCallbackRegistry.removeNode(info.optString("reqId"));
            if (callback == null) {
                Logger.d(TAG, "no request waits for " + info.optString("reqId"));
                return;
            }
            Object data = info.opt("data");
            callback.onResult(info.optInt("code"), info.optString("msg"),
                    data == null || data == JSONObject.NULL ? null : data.toString());
            return;
        }
        Object args = info.opt("args");
        mPluginManager.exec(info.optString("model"), info.optString("action"), info.optString("callId"),
                args == null || args == JSONObject.NULL ? null : args.toString());
    }
}
