package qsbk.app.remix.ui.auth;

import android.content.Intent;
import android.text.TextUtils;
import android.view.View;
import android.widget.TextView;

import com.r0adkll.slidr.Slidr;

import qsbk.app.core.ui.base.BaseActivity;
import qsbk.app.remix.R;
import qsbk.app.remix.util.AppUtils;

/**
 * The step after the phone check: the checked number is shown (extras "mobile" and "smscode",
 * plain) and the ID card check comes next, which is the manual photo review.
 */
public class AuthCardActivity extends BaseActivity {

    private TextView tvMobile;
    private View tvNext;

    @Override
    protected int getLayoutId() {
        return R.layout.activity_auth_card;
    }

    @Override
    protected void initView() {
        setUp();
        setTitle("实名认证");
        Slidr.attach(this, AppUtils.getSlidrConfig());
        tvMobile = $(R.id.tv_mobile);
        tvNext = $(R.id.tv_next);
    }

    @Override
    protected void initData() {
        tvMobile.setText(getString(R.string.auth_card_mobile, mask(getIntent().getStringExtra("mobile"))));
        tvNext.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                startActivity(new Intent(AuthCardActivity.this, AuthManualActivity.class));
                finish();
            }
        });
    }

    /**
     * 13812345678 shows as 138****5678; anything not 11 characters long is shown as it is.
     */
    static String mask(String mobile) {
        if (TextUtils.isEmpty(mobile) || mobile.length() != 11) {
            return mobile == null ? "" : mobile;
        }
        return mobile.substring(0, 3) + "****" + mobile.substring(7);
    }
}
