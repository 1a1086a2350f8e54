/*
 * Shows the followed-users tab as one grid: a live-stream section and then a micro-video section,
 * each led by a full-width header item. Each server page is split into mStreams and mFeeds, and
 * mItems is rebuilt as mStreams followed by mFeeds, so an adapter position below mStreams.size()
 * is a stream entry and any later one is a feed entry. The paging cursors (mIndex, mLast, mScore)
 * are reset by setRefreshRequestParams, advanced by setLoadMoreRequestParams and onRequestSuccess,
 * and sent by getRequestParams. Results from the live and detail screens come back through
 * onActivityResult, which edits the lists in place. Most entry points first check login through
 * checkNetworkandLoginError.
 */
package qsbk.app.remix.ui.feed;

import android.app.Activity;
import android.content.Intent;
import android.support.v7.widget.GridLayoutManager;
import android.text.TextUtils;
import android.view.View;
import android.widget.AdapterView;

import com.google.gson.reflect.TypeToken;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import qsbk.app.core.net.ApiUrls;
import qsbk.app.core.net.response.ApiResponse;
import qsbk.app.core.utils.CoreManager;
import qsbk.app.core.utils.Logger;
import qsbk.app.core.utils.SharedPrefs;
import qsbk.app.core.utils.ToastUtils;
import qsbk.app.core.widget.EmptyPlaceholderView;
import qsbk.app.core.widget.refresh.SwipeRefreshLayoutBoth;
import qsbk.app.remix.AppController;
import qsbk.app.remix.R;
import qsbk.app.remix.util.AccountManager;
import qsbk.app.remix.util.AppUtils;
import qsbk.app.remix.model.Video;
import qsbk.app.remix.net.response.CachedVideoList;
import qsbk.app.remix.ui.MainActivity;

/***
 * 关注页, 微视频和直播
 */
public class FollowVideoFragment extends BaseDiscoverFragment implements EmptyPlaceholderView.EmptyClickListener, MainActivity.TabClickListener {
    private static final String TAG = FollowVideoFragment.class.getSimpleName();
    public static final String FOLLOW_VIDEO_CACHE_KEY = "follow_video_cache"; // 微视频缓存
    protected ArrayList<Video> mStreams = new ArrayList<>(); //正在直播的流
    protected ArrayList<Video> mFeeds = new ArrayList<>(); //微视频列表
    /**
     * Page number sent to the server; while it is 1, the next successful response replaces every
     * list instead of appending.
     */
    private int mIndex = 1;
    /**
     * mLast is the server's paging cursor; mScore continues the stream list by score, or is -1
     * once feeds are loaded.
     */
    private long mLast = 0, mScore = 0;
    /**
     * Account seen at the last load; onResume compares it to detect a user switch and drop the
     * stale list.
     */
    private long mLastVisibleUserId;        //记录上次展示的用户ID

    @Override
    protected void initData() {
        tvTitle.setVisibility(View.VISIBLE);
        super.initData();
        // Header items fill a whole row, and every other item takes one cell.
        mGridLayoutManager.setSpanSizeLookup(new GridLayoutManager.SpanSizeLookup() {
            @Override
            public int getSpanSize(int position) {
                long videoId = mItems.get(position).id;
                return (videoId == Video.ID_TAB_LIVE || videoId == Video.ID_TAB_VIDEO) ?
                    COLUMN_NUM : 1;
            }
        });
        // Recorded before the first load so a later account change in onResume triggers a full
        // reload.
        mLastVisibleUserId = AccountManager.getInstance().getUserId();
        forceRefresh();
    }

    @Override
    protected String getTitle() {
        return AppController.getAppContext().getString(R.string.grid_pager_follow);
    }

    @Override
    protected Map<String, String> getRequestParams() {
        //参数封装
        Map<String, String> params = new HashMap<>();
        params.put("last", mLast + "");
        params.put("page", mIndex + "");
        params.put("score", mScore + "");
        return params;
    }

