package qsbk.app.core.web.ui;

import android.annotation.SuppressLint;
import android.content.Context;
import android.util.AttributeSet;
import android.view.ViewGroup;
import android.webkit.WebSettings;
import android.webkit.WebView;

import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONTokener;

import java.util.Map;

import qsbk.app.core.utils.DeviceInfo;
import qsbk.app.core.utils.Logger;
import qsbk.app.core.web.api.ExposeApi;
import qsbk.app.core.web.callback.CallbackRegistry;
import qsbk.app.core.web.callback.WebCallback;
import qsbk.app.core.web.plugin.JsPlugin;
import qsbk.app.core.web.plugin.PluginManager;

/**
 * The app's WebView: JavaScript on, the native plugins the page may call (see ExposeApi), and
 * requests from native code to the page.
 */
public class QsbkWebView extends WebView {
    private static final String TAG = QsbkWebView.class.getSimpleName();
    private static final String REQUEST_JS = "javascript:window.__web_request&&window.__web_request(%s)";

    private final CallbackRegistry mCallbackRegistry = new CallbackRegistry();
    private PluginManager mPluginManager;
    private ExposeApi mExposeApi;

    public QsbkWebView(Context context) {
        super(context);
    }

    public QsbkWebView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public QsbkWebView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    @SuppressLint("SetJavaScriptEnabled")
    public void init(PluginHost host, Map<String, Class<? extends JsPlugin>> plugins) {
        WebSettings settings = getSettings();
        settings.setJavaScriptEnabled(true);
        settings.setDomStorageEnabled(true);
        settings.setUserAgentString(settings.getUserAgentString() + " Remix/" + DeviceInfo.getAppVersion());
        mPluginManager = new PluginManager(host, this, plugins);
        mExposeApi = new ExposeApi(mPluginManager, mCallbackRegistry);
    }

    public ExposeApi getExposeApi() {
        return mExposeApi;
    }

    /**
     * Asks the page: its {@code __web_request} gets {reqId, api, method, data}, and its answer
     * (see ExposeApi) goes to the callback. json is sent as JSON when it parses, else as text.
     */
    public void reqWeb(String api, String method, String json, WebCallback callback) {
        JSONObject request = new JSONObject();
        try {
            request.put("reqId", callback != null ? mCallbackRegistry.recordNode(callback) : "");
            request.put("api", api);
            request.put("method", method);
            request.put("data", parse(json));
        } catch (JSONException e) {
            Logger.e(TAG, "request " + api + " can't be sent", e);
            return;
        }
        loadUrl(String.format(REQUEST_JS, request.toString()));
    }

    private static Object parse(String json) {
        if (json == null) {
            return JSONObject.NULL;
        }
        try {
            JSONTokener tokener = new JSONTokener(json);
            Object value = tokener.nextValue();
            // Text after the first value means it was no JSON at all.
            return tokener.nextClean() == 0 ? value : json;
        } catch (JSONException e) {
            return json;
        }
    }

    /**
     * Ends the plugins and frees the page; the view is of no use after.
     */
    public void onDestroy() {
        if (mPluginManager != null) {
            mPluginManager.onDestroy();
        }
        stopLoading();
        if (getParent() instanceof ViewGroup) {
            ((ViewGroup) getParent()).removeView(this);
        }
        destroy();
    }
}
