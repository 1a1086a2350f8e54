/*
 * Shows a vertical pager of videos loaded over HTTP, with pull-down refresh at the first page and
 * pull-up load-more at the last. Subclasses supply the adapter, the URL, the parameter setup for
 * refresh and load-more, and the handling of each response in onRequestSuccess; after that, mItems
 * decides whether the empty view shows. Every request here goes through onLoad, and mLoading keeps
 * forceRefresh and checkLoadMore from starting a second one. Page changes start load-more near the
 * end and switch which refresh layout is enabled. Hidden, activity-result and navigation bar
 * events are passed on to the child pages.
 */
package qsbk.app.remix.ui.feed;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.view.ViewPager;
import android.support.v4.widget.SwipeRefreshLayout;
import android.view.View;
import android.view.WindowManager;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import qsbk.app.core.net.HttpClient;
import qsbk.app.core.net.RequestCallback;
import qsbk.app.core.net.response.ApiResponse;
import qsbk.app.core.ui.base.BaseFragment;
import qsbk.app.core.utils.DisplayUtils;
import qsbk.app.core.utils.SharedPrefs;
import qsbk.app.core.utils.ToastUtils;
import qsbk.app.core.widget.EmptyPlaceholderView;
import qsbk.app.core.widget.refresh.SwipeRefreshLayoutBottom;
import qsbk.app.remix.AppController;
import qsbk.app.remix.R;
import qsbk.app.remix.model.Video;
import qsbk.app.remix.ui.adapter.FeedPagerAdapter;
import qsbk.app.remix.ui.widget.VerticalViewPager;

public abstract class BaseVideoFragment extends BaseFragment implements ViewPager.OnPageChangeListener, EmptyPlaceholderView.EmptyClickListener {
    protected VerticalViewPager mViewPager;
    protected SwipeRefreshLayout mSwipeRefreshLayout;
    protected SwipeRefreshLayoutBottom mSwipeRefreshLayoutBottom;
    private EmptyPlaceholderView mEmpty;
    protected FeedPagerAdapter mAdapter;

    protected List<Video> mItems = new ArrayList<Video>();
    protected int mPosition;
    /**
     * mLoading is set by onLoad and cleared in onFinished.
     */
    protected boolean mLoading = false, hasMore = true;
    /**
     * Lets the first onPageSelected be handled differently from later ones.
     */
    private boolean isFirstPageSelected = true;

    @Override
    protected int getLayoutId() {
        return R.layout.fragment_hot;
    }

    @Override
    protected void initView() {
        mSwipeRefreshLayout = (SwipeRefreshLayout) findViewById(R.id.refresher);
        mSwipeRefreshLayoutBottom = (SwipeRefreshLayoutBottom) findViewById(R.id.refresher_bottom);
        // Built with the child fragment manager, so the pages are nested under this fragment.
        mAdapter = createAdapter(getChildFragmentManager());
        mViewPager = (VerticalViewPager) findViewById(R.id.pager);
        mViewPager.setAdapter(mAdapter);
        mEmpty = (EmptyPlaceholderView) findViewById(R.id.empty);
    }

    protected abstract FeedPagerAdapter createAdapter(FragmentManager fm);

