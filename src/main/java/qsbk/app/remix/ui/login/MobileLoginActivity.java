/*
 * Phone-number and password login screen. The two text fields drive their clear icons and the
 * login button's enabled state. Pressing login runs checkPhone and checkPwd, and only if both pass
 * does requestLogin post the number and an MD5 of the password to ApiUrls.MOBILE_SIGNIN. On
 * success the old account in AccountManager is replaced, push binding is requested and the
 * activity finishes with RESULT_OK. The forgot-password link opens RegisterActivity, and its
 * RESULT_OK also closes this screen with RESULT_OK.
 */
package qsbk.app.remix.ui.login;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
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
import qsbk.app.core.ui.base.BaseActivity;
import qsbk.app.core.utils.ConfigManager;
import qsbk.app.core.utils.CryptoUtils;
import qsbk.app.core.utils.KeyboardUtils;
import qsbk.app.core.utils.SharedPrefs;
import qsbk.app.core.utils.ToastUtils;
import qsbk.app.remix.R;
import qsbk.app.remix.util.AppUtils;
import qsbk.app.remix.util.AccountManager;
import qsbk.app.remix.receiver.PushBindHelper;

public class MobileLoginActivity extends BaseActivity implements View.OnClickListener {

    private Button mLoginBTN;
    private TextView mForgetPwdTV;
    private EditText mPhoneET;
    private EditText mPwdET;
    private ImageView mClearPhoneIV;
    private ImageView mClearPwdIV;

    private static final int REQUEST_CODE_REGISTER = 1;

    /**
     * Rejects an empty number, any space and any length other than 11; a 10-character entry fails
     * the last check. Each failure shows its own snackbar and stops the login.
     */
    private boolean checkPhone() {
        String number = getPhone();
        if (TextUtils.isEmpty(number)) {
            showSnackbar(getResources().getString(R.string.login_phone_number_require));
            return false;
        }
        if (number.contains(" ")) {
            showSnackbar(getResources().getString(R.string.login_phone_number_not_blank));
            return false;
        }
        if (number.length() != 11) {
            showSnackbar(getResources().getString(R.string.login_phone_number_length_not_right));
            return false;
        }
        return true;
    }

    /**
     * Accepts lengths 6 to 20 inclusive: a 5-character password is rejected, 6 and 20 pass, 21 is
     * rejected.
     */
    private boolean checkPwd() {
        String pwd = getPwd();
        if (TextUtils.isEmpty(pwd)) {
            showSnackbar(getResources().getString(R.string.login_password_require));
            return false;
        }
        if (pwd.length() < 6 || pwd.length() > 20) {
            showSnackbar(getResources().getString(R.string.login_password_condition));
            return false;
        }
        return true;
    }

    private void requestLogin() {
        // Values are read once here, so edits made while the request runs do not change what is
        // sent.
        final String phone = getPhone();
        final String pwd = getPwd();
        HttpClient.getInstance().post(ApiUrls.MOBILE_SIGNIN, new RequestCallback() {
            @Override
            public Map<String, String> getParams() {
                Map<String, String> param = new HashMap<>();
                param.put("phone_number", phone);
                // The password is sent only as the result of CryptoUtils.encryptMD5, never as
                // typed text.
                param.put("password", CryptoUtils.encryptMD5(pwd));
                return param;
            }

            @Override
            public void onFailed(int code, String message) {
                showSnackbar(getResources().getString(R.string.login_fail) + ": " + message);
            }

            @Override
            public void onSuccess(ApiResponse data) {
                ToastUtils.Long(R.string.login_success);

                User user = data.getResponse("user", new TypeToken<User>() {
                });
                // The previous account is cleared before the new user, token and user signature
                // are stored.
                AccountManager.getInstance().clearAccount();
                AccountManager.getInstance().setUser(user);
                AccountManager.getInstance().setToken(data.getSimpleDataStr("token"));
                AccountManager.getInstance().setUserSig(data.getSimpleDataStr("usersig"));
                // Index 0 marks this stored login entry as a mobile login.
                LoginData.addNewLoginDataIfNotExists(new LoginData(user, data.getSimpleDataStr("token"), 0));

                toPushUserBind();
                ConfigManager.instance().deleteConfigAndUpdate();
                setResult(Activity.RESULT_OK);

                // finish is posted, so the new-user check and RecommendFollowActivity launch below
                // run first.
                mHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        finish();
                    }
                });

                boolean isnew = data.getSimpleDataBoolean("isnew");
                if (isnew) {
                    SharedPrefs.instance().putBoolean(AccountManager.getInstance().getUserId() + "recommend_follow", true);
                    Intent intent = new Intent(MobileLoginActivity.this, RecommendFollowActivity.class);
                    startActivity(intent);
                }
            }

