/*
 * Shared base for two-column video grids shown as tabs inside a pager fragment. initView binds the
 * views, and initData then wires the grid, the adapter, and the pull and scroll listeners. onLoad
 * runs one GET at a time, guarded by isLoading, while subclasses supply the URL, the parameters,
 * the cache key and the response handling. Every list change goes through mItems, the list the
 * adapter displays, followed by notifyDataSetChanged. Fresco cache entries for the listed items
 * are released when the tab is hidden, stops being visible or is destroyed.
 */
package qsbk.app.remix.ui.feed;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.support.v7.widget.DefaultItemAnimator;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.View;
import android.widget.AdapterView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Map;

import qsbk.app.core.net.HttpClient;
import qsbk.app.core.net.RequestCallback;
import qsbk.app.core.net.response.ApiResponse;
import qsbk.app.core.ui.base.BaseGridPagerFragment;
import qsbk.app.core.utils.CoreManager;
import qsbk.app.core.utils.DisplayUtils;
import qsbk.app.core.utils.Logger;
import qsbk.app.core.widget.EmptyPlaceholderView;
import qsbk.app.core.widget.refresh.SwipeRefreshLayoutBoth;
import qsbk.app.remix.AppController;
import qsbk.app.remix.R;
import qsbk.app.remix.util.AppUtils;
import qsbk.app.remix.model.Video;
import qsbk.app.remix.net.response.CachedVideoList;
import qsbk.app.remix.ui.adapter.VideoAdapter;
import qsbk.app.remix.ui.widget.SpaceItemDecoration;

public abstract class BaseDiscoverFragment extends BaseGridPagerFragment.BaseTabClickFragment implements AdapterView.OnItemClickListener, EmptyPlaceholderView.EmptyClickListener {

    private static final String TAG = BaseDiscoverFragment.class.getSimpleName();
    /**
     * Column count of the grid; doLoadMore also uses it as the number of items from the end that
     * trigger the next page.
     */
    protected static int COLUMN_NUM = 2;
    /**
     * Covers are half the screen width, and their height is three quarters of that width, so a
     * 1080-pixel-wide screen gives 540 by 405. Both values are computed once, when the class is
     * initialised.
     */
    public static final int COVER_WIDTH = DisplayUtils.getScreenWidth() / 2;
    public static final int COVER_HEIGHT = (int) (COVER_WIDTH * 3f / 4);

    /**
     * Backing list handed to VideoAdapter; the code here changes it in place, so the adapter
     * always sees the current items.
     */
    protected ArrayList<Video> mItems = new ArrayList<>();
    protected SwipeRefreshLayoutBoth mSwipeRefreshLayout;
    protected RecyclerView mRecyclerView;
    protected EmptyPlaceholderView mEmpty;
    /**
     * True from the start of onLoad until its onFinished callback. While it is true, scroll
     * paging, bottom-pull paging and forced refreshes are held back.
     */
    protected boolean isLoading = false;
    /**
     * Cleared after a failed request, which stops scroll-triggered paging.
     */
    protected boolean hasMore = true;
    protected VideoAdapter mAdapter;
    protected TextView tvTitle;
    protected Handler mHandler = new Handler();
    protected GridLayoutManager mGridLayoutManager;

    /**
     * 删除不用的Fresco cache
     */
    private void deleteThumbnailCache() {
        // Releases up to three entries per item: the raw thumbnail, its cover-sized variant built
        // from COVER_WIDTH and COVER_HEIGHT, and the author avatar. Any of these is skipped when
        // its URL or the author is missing.
        for (int i = 0; i < mItems.size(); i++) {
            Video item = mItems.get(i);
            String url = item.getThumbUrl();
            if (!TextUtils.isEmpty(url)) {
                AppUtils.releaseFrescoCache(url);
                AppUtils.releaseFrescoCache(AppUtils.getVideoThumbnail(url, COVER_WIDTH, COVER_HEIGHT));
            }
            if (item.author != null && !TextUtils.isEmpty(item.author.headurl)) {
                AppUtils.releaseFrescoCache(item.author.headurl);
            }
        }
    }

