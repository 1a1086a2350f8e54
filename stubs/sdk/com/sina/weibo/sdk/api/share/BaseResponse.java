// Stand-in for com.sina.weibo.sdk.api.share.BaseResponse of the Weibo SDK, a closed binary that no
// registry serves: the Weibo app's answer (errCode 0 done, 1 cancelled, 2 failed).
package com.sina.weibo.sdk.api.share;

public class BaseResponse {
    public int errCode;
    public String errMsg;
    public String transaction;
}
