package qsbk.app.remix.util;

import android.app.NotificationManager;
import android.content.Context;

import qsbk.app.remix.AppController;

/**
 * Shows and clears the app's notifications.
 */
public class NotificationHelper {
    private static NotificationHelper mInstance;

    public static synchronized NotificationHelper instance() {
        if (mInstance == null) {
            mInstance = new NotificationHelper();
        }
        return mInstance;
    }

    public void cancelAllNotification() {
        NotificationManager manager = (NotificationManager) AppController.getAppContext().getSystemService(Context.NOTIFICATION_SERVICE);
        manager.cancelAll();
    }
}
