// Stand-in for com.sina.weibo.sdk.api.share.IWeiboHandler of the Weibo SDK, a closed binary that no
// registry serves.
package com.sina.weibo.sdk.api.share;

public interface IWeiboHandler {

    interface Response {
        void onResponse(BaseResponse response);
    }
}
