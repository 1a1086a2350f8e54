/*
 * Shows the API, live and pay base addresses from ApiUrls and lets the user override or clear them
 * through UrlConstants. The fields are filled on start and again after a reset. save() checks all
 * three values before it writes any of them, and reset clears the overrides by passing null.
 */
package qsbk.app.live.ui;

import android.net.Uri;
import android.text.TextUtils;
import android.view.View;
import android.widget.EditText;

import qsbk.app.core.net.ApiUrls;
import qsbk.app.core.net.UrlConstants;
import qsbk.app.core.ui.base.BaseActivity;
import qsbk.app.core.utils.ToastUtils;
import qsbk.app.live.R;

/**
 * Hidden screen (settings' icon tapped quickly, or feedback "@@config") to point the app at other
 * servers: the API, live and pay domains, until the app restarts. Reset goes back to the built-in
 * ones.
 */
public class NetworkConfigActivity extends BaseActivity {
    private EditText etApiDomain;
    private EditText etLiveDomain;
    private EditText etPayDomain;

    @Override
    protected int getLayoutId() {
        return R.layout.activity_network_config;
    }

    @Override
    protected void initView() {
        setUp();
        setTitle(getString(R.string.network_config));
        etApiDomain = $(R.id.et_api_domain);
        etLiveDomain = $(R.id.et_live_domain);
        etPayDomain = $(R.id.et_pay_domain);
        $(R.id.tv_save).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                save();
            }
        });
        $(R.id.tv_reset).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Null clears each override; showDomains then reloads the fields from ApiUrls so
                // they show the addresses now in effect.
                UrlConstants.setApiDomain(null);
                UrlConstants.setLiveDomain(null);
                UrlConstants.setLiveHttpsDomain(null);
                UrlConstants.setPayDomain(null);
                ToastUtils.Short(R.string.network_config_reset_done);
                showDomains();
            }
        });
    }

    @Override
    protected void initData() {
        showDomains();
    }

    private void showDomains() {
        etApiDomain.setText(ApiUrls.getApiDomain());
        etLiveDomain.setText(ApiUrls.getLiveDomain());
        etPayDomain.setText(ApiUrls.getPayDomain());
    }

    private void save() {
        String api = etApiDomain.getText().toString().trim();
        String live = etLiveDomain.getText().toString().trim();
        String pay = etPayDomain.getText().toString().trim();
        // All three must pass, so a single bad field saves nothing.
        if (!isHttpUrl(api) || !isHttpUrl(live) || !isHttpUrl(pay)) {
            ToastUtils.Short(R.string.network_config_bad_domain);
            return;
        }
        UrlConstants.setApiDomain(api);
        UrlConstants.setLiveDomain(live);
        // The live value is written to both the live and the live HTTPS setting.
        UrlConstants.setLiveHttpsDomain(live);
        UrlConstants.setPayDomain(pay);
        ToastUtils.Short(R.string.network_config_saved);
        finish();
    }

    private static boolean isHttpUrl(String domain) {
        Uri uri = Uri.parse(domain);
        // Accepts only http or https with a non-empty host: a bare host name has no scheme and
        // fails, and a scheme with nothing after it has no host and fails.
        return ("http".equals(uri.getScheme()) || "https".equals(uri.getScheme())) && !TextUtils.isEmpty(uri.getHost());
    }
}