    @Override
    protected String getRequestUrl() {
        return ApiUrls.FOLLOW_LIVE_VIDEO;
    }

    @Override
    protected String getDataCacheKey() {
        return FOLLOW_VIDEO_CACHE_KEY;
    }

    @Override
    protected void setRefreshRequestParams() {
        mIndex = 1;
        mLast = 0;
        mScore = 0;
    }

    @Override
    protected void setLoadMoreRequestParams() {
        // Load-more never runs with mIndex at 1, which onRequestSuccess would read as a fresh page
        // and use to clear the lists.
        if (mIndex == 1 ) mIndex++;
        // Read back from the shared params map, where onRequestSuccess stored the last server
        // cursor under "follow".
        mLast = AppController.getInstance().getLongValueParam("follow");
        // While no feeds are loaded, paging continues the stream list from the score of its last
        // real entry. For example, [header, A(50), B(40), placeholder] steps back from the
        // placeholder to B, so mScore is 40. Once feeds exist, -1 is sent instead.
        if (mFeeds.isEmpty()) {
            if (mStreams.isEmpty()) {
                mScore = 0;
            } else {
                int index = mStreams.size() - 1;
                if (mStreams.get(index).id == Video.ID_EMPTY_ARTICLE) {
                    --index;
                }
                mScore = mStreams.get(index).score;
            }
        } else {
            mScore = -1;
        }
    }

    @Override
    protected void onRequestSuccess(ApiResponse response) {
        // A first page replaces everything, so the old entries are dropped and the adapter is told
        // before the new data is merged.
        if (mIndex == 1 ) {
            mStreams.clear();
            mFeeds.clear();
            mItems.clear();
            mAdapter.notifyDataSetChanged();
        }
        List<Video> stream = response.getListResponse("stream", new TypeToken<List<Video>>() {});
        List<Video> feeds = response.getListResponse("feeds", new TypeToken<List<Video>>() {});
        boolean hasStream = stream != null && stream.size() > 0;
        boolean hasFeed = feeds != null && feeds.size() > 0;
        if (hasStream) {
            // The first stream batch gets the section header. The newest stream's score is stored
            // only when it beats the saved one.
            if (mStreams.isEmpty()) {
                mStreams.add(Video.newInstance(Video.ID_TAB_LIVE));

                if (SharedPrefs.instance().getLong("follow_live_newest_score", 0L) < stream.get(0).score) {
                    //将最新直播的score存储起来
                    SharedPrefs.instance().putLong("follow_live_newest_score", stream.get(0).score);
                }
            } else {
                // The trailing placeholder is removed first so that it never ends up between real
                // streams.
                if (mStreams.get(mStreams.size() - 1).id == Video.ID_EMPTY_ARTICLE) {
                    //去掉之前填充的占位视频
                    mStreams.remove(mStreams.size() - 1);
                }
            }
            mStreams.addAll(stream);
            // The header plus an even number of streams gives an odd size, so an even size means
            // an odd stream count and gets one placeholder. For example, header plus 3 streams is
            // 4 entries, which is padded to 5.
            if (mStreams.size() % 2 == 0) {
                //填充一个空位占位视频
                mStreams.add(Video.newInstance(Video.ID_EMPTY_ARTICLE));
            }
        }
        if (hasFeed) {
            if (mFeeds.isEmpty()) {
                mFeeds.add(Video.newInstance(Video.ID_TAB_VIDEO));

                // The highest feed id seen is kept, mirroring the stream score above.
                if (SharedPrefs.instance().getLong("follow_video_newest_id", 0L) < feeds.get(0).id) {
                    //将最新微视频的id存储起来
                    SharedPrefs.instance().putLong("follow_video_newest_id", feeds.get(0).id);
                }
            }
            mFeeds.addAll(feeds);
        }
        // The raw response is cached so loadCache can rebuild the feed section before the network
        // answers.
        AppController.getInstance().saveToACache(FOLLOW_VIDEO_CACHE_KEY, response.response);

        // More data is assumed whenever either list came back non-empty; an empty page after a
        // bottom pull only shows a toast.
        hasMore = hasStream || hasFeed;
        if (hasMore) {
            int lastPos = mItems.size();
            mItems.clear();
            mItems.addAll(mStreams);
            mItems.addAll(mFeeds);
            // A feeds-only page appends at the end (with the section title when it is the first),
            // so a range insert from the old size is enough. New streams shift every feed
            // position, so that case needs a full refresh.
            if (hasFeed && !hasStream) {
                mAdapter.notifyItemRangeInserted(lastPos, mItems.size() - lastPos);
            } else {
                mAdapter.notifyDataSetChanged();
            }
        } else {
            if (mSwipeRefreshLayout.isRefreshing() && mSwipeRefreshLayout.getDirection() == SwipeRefreshLayoutBoth.SwipeRefreshLayoutDirection.BOTTOM) {
                ToastUtils.Short(R.string.no_more_content);
            }
        }

        // A first page counts as having read everything, so both unread counters are zeroed and
        // the host's badge is hidden. The cast assumes the host activity is MainActivity.
        if (mIndex == 1) {
            SharedPrefs.instance().putInt("follow_video_unread", 0);
            SharedPrefs.instance().putInt("follow_live_unread", 0);

            Activity act = getActivity();
            if (act != null && !act.isFinishing()) {
                ((MainActivity) act).updateFollowVideoUnread(View.GONE);
            }
        }
        //分页提交参数
        mLast = response.getSimpleDataLong("last");
        // Stored in the shared params map too, because setLoadMoreRequestParams reads the cursor
        // from there and not from the field.
        AppController.getInstance().getParamsMap().put("follow", mLast);
        mIndex++;
    }

