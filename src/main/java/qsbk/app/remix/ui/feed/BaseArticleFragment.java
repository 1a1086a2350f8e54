package qsbk.app.remix.ui.feed;

import android.support.v4.app.FragmentManager;

import qsbk.app.remix.ui.adapter.FeedPagerAdapter;

/**
 * The vertical video pager of the detail screens: a BaseVideoFragment whose pages are
 * FeedFragments over mItems.
 */
public abstract class BaseArticleFragment extends BaseVideoFragment {

    @Override
    protected FeedPagerAdapter createAdapter(FragmentManager fm) {
        return new FeedPagerAdapter(fm, mItems);
    }
}
