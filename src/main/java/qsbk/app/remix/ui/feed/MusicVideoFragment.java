/*
 * Pages through the videos that use one song, taking the hot or the new list depending on the tag
 * argument. On first load it shows the feeds cached in AppController, jumps to the given position
 * and sets the swipe and load-more state; with no cache it forces a refresh. Refresh resets the
 * page to 1 and the cursor to 0, and each load-more raises the page by one. Every success appends
 * the returned feeds and moves the cursor.
 */
package qsbk.app.remix.ui.feed;

import android.os.Bundle;
import android.support.v4.app.Fragment;

import com.google.gson.reflect.TypeToken;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import qsbk.app.core.net.ApiUrls;
import qsbk.app.core.net.response.ApiResponse;
import qsbk.app.remix.AppController;
import qsbk.app.remix.model.Video;

public class MusicVideoFragment extends BaseArticleFragment {
    private String mTag;
    private String mSongId;
    /**
     * Page number sent with each request; 1 means a fresh list, which onRequestSuccess clears
     * first.
     */
    private int mIndex = 1;
    /**
     * Cursor sent as "last". It comes from the server's last value, or else from the id of the
     * final loaded item.
     */
    private long mLast = 0;

    /**
     * Returns the id of the final item when it is positive, and 0 for an empty list, a null item
     * or a non-positive id.
     */
    private long getLastArticleId() {
        if (mItems != null && mItems.size() > 0) {
            Video lastArticle = mItems.get(mItems.size() - 1);
            if (lastArticle != null && lastArticle.id > 0) {
                return lastArticle.id;
            }
        }
        return 0;
    }

    public static Fragment newInstance(int position, int index, long last, String songId, String tag) {
        Bundle args = new Bundle();
        args.putInt("position", position);
        args.putInt("page", index);
        args.putLong("last", last);
        args.putString("songId", songId);
        args.putString("tag", tag);
        Fragment fragment = new MusicVideoFragment();
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    protected Map<String, String> getRequestParams() {
        Map<String, String> params = new HashMap<>();
        params.put("last", "" + mLast);
        params.put("page", "" + mIndex);
        params.put("song_id", mSongId);
        return params;
    }

    @Override
    protected String getRequestUrl() {
        // Matches "hot" in any letter case; any other tag selects the new-video list. The tag must
        // not be null.
        return mTag.equalsIgnoreCase("hot") ? ApiUrls.MUSIC_DETAIL_HOT_VIDEO : ApiUrls.MUSIC_DETAIL_NEW_VIDEO;
    }

    @Override
    protected void loadData() {
        Bundle args = getArguments();
        if (args != null) {
            mPosition = args.getInt("position", 0);
            mIndex = args.getInt("page", 1);
            mLast = args.getLong("last", 0);
            mSongId = args.getString("songId");
            mTag = args.getString("tag");
        }

        // With cached feeds, the cursor is derived from the last cached item so that the next
        // load-more continues after it.
        ArrayList<Video> tempVideos = AppController.getInstance().getTempCachedFeeds();
        if (tempVideos != null) {
            mItems.addAll(tempVideos);
            notifyDataSetChanged();

            mLast = getLastArticleId();
            if (mPosition >= 0) {
                mViewPager.setCurrentItem(mPosition);
                // Pull-to-refresh is enabled only on the first page, and bottom loading only on
                // the last. For example, position 4 of 5 items enables only the bottom.
                mSwipeRefreshLayout.setEnabled(mPosition == 0);
                mSwipeRefreshLayoutBottom.setEnabled(mPosition >= (mViewPager.getAdapter().getCount() - 1));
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
    protected void onRequestSuccess(ApiResponse response) {
        // Page 1 replaces the list, so the old items are cleared before the new ones are appended.
        if (mIndex == 1) {
            mItems.clear();
            notifyDataSetChanged();
        }

        List<Video> videoList = response.getListResponse("feeds", new TypeToken<List<Video>>() {
        });
        // An empty or missing list sets hasMore to false, which stops further paging.
        hasMore = videoList != null && videoList.size() > 0;
        if (hasMore) {
            mItems.addAll(videoList);
            notifyDataSetChanged();
        }
        long last = response.getSimpleDataLong("last");
        if (last > 0) {
            mLast = last;
        } else {
            mLast = getLastArticleId();
        }
    }

    @Override
    protected void setLoadMoreRequestParams() {
        mIndex++;
    }

    @Override
    protected void setRefreshRequestParams() {
        mIndex = 1;
        mLast = 0;
    }
}
