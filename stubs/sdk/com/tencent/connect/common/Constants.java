// Stand-in for com.tencent.connect.common.Constants of the QQ open SDK, a closed binary that no
// registry serves: the request code of the QQ sign-in and the result extra that carries its answer.
package com.tencent.connect.common;

public class Constants {
    public static final int REQUEST_LOGIN = 11101;
    public static final String KEY_RESPONSE = "key_response";
}
