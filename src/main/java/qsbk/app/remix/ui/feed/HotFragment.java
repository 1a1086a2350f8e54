package qsbk.app.remix.ui.feed;

import android.os.Bundle;

import com.google.gson.reflect.TypeToken;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import qsbk.app.core.net.ApiUrls;
import qsbk.app.core.net.response.ApiResponse;
import qsbk.app.remix.AppController;
import qsbk.app.remix.model.Video;
import qsbk.app.remix.net.response.CachedVideoList;

/**
 * The hot feed as a vertical pager. It pages by the hot score of the last video (ascending
 * scores, "order=inc"); a refresh starts from score 0. It starts from the list handed over by the
 * hot grid, else from the list the first-run guide preloaded, else from the server.
 */
public class HotFragment extends BaseArticleFragment {
    public static final String TAG_HOT = "hot";
    private static final String HOT_CACHE = "hotCache";

    private long mScore = 0;

    /**
     * The hot feed from its start: the preloaded list, else the server.
     */
    public static HotFragment newInstance() {
        return new HotFragment();
    }

    /**
     * The hot feed going on from the list the grid handed over (AppController's temp feeds), at
     * the given position.
     */
    public static HotFragment newInstance(int position) {
        Bundle args = new Bundle();
        args.putInt("position", position);
        HotFragment fragment = new HotFragment();
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    protected String getRequestUrl() {
        return ApiUrls.HOT_BETA;
    }

    @Override
    protected Map<String, String> getRequestParams() {
        Map<String, String> params = new HashMap<>();
        params.put("score", "" + mScore);
        params.put("order", "inc");
        return params;
    }

    @Override
    protected void loadData() {
        List<Video> items = null;
        Bundle args = getArguments();
        if (args != null && args.containsKey("position")) {
            mPosition = args.getInt("position", 0);
            items = AppController.getInstance().getTempCachedFeeds();
        } else if (AppController.getInstance().isPreloadHotData()) {
            AppController.getInstance().setPreloadHotData(false);
            CachedVideoList cached = AppController.getInstance().getCachedVideos(HOT_CACHE);
            items = cached != null ? cached.feeds : null;
        }
        if (items != null && !items.isEmpty()) {
            mItems.addAll(items);
            notifyDataSetChanged();
            mScore = getLastScore();
            if (mPosition >= 0 && mPosition < mItems.size()) {
                mViewPager.setCurrentItem(mPosition);
                mSwipeRefreshLayout.setEnabled(mPosition == 0);
                mSwipeRefreshLayoutBottom.setEnabled(mPosition >= mViewPager.getAdapter().getCount() - 1);
                checkLoadMore(mPosition);
            }
        } else {
            forceRefresh();
        }
    }

    @Override
    protected void onRequestSuccess(ApiResponse response) {
        List<Video> list = response.getListResponse("feeds", new TypeToken<List<Video>>() {
        });
        if (mScore == 0) {
            mItems.clear();
            notifyDataSetChanged();
        }
        hasMore = list != null && list.size() > 0;
        if (hasMore) {
            // Scores move while people vote, so a video may come again on a later page.
            for (Video video : list) {
                if (!mItems.contains(video)) {
                    mItems.add(video);
                }
            }
            notifyDataSetChanged();
        }
        mScore = getLastScore();
    }

    @Override
    protected void setLoadMoreRequestParams() {
        mScore = getLastScore();
    }

    @Override
    protected void setRefreshRequestParams() {
        mScore = 0;
    }

    private long getLastScore() {
        return mItems.isEmpty() ? 0 : mItems.get(mItems.size() - 1).score;
    }
}
