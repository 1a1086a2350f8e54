// Stand-in for com.sina.weibo.sdk.api.share.SendMultiMessageToWeiboRequest of the Weibo SDK, a closed
// binary that no registry serves: the request to post a WeiboMultiMessage.
package com.sina.weibo.sdk.api.share;

import android.os.Bundle;

import com.sina.weibo.sdk.api.WeiboMultiMessage;

public class SendMultiMessageToWeiboRequest extends BaseRequest {
    public WeiboMultiMessage multiMessage;

    @Override
    void toBundle(Bundle bundle) {
        super.toBundle(bundle);
        if (multiMessage != null) {
            if (multiMessage.textObject != null) {
                bundle.putString("_weibo_message_text", multiMessage.textObject.text);
            }
            if (multiMessage.imageObject != null) {
                bundle.putByteArray("_weibo_message_image", multiMessage.imageObject.imageData);
            }
        }
    }
}
