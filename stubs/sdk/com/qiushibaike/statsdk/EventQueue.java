// Stand-in for the internal event store of the maker's stat SDK (com.qiushibaike.statsdk), a closed
// binary that no registry serves. Events are kept in memory and written to the log; nothing is sent.
package com.qiushibaike.statsdk;

import android.util.Log;

import java.util.ArrayList;
import java.util.List;

final class EventQueue {
    private static final String TAG = "StatSDK";
    private static final int MAX_PENDING = 500;

    private static final List<String> sPending = new ArrayList<>();
    private static String sAppId;
    private static String sVersion;
    private static String sChannel;
    private static String sDeviceId;
    private static boolean sDebug;

    private EventQueue() {
    }

    static synchronized void init(String appId) {
        sAppId = appId;
    }

    static synchronized void setDebug(boolean debug) {
        sDebug = debug;
    }

    static synchronized void setAppInfo(String version, String channel, String deviceId) {
        sVersion = version;
        sChannel = channel;
        sDeviceId = deviceId;
    }

    static synchronized void add(String eventId, String... labels) {
        StringBuilder line = new StringBuilder(eventId == null ? "" : eventId);
        if (labels != null) {
            for (String label : labels) {
                line.append('|').append(label == null ? "" : label);
            }
        }
        if (sPending.size() >= MAX_PENDING) {
            sPending.remove(0);
        }
        sPending.add(line.toString());
        if (sDebug) {
            Log.d(TAG, "event " + line);
        }
    }

    static synchronized int report() {
        int count = sPending.size();
        if (count > 0) {
            Log.i(TAG, "report " + count + " events, app " + sAppId + " " + sVersion + " " + sChannel + " " + sDeviceId);
            for (String line : sPending) {
                Log.i(TAG, line);
            }
            sPending.clear();
        }
        return count;
    }
}
