// Stand-in for com.tencent.mm.sdk.openapi.IWXAPIEventHandler of the WeChat open SDK, a closed binary
// that no registry serves: receives what IWXAPI.handleIntent reads from the entry activity's intent.
package com.tencent.mm.sdk.openapi;

import com.tencent.mm.sdk.modelbase.BaseReq;
import com.tencent.mm.sdk.modelbase.BaseResp;

public interface IWXAPIEventHandler {

    void onReq(BaseReq req);

    void onResp(BaseResp resp);
}
