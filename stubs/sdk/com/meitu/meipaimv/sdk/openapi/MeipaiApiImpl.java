// Stand-in for com.meitu.meipaimv.sdk.openapi.MeipaiApiImpl of the Meipai SDK, a closed binary that no
// registry serves. Posts go through the Meipai app only: a request is sent only when the app is installed,
// answers the share intent and the video file exists (else the error callback is told why); Meipai then
// posts the file and sends its answer back as an intent to the calling activity, which hands it to
// handleIntent. No network.
package com.meitu.meipaimv.sdk.openapi;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.util.Log;

import com.meitu.meipaimv.sdk.modelbase.BaseResponse;
import com.meitu.meipaimv.sdk.modelmsg.MeipaiMessage;
import com.meitu.meipaimv.sdk.modelmsg.MeipaiSendMessageRequest;

import java.io.File;

public class MeipaiApiImpl {
    private static final String TAG = "MeipaiSDK";
    private static final String MEIPAI_PACKAGE = "com.meitu.meipaimv";
    private static final String ACTION_SEND = "com.meitu.meipaimv.sdk.action.SEND_MESSAGE";

    private final Context mContext;
    private final String mAppKey;
    private final boolean mDebug;
    private IErrrorCallback mErrorCallback;

    MeipaiApiImpl(Context context, String appKey, boolean debug) {
        mContext = context;
        mAppKey = appKey;
        mDebug = debug;
    }

    public boolean isMeipaiAppInstalled() {
        try {
            mContext.getPackageManager().getPackageInfo(MEIPAI_PACKAGE, 0);
            return true;
        } catch (PackageManager.NameNotFoundException e) {
            return false;
        }
    }

    public void setIErrorCallbackInterface(IErrrorCallback callback) {
        mErrorCallback = callback;
    }

    public boolean handleIntent(Intent intent, IMeipaiAPIEventHandler handler) {
        Bundle extras = intent != null ? intent.getExtras() : null;
        if (extras == null || handler == null || !extras.containsKey("meipai_resp_errcode")) {
            return false;
        }
        BaseResponse response = new BaseResponse();
        response.errCode = extras.getInt("meipai_resp_errcode");
        response.errStr = extras.getString("meipai_resp_errstr");
        response.transaction = extras.getString("meipai_transaction");
        handler.onResponse(response);
        return true;
    }

    public boolean sendRequest(Activity activity, MeipaiSendMessageRequest request) {
        MeipaiMessage message = request != null ? request.getMessage() : null;
        String path = message != null && message.getMediaObject() != null ? message.getMediaObject().videoPath : null;
        if (path == null || !new File(path).isFile()) {
            return fail("视频文件不存在");
        }
        Intent intent = new Intent(ACTION_SEND);
        intent.setPackage(MEIPAI_PACKAGE);
        intent.putExtra("meipai_video_path", path);
        intent.putExtra("meipai_transaction", request.getTransaction());
        intent.putExtra("meipai_scene", request.getScene());
        intent.putExtra("meipai_app_key", mAppKey);
        intent.putExtra("meipai_caller_package", activity.getPackageName());
        intent.putExtra("meipai_caller_activity", activity.getClass().getName());
        if (activity.getPackageManager().resolveActivity(intent, 0) == null) {
            return fail("美拍未安装或版本过低");
        }
        if (mDebug) {
            Log.d(TAG, "send " + path + " transaction " + request.getTransaction());
        }
        activity.startActivity(intent);
        return true;
    }

    private boolean fail(String message) {
        if (mDebug) {
            Log.d(TAG, "not sent: " + message);
        }
        if (mErrorCallback != null) {
            mErrorCallback.errorCall(message);
        }
        return false;
    }
}
