/*
 * Starts a third-party sign-in with WeChat, QQ, Weibo or the Qiubai open platform and funnels
 * every provider's answer into one path. Each toBind method clears the previous result and calls
 * the provider's SDK. QQ, Weibo and Qiubai answer through listeners that onActivityResult feeds,
 * while WeChat answers through a broadcast caught by the receiver registered in init. Every
 * success goes to onSnsAuthorized, which checks the token and openid, fills the protected fields
 * and calls requestBind. Failures and cancels close the saving dialog and show a snackbar.
 * initData must run before any toBind method, and init must run for WeChat results to arrive.
 */
package qsbk.app.remix.ui.login;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.text.TextUtils;

import com.sina.weibo.sdk.auth.AuthInfo;
import com.sina.weibo.sdk.auth.Oauth2AccessToken;
import com.sina.weibo.sdk.auth.WeiboAuthListener;
import com.sina.weibo.sdk.auth.sso.SsoHandler;
import com.sina.weibo.sdk.exception.WeiboException;
import com.tencent.mm.sdk.modelmsg.SendAuth;
import com.tencent.mm.sdk.openapi.IWXAPI;
import com.tencent.mm.sdk.openapi.WXAPIFactory;
import com.tencent.tauth.IUiListener;
import com.tencent.tauth.Tencent;
import com.tencent.tauth.UiError;

import org.json.JSONObject;

import lib.open.qiushibaike.com.AuthListener;
import lib.open.qiushibaike.com.QiushiAuth;
import qsbk.app.core.ui.base.BaseActivity;
import qsbk.app.remix.R;
import qsbk.app.remix.receiver.PushBindHelper;

/**
 * 第三方账号登录：微信、微博、QQ、开放平台授权成功后填好 token/openid/expires 等字段，再交给 requestBind 绑定
 */
public abstract class BaseBindActivity extends BaseActivity {

    /**
     * Action of the WeChat sign-in result broadcast. Extras: "login_result" ("success", "cancel" or
     * "fail"), and on success "token", "openid", "expires_in" (seconds); "message" on failure.
     */
    public static final String WX_STATE = "remix_login";

    /**
     * Provider numbers passed to requestBind and also stored as text in type.
     */
    protected static final int INDEX_WECHAT = 1;
    protected static final int INDEX_SINA = 2;
    protected static final int INDEX_QQ = 3;
    protected static final int INDEX_QIUBAI = 4;

    private static final String WECHAT_APP_ID = "YOUR_WECHAT_APP_ID";
    private static final String QQ_APP_ID = "YOUR_QQ_APP_ID";
    private static final String SINA_APP_KEY = "YOUR_WEIBO_APP_KEY";
    private static final String SINA_REDIRECT_URL = "https://api.weibo.com/oauth2/default.html";
    private static final String QIUBAI_APP_ID = "YOUR_QIUBAI_APP_ID";

    /**
     * Result of the latest authorization, kept for the subclass to use in requestBind. Each toBind
     * method clears all of these fields.
     */
    protected String token;
    protected String type;
    protected String sns;
    protected String openid;
    /**
     * Absolute expiry time in milliseconds, or 0 when the provider gave none.
     */
    protected long expires;
    protected String nickname;
    protected String icon;
    protected String gender;

    private IWXAPI mWechatApi;
    private Tencent mTencent;
    private SsoHandler mSinaSsoHandler;
    private QiushiAuth mQiushiAuth;

