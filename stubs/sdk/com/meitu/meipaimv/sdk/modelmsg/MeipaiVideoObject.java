// Stand-in for com.meitu.meipaimv.sdk.modelmsg.MeipaiVideoObject of the Meipai SDK, a closed binary that
// no registry serves: a local video file to post.
package com.meitu.meipaimv.sdk.modelmsg;

public class MeipaiVideoObject {
    public String videoPath;
}
