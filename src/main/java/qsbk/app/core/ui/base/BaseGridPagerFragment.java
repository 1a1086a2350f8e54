package qsbk.app.core.ui.base;

import android.content.Intent;
import android.support.annotation.NonNull;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.List;

import qsbk.app.core.R;

/**
 * A row of title tabs over a pager of child fragments. Tapping a tab shows its page; tapping the
 * tab already shown hands a tab click to that page. Activity results and hide/show changes reach
 * the pages too.
 */
public abstract class BaseGridPagerFragment extends BaseFragment implements View.OnClickListener {

    /**
     * A page that reacts to a tap on its tab while it is already shown.
     */
    public static abstract class BaseTabClickFragment extends BaseFragment {
        public abstract void onTabClick();
    }

    protected View[] mLlTabs;
    protected TextView[] mTvTabs;
    protected ViewPager mViewPager;
    protected ImageView ivBg;
    private BaseFragment[] mFragments;

    @NonNull
    protected abstract String[] getTabStrings();

    @NonNull
    protected abstract BaseFragment[] getTabFragments();

    protected int defaultShowPage() {
        return 0;
    }

    @Override
    protected int getLayoutId() {
        return R.layout.fragment_grid_pager;
    }

    @Override
    protected void initView() {
        mViewPager = $(R.id.pager);
        ivBg = $(R.id.iv_bg);
        ViewGroup tabs = $(R.id.ll_tabs);
        String[] titles = getTabStrings();
        mLlTabs = new View[titles.length];
        mTvTabs = new TextView[titles.length];
        LayoutInflater inflater = LayoutInflater.from(getActivity());
        for (int i = 0; i < titles.length; i++) {
            View tab = inflater.inflate(R.layout.item_grid_pager_tab, tabs, false);
            TextView title = tab.findViewById(R.id.tv_tab);
            title.setText(titles[i]);
            tab.setTag(i);
            tab.setOnClickListener(this);
            tabs.addView(tab);
            mLlTabs[i] = tab;
            mTvTabs[i] = title;
        }
    }

    @Override
    protected void initData() {
        mFragments = getTabFragments();
        mViewPager.setOffscreenPageLimit(mFragments.length - 1);
        mViewPager.setAdapter(new FragmentPagerAdapter(getChildFragmentManager()) {
            @Override
            public Fragment getItem(int position) {
                return mFragments[position];
            }

            @Override
            public int getCount() {
                return mFragments.length;
            }

            @Override
            public CharSequence getPageTitle(int position) {
                return mTvTabs[position].getText();
            }
        });
        mViewPager.addOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener() {
            @Override
            public void onPageSelected(int position) {
                selectTab(position);
            }
        });
        int page = Math.max(0, Math.min(defaultShowPage(), mFragments.length - 1));
        mViewPager.setCurrentItem(page, false);
        selectTab(page);
    }

    private void selectTab(int position) {
        for (int i = 0; i < mLlTabs.length; i++) {
            mLlTabs[i].setSelected(i == position);
            mTvTabs[i].setSelected(i == position);
        }
    }

    /**
     * The page at this position as the pager holds it; after a re-creation that is the restored
     * fragment, not the one getTabFragments made.
     */
    public Fragment getFragmentFromViewPagerAdapter(int position) {
        if (mViewPager == null || position < 0 || mFragments == null || position >= mFragments.length) {
            return null;
        }
        FragmentManager fm = getChildFragmentManager();
        Fragment fragment = fm.findFragmentByTag("android:switcher:" + mViewPager.getId() + ":" + position);
        return fragment != null ? fragment : mFragments[position];
    }

    @Override
    public void onClick(View v) {
        Object tag = v.getTag();
        if (mLlTabs == null || !(tag instanceof Integer)) {
            return;
        }
        int index = (Integer) tag;
        if (index < 0 || index >= mLlTabs.length || mLlTabs[index] != v) {
            return;
        }
        if (mViewPager.getCurrentItem() == index) {
            Fragment fragment = getFragmentFromViewPagerAdapter(index);
            if (fragment instanceof BaseTabClickFragment && fragment.isAdded()) {
                ((BaseTabClickFragment) fragment).onTabClick();
            }
        } else {
            mViewPager.setCurrentItem(index);
        }
    }

    @Override
    public void onHiddenChanged(boolean hidden) {
        super.onHiddenChanged(hidden);
        // Hiding this fragment hides its pages without telling them, so the page on screen is told.
        if (mViewPager != null) {
            Fragment fragment = getFragmentFromViewPagerAdapter(mViewPager.getCurrentItem());
            if (fragment != null && fragment.isAdded()) {
                fragment.onHiddenChanged(hidden);
            }
        }
    }

    /**
     * Results of requests the pages started through the activity come here; every page gets them.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (!isAdded()) {
            return;
        }
        List<Fragment> fragments = getChildFragmentManager().getFragments();
        for (Fragment fragment : fragments) {
            if (fragment != null && fragment.isAdded()) {
                fragment.onActivityResult(requestCode, resultCode, data);
            }
        }
    }
}
