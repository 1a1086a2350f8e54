// Stand-in for com.ixintui.pushsdk.PushSdkApi of the ixintui push SDK, a closed binary that no registry
// serves. It records the registration and the bound alias in the app's preferences; nothing is sent.
// The registration's token reaches the app as a broadcast of ACTION_BROADCAST to its own package; a
// pushed message comes the same way, with EXTRA_CMD "message" and its EXTRA_MSG (the push cloud,
// played by tests, sends that one).
package com.ixintui.pushsdk;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.util.Log;

import java.util.UUID;

public class PushSdkApi {
    private static final String TAG = "PushSdkApi";
    private static final String PREFS = "ixintui_push";

    public static final String ACTION_BROADCAST = "com.ixintui.action.BROADCAST";
    public static final String EXTRA_CMD = "cmd";
    public static final String EXTRA_TOKEN = "token";
    public static final String EXTRA_MSG = "msg";
    public static final String CMD_REGISTER = "register";
    public static final String CMD_MESSAGE = "message";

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
        context.sendBroadcast(new Intent(ACTION_BROADCAST)
                .setPackage(context.getPackageName())
                .putExtra(EXTRA_CMD, CMD_REGISTER)
                .putExtra(EXTRA_TOKEN, token));
    }

    public static void bindAlias(Context context, String alias) {
        prefs(context).edit().putString("alias", alias).apply();
        Log.i(TAG, "bind alias " + alias);
    }

    private static SharedPreferences prefs(Context context) {
        return context.getApplicationContext().getSharedPreferences(PREFS, Context.MODE_PRIVATE);
    }
}
