package qsbk.app.core.web.callback;

/**
 * The page's answer to a request native code sent it (see QsbkWebView.reqWeb): code 0 is success,
 * data is the JSON text of the answer's data.
 */
public interface WebCallback {
    void onResult(int code, String msg, String data);
}
