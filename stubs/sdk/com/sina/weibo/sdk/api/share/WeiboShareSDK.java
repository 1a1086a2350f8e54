// Stand-in for com.sina.weibo.sdk.api.share.WeiboShareSDK of the Weibo SDK, a closed binary that no
// registry serves. Posts go through the Weibo app only: when no installed app answers the share intent
// the listener gets a WeiboException at once (the real SDK would fall back to a web page); otherwise
// Weibo is started with the post, and its answer comes back as a new intent to the calling activity,
// which hands it to handleWeiboResponse. No network.
package com.sina.weibo.sdk.api.share;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;

import com.sina.weibo.sdk.auth.AuthInfo;
import com.sina.weibo.sdk.auth.WeiboAuthListener;
import com.sina.weibo.sdk.exception.WeiboException;

public class WeiboShareSDK {

    public static IWeiboShareAPI createWeiboAPI(Context context, String appKey) {
        return new WeiboShareAPI(context, appKey);
    }

    private static class WeiboShareAPI implements IWeiboShareAPI {
        private static final String WEIBO_PACKAGE = "com.sina.weibo";
        private static final String ACTION_SHARE = "com.sina.weibo.sdk.action.ACTION_WEIBO_ACTIVITY";

        private final Context mContext;
        private final String mAppKey;

        WeiboShareAPI(Context context, String appKey) {
            mContext = context;
            mAppKey = appKey;
        }

        @Override
        public boolean registerApp() {
            try {
                mContext.getPackageManager().getPackageInfo(WEIBO_PACKAGE, 0);
                return true;
            } catch (PackageManager.NameNotFoundException e) {
                return false;
            }
        }

        @Override
        public boolean handleWeiboResponse(Intent intent, IWeiboHandler.Response handler) {
            Bundle extras = intent != null ? intent.getExtras() : null;
            if (extras == null || handler == null || !extras.containsKey("_weibo_resp_errcode")) {
                return false;
            }
            BaseResponse response = new BaseResponse();
            response.errCode = extras.getInt("_weibo_resp_errcode");
            response.errMsg = extras.getString("_weibo_resp_errstr");
            response.transaction = extras.getString("_weibo_transaction");
            handler.onResponse(response);
            return true;
        }

        @Override
        public boolean sendRequest(Activity activity, BaseRequest request, AuthInfo authInfo, String token, WeiboAuthListener listener) {
            Intent intent = new Intent(ACTION_SHARE);
            intent.setPackage(WEIBO_PACKAGE);
            Bundle bundle = new Bundle();
            request.toBundle(bundle);
            intent.putExtras(bundle);
            intent.putExtra("_weibo_appKey", authInfo != null ? authInfo.getAppKey() : mAppKey);
            intent.putExtra("_weibo_appPackage", activity.getPackageName());
            intent.putExtra("_weibo_token", token);
            if (activity.getPackageManager().resolveActivity(intent, 0) == null) {
                if (listener != null) {
                    listener.onWeiboException(new WeiboException("微博客户端未安装"));
                }
                return false;
            }
            activity.startActivity(intent);
            return true;
        }
    }
}
