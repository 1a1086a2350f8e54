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
import qsbk.app.remix.ui.user.UserPageActivity;
import qsbk.app.remix.util.NotificationHelper;

/**
 * What the push SDKs deliver: the registration's push id, which is bound to the user, and pushed
 * messages, shown as notifications. A message is JSON: {"type", "title", "content"}; type "user"
 * (someone to look at, "uid" and "name") opens that user's page, anything else is a new message
 * and opens the message list.
 */
public class PushReceiver extends BroadcastReceiver {

    private static final String TAG = PushReceiver.class.getSimpleName();
    public static final String TYPE_USER = "user";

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
        if (TYPE_USER.equals(message.optString("type")) && uid > 0) {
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
}
