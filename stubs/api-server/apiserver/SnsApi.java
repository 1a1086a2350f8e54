// Stand-in for the sign-in services' own servers, on the API stand-in's host: WeChat's OAuth token
// and profile API (api.weixin.qq.com), QQ's (graph.qq.com) and Weibo's (api.weibo.com) profile API,
// and the open platform's (open.qiushibaike.com) user and pay-account lookups. The app reaches them
// through ApiUrls.setSnsDomain and QiushiApi.setBaseApiUrl. Tokens come from authorize() and codes
// from authorizeCode(): what the provider's app hands back once the user agrees, which a test plays.
package apiserver;

import com.google.gson.JsonObject;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

public class SnsApi {

    static final long WECHAT_EXPIRES_IN = 7200;
    static final long QQ_EXPIRES_IN = 7776000;
    static final long WEIBO_EXPIRES_IN = 157679999;

    final ApiServer s;
    /** access token -> {sns, openid} */
    final Map<String, String[]> mTokens = new HashMap<>();
    /** WeChat sign-in code -> openid, good once */
    final Map<String, String> mCodes = new HashMap<>();
    /** "sns:openid" -> {name, avatar} of accounts not yet signed up with the app */
    final Map<String, JsonObject> mProfiles = new HashMap<>();

    SnsApi(ApiServer s) {
        this.s = s;
        s.route("GET", "/sns/oauth2/access_token", this::wechatAccessToken);
        s.route("GET", "/sns/userinfo", this::wechatUserInfo);
        s.route("GET", "/user/get_user_info", this::qqUserInfo);
        s.route("GET", "/2/users/show.json", this::weiboUserInfo);
        s.route("POST", "/api/user/%s", this::openUser);
        s.route("POST", "/api/longyuan_pay/%s", this::openPayAccount);
    }

    /**
     * An account at a provider ("wx", "qq", "wb", "qb") that the app has not seen yet.
     */
    public void addAccount(String sns, String openid, String name, String avatar) {
        synchronized (s) {
            JsonObject profile = new JsonObject();
            profile.addProperty("name", name);
            profile.addProperty("avatar", avatar == null ? "" : avatar);
            mProfiles.put(sns + ":" + openid, profile);
        }
    }

    /**
     * The access token the provider's app hands over when the user agrees to sign in.
     */
    public String authorize(String sns, String openid) {
        synchronized (s) {
            if (profile(sns, openid) == null) {
                throw new IllegalArgumentException("no " + sns + " account " + openid);
            }
            String token = sns + "_at_" + UUID.randomUUID().toString().replace("-", "");
            mTokens.put(token, new String[]{sns, openid});
            return token;
        }
    }

    /**
     * WeChat hands the app a one-time code instead, which the app trades for a token.
     */
    public String authorizeCode(String openid) {
        synchronized (s) {
            if (profile("wx", openid) == null) {
                throw new IllegalArgumentException("no wx account " + openid);
            }
            String code = "wx_code_" + UUID.randomUUID().toString().replace("-", "");
            mCodes.put(code, openid);
            return code;
        }
    }

    JsonObject profile(String sns, String openid) {
        JsonObject profile = mProfiles.get(sns + ":" + openid);
        if (profile != null) {
            return profile;
        }
        Long uid = s.mSnsAccounts.get(openid);
        if (uid == null || !s.mUsers.containsKey(uid)) {
            return null;
        }
        JsonObject user = s.mUsers.get(uid);
        profile = new JsonObject();
        profile.add("name", user.get("name"));
        profile.add("avatar", user.get("headurl"));
        return profile;
    }

    /** The openid the token was given for, when it is a token of this provider. */
    String owner(String sns, String token) {
        String[] owner = mTokens.get(token);
        return owner != null && owner[0].equals(sns) ? owner[1] : null;
    }

    JsonObject wechatAccessToken(ApiServer.Req req) {
        String openid = mCodes.remove(req.param("code"));
        if (req.param("appid").isEmpty() || !"authorization_code".equals(req.param("grant_type")) || openid == null) {
            return wechatError(40029, "invalid code");
        }
        String token = "wx_at_" + UUID.randomUUID().toString().replace("-", "");
        mTokens.put(token, new String[]{"wx", openid});
        JsonObject out = new JsonObject();
        out.addProperty("access_token", token);
        out.addProperty("expires_in", WECHAT_EXPIRES_IN);
        out.addProperty("refresh_token", "wx_rt_" + UUID.randomUUID().toString().replace("-", ""));
        out.addProperty("openid", openid);
        out.addProperty("scope", "snsapi_userinfo");
        return out;
    }

    JsonObject wechatUserInfo(ApiServer.Req req) {
        String openid = req.param("openid");
        if (!openid.equals(owner("wx", req.param("access_token")))) {
            return wechatError(40001, "invalid credential, access_token is invalid or not latest");
        }
        JsonObject profile = profile("wx", openid);
        JsonObject out = new JsonObject();
        out.addProperty("openid", openid);
        out.add("nickname", profile.get("name"));
        out.add("headimgurl", profile.get("avatar"));
        return out;
    }

    JsonObject qqUserInfo(ApiServer.Req req) {
        String openid = req.param("openid");
        JsonObject out = new JsonObject();
        if (req.param("oauth_consumer_key").isEmpty() || !openid.equals(owner("qq", req.param("access_token")))) {
            out.addProperty("ret", 100016);
            out.addProperty("msg", "access token check failed");
            return out;
        }
        JsonObject profile = profile("qq", openid);
        out.addProperty("ret", 0);
        out.addProperty("msg", "");
        out.add("nickname", profile.get("name"));
        out.add("figureurl_qq_1", profile.get("avatar"));
        out.add("figureurl_qq_2", profile.get("avatar"));
        return out;
    }

    JsonObject weiboUserInfo(ApiServer.Req req) {
        String uid = req.param("uid");
        if (!uid.equals(owner("wb", req.param("access_token")))) {
            JsonObject out = new JsonObject();
            out.addProperty("error", "invalid_access_token");
            out.addProperty("error_code", 21332);
            out.addProperty("request", "/2/users/show.json");
            return out;
        }
        JsonObject profile = profile("wb", uid);
        JsonObject out = new JsonObject();
        out.addProperty("idstr", uid);
        out.add("name", profile.get("name"));
        out.add("screen_name", profile.get("name"));
        out.add("avatar_large", profile.get("avatar"));
        return out;
    }

    JsonObject openUser(ApiServer.Req req) throws ApiServer.ApiError {
        String openid = openAccount(req);
        JsonObject profile = profile("qb", openid);
        JsonObject out = ApiServer.ok();
        out.addProperty("openid", openid);
        out.add("name", profile.get("name"));
        out.add("avatar", profile.get("avatar"));
        return out;
    }

    JsonObject openPayAccount(ApiServer.Req req) throws ApiServer.ApiError {
        String openid = openAccount(req);
        JsonObject out = ApiServer.ok();
        out.addProperty("openid", openid);
        out.addProperty("account", "ly_" + openid);
        out.addProperty("balance", 0);
        return out;
    }

    String openAccount(ApiServer.Req req) throws ApiServer.ApiError {
        String openid = req.args.get(0);
        if (!openid.equals(owner("qb", req.param("access_token")))) {
            throw new ApiServer.ApiError(ApiServer.ERR_NOT_LOGIN, "access_token 无效");
        }
        return openid;
    }

    static JsonObject wechatError(int code, String message) {
        JsonObject out = new JsonObject();
        out.addProperty("errcode", code);
        out.addProperty("errmsg", message);
        return out;
    }
}
