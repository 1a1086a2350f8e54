/*
 * Runs one phone form for both sign-up and password reset: the reset mode is chosen when the
 * launching intent's "from" extra is "forgetPwd". Text watchers on the three fields show or hide
 * the clear icons and enable the submit and get-code buttons. Get-code checks the phone and
 * requests a code tagged "retrieve" or "signup"; on success it starts a 60-second countdown that
 * keeps the button locked. Submit checks phone, password and code, posts the MD5 of the password,
 * and on success replaces the stored account with the returned user and token. It then binds push,
 * opens profile completion only for sign-up, returns RESULT_OK and finishes. The mCountDownTimer
 * field links the countdown, the get-code button state and onDestroy.
 */
package qsbk.app.remix.ui.login;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Paint;
import android.os.Bundle;
import android.os.CountDownTimer;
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

import qsbk.app.core.model.User;
import qsbk.app.core.model.LoginData;
import qsbk.app.core.net.response.BaseResponse;
import qsbk.app.core.net.NetworkCallback;
import qsbk.app.core.net.NetRequest;
import qsbk.app.core.net.UrlConstants;
import qsbk.app.core.ui.base.BaseActivity;
import qsbk.app.core.utils.ToastUtil;
import qsbk.app.core.utils.KeyboardUtils;
import qsbk.app.core.utils.EncryptUtils;
import qsbk.app.remix.R;
import qsbk.app.remix.util.AccountManager;
import qsbk.app.remix.receiver.PushBindHelper;
import qsbk.app.remix.util.AppUtils;

public class RegisterActivity extends BaseActivity implements View.OnClickListener {

    private EditText mPhoneET;
    private EditText mPwdET;
    private EditText mCodeET;
    private Button mRegisterBTN;
    private TextView mGetCodeTV;
    private TextView mUserProtocolTV;
    private ImageView mClearPhoneIV;
    private ImageView mClearPwdIV;
    private ImageView mClearCodeIV;

    /**
     * Null when the intent or the extra is missing, which isFromForgetPwd treats as sign-up.
     */
    private String from;
    /**
     * Non-null from startCountDown until onFinish clears it, and setGetCodeBtnEnable reads it to
     * tell whether a countdown is running.
     */
    private CountDownTimer mCountDownTimer;

    @Override
    protected int getLayoutId() {
        return R.layout.activity_register;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        getWindow().setBackgroundDrawableResource(R.color.transparent);
        Slidr.attach(this, AppUtils.getSlidrConfig());

    }

    @Override
    protected void onDestroy() {
        // Stops the ticks so they don't keep writing to this activity's views after it is
        // destroyed.
        if (mCountDownTimer != null) {
            mCountDownTimer.cancel();
        }
        super.onDestroy();
    }

