// Stand-in for com.sina.weibo.sdk.api.share.BaseRequest of the Weibo SDK, a closed binary that no
// registry serves: a request handed to the Weibo app.
package com.sina.weibo.sdk.api.share;

import android.os.Bundle;

public abstract class BaseRequest {
    public String transaction;

    void toBundle(Bundle bundle) {
        bundle.putString("_weibo_transaction", transaction);
    }
}