    /**
     * Returns the first item's score, or 0 when the list is empty or that score is not positive,
     * so 0 means there is no usable score.
     */
    private long getFirstArticleScore() {
        if (mItems != null && mItems.size() > 0) {
            Video item = mItems.get(0);
            if (item != null && item.score > 0) {
                return item.score;
            }
        }
        return 0;
    }

    /**
     * Same rule as getFirstArticleScore, applied to the last item.
     */
    private long getLastArticleScore() {
        if (mItems != null && mItems.size() > 0) {
            Video item = mItems.get(mItems.size() - 1);
            if (item != null && item.score > 0) {
                return item.score;
            }
        }
        return 0;
    }

    /**
     * Removes videos deleted elsewhere. The shared list is kept, since every grid alive must drop
     * them. removeAll matches items by Video equality.
     */
    private void updateDeleteVideoCache() {
        ArrayList<Video> videos = AppController.getInstance().getDeleteVideos();
        if (videos != null && !videos.isEmpty()) {
            mItems.removeAll(videos);

            mAdapter.notifyDataSetChanged();
        }
    }

    protected void doLoadMore() {
        final int visibleItemCount = mGridLayoutManager.getChildCount();
        final int totalItemCount = mGridLayoutManager.getItemCount();
        final int firstVisibleItem = mGridLayoutManager.findFirstVisibleItemPosition();

        // The next page loads once the visible range reaches the last COLUMN_NUM items. For
        // example, with 20 items, the first visible at 12 and 6 visible, 18 >= 18 triggers onLoad.
        // Otherwise the bottom-pull spinner is stopped here, because no request will end it.
        if (visibleItemCount + firstVisibleItem >= totalItemCount - COLUMN_NUM) {
            setLoadMoreRequestParams();
            onLoad();
        } else {
            mSwipeRefreshLayout.setRefreshing(false);
        }
    }

    protected void forceRefresh() {
        // Does nothing until initView has bound the views.
        if (mSwipeRefreshLayout != null && mEmpty != null) {
            mSwipeRefreshLayout.setVisibility(View.VISIBLE);
            mSwipeRefreshLayout.setEnabled(true);
            mEmpty.hide();
            // Posting defers the start until after the current layout pass. isLoading is checked
            // when the runnable runs, not now, so a request started in between is not duplicated.
            mSwipeRefreshLayout.post(new Runnable() {
                @Override
                public void run() {
                    if (!isLoading) {
                        mSwipeRefreshLayout.setRefreshing(true);
                        setRefreshRequestParams();
                        onLoad();
                    }
                }
            });
        }
    }

    protected abstract String getTitle();

    protected abstract Map<String, String> getRequestParams();

    protected abstract String getRequestUrl();

    protected abstract void setRefreshRequestParams();

    protected abstract void setLoadMoreRequestParams();

    protected abstract String getDataCacheKey();

    @Override
    protected int getLayoutId() {
        return R.layout.fragment_newest;
    }

