// Stand-in for the pay module's recharge screen (qsbk.app.pay.ui.PayActivity, opened by class name from
// UserInfoProvider.toPay). Buying diamonds goes through payment services that can't be had here, so this
// plain screen shows the balance (loaded from the server and kept by the UserInfoProvider) and answers
// every purchase as not paid: nothing is ever credited, the result is RESULT_CANCELED.
package qsbk.app.pay.ui;

import android.app.Activity;
import android.view.View;
import android.widget.TextView;

import org.json.JSONObject;

import qsbk.app.core.net.HttpClient;
import qsbk.app.core.net.RequestCallback;
import qsbk.app.core.net.UrlConstants;
import qsbk.app.core.provider.UserInfoProvider;
import qsbk.app.core.ui.base.BaseActivity;
import qsbk.app.core.utils.CoreManager;
import qsbk.app.core.utils.ToastUtils;
import qsbk.app.pay.R;

public class PayActivity extends BaseActivity {
    private TextView mBalanceView;

    @Override
    protected int getLayoutId() {
        return R.layout.pay_activity;
    }

    @Override
    protected void initView() {
        mBalanceView = $(R.id.tv_balance);
        $(R.id.btn_pay).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ToastUtils.Short(R.string.pay_unavailable);
                setResult(Activity.RESULT_CANCELED);
                finish();
            }
        });
        setResult(Activity.RESULT_CANCELED);
    }

    @Override
    protected void initData() {
        final UserInfoProvider provider = CoreManager.getInstance().getUserInfoProvider();
        showBalance(provider.getBalance());
        HttpClient.getInstance().get(UrlConstants.USER_BALANCE, new RequestCallback() {
            @Override
            public void onSuccess(JSONObject response) {
                provider.setBalance(response.optLong("balance"));
                showBalance(provider.getBalance());
            }
        });
    }

    private void showBalance(long balance) {
        mBalanceView.setText(getString(R.string.pay_balance, balance));
    }
}
