/*
 * Shows the login screen as a dialog: a dialog layout, plus an init that only blocks closing on
 * outside touches and registers the WeChat receiver.
 */
package qsbk.app.remix.ui.login;

import android.content.IntentFilter;

import qsbk.app.remix.R;

/**
 * 重新包装的Login页面，以显示为Dialog的形式
 */

public class LoginDialogActivity extends LoginActivity{

    @Override
    protected int getLayoutId() {
        return R.layout.activity_login_dialog;
    }

    @Override
    protected void init() {
        setFinishOnTouchOutside(false);
        registerReceiver(mWechatReceiver, new IntentFilter(WX_STATE));
    }
}