    @Override
    protected void initData() {
        tvTitle.setText(getTitle());
        mSwipeRefreshLayout.setOnRefreshListener(new SwipeRefreshLayoutBoth.OnRefreshListener() {
            @Override
            public void onRefresh(SwipeRefreshLayoutBoth.SwipeRefreshLayoutDirection direction) {
                // A top pull reloads the first page even while a load is running, whereas a bottom
                // pull pages only when idle.
                if (direction == SwipeRefreshLayoutBoth.SwipeRefreshLayoutDirection.TOP) {
                    setRefreshRequestParams();
                    onLoad();
                } else if (direction == SwipeRefreshLayoutBoth.SwipeRefreshLayoutDirection.BOTTOM) {
                    if (!isLoading) {
                        doLoadMore();
                    }
                }
            }
        });

        mGridLayoutManager = new GridLayoutManager(getActivity(), COLUMN_NUM);
        mRecyclerView.setLayoutManager(mGridLayoutManager);

        // hideRecommendIcon is the hook subclasses override to change how VideoAdapter is built;
        // the base passes false.
        mAdapter = new VideoAdapter(getActivity(), mItems, hideRecommendIcon());
        mAdapter.setOnItemClickListener(this);
        mRecyclerView.setAdapter(mAdapter);
        mRecyclerView.setItemAnimator(new DefaultItemAnimator());
        mRecyclerView.setHasFixedSize(true);
        mRecyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                super.onScrolled(recyclerView, dx, dy);
                //加载更多
                if (!isLoading && hasMore && dy > 0) {
                    doLoadMore();
                }
            }
        });
        CoreManager.weakenRecyclerViewAnimations(mRecyclerView);
    }

    protected boolean hideRecommendIcon() {
        return false;
    }

    @Override
    protected void initView() {
        tvTitle = (TextView) findViewById(R.id.tv_title);
        mSwipeRefreshLayout = (SwipeRefreshLayoutBoth) findViewById(R.id.refresher);
        mRecyclerView = (RecyclerView) findViewById(R.id.recyclerview);
        mRecyclerView.addItemDecoration(new SpaceItemDecoration());
        mEmpty = (EmptyPlaceholderView) findViewById(R.id.empty);
    }

    protected boolean isVisibleToUser() {
        Fragment parent = getParentFragment();
        // Requires a parent fragment that is not hidden, so with no parent this returns false.
        // setUserVisibleHint relies on that when it retries later.
        return isVisible() && getUserVisibleHint() && parent != null && !parent.isHidden();
    }

    protected void loadCache() {
        CachedVideoList videoList = AppController.getInstance().getCachedVideos(getDataCacheKey());
        // Appends the cached list instead of replacing mItems, so onLoad calls it only when mItems
        // is empty. The cache is read under getDataCacheKey, the same key onLoad passes with its
        // request.
        if (videoList != null && videoList.feeds != null && videoList.feeds.size() > 0) {
            mItems.addAll(videoList.feeds);

            mAdapter.notifyDataSetChanged();
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Acts only on result 1006 for request 1004, and only when this tab is shown and is not a
        // FollowVideoFragment.
        if (requestCode == 1004 && resultCode == 1006) {
            if (!(this instanceof FollowVideoFragment) && isVisibleToUser()) {
                int firstItemPosition = mGridLayoutManager.findFirstCompletelyVisibleItemPosition();
                int lastItemPosition = mGridLayoutManager.findLastCompletelyVisibleItemPosition();
                int cachePosition = AppController.getInstance().getTempCachedFeedReadPosition();
                Logger.d(TAG, "firstItemPosition: " + firstItemPosition + ", lastItemPosition: " + lastItemPosition + ", cachePosition: " + cachePosition);
                // Only when the remembered position lies outside the fully visible range are the
                // items swapped for the temporary cached feed and the grid moved there. For
                // example, with items 4 to 9 fully shown, cachePosition 15 causes the jump, while
                // cachePosition 6 changes nothing.
                if (cachePosition < firstItemPosition || cachePosition > lastItemPosition) {
                    ArrayList<Video> tempCachedFeeds = AppController.getInstance().getTempCachedFeeds();
                    if (tempCachedFeeds != null) {
                        mItems.clear();
                        mItems.addAll(tempCachedFeeds);
                        mAdapter.notifyDataSetChanged();
                    }
                    mRecyclerView.scrollToPosition(cachePosition);
                    // The posted second notify runs after the scroll, so the rows bound at the new
                    // position are redrawn.
                    mHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            mAdapter.notifyDataSetChanged();
                        }
                    });

                }
            }
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        deleteThumbnailCache();
    }

    @Override
    public void onEmptyClick(View v) {
        // Reached from the error placeholder, which onFailed registers with this fragment as its
        // listener.
        forceRefresh();
    }

    @Override
    public void onHiddenChanged(boolean hidden) {
        super.onHiddenChanged(hidden);
        if (hidden)
            deleteThumbnailCache();
    }

    protected void onLoad() {
        isLoading = true;
        String url = getRequestUrl();
        // isLoading is reset and the refresh spinner stopped only in onFinished, not in onFailed
        // or onSuccess.
        HttpClient.getInstance().get(url, new RequestCallback() {
            @Override
            public Map<String, String> getParams() {
                return getRequestParams();
            }

            @Override
            public void onFailed(int code, String errorMessage) {
                // When a failed request leaves nothing shown, cached videos fill the grid. The
                // error placeholder replaces the list only if that cache is also empty.
                if (mItems.isEmpty()) {
                    loadCache();
                }

                if (mItems.isEmpty()) {
                    mEmpty.showError(getActivity(), code, BaseDiscoverFragment.this);
                    mSwipeRefreshLayout.setVisibility(View.GONE);
                } else {
                    mEmpty.hide();
                    mSwipeRefreshLayout.setVisibility(View.VISIBLE);
                }
                // Clearing hasMore stops scroll paging, but pulling from the top still reloads.
                hasMore = false;
            }

            @Override
            public void onFinished() {
                mSwipeRefreshLayout.setRefreshing(false);
                isLoading = false;
            }

            @Override
            public void onSuccess(ApiResponse response) {
                // The subclass handles the response first, so the emptiness check below sees the
                // list as it left it.
                onRequestSuccess(response);
                if (mItems != null && !mItems.isEmpty()) {
                    mEmpty.hide();
                    mSwipeRefreshLayout.setVisibility(View.VISIBLE);
                } else {
                    mEmpty.show();
                    // setEmptyContent is a hook; the base shows only the nothing-here text.
                    setEmptyContent();
                }
            }
        }, getDataCacheKey());
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    protected abstract void onRequestSuccess(ApiResponse response);

    @Override
    public void onResume() {
        super.onResume();

        updateDeleteVideoCache();
    }

    @Override
    public void onTabClick() {
        // Tapping the tab while at the top, or with nothing loaded, reloads; otherwise the grid
        // scrolls home.
        if ((mGridLayoutManager != null && mGridLayoutManager.findFirstCompletelyVisibleItemPosition() == 0) || mItems.isEmpty()) {
            forceRefresh();
        } else if (mRecyclerView != null) {
            // Past position 12 the grid first jumps to 12 so the smooth scroll stays short. For
            // example, from position 40 it jumps to 12 and then glides to 0.
            if (mGridLayoutManager.findFirstCompletelyVisibleItemPosition() > 12) {
                mRecyclerView.scrollToPosition(12);
            }

            mRecyclerView.smoothScrollToPosition(0);
        }
    }

    protected void setEmptyContent() {
        mEmpty.setTextOnly(AppController.getAppContext().getString(R.string.nothing_here));
    }

    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        super.setUserVisibleHint(isVisibleToUser);
        Logger.d(TAG, "setUserVisibleHint " + isVisibleToUser + ", " + this);
        // With a parent present, becoming visible with an empty list starts a load, and losing
        // visibility releases image cache entries.
        if (getParentFragment() != null) {
            if (isVisibleToUser()) {
                if (mItems.isEmpty()) {
                    forceRefresh();
                }
            } else {
                deleteThumbnailCache();
            }
        } else {
            // Without a parent, isVisibleToUser is still false, so the check is repeated 100 ms
            // later, when the fragment may have been attached.
            mHandler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    if (isVisibleToUser() && mItems.isEmpty()) {
                        forceRefresh();
                    }
                }
            }, 100);
        }
    }
}
