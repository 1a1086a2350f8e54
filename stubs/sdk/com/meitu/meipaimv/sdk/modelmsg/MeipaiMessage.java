// Stand-in for com.meitu.meipaimv.sdk.modelmsg.MeipaiMessage of the Meipai SDK, a closed binary that no
// registry serves: what a post carries.
package com.meitu.meipaimv.sdk.modelmsg;

public class MeipaiMessage {
    private MeipaiVideoObject mMediaObject;

    public void setMediaObject(MeipaiVideoObject mediaObject) {
        mMediaObject = mediaObject;
    }

    public MeipaiVideoObject getMediaObject() {
        return mMediaObject;
    }
}
