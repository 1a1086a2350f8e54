// Stand-in for the API's real-name verification: the notice page, the phone code and its check,
// the upload token for the ID photo and the manual review that follows the upload.
package apiserver;

import com.google.gson.JsonObject;

import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.HashMap;
import java.util.Map;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

/**
 * The app sends phone, code, name and ID number AES-encrypted (AES/ECB/PKCS5Padding, Base64)
 * with the key both sides know. A user's state is the stored user's code (1 not verified, 2
 * verified, 3 under review, 4 failed, 5 failed too often) and manual (3 under review, 6 review failed), which
 * the user query returns. A review is made by {@link #review}, as the server's staff would.
 */
public class AuthApi {
    static final String AES_KEY = "YOUR_AES_KEY_16B";
    static final int ERR_AUTH_STATE = -401;
    static final int MAX_FAILS = 3;
    static final String NOTICE = "<html><head><meta charset=\"utf-8\"><title>实名认证须知</title></head><body>"
            + "<h3>实名认证须知</h3><p>根据相关规定，开通直播和提现前需完成实名认证。</p>"
            + "<p>认证需要验证手机号，并提交真实姓名、身份证号码和手持身份证照片，由人工审核，结果以消息通知。</p>"
            + "<p>你的资料仅用于身份核验，加密传输和保存。</p></body></html>";

    final ApiServer s;
    /** Per user: the phone a code went to and the code. */
    final Map<Long, String[]> mCodes = new HashMap<>();
    /** Per user: the phone whose code was checked. */
    final Map<Long, String> mCheckedPhones = new HashMap<>();
    /** Per user: the last submission (name, ID number, photo path). */
    final Map<Long, String[]> mSubmissions = new HashMap<>();
    final Map<Long, Integer> mFails = new HashMap<>();

    AuthApi(ApiServer s) {
        this.s = s;
        s.mPages.put("auth_notice.html", NOTICE);
        s.route("POST", "/v1/auth/code", this::sendCode);
        s.route("GET", "/v1/auth/code/check", this::checkCode);
        s.route("POST", "/v1/auth/manual/token", this::manualToken);
    }

    JsonObject sendCode(ApiServer.Req req) throws ApiServer.ApiError {
        long uid = user(req);
        String phone = decrypt(req.require("mobile"));
        if (!phone.matches("1\\d{10}")) {
            throw new ApiServer.ApiError(ApiServer.ERR_PARAM, "手机号格式不正确");
        }
        String code = String.format("%06d", s.mRandom.nextInt(1000000));
        mCodes.put(uid, new String[]{phone, code});
        System.out.println("[api-server] real-name code for " + phone + ": " + code);
        return ApiServer.ok();
    }

    JsonObject checkCode(ApiServer.Req req) throws ApiServer.ApiError {
        long uid = user(req);
        String phone = decrypt(req.require("mobile"));
        String code = decrypt(req.require("smscode"));
        String[] sent = mCodes.get(uid);
        if (sent == null || !sent[0].equals(phone) || !sent[1].equals(code)) {
            throw new ApiServer.ApiError(ApiServer.ERR_CODE, "验证码错误");
        }
        mCodes.remove(uid);
        mCheckedPhones.put(uid, phone);
        return ApiServer.ok();
    }

    JsonObject manualToken(ApiServer.Req req) throws ApiServer.ApiError {
        long uid = user(req);
        JsonObject user = s.mUsers.get(uid);
        int code = user.get("code").getAsInt();
        int manual = user.get("manual").getAsInt();
        if (code == 2) {
            throw new ApiServer.ApiError(ERR_AUTH_STATE, "你已通过实名认证");
        } else if (code == 5) {
            throw new ApiServer.ApiError(ERR_AUTH_STATE, "认证失败次数过多，请明天再试");
        } else if (manual == 3) {
            throw new ApiServer.ApiError(ERR_AUTH_STATE, "资料正在审核中，请耐心等待");
        }
        return s.uploadToken("realname", uid, "realname/" + uid + "_" + System.currentTimeMillis() + ".jpg");
    }

    /** The ID photo upload (called by the upload endpoint for a real-name token): puts it up for review. */
    void submit(long uid, String photo, ApiServer.Req req) throws ApiServer.ApiError {
        String name = decrypt(req.require("x:name"));
        String idcard = decrypt(req.require("x:idcard"));
        if (name.trim().length() < 2) {
            throw new ApiServer.ApiError(ApiServer.ERR_PARAM, "请填写真实姓名");
        }
        if (!idcard.matches("\\d{15}|\\d{17}[0-9Xx]")) {
            throw new ApiServer.ApiError(ApiServer.ERR_PARAM, "身份证号码格式不正确");
        }
        mSubmissions.put(uid, new String[]{name, idcard.toUpperCase(), photo});
        s.mUsers.get(uid).addProperty("code", 3);
        s.mUsers.get(uid).addProperty("manual", 3);
    }

    /** The staff's verdict on a user's submission; the third failure locks the user out (code 5). */
    public void review(long uid, boolean pass) {
        synchronized (s) {
            reviewLocked(uid, pass);
        }
    }

    void reviewLocked(long uid, boolean pass) {
        JsonObject user = s.mUsers.get(uid);
        if (user == null || !mSubmissions.containsKey(uid) || user.get("manual").getAsInt() != 3) {
            throw new IllegalStateException("no submission of user " + uid + " under review");
        }
        if (pass) {
            user.addProperty("code", 2);
            user.addProperty("manual", 0);
        } else {
            int fails = mFails.merge(uid, 1, Integer::sum);
            user.addProperty("code", fails >= MAX_FAILS ? 5 : 4);
            user.addProperty("manual", 6);
        }
    }

    /** The last submission: name, ID number, photo path; null when none. */
    public String[] submission(long uid) {
        synchronized (s) {
            return mSubmissions.get(uid);
        }
    }

    /** The last code sent to the user for verification, as the SMS would show it. */
    public String code(long uid) {
        synchronized (s) {
            String[] sent = mCodes.get(uid);
            return sent == null ? null : sent[1];
        }
    }

    long user(ApiServer.Req req) throws ApiServer.ApiError {
        Long uid = req.userId();
        if (uid == null) {
            try {
                uid = s.findByOrigin(Long.parseLong(req.param("source")), Long.parseLong(req.param("source_id")));
            } catch (NumberFormatException e) {
                uid = null;
            }
        }
        if (uid == null || !s.mUsers.containsKey(uid)) {
            return req.requireUser();
        }
        return uid;
    }

    static String decrypt(String value) throws ApiServer.ApiError {
        try {
            Cipher cipher = Cipher.getInstance("AES/ECB/PKCS5Padding");
            cipher.init(Cipher.DECRYPT_MODE, new SecretKeySpec(AES_KEY.getBytes(StandardCharsets.UTF_8), "AES"));
            return new String(cipher.doFinal(Base64.getDecoder().decode(value)), StandardCharsets.UTF_8);
        } catch (Exception e) {
            throw new ApiServer.ApiError(ApiServer.ERR_PARAM, "参数解密失败");
        }
    }
}
