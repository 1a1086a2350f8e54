package qsbk.app.remix.ui.share.config;

/**
 * Settings of the share targets.
 */
public class ShareConstants {
    /** Weibo's sign-in redirect, the one registered for the app key. */
    public static final String REDIRECT_URL = "https://api.weibo.com/oauth2/default.html";
}