    @Override
    protected void initData() {

        Intent intent = getIntent();
        if (intent != null) {
            from = intent.getStringExtra("from");
            // The phone is filled in before the watchers are added, so no watcher fires for it.
            // The two calls at the end of initData set the starting button states instead.
            mPhoneET.setText(intent.getStringExtra("phone"));
        }

        // Reset mode hides the protocol row and tips and relabels the button and the password
        // hint. Sign-up only sets its title.
        if (isFromForgetPwd()) {
            setTitle(getResources().getString(R.string.register_forget_pwd));
            findViewById(R.id.ll_protocol).setVisibility(View.GONE);
            findViewById(R.id.tv_tips).setVisibility(View.GONE);
            mRegisterBTN.setText(getResources().getString(R.string.register_commit));
            mPwdET.setHint(getResources().getString(R.string.login_pwd_hint_new));
        } else {
            setTitle(getResources().getString(R.string.register));
        }

        mUserProtocolTV.getPaint().setFlags(Paint.UNDERLINE_TEXT_FLAG);
        mUserProtocolTV.getPaint().setAntiAlias(true);


        mPhoneET.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable s) {
                // The phone is the only field the get-code button depends on, so only this watcher
                // refreshes it as well.
                boolean isEmpty = s.length() == 0;
                mClearPhoneIV.setVisibility(isEmpty ? View.GONE : View.VISIBLE);
                setCommitBtnEnable();
                setGetCodeBtnEnable();
            }
        });
        mPhoneET.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                // The clear icon shows only while the field both has focus and holds text, so
                // leaving a filled field hides its icon.
                boolean show = mPhoneET.length() != 0 && hasFocus;
                mClearPhoneIV.setVisibility(show ? View.VISIBLE : View.GONE);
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
                boolean isEmpty = s.length() == 0;
                mClearPwdIV.setVisibility(isEmpty ? View.GONE : View.VISIBLE);
                // The password has no effect on the get-code button, so only the submit state is
                // refreshed here.
                setCommitBtnEnable();
            }
        });
        mPwdET.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                boolean show = mPwdET.length() != 0 && hasFocus;
                mClearPwdIV.setVisibility(show ? View.VISIBLE : View.GONE);
            }
        });

        mCodeET.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable s) {
                boolean isEmpty = s.length() == 0;
                mClearCodeIV.setVisibility(isEmpty ? View.GONE : View.VISIBLE);
                setCommitBtnEnable();
            }
        });
        mCodeET.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                boolean show = mCodeET.length() != 0 && hasFocus;
                mClearCodeIV.setVisibility(show ? View.VISIBLE : View.GONE);
            }
        });

        // Sets the starting state for the fields as they stand, including a phone number passed in
        // through the intent.
        setCommitBtnEnable();
        setGetCodeBtnEnable();
    }

    @Override
    protected void initView() {
        setUp();

        mGetCodeTV = (TextView) findViewById(R.id.btn_get_code);
        mRegisterBTN = (Button) findViewById(R.id.btn_register);
        mUserProtocolTV = (TextView) findViewById(R.id.tv_user_protocol);
        mPhoneET = (EditText) findViewById(R.id.et_phone);
        mPwdET = (EditText) findViewById(R.id.et_pwd);
        mCodeET = (EditText) findViewById(R.id.et_code);
        mClearPhoneIV = (ImageView) findViewById(R.id.iv_clear);
        mClearPwdIV = (ImageView) findViewById(R.id.iv_clear_pwd);
        mClearCodeIV = (ImageView) findViewById(R.id.iv_clear_code);

        // One listener serves all six views, and onClick tells them apart by view id.
        mGetCodeTV.setOnClickListener(this);
        mRegisterBTN.setOnClickListener(this);
        mUserProtocolTV.setOnClickListener(this);
        mClearPhoneIV.setOnClickListener(this);
        mClearPwdIV.setOnClickListener(this);
        mClearCodeIV.setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.iv_clear:
                mPhoneET.setText("");
                break;
            case R.id.iv_clear_pwd:
                mPwdET.setText("");
                break;
            case R.id.iv_clear_code:
                mCodeET.setText("");
                break;
            case R.id.btn_get_code:
                if (checkPhone()) {
                    // The code field is emptied and focused before the request, ready for the new
                    // code.
                    mCodeET.setText("");
                    mCodeET.requestFocus();
                    requestCode();
                }
                break;
            case R.id.btn_register:
                // The && stops at the first failed check, so only that field's message is shown
                // and the request is not sent.
                if (checkPhone() && checkPwd() && checkCode()) {
                    requestRegister();
                }
                // The keyboard is hidden whether or not the checks passed.
                KeyboardUtils.hideSoftInput(RegisterActivity.this);
                break;
            case R.id.tv_user_protocol:
                AppUtils.toOpenLocalWeb(getActivity(),UrlConstants.USER_POLICY,getString(R.string.login_user_protocol));
                break;
            default:
                break;
        }
    }

    public String getPhone() {
        return mPhoneET.getText().toString();
    }

    public String getPwd() {
        return mPwdET.getText().toString();
    }

    public String getCode() {
        return mCodeET.getText().toString();
    }

    /**
     * The checks run in order and the first failure picks the message. "138 1234 567" fails on its
     * spaces, "1381234567" has 10 characters and fails on length, and "1381234567a" has 11
     * characters and fails on the digits check.
     */
    private boolean checkPhone() {
        boolean ret = false;
        String phone = getPhone();
        if (TextUtils.isEmpty(phone)) {
            showSnackbar(getString(R.string.login_phone_number_require));
        } else if (phone.contains(" ")) {
            showSnackbar(getString(R.string.login_phone_number_not_blank));
        } else if (phone.length() != 11) {
            showSnackbar(getString(R.string.login_phone_number_length_not_right));
        } else if (!TextUtils.isDigitsOnly(phone)) {
            showSnackbar(getString(R.string.login_phone_number_format_not_right));
        } else {
            ret = true;
        }
        return ret;
    }

    private boolean checkPwd() {
        boolean ret = false;
        String pwd = getPwd();
        if (TextUtils.isEmpty(pwd)) {
            showSnackbar(getString(R.string.register_password_require));
        } else if (pwd.length() < 6 || pwd.length() > 20) {
            showSnackbar(getString(R.string.register_password_condition));
        } else {
            ret = true;
        }
        return ret;
    }

    private boolean checkCode() {
        boolean ret = false;
        String code = getCode();
        if (TextUtils.isEmpty(code)) {
            showSnackbar(getString(R.string.register_verify_code_require));
        } else if (code.contains(" ")) {
            showSnackbar(getString(R.string.register_verify_code_not_blank));
        } else if (code.length() != 6) {
            showSnackbar(getString(R.string.register_verify_code_error));
        } else {
            ret = true;
        }
        return ret;
    }

    private void requestCode() {
        // The number is read once, so edits made while the request runs don't change what is sent.
        final String phone = getPhone();
        NetRequest.getInstance().get(UrlConstants.GET_CODE, new NetworkCallback() {

            @Override
            public void onSuccess(BaseResponse response) {
                showSnackbar(getString(R.string.register_verify_code_sent));
                startCountDown();
            }

            @Override
            public void onFailed(int errCode, String errMsg) {
                showSnackbar(getString(R.string.register_verify_code_fail) + ": " + errMsg);
            }

            @Override
            public void onFinished() {
                mHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        hideSavingDialog();
                    }
                });
            }

            @Override
            public Map<String, String> getParams() {
                Map<String, String> params = new HashMap<>();
                params.put("phone_number", phone);
                // The source tells the server which flow the code is for and follows the same from
                // check as the submit URL.
                params.put("source", isFromForgetPwd() ? "retrieve" : "signup");
                return params;
            }
        }, "get_check_code", true);

        // The dialog is shown after the request is queued, and onFinished hides it through
        // mHandler.
        showSavingDialog(getString(R.string.register_verify_code_processing));
    }

    private void requestRegister() {
        final String phone = getPhone();
        final String code = getCode();
        final String pwd = getPwd();

        // The mode picks the endpoint. Both endpoints get the same three parameters.
        String url = isFromForgetPwd() ? UrlConstants.MOBILE_FORGET_PWD : UrlConstants.MOBILE_SIGNUP;
        NetRequest.getInstance().post(url, new NetworkCallback() {

            @Override
            public void onSuccess(BaseResponse response) {
                if (isFromForgetPwd()) {
                    ToastUtil.Long(R.string.registerreset_password);
                } else {
                    ToastUtil.Long(R.string.register_success);
                }

                User user = response.getResponse("user", new TypeToken<User>() {
                });
                // The old account is cleared before the new user, token and usersig are stored, so
                // nothing from a previous login remains.
                AccountManager.getInstance().clearAccount();
                AccountManager.getInstance().setUser(user);
                AccountManager.getInstance().setToken(response.getSimpleDataStr("token"));
                AccountManager.getInstance().setUserSig(response.getSimpleDataStr("usersig"));
                LoginData.addNewLoginDataIfNotExists(new LoginData(user, response.getSimpleDataStr("token"), 0));

                toPushUserBind();
                // a password reset skips profile completion
                if(!isFromForgetPwd()) toInfoComplete(user);
                setResult(Activity.RESULT_OK);
                finish();
            }

            @Override
            public void onFailed(int errCode, String errMsg) {
                showSnackbar(getString(R.string.register_fail) + ": " + errMsg);
            }

            @Override
            public void onFinished() {
                mHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        hideSavingDialog();
                    }
                });
            }

            @Override
            public Map<String, String> getParams() {
                Map<String, String> params = new HashMap<>();
                params.put("phone_number", phone);
                // Only the MD5 of the password is put in the request, never the typed text.
                params.put("password", EncryptUtils.encryptMD5(pwd));
                params.put("ident_code", code);
                return params;
            }
        }, "register", true);

        if (isFromForgetPwd()) {
            showSavingDialog(getString(R.string.register_commit_processing));
        } else {
            showSavingDialog(getString(R.string.register_processing));
        }
    }

    private void startCountDown() {
        mGetCodeTV.setEnabled(false);
        // Shows the starting label at once, before the first tick arrives.
        mGetCodeTV.setText(getString(R.string.register_verify_code_resent_60));
        mGetCodeTV.setTextColor(getResources().getColor(R.color.ripple_color));

        // 60000 ms in total with 1000 ms ticks. onTick shows whole seconds left, so 59400 ms shows
        // as "59s" because integer division drops the remainder.
        mCountDownTimer = new CountDownTimer(60000, 1000) {
            @Override
            public void onFinish() {
                // Clearing the field lets setGetCodeBtnEnable work again. The button is turned
                // back on here even if the phone field is now empty.
                mCountDownTimer = null;
                mGetCodeTV.setTextColor(getResources().getColor(R.color.white));
                mGetCodeTV.setEnabled(true);
                mGetCodeTV.setText(getString(R.string.register_get_verify_code));
            }

            @Override
            public void onTick(long millisUntilFinished) {
                mGetCodeTV.setText(getString(R.string.register_verify_code_resent) + ": " + (millisUntilFinished / 1000) + "s");
            }
        };
        mCountDownTimer.start();
    }

    protected boolean isFromForgetPwd() {
        // Putting the literal first keeps the check working when from is null, which then counts
        // as sign-up.
        return "forgetPwd".equals(from);
    }

    /**
     * The button is on only when all three fields hold text and is dimmed to 30% alpha otherwise.
     * The actual rules are checked later in checkPhone, checkPwd and checkCode.
     */
    public void setCommitBtnEnable() {
        boolean enable = mPhoneET.length() > 0 && mPwdET.length() > 0
                && mCodeET.length() > 0;
        mRegisterBTN.setEnabled(enable);
        if (!enable) {
            mRegisterBTN.setAlpha(0.3f);
        } else {
            mRegisterBTN.setAlpha(1.0f);
        }
    }

    public void setGetCodeBtnEnable() {
        // the countdown keeps the button off until it ends
        if (mCountDownTimer != null) {
            return;
        }
        // When no countdown runs, the button follows the phone field alone: enabled with black
        // text when it has text, disabled with faded text when it is empty.
        boolean enable = mPhoneET.length() > 0;
        mGetCodeTV.setEnabled(enable);
        if (!enable) {
            mGetCodeTV.setTextColor(getResources().getColor(R.color.black_30_percent_transparent));
        } else {
            mGetCodeTV.setTextColor(getResources().getColor(R.color.black));
        }
    }

    protected void toPushUserBind() {
        PushBindHelper.toBindPush(true);
    }

    private void toInfoComplete(User user){
        // The name is cleared on the returned user before it is passed to the profile completion
        // screen as the "user" extra.
        user.name = "";
        Intent intent = new Intent();
        intent.setClass(this,InfoCompleteActivity.class);
        intent.putExtra("user",user);
        startActivity(intent);
    }
}