            @Override
            public void onFinished() {
                // Hiding is posted to mHandler, so it runs in a later turn of the main loop than
                // the one that calls onFinished.
                mHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        hideSavingDialog();
                    }
                });
            }
        }, "mobile_login", true);
        // The dialog is shown right after the request is handed to HttpClient.
        showSavingDialog(getResources().getString(R.string.login_processing));
    }

    @Override
    protected int getLayoutId() {
        return R.layout.activity_mobile_login;
    }

    /**
     * Returns the raw field text with no trimming, so a typed space reaches checkPhone and is
     * rejected there.
     */
    public String getPhone() {
        return mPhoneET.getText().toString();
    }

    public String getPwd() {
        return mPwdET.getText().toString();
    }

    @Override
    protected void initData() {

        setUp();
        setTitle(getResources().getString(R.string.login_phone));

        // Each edit shows the clear icon only for a non-empty field and recomputes whether login
        // can be pressed; this method relies on the views found in initView.
        mPhoneET.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable s) {
                mClearPhoneIV.setVisibility(s.length() == 0 ? View.GONE : View.VISIBLE);
                setCommitBtnEnable();
            }
        });

        // On focus changes the clear icon shows only when the field has focus and text, so leaving
        // the field hides it.
        mPhoneET.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                mClearPhoneIV.setVisibility(mPhoneET.length() == 0 || !hasFocus ? View.GONE : View.VISIBLE);
            }
        });

        mPwdET.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable s) {
                mClearPwdIV.setVisibility(s.length() == 0 ? View.GONE : View.VISIBLE);
                setCommitBtnEnable();
            }
        });

        mPwdET.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                mClearPwdIV.setVisibility(mPwdET.length() == 0 || !hasFocus ? View.GONE : View.VISIBLE);
            }
        });

        // Sets the button state for the current field contents before any typing.
        setCommitBtnEnable();
    }

    @Override
    protected void initView() {
        mLoginBTN = (Button) findViewById(R.id.btn_login);
        mForgetPwdTV = (TextView) findViewById(R.id.btn_forget_pwd);
        mPhoneET = (EditText) findViewById(R.id.et_phone);
        mPwdET = (EditText) findViewById(R.id.et_pwd);
        mClearPhoneIV = (ImageView) findViewById(R.id.iv_clear);
        mClearPwdIV = (ImageView) findViewById(R.id.iv_clear_pwd);


        mLoginBTN.setOnClickListener(this);
        mForgetPwdTV.setOnClickListener(this);
        mClearPhoneIV.setOnClickListener(this);
        mClearPwdIV.setOnClickListener(this);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        if (requestCode == REQUEST_CODE_REGISTER && resultCode == Activity.RESULT_OK) {
            setResult(Activity.RESULT_OK);
            finish();
        }
    }

    @Override
    public void onClick(View v) {
        Intent intent = null;
        switch (v.getId()) {
            case R.id.iv_clear:
                mPhoneET.setText("");
                break;

            case R.id.iv_clear_pwd:
                mPwdET.setText("");
                break;

            case R.id.btn_login:
                if (checkPhone() && checkPwd()) {
                    requestLogin();
                }
                // The keyboard is hidden whether or not validation passed.
                KeyboardUtils.hideSoftInput(this);
                break;

            // The forgot-password flow reuses RegisterActivity, marked by from=forgetPwd and
            // prefilled with the current phone text; its RESULT_OK closes this screen in
            // onActivityResult.
            case R.id.btn_forget_pwd:
                intent = new Intent();
                intent.setClass(this, RegisterActivity.class);
                intent.putExtra("from", "forgetPwd");
                intent.putExtra("phone", getPhone());
                startActivityForResult(intent, REQUEST_CODE_REGISTER);
                break;
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        getWindow().setBackgroundDrawableResource(R.color.transparent);
        Slidr.attach(this, AppUtils.getSlidrConfig());
    }

    /**
     * The button is enabled only when both fields are non-empty, and it is dimmed to 30% opacity
     * while disabled.
     */
    public void setCommitBtnEnable() {
        boolean isEnable = mPhoneET.length() > 0 && mPwdET.length() > 0;
        mLoginBTN.setEnabled(isEnable);
        if (!isEnable) {
            mLoginBTN.setAlpha(0.3f);
        } else {
            mLoginBTN.setAlpha(1f);
        }
    }

    /**
     * Requests push binding through PushBindHelper with true after a successful login.
     */
    protected void toPushUserBind() {
        PushBindHelper.toBindPush(true);
    }
}
