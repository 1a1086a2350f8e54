/*
 * Completes a sign-up after a QQ, Weibo or WeChat login, built on the profile editor it extends.
 * The intent extras carry the OAuth token, type, provider code, openid and expiry. initData reads
 * them, shows any name and avatar passed in, then loadData asks the provider for the profile and
 * refreshes the nickname and avatar views. Done runs submitSignup, which checks the nickname and
 * posts the sign-up with the chosen avatar. On success it replaces the stored account with the new
 * user and finishes with RESULT_OK, while Back finishes with RESULT_CANCELED.
 */
package qsbk.app.remix.ui.login;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.text.TextUtils;
import android.util.Base64;
import android.view.View;
import android.widget.TextView;

import com.google.gson.reflect.TypeToken;

import java.io.ByteArrayOutputStream;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

import qsbk.app.core.model.User;
import qsbk.app.core.model.LoginData;
import qsbk.app.core.net.response.ApiResponse;
import qsbk.app.core.net.RequestCallback;
import qsbk.app.core.net.HttpClient;
import qsbk.app.core.net.ApiUrls;
import qsbk.app.core.utils.ToastUtils;
import qsbk.app.core.utils.DeviceInfo;
import qsbk.app.core.utils.StringUtils;
import qsbk.app.remix.R;
import qsbk.app.remix.util.AccountManager;
import qsbk.app.remix.receiver.PushBindHelper;
import qsbk.app.remix.ui.user.EditActivity;

public class SnsSignupActivity extends EditActivity {

    /**
     * OAuth values copied from the intent extras; sns picks the provider for the profile request,
     * while type is posted to the server and later parsed as an int.
     */
    private String token, type, sns, openid, name;
    /**
     * Avatar URL and gender from the extras; the provider profile overwrites avatar, and it is the
     * sign-up avatar when no local picture was picked.
     */
    protected String avatar, gender;
    /**
     * Token expiry from the extras, 0 when absent, and posted as a decimal string.
     */
    private long expires;
    private TextView btnDone;

