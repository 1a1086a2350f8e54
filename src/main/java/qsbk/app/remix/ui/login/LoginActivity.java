/*
 * Login screen offering WeChat, Sina, QQ and Qiubai sign-in through the bind helpers of
 * BaseBindActivity, plus a dialog that leads to mobile login or registration. Once a third-party
 * sign-in yields credentials, requestBind posts them to ApiUrls.SIGNIN. On success the account in
 * AccountManager is replaced and the screen finishes with RESULT_OK. The -214 failure code instead
 * sends the third-party profile to SnsSignupActivity to complete sign-up. onClick disables the
 * buttons; onResume and regained window focus re-enable them and hide the progress dialog, and any
 * child screen returning RESULT_OK makes this activity finish with RESULT_OK too.
 */
package qsbk.app.remix.ui.login;

import android.app.Activity;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Paint;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.google.gson.reflect.TypeToken;
import com.r0adkll.slidr.Slidr;

import java.util.HashMap;
import java.util.Map;

import qsbk.app.core.model.LoginData;
import qsbk.app.core.model.User;
import qsbk.app.core.net.ApiUrls;
import qsbk.app.core.net.HttpClient;
import qsbk.app.core.net.RequestCallback;
import qsbk.app.core.net.response.ApiResponse;
import qsbk.app.core.utils.ConfigManager;
import qsbk.app.core.utils.DeviceInfo;
import qsbk.app.core.utils.SharedPrefs;
import qsbk.app.core.utils.ToastUtils;
import qsbk.app.remix.R;
import qsbk.app.remix.util.AppUtils;
import qsbk.app.remix.util.AccountManager;
import qsbk.app.remix.ui.widget.MobileLoginDialog;

public class LoginActivity extends BaseBindActivity implements View.OnClickListener {

    private TextView mRegisterTV;
    private LinearLayout mLoginWechatLL;
    private LinearLayout mLoginSinaLL;
    private LinearLayout mLoginQQLL;
    private LinearLayout mLoginQiubaiLL;
    private MobileLoginDialog mobileLoginDialog;

    /**
     * RegisterActivity is started with REQUEST_CODE_REGISTER, MobileLoginActivity with code 0 and
     * SnsSignupActivity with REQUEST_CODE_INFO_COMPLETE; onActivityResult accepts all three.
     */
    private static final int REQUEST_CODE_REGISTER = 1;
    private static final int REQUEST_CODE_INFO_COMPLETE = 1000;

    /**
     * Forwards the third-party profile (token, type, sns, openid, expires, nickname, avatar,
     * gender) to SnsSignupActivity for a result. For QQ only, an avatar URL ending in "/40" has
     * those three characters replaced by "/160", e.g. ".../abc/40" becomes ".../abc/160"; every
     * other URL or platform passes through unchanged.
     */
    private void toInfoComplete(int index) {
        String avatar = this.icon;
        if (index == INDEX_QQ) {
            if (!TextUtils.isEmpty(avatar)) {
                if (avatar.endsWith("/40")) {
                    avatar = avatar.substring(0, avatar.length() - 3) + "/160";
                }
            }
        }
        Intent intent = new Intent();
        intent.setClass(this, SnsSignupActivity.class);
        intent.putExtra("token", token);
        intent.putExtra("type", type);
        intent.putExtra("sns", sns);
        intent.putExtra("openid", openid);
        intent.putExtra("expires", expires);
        intent.putExtra("name", nickname);
        intent.putExtra("avatar", avatar);
        intent.putExtra("gender", gender);
        startActivityForResult(intent, REQUEST_CODE_INFO_COMPLETE);
    }

    @Override
    protected int getLayoutId() {
        return R.layout.activity_login;
    }

    /**
     * Runs from onCreate after super.onCreate; LoginDialogActivity overrides it. It registers
     * mWechatReceiver for WX_STATE broadcasts.
     */
    protected void init() {
        getWindow().setBackgroundDrawableResource(R.color.transparent);
        Slidr.attach(this, AppUtils.getSlidrConfig());

        registerReceiver(mWechatReceiver, new IntentFilter(WX_STATE));
    }

