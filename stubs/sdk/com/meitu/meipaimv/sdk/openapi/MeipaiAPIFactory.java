// Stand-in for com.meitu.meipaimv.sdk.openapi.MeipaiAPIFactory of the Meipai SDK, a closed binary that no
// registry serves.
package com.meitu.meipaimv.sdk.openapi;

import android.content.Context;

public class MeipaiAPIFactory {

    public static MeipaiApiImpl createMeipaiApi(Context context, String appKey, boolean debug) {
        return new MeipaiApiImpl(context, appKey, debug);
    }
}