    /**
     * Reads the extras again, this time including sns, which initExtra does not read and which
     * loadData needs to choose the provider.
     */
    @Override
    protected void initData() {
        super.initData();
        Intent it = getIntent();
        if (it != null) {
            token = it.getStringExtra("token");
            type = it.getStringExtra("type");
            sns = it.getStringExtra("sns");
            openid = it.getStringExtra("openid");
            expires = it.getLongExtra("expires", 0);
            name = it.getStringExtra("name");
            avatar = it.getStringExtra("avatar");
            gender = it.getStringExtra("gender");
        }
        //用户信息
        setUserViewContent();
        // Shows the passed-in name and avatar first; loadData replaces them when the provider
        // answers, and does nothing for an unknown sns.
        loadData();
        // The up arrow and the description row are hidden, so Done is the only way forward from
        // this screen; Back cancels the sign-up.
        findViewById(R.id.iv_up).setVisibility(View.GONE);
        setTitle(getString(R.string.register_title));
        btnDone.setVisibility(View.VISIBLE);
        btnDone.setText(R.string.login_done);
        btnDone.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                submitSignup();
            }
        });
        findViewById(R.id.tv_description).setVisibility(View.GONE);
        findViewById(R.id.et_description).setVisibility(View.GONE);
        findViewById(R.id.line_description).setVisibility(View.GONE);
    }

    @Override
    protected void initExtra() {
        super.initExtra();
        Intent it = getIntent();
        if (it != null) {
            token = it.getStringExtra("token");
            type = it.getStringExtra("type");
            openid = it.getStringExtra("openid");
            expires = it.getLongExtra("expires", 0);
            name = it.getStringExtra("name");
            avatar = it.getStringExtra("avatar");
            gender = it.getStringExtra("gender");
        }
    }

    @Override
    protected void initView() {
        super.initView();
        // The shared title bar action view, which initData shows and labels as Done.
        btnDone = (TextView) findViewById(R.id.tv_action);
    }

    /**
     * Builds the provider's profile URL from token and openid; for example, sns "wb" gives
     * WEIBO_USER_INFO?access_token=<token>&uid=<openid>. Any other value, including null, returns
     * before any request is made.
     */
    public void loadData() {
        String url = null;
        if ("qq".equalsIgnoreCase(sns)) {
            url = ApiUrls.QQ_USER_INFO + "?access_token=" + token + "&oauth_consumer_key=YOUR_QQ_APP_ID&openid=" + openid;
        } else if ("wb".equalsIgnoreCase(sns)) {
            url = ApiUrls.WEIBO_USER_INFO + "?access_token=" + token + "&uid=" + openid;
        } else if ("wx".equalsIgnoreCase(sns)) {
            url = String.format(ApiUrls.WECHAT_USER_INFO + "?access_token=%s&openid=%s", token, openid);
        } else {
            return;
        }
        HttpClient.getInstance().get(url, new RequestCallback() {
            @Override
            public void onSuccess(ApiResponse response) {
                super.onSuccess(response);
                // Reads the raw JSON body; optString gives an empty string for a missing field, so
                // the nickname then stays as it was while an empty avatar is still passed on.
                JSONObject json = response.parent;
                if ("qq".equalsIgnoreCase(sns)) {
                    name = json.optString("nickname");
                    avatar = json.optString("figureurl_qq_2");
                } else if ("wb".equalsIgnoreCase(sns)) {
                    name = json.optString("name");
                    avatar = json.optString("avatar_large");
                } else if ("wx".equalsIgnoreCase(sns)) {
                    name = json.optString("nickname");
                    avatar = json.optString("headimgurl");
                }
                setUserViewContent();
            }

        });
    }

    /**
     * Leaves the nickname untouched when name is null or empty, but always passes avatar to
     * setAvatar, even when it is null.
     */
    protected void setUserViewContent() {
        if (!TextUtils.isEmpty(name)) {
            setNickName(name);
        }
        setAvatar(avatar);
    }

    /**
     * Nothing is uploaded here: the picked picture is only shown half a second later from
     * mSettedAvatarLocalPath, and it reaches the server with the sign-up.
     */
    @Override
    public void submitAvatar(String picLocalPath) {
        mAvatar.postDelayed(new Runnable() {
            @Override
            public void run() {
                mAvatar.setImageURI(Uri.parse("file://" + mSettedAvatarLocalPath));
            }
        }, 500);
    }

    /**
     * Validates the nickname in the same order as toSaveName and shows the first rule that fails
     * under the field; only a valid name reaches the POST.
     */
    protected void submitSignup() {
        final String name = getNickName();
        if (TextUtils.isEmpty(name)) {
            mNickNameTipsTV.setText(R.string.user_edit_nick_is_not_allow_empty);
        } else if (name.length() + StringUtils.getChineseCount(name) < 4) {
            mNickNameTipsTV.setText(R.string.user_edit_nick_is_too_short);
        } else if (isEmoji(name)) {
            mNickNameTipsTV.setText(R.string.user_edit_nick_is_emoji);
        } else {
            HttpClient.getInstance().post(ApiUrls.SIGNUP, new RequestCallback() {
                @Override
                public Map<String, String> getHeaders() {
                    Map<String, String> header = new HashMap<>();
                    // Identifies the client as android_ followed by the system version from
                    // DeviceInfo.
                    header.put("Source", "android_" + DeviceInfo.getSystemVersion());
                    return header;
                }

                @Override
                public Map<String, String> getParams() {
                    Map<String, String> params = new HashMap<>();
                    params.put("token", token);
                    params.put("type", type);
                    params.put("openid", openid);
                    params.put("expires", Long.toString(expires));
                    params.put("login", name);
                    String filename = null;
                    String avatarType = "";
                    // A locally picked picture wins over the provider avatar URL; avatarType
                    // records which of the two is sent.
                    if (!TextUtils.isEmpty(mSettedAvatarLocalPath)) {
                        filename = mSettedAvatarLocalPath;
                        avatarType = "bit";
                    } else if (!TextUtils.isEmpty(avatar)) {
                        filename = avatar;
                        avatarType = "url";
                    }

                    // Only a local picture is decoded and re-encoded; a provider URL is sent as it
                    // is.
                    if (!TextUtils.isEmpty(filename) && "bit".equals(avatarType)) {
                        Bitmap bitmap = BitmapFactory.decodeFile(filename);
                        // Only the encoded picture is sent, never the local path.
                        filename = null;
                        ByteArrayOutputStream baos = new ByteArrayOutputStream();
                        try {
                            // JPEG at quality 95, then Base64 with NO_WRAP so the whole image is
                            // one form value without line breaks.
                            if (bitmap.compress(Bitmap.CompressFormat.JPEG, 95, baos)) {
                                byte[] result = Base64.encode(baos.toByteArray(), Base64.NO_WRAP);
                                filename = new String(result);
                                baos.close();
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                        } finally {
                            //用完bitmap主动释放。
                            if (bitmap != null && !bitmap.isRecycled()) bitmap.recycle();
                        }
                    }

                    // When there is no avatar, or the local picture failed to compress, only an
                    // empty avatar_type is sent.
                    if (!TextUtils.isEmpty(filename)) {
                        params.put("avatar", filename);
                        params.put("avatar_type", avatarType);
                    } else {
                        params.put("avatar_type", "");
                    }
                    return params;
                }

                @Override
                public void onFailed(int errorCode, String message) {
                    showSnackbar(message);
                }

                @Override
                public void onFinished() {
                    hideSavingDialog();
                }

                @Override
                public void onSuccess(ApiResponse response) {
                    ToastUtils.Short(R.string.register_success);
                    // If the server returns the user without a head URL, the local picture or else
                    // the provider URL is stored in its place.
                    User user = response.getResponse("user", new TypeToken<User>() {
                    });
                    if (TextUtils.isEmpty(user.headurl)) {
                        if (!TextUtils.isEmpty(mSettedAvatarLocalPath)) {
                            user.headurl = "file://" + mSettedAvatarLocalPath;
                        } else if (!TextUtils.isEmpty(avatar)) {
                            user.headurl = avatar;
                        }
                    }
                    // The previous account is cleared first, then the new user, token and usersig
                    // are stored.
                    AccountManager.getInstance().clearAccount();
                    AccountManager.getInstance().setUser(user);
                    AccountManager.getInstance().setToken(response.getSimpleDataStr("token"));
                    AccountManager.getInstance().setUserSig(response.getSimpleDataStr("usersig"));
                    // type must be a decimal integer string here, because Integer.parseInt throws
                    // on anything else, null included.
                    LoginData.addNewLoginDataIfNotExists(new LoginData(user, response.getSimpleDataStr("token"), Integer.parseInt(type)));
                    toPushUserBind();
                    setResult(Activity.RESULT_OK);
                    finish();
                }
            }, "signup", true);
            // The saving dialog opens once the request is handed to the client and is closed by
            // onFinished.
            showSavingDialog(getString(R.string.register_processing), false);
        }
    }

    /**
     * Called only after the new account has been stored in onSuccess.
     */
    protected void toPushUserBind() {
        PushBindHelper.toBindPush(true);
    }

    @Override
    public void onBackPressed() {
        setResult(Activity.RESULT_CANCELED);
        finish();
    }

    /**
     * Override of the editor's name-save step: it repeats the submitSignup checks, then sends only
     * the URL-encoded name to the signup URL by GET and shows any failure message under the field.
     */
    @Override
    protected void toSaveName(final String name) {
        // Clears an earlier hint so only the current result is shown.
        mNickNameTipsTV.setText("");
        if (TextUtils.isEmpty(name)) {
            mNickNameTipsTV.setText(R.string.user_edit_nick_is_not_allow_empty);
        } else if (name.length() + StringUtils.getChineseCount(name) < 4) {
            mNickNameTipsTV.setText(R.string.user_edit_nick_is_too_short);
        } else if (isEmoji(name)) {
            mNickNameTipsTV.setText(R.string.user_edit_nick_is_emoji);
        } else {
            HttpClient.getInstance().get(ApiUrls.SIGNUP, new RequestCallback() {
                @Override
                public Map<String, String> getParams() {
                    Map<String, String> params = new HashMap<>();
                    try {
                        // UTF-8 is always supported in Java, so the catch is not expected to run.
                        params.put("login", URLEncoder.encode(name, "utf-8"));
                    } catch (UnsupportedEncodingException e) {
                        e.printStackTrace();
                    }
                    return params;
                }

                @Override
                public void onFailed(int errorCode, String message) {
                    mNickNameTipsTV.setText(message);
                }
            });
        }
    }
}
