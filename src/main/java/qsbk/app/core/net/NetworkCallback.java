/*
 * Callback that wraps each successful ApiResponse as a BaseResponse. By default the BaseResponse
 * handler passes it to RequestCallback's ApiResponse handling.
 */
package qsbk.app.core.net;

import qsbk.app.core.net.response.ApiResponse;
import qsbk.app.core.net.response.BaseResponse;

public abstract class NetworkCallback extends RequestCallback {

    @Override
    public void onSuccess(ApiResponse response) {
        onSuccess(response instanceof BaseResponse ? (BaseResponse) response : new BaseResponse(response));
    }

    public void onSuccess(BaseResponse response) {
        super.onSuccess(response);
    }
}
