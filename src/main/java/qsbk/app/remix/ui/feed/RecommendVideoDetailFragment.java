/*
 * Shows a paged detail view of the recommended videos. It starts from the list left in
 * AppController's temporary feed cache and fetches further pages from the URL in the arguments.
 * Paging uses only a page number, plus the caller's latitude and longitude when both were given,
 * so unlike the newest detail there is no shared cursor. setRefreshRequestParams and
 * setLoadMoreRequestParams move mIndex. onRequestSuccess replaces the list when mIndex is 1 and
 * extends it otherwise.
 */
package qsbk.app.remix.ui.feed;

import android.os.Bundle;
import android.text.TextUtils;

import com.google.gson.reflect.TypeToken;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import qsbk.app.core.net.response.ApiResponse;
import qsbk.app.core.utils.SharedPrefs;
import qsbk.app.remix.AppController;
import qsbk.app.remix.model.Video;

public class RecommendVideoDetailFragment extends BaseArticleFragment {

    /**
     * Last page fetched. A value of 1 makes the next response replace the list.
     */
    private int mIndex = 1;

    private String mUrl;
    /**
     * Coordinates passed from the list screen as strings. They stay null when it had no usable
     * fix.
     */
    private String lat;
    private String lon;

    @Override
    protected Map<String, String> getRequestParams() {
        Map<String, String> params = new HashMap<String, String>();
        params.put("page", "" + mIndex);
        // Coordinates are sent only as a pair, never one without the other.
        if (lat != null && lon != null) {
            params.put("lat", lat);
            params.put("lon", lon);
        }
        // Asks for 10 videos per page, while the list screen's own requests ask for 14.
        params.put("count", "10");
        params.put("recommend", "0");
        return params;
    }

    @Override
    protected String getRequestUrl() {
        return mUrl;
    }

    @Override
    protected void loadData() {
        Bundle args = getArguments();
        if (args != null) {
            mUrl = args.getString("url");
            mPosition = args.getInt("position", 0);
            // The list hands over the next page to fetch; mIndex names the last page fetched.
            mIndex = args.getInt("page", 2) - 1;
            lat = args.getString("lat");
            lon = args.getString("lon");
        }

        // Without handed-over items the screen starts empty and fetches page 1 itself.
        ArrayList<Video> items = AppController.getInstance().getTempCachedFeeds();
        if (items != null) {
            mItems.addAll(items);
            notifyDataSetChanged();
            if (mPosition >= 0) {
                mViewPager.setCurrentItem(mPosition);
                // Top refresh works only on the first video and bottom refresh only on the last,
                // so pulling up at the end loads the next page.
                mSwipeRefreshLayout.setEnabled(mPosition == 0);
                mSwipeRefreshLayoutBottom.setEnabled(mPosition < mViewPager.getAdapter().getCount() - 1 ? false : true);
                checkLoadMore(mPosition);
            }
        } else {
            forceRefresh();
        }
    }

    @Override
    protected void onRequestSuccess(ApiResponse response) {
        if (mIndex == 1) {
            mItems.clear();
            notifyDataSetChanged();
        }

        String title = response.getSimpleDataStr("title");
        if (!TextUtils.isEmpty(title)) {
            // Writes the same key the newest screens use, so a title received here also changes
            // the newest list's heading.
            SharedPrefs.instance().putString("newest_title", title);
        }
        List<Video> list = response.getListResponse("feeds", new TypeToken<List<Video>>() {
        });

        // A missing or empty list stops further loading.
        hasMore = list != null && list.size() > 0;
        if (hasMore) {
            mItems.addAll(list);
            notifyDataSetChanged();
        }
    }

    @Override
    protected void setLoadMoreRequestParams() {
        // Example: when the list hands over page 3, mIndex starts at 2, and this first load-more
        // requests page 3.
        mIndex++;
    }

    @Override
    protected void setRefreshRequestParams() {
        mIndex = 1;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public void onPause() {
        super.onPause();
    }


    /**
     * lat and lon are stored only when both are non-null, matching the pair check in
     * getRequestParams.
     */
    public static RecommendVideoDetailFragment newInstance(final String url, final int position, final int page, final String lat, final String lon) {
        Bundle args = new Bundle();
        args.putString("url", url);
        args.putInt("position", position);
        args.putInt("page", page);
        if (lat != null && lon != null) {
            args.putString("lat", lat);
            args.putString("lon", lon);
        }

        RecommendVideoDetailFragment fragment = new RecommendVideoDetailFragment();
        fragment.setArguments(args);
        return fragment;
    }
}
