package qsbk.app.remix.receiver;

import android.content.Context;

import com.ixintui.pushsdk.PushSdkApi;
import com.xiaomi.mipush.sdk.MiPushClient;

import qsbk.app.core.utils.SharedPrefs;
import qsbk.app.remix.AppController;
import qsbk.app.remix.util.AccountManager;

/**
 * Binds the signed-in account to the push channel in use: the MIUI push where the device has it,
 * the third-party push otherwise. The bound account is kept in the "pushUserBind" preference, which
 * AccountManager.clearAccount empties.
 */
public class PushBindHelper {

    private static final String PREF_PUSH_USER_BIND = "pushUserBind";

    public static void toBindPush(boolean force) {
        long userId = AccountManager.getInstance().getUserId();
        if (userId <= 0) {
            return;
        }
        String account = String.valueOf(userId);
        if (!force && account.equals(SharedPrefs.instance().getString(PREF_PUSH_USER_BIND, ""))) {
            return;
        }
        Context context = AppController.getAppContext();
        if (MiPushClient.shouldUseMIUIPush(context)) {
            MiPushClient.setUserAccount(context, account, null);
        } else {
            PushSdkApi.bindAlias(context, account);
        }
        SharedPrefs.instance().putString(PREF_PUSH_USER_BIND, account);
    }
}
