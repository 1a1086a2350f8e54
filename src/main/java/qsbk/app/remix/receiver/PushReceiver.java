package qsbk.app.remix.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;

import com.ixintui.pushsdk.PushSdkApi;
import com.xiaomi.mipush.sdk.MiPushClient;

import org.json.JSONException;
import org.json.JSONObject;

import qsbk.app.core.model.User;
import qsbk.app.core.utils.Logger;
import qsbk.app.core.utils.SharedPrefs;
import qsbk.app.remix.ui.user.UserPageActivity;
import qsbk.app.remix.util.NotificationHelper;

/**
 * What the push SDKs deliver: the registration's push id, which is bound to the user, and pushed
 * messages, shown as notifications. A message is JSON: {"type", "title", "content"}; type "user"
 * (someone to look at, "uid" and "name") opens that user's page, anything else is a new message
 * and opens the message list. Types "follow_video" ("id") and "follow_live" ("score") tell of a
 * followed user's new video or live and mark the follow tab instead.
 */
public class PushReceiver extends BroadcastReceiver {

    private static final String TAG = PushReceiver.class.getSimpleName();
    public static final String TYPE_USER = "user";
    public static final String TYPE_FOLLOW_VIDEO = "follow_video";
    public static final String TYPE_FOLLOW_LIVE = "follow_live";

    @Override
    public void onReceive(Context context, Intent intent) {
        String action = intent.getAction();
        if (MiPushClient.ACTION_RECEIVE_MESSAGE.equals(action)) {
            String command = intent.getStringExtra(MiPushClient.EXTRA_COMMAND);
            if (MiPushClient.COMMAND_REGISTER.equals(command)) {
                PushBindHelper.onPushRegistered(PushBindHelper.CHANNEL_MIPUSH, intent.getStringExtra(MiPushClient.EXTRA_REG_ID));
            } else if (MiPushClient.COMMAND_MESSAGE.equals(command)) {
                onMessage(context, intent.getStringExtra(MiPushClient.EXTRA_CONTENT));
            }
        } else if (PushSdkApi.ACTION_BROADCAST.equals(action)) {
            String cmd = intent.getStringExtra(PushSdkApi.EXTRA_CMD);
            if (PushSdkApi.CMD_REGISTER.equals(cmd)) {
                PushBindHelper.onPushRegistered(PushBindHelper.CHANNEL_IXINTUI, intent.getStringExtra(PushSdkApi.EXTRA_TOKEN));
            } else if (PushSdkApi.CMD_MESSAGE.equals(cmd)) {
                onMessage(context, intent.getStringExtra(PushSdkApi.EXTRA_MSG));
            }
        }
    }

    private void onMessage(Context context, String content) {
        if (TextUtils.isEmpty(content)) {
            return;
        }
        JSONObject message;
        try {
            message = new JSONObject(content);
        } catch (JSONException e) {
            Logger.e(TAG, "bad push message: " + content);
            return;
        }
        String title = message.optString("title");
        String text = message.optString("content");
        long uid = message.optLong("uid");
        String type = message.optString("type");
        if (TYPE_FOLLOW_VIDEO.equals(type)) {
            countFollowUnread("follow_video_unread", "follow_video_newest_id", message.optLong("id"));
        } else if (TYPE_FOLLOW_LIVE.equals(type)) {
            countFollowUnread("follow_live_unread", "follow_live_newest_score", message.optLong("score"));
        } else if (TYPE_USER.equals(type) && uid > 0) {
            User user = new User();
            user.id = uid;
            user.name = message.optString("name");
            Intent open = new Intent(context, UserPageActivity.class);
            open.putExtra("user", user);
            NotificationHelper.instance().showPushNotification(context, TYPE_USER, (int) uid, title, text, open);
        } else {
            NotificationHelper.instance().showCommonNotification(context, title, text);
        }
    }

    /**
     * Counts a followed user's new video or live for the follow tab's dot, unless the follow grid
     * has shown it already (its newest is kept under newestKey).
     */
    private static void countFollowUnread(String unreadKey, String newestKey, long value) {
        if (value > SharedPrefs.instance().getLong(newestKey, 0L)) {
            SharedPrefs.instance().putInt(unreadKey, SharedPrefs.instance().getInt(unreadKey, 0) + 1);
        }
    }
}
