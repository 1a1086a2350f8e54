package qsbk.app.remix.ui.auth;

import com.r0adkll.slidr.Slidr;

import qsbk.app.core.ui.base.BaseActivity;
import qsbk.app.remix.R;
import qsbk.app.remix.util.AppUtils;

/**
 * The manual review is still going on (user manual state 3); nothing to do but wait.
 */
public class AuthAuditActivity extends BaseActivity {

    @Override
    protected int getLayoutId() {
        return R.layout.activity_auth_audit;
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
