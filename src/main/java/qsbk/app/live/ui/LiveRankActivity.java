/*
 * Shows two gift ranking lists as swipeable pages, with a tab row for each that stays in step with
 * the pager. Tapping a tab only moves the pager. The pager's page-change callback then updates the
 * tab highlight. Both ranking fragments are created lazily by the adapter and kept in activity
 * fields, so each one is reused after it is first made. initData reads mPager, which initView
 * assigns, so initView must run first. The window background is made transparent, and an
 * edge-swipe gesture is attached in onCreate.
 */
package qsbk.app.live.ui;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.r0adkll.slidr.Slidr;

import qsbk.app.core.ui.base.BaseActivity;
import qsbk.app.core.utils.CoreManager;
import qsbk.app.live.R;
import qsbk.app.live.ui.fragment.GiftRankFragment;

public class LiveRankActivity extends BaseActivity implements View.OnClickListener {

    public ImageView iv_up;

    private ViewPager mPager;

    private GiftRankFragment mGiftSendFragment, mGiftReceiveFragment;
    private LinearLayout mTabGiftSendLL, mTabGiftReceiveLL;

    /**
     * Clears both tabs before selecting one, so at most one is highlighted; any position other
     * than 0 or 1 leaves both unselected.
     */
    private void setPageSelectItem(int position) {

        mTabGiftSendLL.setSelected(false);
        mTabGiftReceiveLL.setSelected(false);

        switch (position) {
            case 0:
                mTabGiftSendLL.setSelected(true);
                break;
            case 1:
                mTabGiftReceiveLL.setSelected(true);
                break;
        }
    }

    @Override
    protected int getLayoutId() {
        return R.layout.live_rank_activity;
    }

    @Override
    protected void initData() {
        //init第一次进入
        mPager.setCurrentItem(0);
        // The tab is highlighted directly because moving to page 0 while the pager is already on
        // page 0 does not report a page change, so onPageSelected would not run.
        setPageSelectItem(0);
    }

    @Override
    protected void initView() {
        iv_up = (ImageView) findViewById(R.id.iv_up);
        iv_up.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                finish();
            }
        });
        mTabGiftSendLL = $(R.id.ll_tab_gift_send);
        mTabGiftReceiveLL = $(R.id.ll_tab_gift_receive);

        GiftRankPagerAdapter pagerAdapter = new GiftRankPagerAdapter(getSupportFragmentManager());
        mPager = (ViewPager) findViewById(R.id.pager);
        mPager.setAdapter(pagerAdapter);
        // Only two pages exist, so a limit of 2 keeps both fragments alive instead of rebuilding
        // them when the user swipes away.
        mPager.setOffscreenPageLimit(2);
        // The adapter also serves as the page listener, so swiping and tab clicks both end in
        // setPageSelectItem.
        mPager.addOnPageChangeListener(pagerAdapter);

        mTabGiftSendLL.setOnClickListener(this);
        mTabGiftReceiveLL.setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        // The tab highlight is not set here; it follows from onPageSelected once the pager moves.
        if (v.getId() == R.id.ll_tab_gift_send) {
            mPager.setCurrentItem(0);

        } else if (v.getId() == R.id.ll_tab_gift_receive) {
            mPager.setCurrentItem(1);
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        getWindow().setBackgroundDrawableResource(R.color.transparent);
        Slidr.attach(this, CoreManager.getEdgeSlidrConfig());

    }

    /**
     * Supplies exactly two pages and reports page selection back to the activity, mapping position
     * 0 to the send tab and 1 to the receive tab.
     */
    private class GiftRankPagerAdapter extends FragmentStatePagerAdapter implements ViewPager.OnPageChangeListener {

        public GiftRankPagerAdapter(FragmentManager fm) {
            super(fm);
        }

        @Override
        public Fragment getItem(int position) {
            switch (position) {
                case 0:
                    if (mGiftSendFragment == null) {
                        // The first argument, 1 here and 2 for the receive page, is the only thing
                        // that differs between the two pages; the other arguments are the same.
                        mGiftSendFragment = (GiftRankFragment) GiftRankFragment.newInstance(1,
                                null, false, 2);
                    }
                    return mGiftSendFragment;

                case 1:
                    if (mGiftReceiveFragment == null) {
                        mGiftReceiveFragment = (GiftRankFragment) GiftRankFragment.newInstance(2,
                                null, false, 2);
                    }
                    return mGiftReceiveFragment;
            }
            // Not reached while getCount returns 2, since positions are then only 0 or 1.
            return null;
        }

        @Override
        public int getCount() {
            return 2;
        }


        @Override
        public void onPageScrolled(int i, float v, int i1) {
        }

        @Override
        public void onPageSelected(int i) {
            setPageSelectItem(i);
        }

        @Override
        public void onPageScrollStateChanged(int i) {
        }
    }
}
