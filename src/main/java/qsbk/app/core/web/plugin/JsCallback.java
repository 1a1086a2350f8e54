package qsbk.app.core.web.plugin;

import android.os.Handler;
import android.os.Looper;
import android.webkit.WebView;

import org.json.JSONException;
import org.json.JSONObject;

import java.lang.ref.WeakReference;

import qsbk.app.core.utils.Logger;

/**
 * Answers one call of the page to a native plugin: the page's {@code __native_callback} gets
 * {callId, code, msg, data}. Code 0 is success. Answers from other threads go to the main thread,
 * where the WebView lives.
 */
public class JsCallback {
    private static final String TAG = JsCallback.class.getSimpleName();
    private static final String CALLBACK_JS = "javascript:window.__native_callback&&window.__native_callback(%s)";

    private final WeakReference<WebView> mWebView;
    private final String mCallId;

    public JsCallback(WebView webView, String callId) {
        mWebView = new WeakReference<WebView>(webView);
        mCallId = callId;
    }

    public String getCallId() {
        return mCallId;
    }

    /**
     * @param data a String, a JSONObject or JSONArray, a number or boolean, or null
     */
    public void sendResult(int code, String msg, Object data) {
        JSONObject result = new JSONObject();
        try {
            result.put("callId", mCallId);
            result.put("code", code);
            result.put("msg", msg == null ? "" : msg);
            result.put("data", data == null ? JSONObject.NULL : data);
        } catch (JSONException e) {
            Logger.e(TAG, "result of " + mCallId + " can't be sent", e);
            return;
        }
        final String js = String.format(CALLBACK_JS, result.toString());
        if (Looper.myLooper() == Looper.getMainLooper()) {
            load(js);
        } else {
            new Handler(Looper.getMainLooper()).post(new Runnable() {
                @Override
                public void run() {
                    load(js);
                }
            });
        }
    }

    private void load(String js) {
        WebView webView = mWebView.get();
        if (webView != null) {
            webView.loadUrl(js);
        } else {
            Logger.d(TAG, "page gone, result of " + mCallId + " dropped");
        }
    }
}
