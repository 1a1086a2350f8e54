// Stand-in for com.tencent.tauth.Tencent of the QQ open SDK, a closed binary that no registry serves.
// Sign-in and shares (to QQ or Qzone) go through the QQ app only: when no installed app answers the
// intent the listener gets an error at once; otherwise QQ is started for a result, and
// onActivityResultData turns that result (a JSON answer under Constants.KEY_RESPONSE) into the
// listener's callback. No network.
package com.tencent.tauth;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import com.tencent.connect.common.Constants;

import org.json.JSONException;
import org.json.JSONObject;

public class Tencent {
    public static final int ERROR_NOT_INSTALLED = -6;
    public static final int ERROR_BAD_RESPONSE = -4;

    private static final String QQ_PACKAGE = "com.tencent.mobileqq";
    private static final String ACTION_LOGIN = "com.tencent.mobileqq.openapi.LOGIN";
    private static final String ACTION_SHARE = "com.tencent.mobileqq.openapi.SHARE";

    private final String mAppId;

    private Tencent(String appId) {
        mAppId = appId;
    }

    public static Tencent createInstance(String appId, Context context) {
        // Each call here makes a new instance. The QQ SDK keeps one shared instance and returns it
        // again for the same app id.
        return new Tencent(appId);
    }

    public boolean isSupportSSOLogin(Activity activity) {
        return activity.getPackageManager().resolveActivity(buildLoginIntent(activity, "all"), 0) != null;
    }

    public int login(Activity activity, String scope, IUiListener listener) {
        // When QQ is missing, this stub only reports ERROR_NOT_INSTALLED and returns -1. The QQ
        // SDK's login instead falls back to a web sign-in page.
        if (!isSupportSSOLogin(activity)) {
            if (listener != null) {
                listener.onError(new UiError(ERROR_NOT_INSTALLED, "QQ客户端未安装", null));
            }
            return -1;
        }
        activity.startActivityForResult(buildLoginIntent(activity, scope), Constants.REQUEST_LOGIN);
        return 0;
    }

    public void shareToQQ(Activity activity, Bundle params, IUiListener listener) {
        share(activity, params, "qq", Constants.REQUEST_QQ_SHARE, listener);
    }

    public void shareToQzone(Activity activity, Bundle params, IUiListener listener) {
        share(activity, params, "qzone", Constants.REQUEST_QZONE_SHARE, listener);
    }

    private void share(Activity activity, Bundle params, String target, int requestCode, IUiListener listener) {
        Intent intent = new Intent(ACTION_SHARE);
        intent.setPackage(QQ_PACKAGE);
        intent.putExtras(params);
        intent.putExtra("share_to", target);
        intent.putExtra("client_id", mAppId);
        intent.putExtra("caller_package", activity.getPackageName());
        if (activity.getPackageManager().resolveActivity(intent, 0) == null) {
            if (listener != null) {
                listener.onError(new UiError(ERROR_NOT_INSTALLED, "QQ客户端未安装", null));
            }
            return;
        }
        activity.startActivityForResult(intent, requestCode);
    }

    public static boolean onActivityResultData(int requestCode, int resultCode, Intent data, IUiListener listener) {
        if (requestCode != Constants.REQUEST_LOGIN && requestCode != Constants.REQUEST_QQ_SHARE
                && requestCode != Constants.REQUEST_QZONE_SHARE) {
            return false;
        }
        if (listener == null) {
            return true;
        }
        if (resultCode != Activity.RESULT_OK || data == null) {
            listener.onCancel();
            return true;
        }
        String response = data.getStringExtra(Constants.KEY_RESPONSE);
        try {
            JSONObject json = new JSONObject(response == null ? "" : response);
            int ret = json.optInt("ret", 0);
            if (ret != 0) {
                listener.onError(new UiError(ret, json.optString("msg"), response));
            } else {
                listener.onComplete(json);
            }
        } catch (JSONException e) {
            listener.onError(new UiError(ERROR_BAD_RESPONSE, "返回数据格式错误", response));
        }
        return true;
    }

    private Intent buildLoginIntent(Context context, String scope) {
        Intent intent = new Intent(ACTION_LOGIN);
        intent.setPackage(QQ_PACKAGE);
        intent.putExtra("client_id", mAppId);
        intent.putExtra("scope", scope);
        intent.putExtra("caller_package", context.getPackageName());
        return intent;
    }
}
