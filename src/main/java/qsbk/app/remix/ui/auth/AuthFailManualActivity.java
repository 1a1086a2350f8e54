package qsbk.app.remix.ui.auth;

import android.content.Intent;
import android.view.View;
import android.widget.TextView;

import com.r0adkll.slidr.Slidr;

import qsbk.app.core.model.User;
import qsbk.app.core.ui.base.BaseActivity;
import qsbk.app.remix.R;
import qsbk.app.remix.util.AccountManager;
import qsbk.app.remix.util.AppUtils;

/**
 * The manual real-name review failed. The stored check state says why: code 5 means too many
 * tries for today, so no new submission is offered; otherwise the user may send the form again.
 */
public class AuthFailManualActivity extends BaseActivity {
    private TextView tvReason;
    private View btnRetry;

    @Override
    protected int getLayoutId() {
        return R.layout.activity_auth_fail_manual;
    }

    @Override
    protected void initView() {
        tvReason = $(R.id.tv_fail_reason);
        btnRetry = $(R.id.btn_retry);
    }

    @Override
    protected void initData() {
        setUp();
        setTitle("实名认证");
        Slidr.attach(this, AppUtils.getSlidrConfig());

        User user = AccountManager.getInstance().getUser();
        boolean limited = user != null && user.code == 5;
        tvReason.setText(limited ? R.string.auth_fail_time_limit : R.string.auth_fail_manual);
        btnRetry.setVisibility(limited ? View.GONE : View.VISIBLE);
        btnRetry.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent();
                intent.setClassName(getActivity(), "qsbk.app.remix.ui.auth.AuthManualActivity");
                startActivity(intent);
                finish();
            }
        });
    }
}
