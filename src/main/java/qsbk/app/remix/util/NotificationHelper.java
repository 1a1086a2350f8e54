package qsbk.app.remix.util;

import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;

import qsbk.app.core.utils.SharedPrefs;
import qsbk.app.remix.AppController;
import qsbk.app.remix.R;
import qsbk.app.remix.ui.message.MessageActivity;

/**
 * Shows and clears the app's notifications.
 */
public class NotificationHelper {
    /** The one notification that stands for new messages. */
    public static final int ID_COMMON = 1;
    /** Progress and result notifications, one per key (the key is the notification's tag). */
    public static final int ID_PROGRESS = 2;
    /** Messages pushed since the message list was last loaded; the message tab reloads while above 0. */
    public static final String PREF_MESSAGE_UNREAD = "message_unread";

    private static NotificationHelper mInstance;

    public static synchronized NotificationHelper instance() {
        if (mInstance == null) {
            mInstance = new NotificationHelper();
        }
        return mInstance;
    }

    private NotificationManager getManager() {
        return (NotificationManager) AppController.getAppContext().getSystemService(Context.NOTIFICATION_SERVICE);
    }

    public void cancelAllNotification() {
        getManager().cancelAll();
    }

    /**
     * A pushed message: counts it as unread and shows (or updates) the message notification,
     * which opens the message list.
     */
    public void showCommonNotification(Context context, String title, String text) {
        int unread = SharedPrefs.instance().getInt(PREF_MESSAGE_UNREAD, 0) + 1;
        SharedPrefs.instance().putInt(PREF_MESSAGE_UNREAD, unread);
        Intent intent = new Intent(context, MessageActivity.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        PendingIntent contentIntent = PendingIntent.getActivity(context, ID_COMMON, intent, PendingIntent.FLAG_UPDATE_CURRENT);
        NotificationCompat.Builder builder = new NotificationCompat.Builder(context)
                .setSmallIcon(R.drawable.ic_launcher)
                .setContentTitle(title)
                .setContentText(text)
                .setNumber(unread)
                .setAutoCancel(true)
                .setWhen(System.currentTimeMillis())
                .setContentIntent(contentIntent);
        getManager().notify(ID_COMMON, builder.build());
    }

    /**
     * Shows or updates the notification of a key: with progress from 0 to 100 an ongoing one with a
     * bar, otherwise (e.g. -1) a plain one that goes when tapped. intent may be null.
     */
    public void showNotification(Context context, String key, String title, String text, int progress, long when, PendingIntent intent) {
        boolean ongoing = progress >= 0 && progress <= 100;
        NotificationCompat.Builder builder = new NotificationCompat.Builder(context)
                .setSmallIcon(R.drawable.ic_launcher)
                .setContentTitle(title)
                .setContentText(text)
                .setWhen(when)
                .setOngoing(ongoing)
                .setOnlyAlertOnce(true)
                .setAutoCancel(!ongoing);
        if (ongoing) {
            builder.setProgress(100, progress, false);
        }
        if (intent != null) {
            builder.setContentIntent(intent);
        }
        getManager().notify(key, ID_PROGRESS, builder.build());
    }

    public void cancelNotification(String key) {
        getManager().cancel(key, ID_PROGRESS);
    }

    /**
     * A pushed notice that opens its own screen; a later one with the same tag and id replaces it.
     */
    public void showPushNotification(Context context, String tag, int id, String title, String text, Intent intent) {
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        PendingIntent contentIntent = PendingIntent.getActivity(context, id, intent, PendingIntent.FLAG_UPDATE_CURRENT);
        NotificationCompat.Builder builder = new NotificationCompat.Builder(context)
                .setSmallIcon(R.drawable.ic_launcher)
                .setContentTitle(title)
                .setContentText(text)
                .setAutoCancel(true)
                .setWhen(System.currentTimeMillis())
                .setContentIntent(contentIntent);
        getManager().notify(tag, id, builder.build());
    }

    /**
     * The message list has been loaded: its notification goes.
     */
    public void cancelCommonNotification() {
        getManager().cancel(ID_COMMON);
    }
}
