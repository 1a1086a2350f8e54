// Stand-in for com.sina.weibo.sdk.api.WeiboMultiMessage of the Weibo SDK, a closed binary that no
// registry serves: a Weibo post made of text and a picture.
package com.sina.weibo.sdk.api;

public class WeiboMultiMessage {
    public TextObject textObject;
    public ImageObject imageObject;
}
