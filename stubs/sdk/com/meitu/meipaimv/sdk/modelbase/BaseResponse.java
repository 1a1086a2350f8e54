// Stand-in for com.meitu.meipaimv.sdk.modelbase.BaseResponse of the Meipai SDK, a closed binary that no
// registry serves: the Meipai app's answer (0 done, -2 cancelled, -3 to -5 failed with errStr).
package com.meitu.meipaimv.sdk.modelbase;

public class BaseResponse {
    public int errCode;
    public String errStr;
    public String transaction;
}