    @Override
    protected void initData() {
        super.initData();
    }

    @Override
    protected void initView() {

        setUp();

        mRegisterTV = (TextView) findViewById(R.id.register);
        // Underlines the register text through its Paint flags rather than through styled text.
        mRegisterTV.getPaint().setFlags(Paint.UNDERLINE_TEXT_FLAG);
        mLoginWechatLL = (LinearLayout) findViewById(R.id.btn_wechat);
        mLoginSinaLL = (LinearLayout) findViewById(R.id.btn_sina);
        mLoginQQLL = (LinearLayout) findViewById(R.id.btn_qq);
        mLoginQiubaiLL = (LinearLayout) findViewById(R.id.btn_qiubai);

        mRegisterTV.setOnClickListener(this);
        mLoginWechatLL.setOnClickListener(this);
        mLoginSinaLL.setOnClickListener(this);
        mLoginQQLL.setOnClickListener(this);
        mLoginQiubaiLL.setOnClickListener(this);
    }

    @Override
    protected boolean isNeedImmersiveStatusBar() {
        return true;
    }

    @Override
    protected boolean isNeedSystemBarTintEnable() {
        return false;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // A RESULT_OK from mobile login (code 0), registration or sign-up completion means the
        // user is logged in, so this screen passes RESULT_OK on and closes.
        if ((requestCode == REQUEST_CODE_INFO_COMPLETE || requestCode == REQUEST_CODE_REGISTER || requestCode == 0) && resultCode == Activity.RESULT_OK) {
            setResult(Activity.RESULT_OK);
            finish();
        }
    }

    @Override
    public void onClick(View v) {
        // The progress dialog appears for the sign-in buttons only; register and phone_login open
        // further UI instead of a network flow.
        if (v.getId() != R.id.register && v.getId() != R.id.phone_login) {
            showSavingDialog(getResources().getString(R.string.login_ready));
        }
        // These stay unclickable until onResume or onWindowFocusChanged(true) re-enables them,
        // which blocks a second tap while a flow is starting.
        mRegisterTV.setClickable(false);
        mLoginWechatLL.setClickable(false);
        mLoginSinaLL.setClickable(false);
        mLoginQQLL.setClickable(false);

        final Intent intent = new Intent();
        switch (v.getId()) {
            case R.id.btn_wechat: {
                toBindWechat();
            }
            break;

            case R.id.btn_qq: {
                toBindQQ();
            }
            break;

            case R.id.btn_sina: {
                toBindSina();
            }
            break;

            case R.id.btn_qiubai: {
                toBindQiubai();
            }
            break;

            case R.id.register: {
                // The dialog and its listener are built once and reused; the listener keeps the
                // intent created by the click that built it.
                if (mobileLoginDialog == null) {
                    mobileLoginDialog = new MobileLoginDialog(this);
                    mobileLoginDialog.setListener(new MobileLoginDialog.MobileListener() {
                        @Override
                        public void onLogin() {
                            mobileLoginDialog.dismiss();
                            intent.setClass(LoginActivity.this, MobileLoginActivity.class);
                            LoginActivity.this.startActivityForResult(intent, 0);
                        }

                        @Override
                        public void onRegister() {
                            mobileLoginDialog.dismiss();
                            intent.setClass(LoginActivity.this, RegisterActivity.class);
                            LoginActivity.this.startActivityForResult(intent, REQUEST_CODE_REGISTER);
                        }

                        @Override
                        public void onCancel() {
                            mobileLoginDialog.dismiss();
                        }
                    });
                }
                mobileLoginDialog.show();
            }
            break;

            // Any other id reaches here after the progress dialog may have been shown above, so it
            // is hidden again.
            default: {
                hideSavingDialog();
            }
            break;
        }

    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        init();
    }

