package qsbk.app.remix.ui.auth;

import android.content.Intent;
import android.view.View;
import android.widget.TextView;

import qsbk.app.core.web.ui.WebActivity;
import qsbk.app.remix.R;

/**
 * Web notice page shown before verification. Agreeing opens the phone step. The super calls keep
 * WebActivity's setup, which also attaches the swipe-back.
 */
public class AuthNoticeActivity extends WebActivity {

    private TextView tvAgree;

    @Override
    protected int getLayoutId() {
        return R.layout.activity_auth_notice;
    }

    @Override
    protected void initView() {
        super.initView();
        tvAgree = $(R.id.tv_agree);
    }

    @Override
    protected void initData() {
        super.initData();
        tvAgree.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent intent = new Intent(AuthNoticeActivity.this, AuthMobileActivity.class);
                startActivity(intent);
            }
        });
    }
}
