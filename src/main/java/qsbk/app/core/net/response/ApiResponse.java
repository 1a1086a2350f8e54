/*
 * Holds a response's raw text together with its root JSON object. It reads single fields from that
 * object, either as plain values with defaults or as Gson-typed objects. For a typed read, the
 * field is first written back out as JSON text and then parsed with the given TypeToken. A parse
 * error is logged and gives null.
 */
package qsbk.app.core.net.response;

import com.google.gson.Gson;
import com.google.gson.JsonParseException;
import com.google.gson.reflect.TypeToken;

import org.json.JSONException;
import org.json.JSONObject;

import qsbk.app.core.utils.Logger;

public class ApiResponse {

    private static final String TAG = "ApiResponse";
    private static final Gson sGson = new Gson();

    public String response;
    public JSONObject parent;

    /**
     * Throws JSONException when the text is not a JSON object, so any instance always has a
     * non-null parent.
     */
    public ApiResponse(String response) throws JSONException {
        this.response = response;
        this.parent = new JSONObject(response);
    }

    /**
     * Copies the references, so the new instance and the other one share the same JSONObject.
     */
    protected ApiResponse(ApiResponse other) {
        this.response = other.response;
        this.parent = other.parent;
    }

    public <T> T getResponse(String key, TypeToken<T> token) {
        // A missing key and an explicit JSON null are both treated as absent.
        if (parent.isNull(key)) {
            return null;
        }
        return parse(key, toJson(parent.opt(key)), token);
    }

    public <T> T getListResponse(String key, TypeToken<T> token) {
        // An absent field becomes "[]", so a list type parses to an empty list instead of null.
        String json = parent.isNull(key) ? "[]" : toJson(parent.opt(key));
        return parse(key, json, token);
    }

    public String getSimpleDataStr(String key) {
        // A missing or null key gives "" rather than null.
        return parent.isNull(key) ? "" : parent.optString(key);
    }

    /**
     * Uses org.json's opt defaults: a missing or unconvertible value gives 0, or false for the
     * boolean getter.
     */
    public int getSimpleDataInt(String key) {
        return parent.optInt(key);
    }

    public long getSimpleDataLong(String key) {
        return parent.optLong(key);
    }

    public boolean getSimpleDataBoolean(String key) {
        return parent.optBoolean(key);
    }

    private static String toJson(Object value) {
        // Strings are quoted so that Gson sees a JSON string literal. For example, abc becomes
        // "abc". Objects, arrays and numbers already print as JSON.
        return value instanceof String ? JSONObject.quote((String) value) : value.toString();
    }

    private <T> T parse(String key, String json, TypeToken<T> token) {
        try {
            return sGson.fromJson(json, token.getType());
        } catch (JsonParseException e) {
            Logger.e(TAG, "can not parse \"" + key + "\": " + e.getMessage());
            return null;
        }
    }
}
