package qsbk.app.remix.receiver;

import android.content.Context;
import android.text.TextUtils;

import com.ixintui.pushsdk.PushSdkApi;
import com.xiaomi.mipush.sdk.MiPushClient;

import java.util.HashMap;
import java.util.Map;

import qsbk.app.core.net.NetRequest;
import qsbk.app.core.net.NetworkCallback;
import qsbk.app.core.net.UrlConstants;
import qsbk.app.core.net.response.BaseResponse;
import qsbk.app.core.utils.Logger;
import qsbk.app.core.utils.SharedPrefs;
import qsbk.app.remix.AppController;
import qsbk.app.remix.util.AccountManager;

/**
 * Binds the signed-in account to the push channel in use: the MIUI push where the device has it,
 * the third-party push otherwise. The push id that channel registered (kept by PushReceiver) is
 * bound to the user on the server. What was bound, "uid@pushId", is kept in the "pushUserBind"
 * preference, which AccountManager.clearAccount empties.
 */
public class PushBindHelper {

    private static final String TAG = PushBindHelper.class.getSimpleName();
    private static final String PREF_PUSH_USER_BIND = "pushUserBind";
    public static final String PREF_PUSH_ID = "push_id";
    public static final String PREF_PUSH_CHANNEL = "push_channel";
    public static final String CHANNEL_MIPUSH = "mipush";
    public static final String CHANNEL_IXINTUI = "ixintui";

    /** A channel has registered this device: its push id is kept and bound to a signed-in user. */
    public static void onPushRegistered(String channel, String pushId) {
        if (TextUtils.isEmpty(pushId)) {
            return;
        }
        SharedPrefs.instance().putString(PREF_PUSH_CHANNEL, channel);
        SharedPrefs.instance().putString(PREF_PUSH_ID, pushId);
        toBindPush(false);
    }

    public static void toBindPush(boolean force) {
        long userId = AccountManager.getInstance().getUserId();
        if (userId <= 0) {
            return;
        }
        final String account = String.valueOf(userId);
        final String pushId = SharedPrefs.instance().getString(PREF_PUSH_ID, "");
        final String channel = SharedPrefs.instance().getString(PREF_PUSH_CHANNEL, "");
        final String bind = account + "@" + pushId;
        if (!force && bind.equals(SharedPrefs.instance().getString(PREF_PUSH_USER_BIND, ""))) {
            return;
        }
        Context context = AppController.getAppContext();
        if (MiPushClient.shouldUseMIUIPush(context)) {
            MiPushClient.setUserAccount(context, account, null);
        } else {
            PushSdkApi.bindAlias(context, account);
        }
        // Not registered yet: the bind is sent when the channel reports its push id.
        if (TextUtils.isEmpty(pushId)) {
            return;
        }
        NetRequest.getInstance().post(UrlConstants.PUSH_BIND, new NetworkCallback() {
            @Override
            public Map<String, String> getParams() {
                Map<String, String> params = new HashMap<>();
                params.put("push_id", pushId);
                params.put("channel", channel);
                return params;
            }

            @Override
            public void onSuccess(BaseResponse response) {
                // Kept only while the same user is signed in.
                if (account.equals(String.valueOf(AccountManager.getInstance().getUserId()))) {
                    SharedPrefs.instance().putString(PREF_PUSH_USER_BIND, bind);
                }
            }

            @Override
            public void onFailed(int errCode, String errMsg) {
                Logger.e(TAG, "push bind failed: " + errCode + " " + errMsg);
            }
        }, "push_bind", true);
    }
}
