// Stand-in for com.sina.weibo.sdk.auth.Oauth2AccessToken of the Weibo SDK, a closed binary that no
// registry serves: the token read from a sign-in answer (uid, access_token, expires_in in seconds), or
// restored from the app's store through the setters.
package com.sina.weibo.sdk.auth;

import android.os.Bundle;
import android.text.TextUtils;

public class Oauth2AccessToken {
    private String mUid = "";
    private String mAccessToken = "";
    private long mExpiresTime;

    public static Oauth2AccessToken parseAccessToken(Bundle bundle) {
        if (bundle == null) {
            return null;
        }
        // In this stub only uid, access_token and expires_in are read from the answer. The Weibo
        // SDK's token also keeps the refresh_token that comes with it.
        Oauth2AccessToken token = new Oauth2AccessToken();
        token.mUid = valueOf(bundle, "uid");
        token.mAccessToken = valueOf(bundle, "access_token");
        String expiresIn = valueOf(bundle, "expires_in");
        if (!TextUtils.isEmpty(expiresIn)) {
            try {
                long seconds = Long.parseLong(expiresIn);
                if (seconds > 0) {
                    token.mExpiresTime = System.currentTimeMillis() + seconds * 1000L;
                }
            } catch (NumberFormatException e) {
                token.mExpiresTime = 0;
            }
        }
        return token;
    }

    public boolean isSessionValid() {
        return !TextUtils.isEmpty(mAccessToken) && mExpiresTime > System.currentTimeMillis();
    }

    public void setUid(String uid) {
        mUid = uid == null ? "" : uid;
    }

    public void setToken(String token) {
        mAccessToken = token == null ? "" : token;
    }

    public void setExpiresTime(long expiresTime) {
        mExpiresTime = expiresTime;
    }

    public String getUid() {
        return mUid;
    }

    public String getToken() {
        return mAccessToken;
    }

    public long getExpiresTime() {
        return mExpiresTime;
    }

    private static String valueOf(Bundle bundle, String key) {
        Object value = bundle.get(key);
        return value == null ? "" : value.toString();
    }
}
