/*
 * A two-tab pager holding RecommendVideoFragment and NewestFragment, with titles from
 * getTabStrings in the same order. newInstance stores the starting page in defaultPage, and
 * defaultShowPage hands it to the base pager. Page 1 therefore pairs with the NewestFragment
 * entry.
 */
package qsbk.app.remix.ui.feed;

import android.support.annotation.NonNull;

import qsbk.app.core.ui.base.BaseFragment;
import qsbk.app.core.ui.base.BaseGridPagerFragment;
import qsbk.app.remix.R;

public class AllVideoFragment extends BaseGridPagerFragment {

    int defaultPage = 0;

    public static AllVideoFragment newInstance(int page) {
        AllVideoFragment fragment = new AllVideoFragment();
        fragment.setPage(page);
        return fragment;
    }

    @Override
    protected int defaultShowPage() {
        return defaultPage;
    }

    @NonNull
    @Override
    protected BaseFragment[] getTabFragments() {
        // Each call builds new tab fragments, and their order must match getTabStrings.
        return new BaseFragment[]{new RecommendVideoFragment(), new NewestFragment()};
    }

    @NonNull
    @Override
    protected String[] getTabStrings() {
        return new String[]{getString(R.string.recommend), getString(R.string.grid_pager_new)};
    }

    public void setPage(int page) {
        this.defaultPage = page;
    }

}
