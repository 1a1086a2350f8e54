/*
 * Hosts the home screen's three swipeable pages (video grid, live list and discover) under the tab
 * strip built by BaseGridPagerFragment, opening on the live list. initView looks up the search and
 * ranking icons, and initData attaches their click listeners, so it relies on initView having run
 * first. Icon taps are routed through onClick, and a re-tap of the bottom tab from MainActivity is
 * forwarded to whichever page is showing.
 */
package qsbk.app.remix.ui.feed;

import android.support.annotation.NonNull;
import android.support.v4.app.Fragment;
import android.view.View;
import android.widget.ImageView;

import qsbk.app.core.model.DecorateData;
import qsbk.app.core.ui.base.BaseFragment;
import qsbk.app.core.ui.base.BaseGridPagerFragment;
import qsbk.app.core.utils.ConfigManager;
import qsbk.app.core.utils.CoreManager;
import qsbk.app.live.message.LoveThemeResources;
import qsbk.app.remix.R;
import qsbk.app.remix.util.AppUtils;
import qsbk.app.remix.ui.MainActivity;
import qsbk.app.remix.ui.live.LiveListFragment;

/**
 * 首页：视频，直播，发现
 */
public class HomeGridPagerFragment extends BaseGridPagerFragment implements MainActivity.TabClickListener {
    private ImageView iv_search, iv_live_rank;

    @Override
    protected int getLayoutId() {
        return R.layout.home_fragment_grid_pager;
    }

    @Override
    protected void initData() {
        super.initData();
        iv_search.setOnClickListener(this);
        iv_live_rank.setOnClickListener(this);
    }

    @Override
    protected void initView() {
        super.initView();
        iv_search = (ImageView) $(R.id.iv_search);
        iv_live_rank = (ImageView) $(R.id.iv_live_rank);
        // During the spring festival theme, every tab background and tab text color is swapped for
        // the festive selectors.
        if (LoveThemeResources.isSpringFestival()) {
            for (int i = 0; i < mLlTabs.length; i++) {
                mLlTabs[i].setBackgroundResource(R.drawable.pager_title_bg_spring_selector);
            }
            for (int i = 0; i < mTvTabs.length; i++) {
                mTvTabs[i].setTextColor(getResources().getColorStateList(R.color.pager_title_spring_selector));
            }
        }
    }

    @Override
    @NonNull
    protected String[] getTabStrings() {
        // The titles must stay in the same order as the fragments returned by getTabFragments,
        // since both arrays are indexed by page.
        return new String[]{
            getString(R.string.share_video),
            getString(R.string.grid_pager_live),
            getString(R.string.newest_find),
        };
    }

    @Override
    @NonNull
    protected BaseFragment[] getTabFragments() {
        return new BaseFragment[]{
            new HotGridFragment(),
            new LiveListFragment(),
            new DiscoverFragment(),
        };
    }

    @Override
    protected int defaultShowPage() {
        // Index 1 is the live list, the second entry in both arrays.
        return 1;
    }

    @Override
    public void onTabClick() {
        if (mViewPager != null) {
            Fragment fragment = getFragmentFromViewPagerAdapter(mViewPager.getCurrentItem());
            // The tap is forwarded only to pages that extend BaseTabClickFragment; other pages
            // ignore it.
            if (fragment != null && fragment instanceof BaseTabClickFragment) {
                ((BaseTabClickFragment) fragment).onTabClick();
            }
        }
    }

    @Override
    public void onClick(View v) {
        // The base class handles its own clicks first, and only the two header icons are handled
        // here.
        super.onClick(v);
        switch (v.getId()) {
            case R.id.iv_search:
                //搜索用户
                AppUtils.toSearchUser(getActivity());
                break;
            case R.id.iv_live_rank:
                //直播排位赛入口
                CoreManager.getInstance().getUserInfoProvider().toLiveRank(getActivity());
                break;
            default:
                break;
        }
    }

    /**
     * 根据配置的装饰数据修饰UI
     */
    private void decorate() {
        // Decoration applies only when the config allows it and decoration data is present; it
        // recolors every tab and the top background.
        if (ConfigManager.instance().isDecorateConfigurable()) {
            DecorateData decorateData = ConfigManager.instance().getDecorateData();
            if (decorateData != null) {
                for (int i = 0; i < mLlTabs.length; i++) {
                    LoveThemeResources.decorateViewBackgroundColor(mLlTabs[i], decorateData.color_main_top_tab);
                }
                LoveThemeResources.decorateImageView(ivBg, decorateData.bg_main_top);
            }
        }
    }

}
