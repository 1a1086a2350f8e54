// Stand-in for com.sina.weibo.sdk.auth.sso.SsoHandler of the Weibo SDK, a closed binary that no
// registry serves. Sign-in goes through the Weibo app only: when no installed app answers the sign-in
// intent the listener gets a WeiboException at once; otherwise Weibo is started for a result, and
// authorizeCallBack hands the result's extras to the listener. No network.
package com.sina.weibo.sdk.auth.sso;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;

import com.sina.weibo.sdk.auth.AuthInfo;
import com.sina.weibo.sdk.auth.WeiboAuthListener;
import com.sina.weibo.sdk.exception.WeiboException;

public class SsoHandler {
    public static final int REQUEST_CODE_SSO_AUTH = 32973;

    private static final String WEIBO_PACKAGE = "com.sina.weibo";
    private static final String ACTION_SSO = "com.sina.weibo.action.sso.AUTHORIZE";

    private final Activity mActivity;
    private final AuthInfo mAuthInfo;
    private WeiboAuthListener mListener;

    public SsoHandler(Activity activity, AuthInfo authInfo) {
        mActivity = activity;
        mAuthInfo = authInfo;
    }

    public void authorize(WeiboAuthListener listener) {
        mListener = listener;
        Intent intent = new Intent(ACTION_SSO);
        intent.setPackage(WEIBO_PACKAGE);
        intent.putExtra("appKey", mAuthInfo.getAppKey());
        intent.putExtra("redirectUri", mAuthInfo.getRedirectUrl());
        intent.putExtra("scope", mAuthInfo.getScope());
        intent.putExtra("packagename", mAuthInfo.getPackageName());
        if (mActivity.getPackageManager().resolveActivity(intent, 0) == null) {
            if (listener != null) {
                listener.onWeiboException(new WeiboException("微博客户端未安装"));
            }
            return;
        }
        mActivity.startActivityForResult(intent, REQUEST_CODE_SSO_AUTH);
    }

    public void authorizeCallBack(int requestCode, int resultCode, Intent data) {
        if (requestCode != REQUEST_CODE_SSO_AUTH || mListener == null) {
            return;
        }
        WeiboAuthListener listener = mListener;
        mListener = null;
        Bundle values = data != null ? data.getExtras() : null;
        if (resultCode != Activity.RESULT_OK || values == null) {
            listener.onCancel();
            return;
        }
        String error = values.getString("error");
        if (!TextUtils.isEmpty(error)) {
            String description = values.getString("error_description");
            listener.onWeiboException(new WeiboException(TextUtils.isEmpty(description) ? error : description));
        } else {
            listener.onComplete(values);
        }
    }
}