    @Override
    protected void setEmptyContent() {
        mEmpty.setMultilineText(R.string.empty_followed_message);
        mSwipeRefreshLayout.setEnabled(true);
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        //视频详情页
        if (AppUtils.isFastDoubleClick()) return;
        // Stream entries, the live header included, occupy the first mStreams.size() positions,
        // and everything after them belongs to the feed section.
        if (position < mStreams.size()) {
            CoreManager.getInstance().getUserInfoProvider().toLive(getActivity(), mStreams.get(position), view, "followlist",
                position, 1009);
        } else {
            if (!mFeeds.isEmpty()) {
                //传递剔除了标题占位视频的微视频列表
                AppController.getInstance().setTempCachedFeeds(mFeeds.subList(1, mFeeds.size()));
                Intent intent = new Intent();
                intent.setClass(getActivity(), NewestDetailActivity.class);
                intent.putExtra("url", ApiUrls.FOLLOWVIDEO);
                //第一个为标题占位，故偏移需要减一
                intent.putExtra("position", position - mStreams.size() - 1);
                // The page and cursor let the detail screen keep paging from where this grid
                // stopped.
                intent.putExtra("page", mIndex);
                intent.putExtra("last", mLast);
                AppUtils.startActivityWithScaleUpAnimation(getActivity(), intent, view, 1004);
            }
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == 1004) {
            if (resultCode == 1005) {
                if (data != null) {
                    Video article = (Video) data.getSerializableExtra("deleteArticle");
                    if (article != null) {
                        // The deleted video is located in mItems through indexOf and removed from
                        // both lists. The range change then updates the positions of the items
                        // that follow it.
                        int removeIndex = mItems.indexOf(article);
                        if (removeIndex != -1) {
                            mItems.remove(removeIndex);
                            mFeeds.remove(article);
                            mAdapter.notifyItemRemoved(removeIndex);
                            mAdapter.notifyItemRangeChanged(removeIndex, mAdapter.getItemCount());
                        }
                    }
                }
            } else if (resultCode == 1006 && isVisible()) {
                // The detail screen reports the feed it was last showing. If that feed is not
                // fully visible here, the feeds are rebuilt from the shared temp cache and the
                // grid scrolls to it.
                int firstItemPosition = mGridLayoutManager.findFirstCompletelyVisibleItemPosition();
                int lastItemPosition = mGridLayoutManager.findLastCompletelyVisibleItemPosition();
                int cachePosition = AppController.getInstance().getTempCachedFeedReadPosition();
                Logger.d(TAG, "firstItemPosition: " + firstItemPosition + ", lastItemPosition: " + lastItemPosition + ", cachePosition: " + cachePosition);
                // Converts a feed index into an adapter position by skipping the streams and the
                // feed header. For example, feed 4 with mStreams of size 3 is position 8.
                int realPostion = cachePosition + mStreams.size() + 1;
                if (realPostion < firstItemPosition || realPostion > lastItemPosition) {
                    ArrayList<Video> videos = AppController.getInstance().getTempCachedFeeds();
                    if (videos != null) {
                        mFeeds.clear();
                        mFeeds.add(Video.newInstance(Video.ID_TAB_VIDEO));
                        mFeeds.addAll(videos);
                        mItems.clear();
                        mItems.addAll(mStreams);
                        mItems.addAll(mFeeds);
                        mAdapter.notifyDataSetChanged();
                    }
                    mRecyclerView.scrollToPosition(realPostion);
                    mHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            mAdapter.notifyDataSetChanged();
                        }
                    });
                }
            }
        } else if (requestCode == 1009) {
            if (resultCode == Activity.RESULT_OK && data != null) {
                String streamId = data.getStringExtra("liveStreamId");
                long status = data.getIntExtra("liveStatus", -1);
                if (!TextUtils.isEmpty(streamId) && status == 0) {
                    //直播已经结束。进入直播页面到离开该页面期间，该直播已经推流结束
                    int i = 0;
                    // Streams occupy the same leading positions in mItems, so the index found here
                    // is valid in both lists. The bound check stops the search if mItems is
                    // shorter.
                    for (; i < mStreams.size(); i++) {
                        if (i >= mItems.size()) return; //越界保护
                        Video liveData = mStreams.get(i);
                        if (liveData != null) {
                            if (streamId.equals(liveData.stream_id)) {
                                break;
                            }
                        }
                    }
                    // Reaching i < mStreams.size() means the ended stream was found.
                    if (i < mStreams.size() && i < mItems.size()) {
                        //更新UI
                        mStreams.remove(i);
                        mItems.remove(i);
                        // Stream-count parity is restored after the removal. For example, [header,
                        // A, B] minus A becomes [header, B] and gains a placeholder, while
                        // [header, A, B, C, placeholder] minus B drops its placeholder.
                        i = mStreams.size() - 1;
                        if (mStreams.get(i).id == Video.ID_EMPTY_ARTICLE) {
                            //去掉之前填充的占位视频
                            mStreams.remove(i);
                            mItems.remove(i);
                        } else {
                            //填充一个空位占位视频
                            Video video = Video.newInstance(Video.ID_EMPTY_ARTICLE);
                            mItems.add(mStreams.size(), video);
                            mStreams.add(video);
                        }
                        // When only the header is left, the live section disappears. For example,
                        // [header, A, placeholder] minus A loses its placeholder and then its
                        // header.
                        if (mStreams.size() == 1) {
                            //清空占位视频
                            mStreams.clear();
                            mItems.remove(0);
                        }
                        mAdapter.notifyDataSetChanged();
                    }
                }
            }
        } else if (requestCode == 1001) {
            // A successful result from request 1001 reloads the list from scratch.
            if (resultCode == Activity.RESULT_OK) {
                forceRefresh();
            }
        } else if (requestCode == 1002) {
            if (resultCode == Activity.RESULT_OK) {
                // After request 1002, if the user is no longer logged in, the cache is blanked so
                // loadCache cannot show the previous account's feeds.
                if (!AppUtils.isLogin()) {
                    AppController.getInstance().saveToACache(FOLLOW_VIDEO_CACHE_KEY, "");
                    mFeeds.clear();
                    mStreams.clear();
                    mItems.clear();
                    mAdapter.notifyDataSetChanged();
                }
            }
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        if (checkNetworkandLoginError()) return;

        // A different account invalidates both the cached response and the shown list before
        // reloading.
        if (mLastVisibleUserId != AccountManager.getInstance().getUserId()) {
            //用户ID变化了，需要刷新
            mLastVisibleUserId = AccountManager.getInstance().getUserId();
            AppController.getInstance().saveToACache(FOLLOW_VIDEO_CACHE_KEY, "");
            mItems.clear();
            mAdapter.notifyDataSetChanged();
            forceRefresh();
        } else {
            // The same account with an empty list also reloads, for example after an earlier
            // failed load.
            if (mItems != null && mItems.isEmpty()) {
                forceRefresh();
            }
        }
    }

    /**
     * Fragment onHiddenChanged
     *
     * @param hidden 是否隐藏
     */
    @Override
    public void onHiddenChanged(boolean hidden) {
        super.onHiddenChanged(hidden);
        // Returns early only when the fragment becomes shown, is visible to the user, and no one
        // is logged in. Otherwise a visible, empty list is reloaded.
        if (!hidden && isVisibleToUser() && checkNetworkandLoginError()) return;
        if (isVisibleToUser() && mItems.isEmpty()) {
            forceRefresh();
        }
    }

    @Override
    protected void onLoad() {
        // Paging is blocked while logged out.
        if (checkNetworkandLoginError()) return;
        super.onLoad();
    }

    /**
     * Returns true exactly when no user is logged in; network state alone never makes it true.
     * When logged out it hides the list, shows the network or login placeholder, empties the items
     * and disables pulling.
     */
    private boolean checkNetworkandLoginError() {
        boolean isNetError = false;
        if (AppUtils.isLogin()) {
            mSwipeRefreshLayout.setVisibility(View.VISIBLE);
            if (mItems != null && !mItems.isEmpty()) {
                mEmpty.hide();
            }
        } else {
            mSwipeRefreshLayout.setVisibility(View.GONE);
            if (mEmpty.showIfNetworkNotWell(getActivity(), this) ||
                mEmpty.showIfUserNotLogin(R.string.follow_not_login, getActivity())) {
                mSwipeRefreshLayout.setRefreshing(false);
                if (mItems != null && !mItems.isEmpty()) {
                    mItems.clear();
                    mAdapter.notifyDataSetChanged();
                }
            }
            mSwipeRefreshLayout.setEnabled(false);
            isNetError = true;
        }
        return isNetError;
    }

    @Override
    public void loadCache() {
        // The cache is read only for a logged-in user. Otherwise the method returns before
        // touching the lists.
        if (!checkNetworkandLoginError()) {
            if (mSwipeRefreshLayout != null) {
                mSwipeRefreshLayout.setEnabled(true);
            }
            mEmpty.hide();
        } else {
            return;
        }
        CachedVideoList cache = AppController.getInstance().getCachedVideos(getDataCacheKey());
        // Only feeds are restored from the cache, so the live section appears only after a network
        // load.
        if (cache != null && cache.feeds != null && cache.feeds.size() > 0) {
            mFeeds.add(Video.newInstance(Video.ID_TAB_VIDEO));
            mFeeds.addAll(cache.feeds);
            mItems.addAll(mFeeds);
            mAdapter.notifyDataSetChanged();
        }
    }

    @Override
    public void onTabClick() {
        if (checkNetworkandLoginError()) return;
        int videoUnread = SharedPrefs.instance().getInt("follow_video_unread", 0);
        int liveUnread = SharedPrefs.instance().getInt("follow_live_unread", 0);
        // A tab tap reloads only when unread counters are set; onRequestSuccess zeroes them after
        // the first page. The base behaviour always runs afterwards.
        if (videoUnread > 0 || liveUnread > 0) {
            //有未读内容，刷新列表
            forceRefresh();
        }
        super.onTabClick();
    }
}
