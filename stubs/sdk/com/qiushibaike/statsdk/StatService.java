// Stand-in for com.qiushibaike.statsdk.StatService of the maker's stat SDK, a closed binary that no
// registry serves. It keeps the SDK's set-up and queues events in memory (see EventQueue).
package com.qiushibaike.statsdk;

import android.content.Context;

public class StatService {

    public static void init(String appId, Context context) {
        EventQueue.init(appId);
    }

    public static void setDebug(boolean debug) {
        EventQueue.setDebug(debug);
    }

    public static void setAppInfo(String version, String channel, String deviceId) {
        EventQueue.setAppInfo(version, channel, deviceId);
    }

    public static void onEvent(Context context, String eventId, String label) {
        EventQueue.add(eventId, label);
    }
}
