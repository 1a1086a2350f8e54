// Stand-in for com.xiaomi.mipush.sdk.MiPushClient of the Xiaomi push SDK, a closed binary that no
// registry serves. MIUI is told by the ro.miui.ui.version.name system property, as the SDK does; the
// registration and the user account are recorded in the app's preferences, and nothing is sent. As the
// SDK does, the registration result (the regId) reaches the app as a broadcast of ACTION_RECEIVE_MESSAGE
// to its own package; a pushed message comes the same way, with EXTRA_COMMAND "message" and its
// EXTRA_CONTENT (the push cloud, played by tests, sends that one).
package com.xiaomi.mipush.sdk;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.text.TextUtils;

import java.lang.reflect.Method;
import java.util.UUID;

public class MiPushClient {
    private static final String PREFS = "mipush";
    private static final String MIUI_VERSION_PROPERTY = "ro.miui.ui.version.name";

    public static final String ACTION_RECEIVE_MESSAGE = "com.xiaomi.mipush.RECEIVE_MESSAGE";
    public static final String EXTRA_COMMAND = "command";
    public static final String EXTRA_REG_ID = "reg_id";
    public static final String EXTRA_CONTENT = "content";
    public static final String COMMAND_REGISTER = "register";
    public static final String COMMAND_MESSAGE = "message";

    public static boolean shouldUseMIUIPush(Context context) {
        return !TextUtils.isEmpty(getSystemProperty(MIUI_VERSION_PROPERTY));
    }

    public static void registerPush(Context context, String appId, String appKey) {
        SharedPreferences prefs = prefs(context);
        String regId = prefs.getString("reg_id", null);
        if (regId == null || !TextUtils.equals(appId, prefs.getString("app_id", null))) {
            regId = UUID.randomUUID().toString().replace("-", "");
        }
        prefs.edit()
                .putString("app_id", appId)
                .putString("app_key", appKey)
                .putString("reg_id", regId)
                .apply();
        Logger.log(context, "register app " + appId + ", regId " + regId);
        context.sendBroadcast(new Intent(ACTION_RECEIVE_MESSAGE)
                .setPackage(context.getPackageName())
                .putExtra(EXTRA_COMMAND, COMMAND_REGISTER)
                .putExtra(EXTRA_REG_ID, regId));
    }

    public static void setUserAccount(Context context, String userAccount, String category) {
        prefs(context).edit().putString("user_account", userAccount).apply();
        Logger.log(context, "set user account " + userAccount);
    }

    private static SharedPreferences prefs(Context context) {
        return context.getApplicationContext().getSharedPreferences(PREFS, Context.MODE_PRIVATE);
    }

    private static String getSystemProperty(String key) {
        try {
            Class<?> clazz = Class.forName("android.os.SystemProperties");
            Method get = clazz.getMethod("get", String.class, String.class);
            return (String) get.invoke(null, key, "");
        } catch (Exception e) {
            return "";
        }
    }
}
