// Stand-in for com.meitu.meipaimv.sdk.openapi.IMeipaiAPIEventHandler of the Meipai SDK, a closed binary
// that no registry serves: gets the answers that MeipaiApiImpl.handleIntent reads from Meipai's intent.
package com.meitu.meipaimv.sdk.openapi;

import com.meitu.meipaimv.sdk.modelbase.BaseResponse;

public interface IMeipaiAPIEventHandler {
    void onResponse(BaseResponse response);
}
