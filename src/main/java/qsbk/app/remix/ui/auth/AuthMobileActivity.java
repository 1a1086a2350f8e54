/*
 * Handles the phone-number step of real-name verification: the user enters a number, requests an
 * SMS code, enters the code, and the server checks it before AuthCardActivity opens. Both fields
 * share a watcher that reruns validate, so Next works only with an 11-char, space-free number and
 * a non-empty code. A code request posts the encrypted number and, on success, starts a 60-second
 * countdown that keeps the request button disabled. All values sent to the server are encrypted
 * with AesUtils under aesKey.
 */
package qsbk.app.remix.ui.auth;

import android.content.Intent;
import android.graphics.Color;
import android.os.CountDownTimer;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.r0adkll.slidr.Slidr;

import java.util.HashMap;
import java.util.Map;

import qsbk.app.core.net.HttpClient;
import qsbk.app.core.net.RequestCallback;
import qsbk.app.core.net.ApiUrls;
import qsbk.app.core.net.response.ApiResponse;
import qsbk.app.core.ui.base.BaseActivity;
import qsbk.app.core.utils.AesUtils;
import qsbk.app.core.utils.CoreManager;
import qsbk.app.core.utils.ToastUtils;
import qsbk.app.remix.R;
import qsbk.app.remix.util.AppUtils;

public class AuthMobileActivity extends BaseActivity {

    private EditText etPhone;
    private EditText etCode;
    private TextView tvVerify;
    private TextView tvNext;

    /**
     * Key given to AesUtils for the mobile and smscode parameters.
     */
    private String aesKey = "YOUR_AES_KEY_16B";

    /**
     * Shared by both fields. Only onTextChanged acts, rerunning validate on each edit.
     */
    private TextWatcher mTextWatcher = new TextWatcher() {
        @Override
        public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {

        }

        @Override
        public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {
            validate();
        }

        @Override
        public void afterTextChanged(Editable editable) {

        }
    };

    @Override
    protected int getLayoutId() {
        return R.layout.activity_auth_mobile;
    }

    @Override
    protected void initView() {
        setUp();
        setTitle("实名认证");
        Slidr.attach(this, AppUtils.getSlidrConfig());
        etPhone= $(R.id.et_phone);
        etCode = $(R.id.et_code);
        tvNext = $(R.id.tv_next);
        tvVerify = $(R.id.tv_verify_code);

        etPhone.addTextChangedListener(mTextWatcher);
        etCode.addTextChangedListener(mTextWatcher);

        tvVerify.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Same phone rule as validate. A 10-digit number, for example, only shows a toast
                // and sends no request.
                if (etPhone.getText().toString().length()!=11 || etPhone.getText().toString().contains(" ")){
                    ToastUtils.Short("请输入正确的手机号");
                } else {
                    requestCode();
                }

            }
        });
    }

    @Override
    protected void initData() {

    }

    /**
     * Posts the encrypted number to request a code. Success shows a notice and starts the
     * countdown. Failure shows the server message and leaves the button usable.
     */
    private void requestCode() {
        showSavingDialog("正在获取验证码");
        HttpClient.getInstance().post(ApiUrls.AUTH_CODE, new RequestCallback() {
            @Override
            public void onSuccess(ApiResponse response) {
                showSnackbar(getString(R.string.register_verify_code_sent));
                startCountDown();
            }

            @Override
            public void onFailed(int errorCode, String errorMessage) {
                ToastUtils.Long(errorMessage);
            }

            @Override
            public void onFinished() {
                // Hides the saving dialog by posting through mHandler.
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
                // The mobile is encrypted first, so if encryption throws, the map comes back
                // empty.
                try {
                    params.put("mobile", AesUtils.encrypt(aesKey, etPhone.getText().toString()));
                    params.put("source", ""+CoreManager.getInstance().getUserInfoProvider().getUserOrigin());
                    params.put("source_id", ""+CoreManager.getInstance().getUserInfoProvider().getUserId());
                } catch (Exception e) {

                }
                return params;
            }
        }, "get_check_code_auth", true);
        showSavingDialog(getString(R.string.register_verify_code_processing));
    }

    /**
     * Disables the button for 60000 ms, with 1000 ms ticks. Each tick shows the whole seconds left
     * by integer division, e.g. 42300 ms gives "42s". onFinish restores the color, the text and
     * the enabled state.
     */
    private void startCountDown() {
        tvVerify.setEnabled(false);
        tvVerify.setText(getString(R.string.register_verify_code_resent_60));
        tvVerify.setTextColor(getResources().getColor(R.color.ripple_color));

        CountDownTimer countDownTimer = new CountDownTimer(60000, 1000) {
            @Override
            public void onTick(long millisUntilFinished) {
                tvVerify.setText(getString(R.string.register_verify_code_resent) + ": " + millisUntilFinished / 1000 + "s");
            }

            @Override
            public void onFinish() {
                tvVerify.setTextColor(Color.parseColor("#FFFFC220"));
                tvVerify.setEnabled(true);
                tvVerify.setText("获取验证码");
            }
        };

        countDownTimer.start();
    }

    /**
     * The phone must be exactly 11 chars with no space, and the code at least 1 char. For example,
     * "1380013800" (10 chars) keeps Next disabled.
     */
    private void validate() {
        if (etPhone.getText().toString().length()!=11 || etPhone.getText().toString().contains(" ")
                || etCode.getText().toString().length()<=0){
            // 非法
            tvNext.setClickable(false);
            tvNext.setBackgroundResource(R.drawable.bg_auth_next);
        } else {
            tvNext.setClickable(true);
            tvNext.setBackgroundResource(R.drawable.btn_yellow_selector);
            // A new listener replaces the old one each time validation passes.
            tvNext.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // The check sends the mobile and code encrypted. The next screen gets them in
                    // plain text, and only when err is 0. A refused code shows the server's reason.
                    HttpClient.getInstance().get(ApiUrls.AUTH_CODE_CORRECT, new RequestCallback() {
                        @Override
                        public Map<String, String> getParams() {
                            Map<String, String> params = new HashMap<>();
                            // If encryption throws, the parameters added before the failure are
                            // all that is sent.
                            try {
                                params.put("mobile", AesUtils.encrypt(aesKey, etPhone.getText().toString()));
                                params.put("smscode", AesUtils.encrypt(aesKey, etCode.getText().toString()));
                                params.put("source", ""+CoreManager.getInstance().getUserInfoProvider().getUserOrigin());
                                params.put("source_id", ""+CoreManager.getInstance().getUserInfoProvider().getUserId());
                            } catch (Exception e){

                            }
                            return params;
                        }

                        @Override
                        public void onSuccess(ApiResponse response) {
                            super.onSuccess(response);
                            // Only err 0 moves on. A non-zero err gives no feedback here.
                            int err = response.getSimpleDataInt("err");
                            if (err == 0){
                                Intent intent = new Intent(AuthMobileActivity.this, AuthCardActivity.class);
                                intent.putExtra("mobile", etPhone.getText().toString());
                                intent.putExtra("smscode", etCode.getText().toString());
                                startActivity(intent);
                            }
                        }

                        @Override
                        public void onFailed(int errorCode, String errorMessage) {
                            ToastUtils.Short(errorMessage);
                        }
                    });
                }
            });
        }
    }

}