    protected BroadcastReceiver mWechatReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Anything other than "success" or "cancel", including a missing extra, is treated as
            // a failure.
            String result = intent.getStringExtra("login_result");
            if ("success".equals(result)) {
                onSnsAuthorized(INDEX_WECHAT, "wx", intent.getStringExtra("token"), intent.getStringExtra("openid"),
                        expiresAt(intent.getLongExtra("expires_in", 0)));
            } else if ("cancel".equals(result)) {
                onSnsAuthCancel();
            } else {
                onSnsAuthFailed(intent.getStringExtra("message"));
            }
        }
    };

    private IUiListener mQQLoginListener = new IUiListener() {
        @Override
        public void onComplete(Object response) {
            // The QQ SDK hands over an Object, and anything other than a JSON object counts as a
            // failed sign-in.
            if (!(response instanceof JSONObject)) {
                onSnsAuthFailed(null);
                return;
            }
            JSONObject json = (JSONObject) response;
            // optString gives an empty string for a missing key, and onSnsAuthorized then rejects
            // the reply.
            onSnsAuthorized(INDEX_QQ, "qq", json.optString("access_token"), json.optString("openid"),
                    expiresAt(json.optLong("expires_in")));
        }

        @Override
        public void onError(UiError error) {
            onSnsAuthFailed(error != null ? error.errorMessage : null);
        }

        @Override
        public void onCancel() {
            onSnsAuthCancel();
        }
    };

    private WeiboAuthListener mSinaAuthListener = new WeiboAuthListener() {
        @Override
        public void onComplete(Bundle values) {
            Oauth2AccessToken accessToken = Oauth2AccessToken.parseAccessToken(values);
            if (accessToken == null || !accessToken.isSessionValid()) {
                onSnsAuthFailed(null);
                return;
            }
            // Weibo's expiry time from the token is passed on unchanged, while the other
            // providers' expires_in seconds go through expiresAt.
            onSnsAuthorized(INDEX_SINA, "wb", accessToken.getToken(), accessToken.getUid(), accessToken.getExpiresTime());
        }

        @Override
        public void onWeiboException(WeiboException e) {
            onSnsAuthFailed(e.getMessage());
        }

        @Override
        public void onCancel() {
            onSnsAuthCancel();
        }
    };

    private AuthListener mQiubaiAuthListener = new AuthListener() {
        @Override
        public void onComplete(Bundle values) {
            long expiresIn = 0;
            // expires_in may arrive as a number or as text, so it is read through toString. For
            // example "7200" gives 7200 seconds, while a missing or unparsable value such as "abc"
            // gives 0, meaning no expiry.
            Object value = values.get("expires_in");
            if (value != null) {
                try {
                    expiresIn = Long.parseLong(value.toString());
                } catch (NumberFormatException e) {
                    expiresIn = 0;
                }
            }
            onSnsAuthorized(INDEX_QIUBAI, "qb", values.getString("access_token"), values.getString("openid"), expiresAt(expiresIn));
        }

        @Override
        public void onError(String message) {
            onSnsAuthFailed(message);
        }

        @Override
        public void onCancel() {
            onSnsAuthCancel();
        }
    };

    /**
     * Called with the filled fields once a provider has authorized: 1 WeChat, 2 Weibo, 3 QQ, 4 Qiubai.
     */
    protected abstract void requestBind(int index);

    /**
     * Subclasses must call this for WeChat results to reach the receiver. onDestroy copes with it
     * never having been called.
     */
    protected void init() {
        registerReceiver(mWechatReceiver, new IntentFilter(WX_STATE));
    }

    @Override
    protected void initData() {
        // Creates the four provider clients. Each toBind method uses one of them, so this must run
        // first.
        mWechatApi = WXAPIFactory.createWXAPI(this, WECHAT_APP_ID);
        mWechatApi.registerApp(WECHAT_APP_ID);
        mTencent = Tencent.createInstance(QQ_APP_ID, getApplicationContext());
        mSinaSsoHandler = new SsoHandler(this, new AuthInfo(this, SINA_APP_KEY, SINA_REDIRECT_URL, ""));
        mQiushiAuth = new QiushiAuth(QIUBAI_APP_ID, QiushiAuth.DEFAULT_REDIRECTURL, this);
    }

    protected void toBindWechat() {
        clearSnsInfo();
        // Without the WeChat app no request can be sent, so the dialog closes with a specific
        // message instead of the generic failure text.
        if (!mWechatApi.isWXAppInstalled()) {
            hideSavingDialog();
            showSnackbar(getString(R.string.login_wechat_not_installed));
            return;
        }
        SendAuth.Req req = new SendAuth.Req();
        // The transaction is the current time in milliseconds. state is WX_STATE, the same string
        // used as the action of the result broadcast.
        req.transaction = String.valueOf(System.currentTimeMillis());
        req.scope = "snsapi_userinfo";
        req.state = WX_STATE;
        // When sendReq returns false the request did not reach WeChat, and this is reported as a
        // failed sign-in.
        if (!mWechatApi.sendReq(req)) {
            onSnsAuthFailed(null);
        }
    }

    protected void toBindQQ() {
        clearSnsInfo();
        mTencent.login(this, "all", mQQLoginListener);
    }

    protected void toBindSina() {
        clearSnsInfo();
        mSinaSsoHandler.authorize(mSinaAuthListener);
    }

    protected void toBindQiubai() {
        clearSnsInfo();
        mQiushiAuth.authorize(mQiubaiAuthListener);
    }

    protected void toPushUserBind() {
        PushBindHelper.toBindPush(true);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Every activity result goes to all three SDKs because the screen keeps no record of which
        // provider it started. The null checks cover a result that arrives before initData.
        if (mSinaSsoHandler != null) {
            mSinaSsoHandler.authorizeCallBack(requestCode, resultCode, data);
        }
        if (mQiushiAuth != null) {
            mQiushiAuth.onActivityResult(requestCode, resultCode, data);
        }
        Tencent.onActivityResultData(requestCode, resultCode, data, mQQLoginListener);
    }

    @Override
    protected void onDestroy() {
        // unregisterReceiver throws IllegalArgumentException when init was never called. That case
        // is ignored so destruction completes.
        try {
            unregisterReceiver(mWechatReceiver);
        } catch (IllegalArgumentException e) {
            // not registered
        }
        super.onDestroy();
    }

    private void clearSnsInfo() {
        token = null;
        type = null;
        sns = null;
        openid = null;
        expires = 0;
        nickname = null;
        icon = null;
        gender = null;
    }

    private void onSnsAuthorized(int index, String snsName, String accessToken, String openId, long expiresTime) {
        // A provider may answer after the screen has started closing. Such answers are dropped
        // here, so no bind starts; the failure and cancel handlers below do the same, so no
        // snackbar shows.
        if (isFinishing()) {
            return;
        }
        // A bind needs both a token and an openid, so a reply missing either is reported as a
        // failed sign-in.
        if (TextUtils.isEmpty(accessToken) || TextUtils.isEmpty(openId)) {
            onSnsAuthFailed(null);
            return;
        }
        token = accessToken;
        openid = openId;
        expires = expiresTime;
        sns = snsName;
        // type holds the provider number as text; for example QQ gives "3" alongside sns "qq".
        type = String.valueOf(index);
        requestBind(index);
    }

    private void onSnsAuthFailed(String message) {
        if (isFinishing()) {
            return;
        }
        hideSavingDialog();
        // An empty provider message falls back to the generic sign-in failure text.
        showSnackbar(TextUtils.isEmpty(message) ? getString(R.string.login_fail) : message);
    }

    private void onSnsAuthCancel() {
        if (isFinishing()) {
            return;
        }
        hideSavingDialog();
        showSnackbar(getString(R.string.login_cancel));
    }

    private static long expiresAt(long expiresInSeconds) {
        // Turns a lifetime in seconds into an absolute time in milliseconds. At current time t,
        // 7200 gives t + 7,200,000; zero or a negative value gives 0.
        return expiresInSeconds > 0 ? System.currentTimeMillis() + expiresInSeconds * 1000L : 0;
    }
}
