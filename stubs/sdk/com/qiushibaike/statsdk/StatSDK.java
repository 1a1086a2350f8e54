// Stand-in for com.qiushibaike.statsdk.StatSDK of the maker's stat SDK, a closed binary that no
// registry serves. Events are queued in memory; forceReport writes the queue to the log and empties it.
package com.qiushibaike.statsdk;

import android.content.Context;

public class StatSDK {

    public static void onEvent(Context context, String eventId, String... labels) {
        EventQueue.add(eventId, labels);
    }

    public static void forceReport(Context context) {
        EventQueue.report();
    }
}
