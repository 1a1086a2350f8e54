package qsbk.app.remix.ui.feed;

import android.content.Intent;
import android.view.View;
import android.widget.AdapterView;

import com.google.gson.reflect.TypeToken;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import qsbk.app.core.net.ApiUrls;
import qsbk.app.core.net.response.ApiResponse;
import qsbk.app.core.utils.ToastUtils;
import qsbk.app.core.widget.refresh.SwipeRefreshLayoutBoth;
import qsbk.app.remix.AppController;
import qsbk.app.remix.R;
import qsbk.app.remix.model.Video;
import qsbk.app.remix.net.response.CachedVideoList;
import qsbk.app.remix.util.AppUtils;

/**
 * The hot videos grid, the first page of the home pager. It pages by the hot score of its last
 * video (ascending, "order=inc"); a refresh starts from score 0. A tap opens the hot video pager
 * at that video, which goes on paging from the same list.
 */
public class HotGridFragment extends BaseDiscoverFragment {
    public static final String HOT_VIDEO_ACTIVITY = "qsbk.app.remix.ui.feed.HotVideoActivity";
    /** Also where the first-run guide leaves the hot feed it loads ahead. */
    public static final String HOT_CACHE = "hotCache";

    private long mScore = 0;

    @Override
    protected String getTitle() {
        return getString(R.string.share_video);
    }

    @Override
    protected Map<String, String> getRequestParams() {
        Map<String, String> params = new HashMap<>();
        params.put("score", "" + mScore);
        params.put("order", "inc");
        return params;
    }

    @Override
    protected String getRequestUrl() {
        return ApiUrls.HOT_BETA;
    }

    @Override
    protected void setRefreshRequestParams() {
        mScore = 0;
    }

    @Override
    protected void setLoadMoreRequestParams() {
        mScore = getLastScore();
    }

    @Override
    protected String getDataCacheKey() {
        return HOT_CACHE;
    }

    @Override
    protected void initData() {
        super.initData();
        // The guide may have loaded the hot feed already; it is shown until the first refresh.
        if (mItems.isEmpty() && AppController.getInstance().isPreloadHotData()) {
            CachedVideoList cached = AppController.getInstance().getCachedVideos(HOT_CACHE);
            if (cached != null && cached.feeds != null && !cached.feeds.isEmpty()) {
                mItems.addAll(cached.feeds);
                mAdapter.notifyDataSetChanged();
            }
        }
    }

    @Override
    protected void onRequestSuccess(ApiResponse response) {
        boolean refresh = mScore == 0;
        if (refresh) {
            mItems.clear();
            mAdapter.notifyDataSetChanged();
            AppController.getInstance().saveToACache(HOT_CACHE, response.response);
        }
        List<Video> list = response.getListResponse("feeds", new TypeToken<List<Video>>() {
        });
        hasMore = list != null && !list.isEmpty();
        if (hasMore) {
            int lastSize = mItems.size();
            // Scores move while people vote, so a video may come again on a later page.
            for (Video video : list) {
                if (!mItems.contains(video)) {
                    mItems.add(video);
                }
            }
            mAdapter.notifyItemRangeInserted(lastSize, mItems.size() - lastSize);
        } else if (mSwipeRefreshLayout.isRefreshing() && mSwipeRefreshLayout.getDirection() == SwipeRefreshLayoutBoth.SwipeRefreshLayoutDirection.BOTTOM) {
            ToastUtils.Short(R.string.no_more_content);
        }
        mScore = getLastScore();
    }

    private long getLastScore() {
        return mItems.isEmpty() ? 0 : mItems.get(mItems.size() - 1).score;
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        if (AppUtils.isFastDoubleClick() || position < 0 || position >= mItems.size()) {
            return;
        }
        AppController.getInstance().setTempCachedFeeds(mItems);
        Intent intent = new Intent();
        intent.setClassName(getActivity(), HOT_VIDEO_ACTIVITY);
        intent.putExtra("position", position);
        AppUtils.startActivityWithScaleUpAnimation(getActivity(), intent, view, 1004);
    }
}
