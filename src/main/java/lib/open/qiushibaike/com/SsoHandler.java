/*
 * Runs authorization through an installed client app. authorize builds an explicit Intent carrying
 * the client id, redirect URI, comma-joined scope and caller package, checks that an activity
 * resolves it, and starts it for a result. The host Activity must forward its onActivityResult
 * here, where the returned extras are turned into one listener call. The listener is cleared
 * before it is called, so a repeated result is not reported twice.
 */
package lib.open.qiushibaike.com;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;

/**
 * 通过已安装的开放平台客户端完成授权（SingleSignOn）
 */
public class SsoHandler {

    /**
     * Request code given to startActivityForResult; onActivityResult uses it to pick out this
     * flow's result from others.
     */
    public static final int REQUEST_CODE_SSO = 0x5153;

    private static final String QIUSHI_PACKAGE = "qsbk.app";
    private static final String ACTION_AUTHORIZE = "qsbk.app.open.action.AUTHORIZE";

    private final QiushiAuth mAuth;
    private final Activity mActivity;
    private AuthListener mListener;

    public SsoHandler(QiushiAuth auth, Activity activity) {
        mAuth = auth;
        mActivity = activity;
    }

    /**
     * Checks only with the base permissions; a null resolve means no installed activity handles
     * the action in that package.
     */
    public boolean isSupportSSO() {
        return mActivity.getPackageManager().resolveActivity(buildIntent(mAuth.getBasePermissions()), 0) != null;
    }

    public void authorize(String[] permissions, AuthListener listener) {
        mListener = listener;
        Intent intent = buildIntent(permissions);
        if (mActivity.getPackageManager().resolveActivity(intent, 0) == null) {
            // Cleared so that a later stray result with this request code finds no listener.
            mListener = null;
            if (listener != null) {
                listener.onError("请先安装开放平台客户端");
            }
            return;
        }
        mActivity.startActivityForResult(intent, REQUEST_CODE_SSO);
    }

    /**
     * @return 是否是本次授权的返回
     */
    public boolean onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode != REQUEST_CODE_SSO) {
            return false;
        }
        AuthListener listener = mListener;
        mListener = null;
        // A result with no pending listener is still claimed, so the caller stops looking at it.
        if (listener == null) {
            return true;
        }
        Bundle values = data != null ? data.getExtras() : null;
        // Anything other than RESULT_OK, or a result with no extras, counts as a cancel.
        if (resultCode != Activity.RESULT_OK || values == null) {
            listener.onCancel();
            return true;
        }
        // An error extra wins over a token; a result with neither reports a fixed failure message.
        String error = values.getString("error");
        if (!TextUtils.isEmpty(error)) {
            listener.onError(error);
        } else if (TextUtils.isEmpty(values.getString("access_token"))) {
            listener.onError("授权失败");
        } else {
            listener.onComplete(values);
        }
        return true;
    }

    private Intent buildIntent(String[] permissions) {
        Intent intent = new Intent(ACTION_AUTHORIZE);
        intent.setPackage(QIUSHI_PACKAGE);
        intent.putExtra("client_id", mAuth.getClientId());
        intent.putExtra("redirect_uri", mAuth.getRedirectURI());
        intent.putExtra("scope", TextUtils.join(",", permissions));
        intent.putExtra("package_name", mActivity.getPackageName());
        return intent;
    }
}
