/*
 * Holds the signed-in account (user profile, token, balance, certificate and user signature) in
 * one shared instance, and mirrors every setter into SharedPrefs so that the constructor can
 * restore the same state on the next launch. Reads come from the in-memory fields, and each write
 * updates both the field and its stored key. Logging out first deletes the saved LoginData built
 * from the current user and token. clearAccount then resets the fields and wipes the per-account
 * caches, notifications and config.
 */
package qsbk.app.remix.util;

import android.text.TextUtils;

import qsbk.app.core.model.LoginData;
import qsbk.app.core.model.User;
import qsbk.app.core.utils.ConfigManager;
import qsbk.app.core.utils.Logger;
import qsbk.app.core.utils.SharedPrefs;
import qsbk.app.remix.AppController;

public class AccountManager {

    /**
     * Created on the first getInstance call and reused after that.
     */
    private static AccountManager mInstance;

    private User mUser;
    /**
     * -1 is the stored default before any value is set, and the getters report it as 0.
     */
    private long balance = -1;
    private long certificate = -1;
    private String token;

    private String userSig;

    public static AccountManager getInstance() {
        if (mInstance == null) {
            mInstance = new AccountManager();
        }
        return mInstance;
    }

    private AccountManager() {
        mUser = parseDataToUser();
        token = SharedPrefs.instance().getString("token", "");
        balance = SharedPrefs.instance().getLong("balance", -1L);
        certificate = SharedPrefs.instance().getLong("certificate", -1L);
        userSig = SharedPrefs.instance().getString("userSig", "");
    }

    /**
     * 获取用户信息
     */
    private User parseDataToUser() {
        // Returns null when no user JSON is stored or the stored JSON is empty, so getUser and
        // getUserId then report no user.
        String userJson = SharedPrefs.instance().getString("user", null);
        if (!TextUtils.isEmpty(userJson)) {
            return AppController.fromJson(userJson, User.class);
        }
        return null;
    }

    /**
     * 删除用户帐户数据
     */
    public void clearAccount() {
        Logger.d("push", "clear account and push data");
        setUser(null);
        setToken(null);
        // Balance and certificate are reset to 0 rather than to the -1 default, both in memory and
        // in SharedPrefs.
        setBalance(0);
        setUserSig(null);
        setCertificate(0);
        SharedPrefs.instance().putString("pushUserBind", "");

        AppController.getInstance().saveToACache("user_video_cache", "");
        AppController.getInstance().saveToACache("message", "");
        AppController.getInstance().saveToACache("follow_video_cache", "");
        NotificationHelper.instance().cancelAllNotification();

        SharedPrefs.instance().putLong("follow_video_newest_id", 0L);
        SharedPrefs.instance().putInt("follow_video_unread", 0);
        SharedPrefs.instance().putInt("live_push_default_share_platform", -1);

        ConfigManager.instance().deleteConfigAndUpdate();
    }

    public long getBalance() {
        // Negative values clamp to 0, so the unset default of -1 reads as 0.
        return balance > 0 ? balance : 0;
    }

    public long getCertificate() {
        return certificate > 0 ? certificate : 0;
    }

    public String getToken() {
        return token;
    }

    public User getUser() {
        // Re-reads the stored JSON each time no user is held in memory.
        if (mUser == null) {
            mUser = parseDataToUser();
        }
        return mUser;
    }

    public long getUserId() {
        // Reads the field directly rather than calling getUser, so it returns 0 while no user is
        // held.
        return mUser != null ? mUser.getOriginId() : 0;
    }

    public String getUserSig() {
        return userSig;
    }

    public boolean isLogin() {
        // Logged in means a non-empty token and also a positive origin id, so a token with no
        // stored user counts as logged out.
        return !TextUtils.isEmpty(token) && getUserId() > 0;
    }

    public void logout() {
        // The LoginData must be built before clearAccount runs, because clearAccount nulls the
        // user and token it is made from.
        LoginData data = new LoginData(AccountManager.getInstance().getUser(),
                AccountManager.getInstance().getToken(), 0);
        LoginData.deleteLoginData(data);

        clearAccount();

    }

    public void setBalance(long balance) {
        this.balance = balance;
        SharedPrefs.instance().putLong("balance", balance);
    }

    public void setCertificate(long certificate) {
        this.certificate = certificate;
        SharedPrefs.instance().putLong("certificate", certificate);
    }

    public void setToken(String token) {
        this.token = token;
        SharedPrefs.instance().putString("token", token);
    }

    public void setUser(User user) {
        User origin = getUser();
        // Copies the identity fields from the current user onto the new object, so a replacement
        // profile keeps the stored account's id, platform and origin values. Nothing is copied
        // when either user is null.
        if (origin != null && user != null) {
            user.id = origin.id;
            user.platform_id = origin.platform_id;
            user.origin = origin.origin;
            user.origin_id = origin.origin_id;
        }
        this.mUser = user;

        String json = null;
        if (user != null) {
            json = AppController.toJson(user);
        }

        // A null user stores a null JSON string, which parseDataToUser reads back as no user.
        SharedPrefs.instance().putString("user", json);
    }

    public void setUserSig(String userSig) {
        this.userSig = userSig;
        SharedPrefs.instance().putString("userSig", userSig);
    }
}
