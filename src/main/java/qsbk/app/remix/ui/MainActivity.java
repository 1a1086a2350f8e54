package qsbk.app.remix.ui;

import android.widget.TabHost;

import qsbk.app.core.ui.base.BaseActivity;
import qsbk.app.remix.R;

/**
 * The main screen: the bottom tab host.
 */
public class MainActivity extends BaseActivity {
    private TabHost mTabHost;

    @Override
    protected int getLayoutId() {
        return R.layout.activity_main;
    }

    @Override
    protected void initView() {
        mTabHost = $(android.R.id.tabhost);
    }

    @Override
    protected void initData() {
        mTabHost.setup();
    }

    /**
     * A tab's page that reacts when its tab is tapped again while shown.
     */
    public interface TabClickListener {
        void onTabClick();
    }
}
