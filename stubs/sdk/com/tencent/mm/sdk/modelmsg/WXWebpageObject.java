// Stand-in for com.tencent.mm.sdk.modelmsg.WXWebpageObject of the WeChat open SDK, a closed binary that
// no registry serves: a shared web page.
package com.tencent.mm.sdk.modelmsg;

import android.os.Bundle;

public class WXWebpageObject implements WXMediaMessage.IMediaObject {
    public String webpageUrl;

    @Override
    public void serialize(Bundle bundle) {
        bundle.putString("_wxwebpageobject_webpageUrl", webpageUrl);
    }
}
