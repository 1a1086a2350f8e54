/*
 * Receives an authorization outcome: values on success, a message on error, or a cancel.
 */
package lib.open.qiushibaike.com;

import android.os.Bundle;

/**
 * 授权结果回调
 */
public interface AuthListener {

    /**
     * @param values 授权结果：access_token、openid、expires_in（秒）
     */
    void onComplete(Bundle values);

    void onError(String message);

    void onCancel();
}
