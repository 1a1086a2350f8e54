// Stand-in for com.sina.weibo.sdk.exception.WeiboException of the Weibo SDK, a closed binary that no
// registry serves.
package com.sina.weibo.sdk.exception;

public class WeiboException extends RuntimeException {

    public WeiboException(String message) {
        super(message);
    }
}
