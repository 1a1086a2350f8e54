// Stand-in for com.tencent.mm.sdk.openapi.WXAPIFactory of the WeChat open SDK, a closed binary that no
// registry serves. The API it makes talks to the WeChat app only if that app is installed: it starts
// WeChat with the request and returns; WeChat's answer comes back to the app's own entry activity.
package com.tencent.mm.sdk.openapi;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;

import com.tencent.mm.sdk.modelbase.BaseReq;
import com.tencent.mm.sdk.modelmsg.SendAuth;
import com.tencent.mm.sdk.modelmsg.SendMessageToWX;

public class WXAPIFactory {

    public static IWXAPI createWXAPI(Context context, String appId) {
        return new WXApi(context, appId);
    }

    private static class WXApi implements IWXAPI {
        private static final String WECHAT_PACKAGE = "com.tencent.mm";
        private static final String ACTION_SEND_REQ = "com.tencent.mm.openapi.SEND_REQ";

        private final Context mContext;
        private String mAppId;

        WXApi(Context context, String appId) {
            mContext = context;
            mAppId = appId;
        }

        @Override
        public boolean registerApp(String appId) {
            mAppId = appId;
            return isWXAppInstalled();
        }

        @Override
        public boolean isWXAppInstalled() {
            try {
                mContext.getPackageManager().getPackageInfo(WECHAT_PACKAGE, 0);
                return true;
            } catch (PackageManager.NameNotFoundException e) {
                return false;
            }
        }

        @Override
        public boolean sendReq(BaseReq req) {
            // The only checks here are a null request and whether WeChat is installed. The WeChat
            // SDK also runs the request's checkArgs and returns false when it fails, so invalid
            // requests are sent here that the SDK would refuse.
            if (req == null || !isWXAppInstalled()) {
                return false;
            }
            Intent intent = new Intent(ACTION_SEND_REQ);
            intent.setPackage(WECHAT_PACKAGE);
            Bundle bundle = new Bundle();
            req.toBundle(bundle);
            intent.putExtras(bundle);
            intent.putExtra("_wxapi_appid", mAppId);
            intent.putExtra("_wxapi_caller_package", mContext.getPackageName());
            if (mContext.getPackageManager().resolveActivity(intent, 0) == null) {
                return false;
            }
            if (!(mContext instanceof Activity)) {
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            }
            mContext.startActivity(intent);
            return true;
        }

        @Override
        public boolean handleIntent(Intent intent, IWXAPIEventHandler handler) {
            Bundle bundle = intent != null ? intent.getExtras() : null;
            if (bundle == null || handler == null || !bundle.containsKey("_wxapi_command_type")) {
                return false;
            }
            // Only sign-in and share answers reach the handler, and onReq is never called. The
            // WeChat SDK also hands WeChat's own requests, such as a message shown from WeChat, to
            // onReq.
            if (bundle.getInt("_wxapi_command_type") == SendAuth.COMMAND_SENDAUTH) {
                handler.onResp(new SendAuth.Resp(bundle));
                return true;
            }
            if (bundle.getInt("_wxapi_command_type") == SendMessageToWX.COMMAND_SENDMESSAGE_TO_WX) {
                handler.onResp(new SendMessageToWX.Resp(bundle));
                return true;
            }
            return false;
        }
    }
}
