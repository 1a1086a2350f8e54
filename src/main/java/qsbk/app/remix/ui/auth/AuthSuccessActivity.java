/*
 * Shows a fixed success screen for real-name verification, with its title and swipe-back attached,
 * and loads no data.
 */
package qsbk.app.remix.ui.auth;

import com.r0adkll.slidr.Slidr;

import qsbk.app.core.ui.base.BaseActivity;
import qsbk.app.remix.R;
import qsbk.app.remix.util.AppUtils;

public class AuthSuccessActivity extends BaseActivity {

    @Override
    protected int getLayoutId() {
        return R.layout.activity_auth_success;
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
