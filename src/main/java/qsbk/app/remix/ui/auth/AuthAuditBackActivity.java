package qsbk.app.remix.ui.auth;

import android.view.View;

import com.r0adkll.slidr.Slidr;

import qsbk.app.core.model.User;
import qsbk.app.core.ui.base.BaseActivity;
import qsbk.app.remix.R;
import qsbk.app.remix.util.AccountManager;
import qsbk.app.remix.util.AppUtils;

/**
 * Shown once the ID photo and details are uploaded: the server now holds them for manual review,
 * so the stored user is marked as under review (manual 3) until the review result arrives.
 */
public class AuthAuditBackActivity extends BaseActivity {

    @Override
    protected int getLayoutId() {
        return R.layout.activity_auth_audit_back;
    }

    @Override
    protected void initView() {
        setUp();
        setTitle("实名认证");
        Slidr.attach(this, AppUtils.getSlidrConfig());
    }

    @Override
    protected void initData() {
        User user = AccountManager.getInstance().getUser();
        if (user != null) {
            user.setVerifyCode(user.code, 3);
            AccountManager.getInstance().setUser(user);
        }
        $(R.id.tv_done).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                finish();
            }
        });
    }
}
