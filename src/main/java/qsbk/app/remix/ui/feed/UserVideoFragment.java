/*
 * Shows one user's videos as a paged feed in a view pager, built on the base article fragment's
 * request cycle. loadData reads the user id, start position and page from the arguments. It then
 * either shows the feed list cached in AppController or forces a refresh. A refresh resets the
 * page to 1 and the last id to 0, load-more takes the last id from the final item, and
 * getRequestParams sends both. onRequestSuccess clears the list only when the last id is 0, and it
 * appends every non-empty page.
 */
package qsbk.app.remix.ui.feed;

import android.os.Bundle;

import com.google.gson.reflect.TypeToken;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import qsbk.app.core.net.UrlConstants;
import qsbk.app.core.net.response.ApiResponse;
import qsbk.app.remix.AppController;
import qsbk.app.remix.model.Video;

public class UserVideoFragment extends BaseArticleFragment {

    private long mUserId;

    private long mLast = 0;

    private int mPage = 1;

    /**
     * Returns the id of the final item, or 0 when the list is empty, the final entry is null or
     * its id is not positive; a 0 here makes the next successful response replace the list instead
     * of appending to it.
     */
    private long getLastArticleId() {
        if (mItems != null && mItems.size() > 0) {
            Video video = mItems.get(mItems.size() - 1);
            if (video != null && video.id > 0) {
                return video.id;
            }
        }

        return 0;
    }

    /**
     * The three values go into the argument bundle under the keys that loadData reads back, so
     * they are still there when the fragment is re-created.
     */
    public static UserVideoFragment newInstance(long userId, int position,
            int currentPage) {
        Bundle bundle = new Bundle();
        bundle.putLong("userId", userId);
        bundle.putInt("position", position);
        bundle.putInt("page", currentPage);
        UserVideoFragment fragment = new UserVideoFragment();
        fragment.setArguments(bundle);
        return fragment;
    }

    @Override
    protected Map<String, String> getRequestParams() {
        Map<String, String> params = new HashMap<String, String>();
        // For example, if the last loaded video has id 57 the request sends last_id=57; after a
        // refresh it sends last_id=0 and page=1.
        params.put("last_id", mLast + "");
        params.put("page", mPage + "");
        return params;

    }

    @Override
    protected String getRequestUrl() {
        // USER_VIDEO is a format pattern that receives the user id, so mUserId must be set by
        // loadData before the first request.
        return String.format(UrlConstants.USER_VIDEO, mUserId);
    }

    @Override
    protected void loadData() {
        Bundle bundle = getArguments();
        if (bundle != null) {
            mPosition = bundle.getInt("position", 0);
            mPage = bundle.getInt("page", 1);
            mUserId = bundle.getLong("userId", 0);
        }

        // The cached list fills the pager so it can open at the tapped item without a network
        // call; mLast is taken from it so the next load-more continues after the list's final
        // video.
        ArrayList<Video> temp = AppController.getInstance()
                .getTempCachedFeeds();
        if (temp != null) {
            mItems.addAll(temp);
            notifyDataSetChanged();
            mLast = getLastArticleId();

            if (mPosition >= 0) {
                mViewPager.setCurrentItem(mPosition);
                // Pull-to-refresh at the top is allowed only on the first item, and the bottom
                // swipe only on the last one; with 5 items, only position 4 enables it.
                mSwipeRefreshLayout.setEnabled(mPosition == 0);
                mSwipeRefreshLayoutBottom
                        .setEnabled(mPosition < mViewPager.getAdapter()
                                .getCount() - 1 ? false : true);
                checkLoadMore(mPosition);
            }
        } else {
            forceRefresh();
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

    }

    @Override
    public void onPause() {
        super.onPause();
    }

    @Override
    protected void onRequestSuccess(ApiResponse responseInfo) {
        // A last id of 0 means a refresh or a first load, so the old items are dropped before the
        // new page is added.
        if (mLast == 0) {
            mItems.clear();
            notifyDataSetChanged();
        }
        // The server's page value replaces the local one and is sent back on the next request.
        mPage = responseInfo.parent.optInt("page");
        List<Video> temp = responseInfo.getListResponse("feeds", new TypeToken<List<Video>>() {
        });
        // A null or empty list ends paging; nothing is appended then, so the existing items stay.
        hasMore = temp != null && temp.size() > 0;
        if (hasMore) {
            mItems.addAll(temp);
            notifyDataSetChanged();
        }
    }

    @Override
    protected void setLoadMoreRequestParams() {
        mLast = getLastArticleId();
    }

    @Override
    protected void setRefreshRequestParams() {
        mPage = 1;
        mLast = 0;
    }

}
