/*
 * Base request callback whose hooks all have defaults, so subclasses override only what they need.
 * A successful ApiResponse is forwarded by default to onSuccess(JSONObject) as its parsed root
 * object. A failure is only logged.
 */
package qsbk.app.core.net;

import org.json.JSONObject;

import java.util.Map;

import qsbk.app.core.net.response.ApiResponse;
import qsbk.app.core.utils.Logger;

public abstract class RequestCallback {

    public void onPreExecute() {
    }

    public Map<String, String> getParams() {
        return null;
    }

    public Map<String, String> getHeaders() {
        return null;
    }

    /**
     * Goes through the overridable JSON handler, which does nothing unless a subclass overrides
     * it.
     */
    public void onSuccess(ApiResponse response) {
        onSuccess(response.parent);
    }

    public void onSuccess(JSONObject response) {
    }

    public void onFailed(int code, String message) {
        Logger.e("RequestCallback", "request failed: " + code + " " + message);
    }

    public void onFinished() {
    }
}
