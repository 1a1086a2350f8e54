package qsbk.app.live.ui.helper;

import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import qsbk.app.core.utils.CoreManager;

/**
 * Helpers around the user's own live broadcast.
 */
public class LiveHelper {
    /**
     * Broadcast (local) that asks a running broadcast screen to end.
     */
    public static final String ACTION_STOP_LIVE = "qsbk.app.live.STOP_LIVE";

    private LiveHelper() {
    }

    /**
     * Ends the user's broadcast: the app no longer counts as living, and the broadcast screen is
     * told to stop.
     */
    public static void setStopLive() {
        CoreManager core = CoreManager.getInstance();
        core.setLiving(false);
        LocalBroadcastManager.getInstance(core.getAppContext()).sendBroadcast(new Intent(ACTION_STOP_LIVE));
    }
}
