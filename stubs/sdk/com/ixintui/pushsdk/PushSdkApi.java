// Stand-in for com.ixintui.pushsdk.PushSdkApi of the ixintui push SDK, a closed binary that no registry
// serves. It records the registration and the bound alias in the app's preferences; nothing is sent.
package com.ixintui.pushsdk;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;

import java.util.UUID;

public class PushSdkApi {
    private static final String TAG = "PushSdkApi";
    private static final String PREFS = "ixintui_push";

    public static void register(Context context, int appId, String channel, String version) {
        SharedPreferences prefs = prefs(context);
        String token = prefs.getString("token", null);
        if (token == null || prefs.getInt("app_id", -1) != appId) {
            token = UUID.randomUUID().toString().replace("-", "");
        }
        prefs.edit()
                .putInt("app_id", appId)
                .putString("channel", channel)
                .putString("version", version)
                .putString("token", token)
                .apply();
        Log.i(TAG, "register app " + appId + " channel " + channel + " version " + version + " token " + token);
    }

    public static void bindAlias(Context context, String alias) {
        prefs(context).edit().putString("alias", alias).apply();
        Log.i(TAG, "bind alias " + alias);
    }

    private static SharedPreferences prefs(Context context) {
        return context.getApplicationContext().getSharedPreferences(PREFS, Context.MODE_PRIVATE);
    }
}
