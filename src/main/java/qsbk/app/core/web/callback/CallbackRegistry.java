/*
 * Stores pending WebCallback objects under short numeric string keys: recordNode files one and
 * returns its key, and removeNode returns it once and drops it.
 */
package qsbk.app.core.web.callback;

import java.util.HashMap;

public class CallbackRegistry {
    private HashMap<String, WebCallback> mRouteMap = new HashMap<String, WebCallback>();
    private int mCallbackId = 0;

    private synchronized int generateId() {
        mCallbackId++;
        // Keys cycle from 0 to 1000, since the step past 1000 resets the counter to 0.
        if (mCallbackId > 1000) {
            mCallbackId = 0;
        }
        return mCallbackId;
    }

    public String recordNode(WebCallback callback) {
        String name = Integer.toString(generateId());
        mRouteMap.put(name, callback);
        return name;
    }

    public WebCallback removeNode(String name) {
        WebCallback callback = mRouteMap.get(name);
        mRouteMap.remove(name);
        return callback;
    }
}
