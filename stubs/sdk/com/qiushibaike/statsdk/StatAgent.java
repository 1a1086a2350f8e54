// Stand-in for com.qiushibaike.statsdk.StatAgent of the maker's stat SDK, a closed binary that no
// registry serves. Events are queued in memory (see EventQueue).
package com.qiushibaike.statsdk;

import android.content.Context;

public class StatAgent {

    public static void onEvent(Context context, String eventId, String... labels) {
        EventQueue.add(eventId, labels);
    }
}
