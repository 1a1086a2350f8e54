// Stand-in for com.tencent.connect.common.Constants of the QQ open SDK, a closed binary that no
// registry serves: the request codes of the QQ sign-in and shares and the result extra that carries
// their answer.
package com.tencent.connect.common;

public class Constants {
    public static final int REQUEST_LOGIN = 11101;
    public static final int REQUEST_QQ_SHARE = 10103;
    public static final int REQUEST_QZONE_SHARE = 10104;
    public static final String KEY_RESPONSE = "key_response";
}
