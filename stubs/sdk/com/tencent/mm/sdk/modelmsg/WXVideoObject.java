// Stand-in for com.tencent.mm.sdk.modelmsg.WXVideoObject of the WeChat open SDK, a closed binary that no
// registry serves: a shared video, given by the url of its page.
package com.tencent.mm.sdk.modelmsg;

import android.os.Bundle;

public class WXVideoObject implements WXMediaMessage.IMediaObject {
    public String videoUrl;

    @Override
    public void serialize(Bundle bundle) {
        bundle.putString("_wxvideoobject_videoUrl", videoUrl);
    }
}