    @Override
    protected void onResume() {
        // Coming back to this screen, for example after a third-party app returns, clears the
        // progress dialog and re-enables the buttons disabled in onClick.
        super.onResume();
        hideSavingDialog();
        mRegisterTV.setClickable(true);
        mLoginWechatLL.setClickable(true);
        mLoginSinaLL.setClickable(true);
        mLoginQQLL.setClickable(true);
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
        if (hasFocus) {
            hideSavingDialog();
            mRegisterTV.setClickable(true);
            mLoginWechatLL.setClickable(true);
            mLoginSinaLL.setClickable(true);
            mLoginQQLL.setClickable(true);
        }
    }

    @Override
    protected void requestBind(final int index) {
        // The progress dialog appears only if the request takes longer than 200 ms, and not once
        // the activity is finishing.
        final Runnable showProcessing = new Runnable() {
            @Override
            public void run() {
                if (!isFinishing()) {
                    showSavingDialog(R.string.login_processing);
                }
            }
        };
        mHandler.postDelayed(showProcessing, 200);
        // Stores a default share platform per sign-in index under
        // live_push_default_share_platform; Qiubai and any other index leave the stored value
        // unchanged.
        switch (index) {
            case INDEX_WECHAT:
                SharedPrefs.instance().putInt("live_push_default_share_platform", 2);
                break;

            case INDEX_SINA:
                SharedPrefs.instance().putInt("live_push_default_share_platform", 3);
                break;

            case INDEX_QQ:
                SharedPrefs.instance().putInt("live_push_default_share_platform", 5);
                break;
        }
        HttpClient.getInstance().post(ApiUrls.SIGNIN, new RequestCallback() {
            @Override
            public Map<String, String> getHeaders() {
                Map<String, String> header = new HashMap<>();
                // The Source header combines "android_" with DeviceInfo.getSystemVersion().
                header.put("Source", "android_" + DeviceInfo.getSystemVersion());
                return header;
            }

            @Override
            public Map<String, String> getParams() {
                Map<String, String> param = new HashMap<>();
                param.put("token", token);
                param.put("sns", sns);
                param.put("openid", openid);
                // expires is sent as a decimal string.
                param.put("expires", Long.toString(expires));
                return param;
            }

            @Override
            public void onFailed(int code, String message) {
                // The server code -214 leads to sign-up completion with the same index, so QQ
                // avatar rewriting applies there; every other failure only shows the message.
                if (code == -214) {
                    toInfoComplete(index);
                } else {
                    showSnackbar(message);
                }
            }

            @Override
            public void onSuccess(ApiResponse data) {
                ToastUtils.Long(R.string.login_success);
                User user = data.getResponse("user", new TypeToken<User>() {
                });
                // clearAccount resets the share platform that requestBind has just chosen
                int sharePlatform = SharedPrefs.instance().getInt("live_push_default_share_platform", -1);
                AccountManager.getInstance().clearAccount();
                SharedPrefs.instance().putInt("live_push_default_share_platform", sharePlatform);
                AccountManager.getInstance().setUser(user);
                AccountManager.getInstance().setToken(data.getSimpleDataStr("token"));
                AccountManager.getInstance().setUserSig(data.getSimpleDataStr("usersig"));
                // The stored login entry records the sign-in index and is added only if an equal
                // one is not already present.
                LoginData.addNewLoginDataIfNotExists(new LoginData(user, data.getSimpleDataStr("token"), index));

                toPushUserBind();
                ConfigManager.instance().deleteConfigAndUpdate();
                setResult(Activity.RESULT_OK);

                // finish is posted, so the rest of this callback, including the
                // RecommendFollowActivity launch, runs before the activity closes.
                mHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        finish();
                    }
                });

                // Only a newly created account sets the recommend_follow flag and opens
                // RecommendFollowActivity.
                boolean isnew = data.getSimpleDataBoolean("isnew");
                if (isnew) {
                    SharedPrefs.instance().putBoolean(AccountManager.getInstance().getUserId() + "recommend_follow", true);
                    Intent intent = new Intent(LoginActivity.this, RecommendFollowActivity.class);
                    startActivity(intent);
                }
            }

            @Override
            public void onFinished() {
                // An answer within 200 ms comes before the dialog, which then must not show.
                mHandler.removeCallbacks(showProcessing);
                hideSavingDialog();
            }
        }, "Third_Part_Login", true);
    }

}
