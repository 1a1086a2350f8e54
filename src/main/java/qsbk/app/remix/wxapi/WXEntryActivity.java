/*
 * Turns WeChat's callbacks into broadcasts for the app's own screens. handleIntent parses the
 * intent and calls onResp: a share answer becomes success, cancel or fail on
 * ShareActivity.WX_STATE, and a sign-in code is traded for a token whose outcome goes out on
 * BaseBindActivity.WX_STATE. The activity finishes once its answer is sent.
 */
package qsbk.app.remix.wxapi;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;

import com.tencent.mm.sdk.modelbase.BaseReq;
import com.tencent.mm.sdk.modelbase.BaseResp;
import com.tencent.mm.sdk.modelmsg.SendAuth;
import com.tencent.mm.sdk.modelmsg.SendMessageToWX;
import com.tencent.mm.sdk.openapi.IWXAPI;
import com.tencent.mm.sdk.openapi.IWXAPIEventHandler;
import com.tencent.mm.sdk.openapi.WXAPIFactory;

import org.json.JSONObject;

import java.util.HashMap;
import java.util.Map;

import qsbk.app.core.net.ApiUrls;
import qsbk.app.core.net.HttpClient;
import qsbk.app.core.net.RequestCallback;
import qsbk.app.core.net.response.ApiResponse;
import qsbk.app.core.utils.Logger;
import qsbk.app.remix.ui.login.BaseBindActivity;
import qsbk.app.remix.ui.share.ShareActivity;

/**
 * WeChat hands its answers to this activity. A sign-in answer carries a code, which is traded for
 * an access token and open id; the outcome goes to the login screen as the BaseBindActivity.WX_STATE
 * broadcast. A share answer goes to the share sheet.
 */
public class WXEntryActivity extends Activity implements IWXAPIEventHandler {

    private static final String TAG = "WXEntryActivity";
    private static final String WECHAT_APP_ID = "YOUR_WECHAT_APP_ID";
    private static final String WECHAT_APP_SECRET = "YOUR_WECHAT_APP_SECRET";

    private IWXAPI mApi;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mApi = WXAPIFactory.createWXAPI(this, WECHAT_APP_ID);
        // handleIntent returns false when the intent carries nothing the WeChat library can parse;
        // there is then no callback to wait for, so the activity closes.
        if (!mApi.handleIntent(getIntent(), this)) {
            finish();
        }
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // Replaced so that a later getIntent sees the intent that brought this activity back
        // rather than the one it started with.
        setIntent(intent);
        if (!mApi.handleIntent(intent, this)) {
            finish();
        }
    }

    @Override
    public void onReq(BaseReq req) {
        finish();
    }

    @Override
    public void onResp(BaseResp resp) {
        if (resp instanceof SendMessageToWX.Resp) {
            sendShareResult(resp.errCode);
            finish();
            return;
        }
        if (!(resp instanceof SendAuth.Resp)) {
            finish();
            return;
        }
        SendAuth.Resp auth = (SendAuth.Resp) resp;
        // Only a successful answer with a non-empty code goes on to the token request; the
        // activity then stays open until that request ends.
        if (resp.errCode == BaseResp.ErrCode.ERR_OK && !TextUtils.isEmpty(auth.code)) {
            requestAccessToken(auth.code);
        } else {
            if (resp.errCode == BaseResp.ErrCode.ERR_USER_CANCEL) {
                sendLoginResult("cancel", null);
            } else {
                // Any other error code, including a success without a code, is reported as fail
                // with WeChat's errStr as the message.
                sendLoginResult("fail", resp.errStr);
            }
            finish();
        }
    }

    private void requestAccessToken(final String code) {
        HttpClient.getInstance().get(ApiUrls.WECHAT_ACCESS_TOKEN, new RequestCallback() {
            @Override
            public Map<String, String> getParams() {
                Map<String, String> params = new HashMap<>();
                params.put("appid", WECHAT_APP_ID);
                params.put("secret", WECHAT_APP_SECRET);
                params.put("code", code);
                // The code from SendAuth is traded for a token with the authorization_code grant.
                params.put("grant_type", "authorization_code");
                return params;
            }

            @Override
            public void onSuccess(ApiResponse response) {
                // WeChat's own answer: an error comes as errcode/errmsg instead of the token
                JSONObject json = response.parent;
                String token = json.optString("access_token");
                String openid = json.optString("openid");
                // optString gives an empty string for a missing key, so an error answer lacking
                // either field lands here and its errmsg, if any, becomes the message.
                if (TextUtils.isEmpty(token) || TextUtils.isEmpty(openid)) {
                    Logger.e(TAG, "wechat token failed: " + json);
                    sendLoginResult("fail", json.optString("errmsg"));
                    return;
                }
                Intent intent = resultIntent("success");
                intent.putExtra("token", token);
                intent.putExtra("openid", openid);
                intent.putExtra("expires_in", json.optLong("expires_in"));
                sendBroadcast(intent);
            }

            @Override
            public void onFailed(int code, String message) {
                sendLoginResult("fail", message);
            }

            @Override
            public void onFinished() {
                // Finishing is left to onFinished rather than onSuccess or onFailed, so the
                // activity stays up while the request is in flight.
                finish();
            }
        });
    }

    /**
     * A share answer goes to the share sheet as the ShareActivity.WX_STATE broadcast.
     */
    private void sendShareResult(int errCode) {
        String result;
        if (errCode == BaseResp.ErrCode.ERR_OK) {
            result = "success";
        } else if (errCode == BaseResp.ErrCode.ERR_USER_CANCEL) {
            result = "cancel";
        } else {
            result = "fail";
        }
        Intent intent = new Intent(ShareActivity.WX_STATE);
        // setPackage keeps the broadcast inside this app's own receivers.
        intent.setPackage(getPackageName());
        intent.putExtra("share_result", result);
        sendBroadcast(intent);
    }

    private Intent resultIntent(String result) {
        Intent intent = new Intent(BaseBindActivity.WX_STATE);
        intent.setPackage(getPackageName());
        intent.putExtra("login_result", result);
        return intent;
    }

    private void sendLoginResult(String result, String message) {
        Intent intent = resultIntent(result);
        // The message extra is left out when empty, so receivers can tell a bare result from one
        // with a reason.
        if (!TextUtils.isEmpty(message)) {
            intent.putExtra("message", message);
        }
        sendBroadcast(intent);
    }
}
