package qsbk.app.remix.ui.auth;

import com.r0adkll.slidr.Slidr;

import qsbk.app.core.ui.base.BaseActivity;
import qsbk.app.remix.R;
import qsbk.app.remix.util.AppUtils;

/**
 * Verification failed too often (user code 5); no new try is offered until the limit ends.
 */
public class AuthFailTimeLimitActivity extends BaseActivity {

    @Override
    protected int getLayoutId() {
        return R.layout.activity_auth_fail_time_limit;
    }

    @Override
    protected void initView() {
        setUp();
        setTitle("实名认证");
        Slidr.attach(this, AppUtils.getSlidrConfig());
    }

    @Override
    protected void initData() {

    }
}