    @Override
    protected void initData() {
        mSwipeRefreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                setRefreshRequestParams();
                onLoad();
            }
        });

        // The pull-up gesture must travel 64dp, converted to pixels, before load-more starts.
        mSwipeRefreshLayoutBottom.setDistanceToTriggerSync(DisplayUtils.dp2Px(64));
        mSwipeRefreshLayoutBottom.setOnRefreshListener(new SwipeRefreshLayoutBottom.OnRefreshListener() {
            @Override
            public void onRefresh() {
                setLoadMoreRequestParams();
                onLoad();
            }
        });
        mViewPager.setOnPageChangeListener(this);
        // Loading starts as soon as the listeners are set; by default loadData is a forced
        // refresh.
        loadData();
    }

    protected void loadData() {
        forceRefresh();
    }

    @Override
    public void onEmptyClick(View v) {
        mEmpty.setVisibility(View.GONE);
        forceRefresh();
    }

    /**
     * Keeps the items and the current index in AppController; the activity calls this when
     * leaving.
     */
    protected void saveListAndPosition() {
        AppController.getInstance().setTempCachedFeeds(mItems, mViewPager.getCurrentItem());
    }

    @Override
    public void onHiddenChanged(boolean hidden) {
        super.onHiddenChanged(hidden);
        // Child fragments do not get the parent's onHiddenChanged on their own, so it is forwarded
        // to every non-null page.
        FragmentManager fragmentManager = getChildFragmentManager();
        if (fragmentManager != null) {
            List<Fragment> fragments = fragmentManager.getFragments();
            if (fragments != null && fragments.size() > 0) {
                for (Fragment fragment : fragments) {
                    if (fragment != null) {
                        fragment.onHiddenChanged(hidden);
                    }
                }
            }
        }
    }

    protected abstract String getRequestUrl();

    /**
     * Null by default, meaning no query parameters unless a subclass supplies them.
     */
    protected Map<String, String> getRequestParams() {
        return null;
    }

    protected abstract void setRefreshRequestParams();

    protected abstract void setLoadMoreRequestParams();

    protected abstract void onRequestSuccess(ApiResponse response);

    /**
     * 刷新
     */
    protected void forceRefresh() {
        // A refresh asked for while a request runs is dropped, not queued.
        if (mLoading) return;
        setRefreshRequestParams();
        mSwipeRefreshLayout.post(new Runnable() {
            @Override
            public void run() {
                // Checked again inside the posted runnable, so a request that already finished
                // before it ran does not leave the spinner on.
                if (mLoading)
                    mSwipeRefreshLayout.setRefreshing(true);
            }
        });
        onLoad();
    }

    /**
     * 加载
     */
    private void onLoad() {
        mLoading = true;

        String url = getRequestUrl();
        HttpClient.getInstance().get(url, new RequestCallback() {

            @Override
            public void onPreExecute() {
            }

            @Override
            public Map<String, String> getParams() {
                return getRequestParams();
            }

            @Override
            public void onFinished() {
                // Runs after both success and failure, stopping both spinners.
                mLoading = false;
                mSwipeRefreshLayout.setRefreshing(false);
                mSwipeRefreshLayoutBottom.setRefreshing(false);
            }

            @Override
            public void onFailed(int errorCode, String message) {
                // With no items, the error view shows with this fragment as the retry handler and
                // pull-down is disabled; with items, failure hides the empty view and keeps the
                // list.
                if (mItems.isEmpty()) {
                    mEmpty.showError(getActivity(), errorCode, BaseVideoFragment.this);
                    mSwipeRefreshLayout.setEnabled(false);
                } else {
                    mEmpty.hide();
                }
            }

            @Override
            public void onSuccess(ApiResponse response) {
                onRequestSuccess(response);
                mSwipeRefreshLayout.setEnabled(mViewPager.getCurrentItem() == 0);
                // With 10 pages and page 9 on screen, 9 >= 9 makes it the last page; with no
                // pages, 0 >= -1 also counts as last.
                boolean isLastPage = (mViewPager.getCurrentItem() >= mViewPager.getAdapter().getCount() - 1);
                mSwipeRefreshLayoutBottom.setEnabled(isLastPage);
                // Still being on the last page while the bottom spinner runs means the response
                // left no page after this one, so a no-more toast shows; HotFragment uses its own
                // wording.
                if (isLastPage && mSwipeRefreshLayoutBottom.isRefreshing()) {
                    if (BaseVideoFragment.this instanceof HotFragment) {
                        ToastUtils.Short(R.string.empty_recommend_retry);
                    } else {
                        ToastUtils.Short(R.string.no_more_content);
                    }
                }
                // An empty list after success shows text only, with no retry.
                if (mItems == null || mItems.isEmpty()) {
                    mEmpty.setTextOnly(AppController.getAppContext().getString(R.string.nothing_here));
                } else {
                    mEmpty.hide();
                }
            }
        });
    }

    /**
     * 设置是否可以刷新
     *
     * @param enable true设置可以刷新
     */
    protected void setSwipeRefreshLayoutEnable(boolean enable) {
        // Even when enabled, pull-down works only on page 0 and pull-up only on the last page.
        mSwipeRefreshLayout.setEnabled(enable && getCurrentItem() == 0);
        mSwipeRefreshLayoutBottom.setEnabled(enable && (getCurrentItem() >= mViewPager.getAdapter().getCount() - 1));
    }


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

    }

    @Override
    public void onPageSelected(int position) {
        // Each page change first checks whether to load more.
        checkLoadMore(position);
        mSwipeRefreshLayout.setEnabled(position == 0);
        mSwipeRefreshLayoutBottom.setEnabled(position >= mViewPager.getAdapter().getCount() - 1);
        boolean showUp = false;
        // The first selection counts only when mPosition is 0; every later one counts.
        if (isFirstPageSelected) {
            showUp = (mPosition == 0);
            isFirstPageSelected = false;
        } else {
            showUp = true;
        }

        if (showUp) {
            String key = getTag();
            // The flag is kept per fragment tag, so a tag of "hot" uses "hot_show_up_slide_tips";
            // it is set to false once and stays false.
            if (SharedPrefs.instance().getBoolean(key + "_show_up_slide_tips", true)) {
                SharedPrefs.instance().putBoolean(key + "_show_up_slide_tips", false);
            }
        }
    }

    @Override
    public void onPageScrollStateChanged(int state) {

    }

    protected void checkLoadMore(int position) {

        // With 10 pages, reaching page 8 or 9 loads more; otherwise, or while a load is running,
        // the bottom spinner is stopped.
        if (position >= mAdapter.getCount() - 2 && !mLoading) {
            setLoadMoreRequestParams();
            onLoad();
        } else {
            mSwipeRefreshLayoutBottom.setRefreshing(false);
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Results handed on by the activity go on to the page on screen.
        FeedFragment fragment = getCurrentFeedFragment();
        if (fragment != null) {
            fragment.onActivityResult(requestCode, resultCode, data);
        }
    }

    public void notifyDataSetChanged() {
        // Skipped once the activity is gone or finishing.
        if (isInLifeCircle()) {
            mAdapter.notifyDataSetChanged();
        }
    }

    protected boolean isInLifeCircle() {
        return getActivity() != null && !getActivity().isFinishing();
    }

    public int getCurrentItem() {
        return mViewPager.getCurrentItem();
    }

    public FeedFragment getCurrentFeedFragment() {
        return getCurrentFeedFragment(mViewPager.getCurrentItem());
    }

    public FeedFragment getCurrentFeedFragment(int index) {
        if (mViewPager != null && mViewPager.getAdapter() != null) {
            try {
                // Out-of-range indexes give null; a failure in instantiateItem or in the cast to
                // FeedFragment is caught and also gives null.
                if (index >= 0 && index < mViewPager.getAdapter().getCount()) {
                    FeedFragment feedFragment = (FeedFragment) mViewPager.getAdapter().instantiateItem(mViewPager, index);
                    return feedFragment;
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        return null;
    }

    @Override
    public void onPause() {
        super.onPause();
        // Keep-screen-on is cleared whenever this fragment pauses.
        getActivity().getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
    }

    public void onNavigationBarChanged() {
        int currentItem = mViewPager.getCurrentItem();
        // Covers the current page and its two neighbours: current 5 gives 4, 5 and 6. An index of
        // -1 or past the end gives null and is skipped.
        for (int i = currentItem - 1; i < currentItem + 2; i++) {
            FeedFragment currentFeedFragment = getCurrentFeedFragment(i);
            if (currentFeedFragment != null) {
                currentFeedFragment.onNavigationBarChanged();
            }
        }
    }
}
