/*
 * Shows two record lists, withdrawals and exchanges, in a two-page ViewPager with a tab bar above
 * it. Tapping a tab moves the pager, and every page change comes back through the adapter, which
 * is also the page-change listener, to highlight the matching tab. setPageSelectItem relies on the
 * tab fields assigned in initView.
 */
package qsbk.app.pay.ui;

import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.LinearLayout;

import com.r0adkll.slidr.Slidr;

import qsbk.app.core.ui.base.BaseActivity;
import qsbk.app.core.utils.CoreManager;
import qsbk.app.pay.R;

public class WithdrawRecordActivity extends BaseActivity implements View.OnClickListener {
    private LinearLayout mTabWithdrawLL;
    private LinearLayout mTabExchangeLL;
    private ViewPager mPager;

    @Override
    protected int getLayoutId() {
        return R.layout.pay_withdraw_record_activity;
    }

    @Override
    protected void initView() {
        getWindow().setBackgroundDrawableResource(R.color.transparent);
        // Attaches edge-swipe dismissal using the shared Slidr configuration from CoreManager.
        Slidr.attach(this, CoreManager.getEdgeSlidrConfig());
        setUp();

        mTabWithdrawLL = $(R.id.ll_tab_withdraw);
        mTabExchangeLL = $(R.id.ll_tab_exchange);
        mTabWithdrawLL.setOnClickListener(this);
        mTabExchangeLL.setOnClickListener(this);

        TabPagerAdapter adapter = new TabPagerAdapter(getSupportFragmentManager());
        mPager = $(R.id.pager);
        mPager.setAdapter(adapter);
        // Registering the adapter as listener keeps the tab highlight in step with swipes as well
        // as with tab taps.
        mPager.addOnPageChangeListener(adapter);
    }

    @Override
    protected void initData() {
        // ViewPager does not report its starting page to a listener, so the first tab is
        // highlighted directly.
        setPageSelectItem(0);
    }

    /**
     * Both tabs are cleared first so exactly one stays selected; a position other than 0 or 1
     * would leave neither highlighted.
     */
    private void setPageSelectItem(int position) {
        mTabWithdrawLL.setSelected(false);
        mTabExchangeLL.setSelected(false);
        switch (position) {
            case 0:
                mTabWithdrawLL.setSelected(true);
                break;
            case 1:
                mTabExchangeLL.setSelected(true);
                break;
        }
    }

    /**
     * Only the pager is moved here; the tab highlight follows through onPageSelected.
     */
    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.ll_tab_withdraw) {
            mPager.setCurrentItem(0);
        } else if (v.getId() == R.id.ll_tab_exchange) {
            mPager.setCurrentItem(1);
        }
    }

    private class TabPagerAdapter extends FragmentStatePagerAdapter implements ViewPager.OnPageChangeListener {

        public TabPagerAdapter(FragmentManager fm) {
            super(fm);
        }

        @Override
        public int getCount() {
            // Position doubles as the fragment type: 0 shows withdrawals, 1 (any non-zero value)
            // shows exchanges.
            return 2;
        }

        @Override
        public Fragment getItem(int position) {
            return WithdrawRecordFragment.newInstance(position);
        }

        @Override
        public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

        }

        @Override
        public void onPageSelected(int position) {
            setPageSelectItem(position);
        }

        @Override
        public void onPageScrollStateChanged(int state) {

        }
    }
}
