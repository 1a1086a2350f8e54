/*
 * Shows a discover screen that combines a few recommended videos, followed by cover thumbnails,
 * with a paged list of recommended live streams, optionally sent with the device location. onLoad
 * chooses one of three paths: ask the user to turn on location services, use a location fix it
 * already has, or start locating. onLocation fills the shared mLocation, or falls back to a saved
 * or empty location, and then calls requestVideo (first page only) and requestLive. Both requests
 * go through requestRecommendData, which fills mFeeds or mItems and caches first-page responses,
 * and mIndex advances after each successful live response. When a request fails and nothing is
 * shown, loadCache restores both lists from the cache.
 */
package qsbk.app.remix.ui.feed;

import android.app.Activity;
import android.content.Intent;
import android.provider.Settings;
import android.support.v7.widget.GridLayoutManager;
import android.text.TextUtils;
import android.view.View;
import android.widget.AdapterView;

import com.google.gson.reflect.TypeToken;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import qsbk.app.core.location.LocationCallback;
import qsbk.app.core.location.LocationCenter;
import qsbk.app.core.location.LocationInfo;
import qsbk.app.core.location.LocationManager2;
import qsbk.app.core.location.LocationUtils;
import qsbk.app.core.net.ApiUrls;
import qsbk.app.core.net.HttpClient;
import qsbk.app.core.net.RequestCallback;
import qsbk.app.core.net.response.ApiResponse;
import qsbk.app.core.utils.Logger;
import qsbk.app.core.utils.ToastUtils;
import qsbk.app.core.widget.DialogBuilder;
import qsbk.app.core.widget.refresh.SwipeRefreshLayoutBoth;
import qsbk.app.remix.AppController;
import qsbk.app.remix.R;
import qsbk.app.remix.model.Video;
import qsbk.app.remix.net.response.CachedVideoList;
import qsbk.app.remix.ui.adapter.DiscoverAdapter;

/**
 * Gets location results through onLocation once startLocation has registered it with the location
 * manager.
 */
public class DiscoverFragment extends BaseDiscoverFragment implements LocationCallback {
    private static final String TAG = DiscoverFragment.class.getSimpleName();

    /**
     * 推荐视频数据
     */
    protected ArrayList<Video> mFeeds = new ArrayList<>();
    /**
     * Built in initData with mItems, mFeeds and the mLocation object current at that moment;
     * onLocation later assigns new LocationInfo objects to the field, and these are not passed to
     * the adapter again.
     */
    DiscoverAdapter mDiscoverAdapter;

    /**
     * Page number of the live-stream list. It starts at 1, is set back to 1 on refresh and goes up
     * by one after each successful live response. While it is 1, video requests are made and live
     * responses replace the live list and its cache.
     */
    private int mIndex = 1;
    /**
     * A latitude of NON_LOCATION marks "no fix"; in that case requestLive and requestVideo leave
     * out lat/lon, and onLoad starts locating instead of requesting.
     */
    private LocationInfo mLocation = new LocationInfo();
    /**
     * Goes up on each location callback with an unrecognised type and is set back to zero when the
     * fallback location is used.
     */
    private int mFetchLocationFailedCount;

    /**
     * Obtained lazily in startLocation; onLocation calls remove and getLocation on it, so it
     * relies on startLocation having run first.
     */
    private LocationManager2 mLocationManager;

    @Override
    protected void onRequestSuccess(ApiResponse response) {

    }

    @Override
    protected String getTitle() {
        return null;
    }

    /**
     * The same key is used to save video responses in requestRecommendData and to read them back
     * in loadCache.
     */
    @Override
    protected String getDataCacheKey() {
        return "discover_video_cache";
    }

    @Override
    protected Map<String, String> getRequestParams() {
        Map<String, String> params = new HashMap<>();
        params.put("page", "" + mIndex);
        params.put("count", "9");
        return params;
    }

    @Override
    protected String getRequestUrl() {
        return null;
    }

    @Override
    protected void initData() {
        super.initData();

        // Starting without a fix makes the first onLoad call startLocation rather than request
        // data.
        mLocation.latitude = LocationInfo.NON_LOCATION;
        mLocation.longitude = LocationInfo.NON_LOCATION;

        mDiscoverAdapter = new DiscoverAdapter(getContext(), mItems, mFeeds, mLocation);
        mDiscoverAdapter.setSwipeRefreshLayoutBoth(mSwipeRefreshLayout);
        mRecyclerView.setAdapter(mDiscoverAdapter);

        tvTitle.setVisibility(View.GONE);

        // The first three adapter positions fill a whole row of COLUMN_NUM cells and every later
        // position takes one cell; with 3 columns, items 3, 4 and 5 therefore share one row.
        mGridLayoutManager.setSpanSizeLookup(new GridLayoutManager.SpanSizeLookup() {
            @Override
            public int getSpanSize(int position) {
                if (position == 0 || position == 1 || position == 2) {
                    return COLUMN_NUM;
                }
                return 1;
            }
        });

        // The empty view stays hidden until a failed request with no content shows the error
        // state.
        mEmpty.hide();
    }

    @Override
    protected void setEmptyContent() {
        mEmpty.setMultilineText(R.string.empty);
        mSwipeRefreshLayout.setEnabled(true);
    }

    @Override
    protected void setRefreshRequestParams() {
        // Back to page 1, so the next live response replaces the live list instead of appending to
        // it, and the video list is requested again.
        mIndex = 1;
    }

    @Override
    protected void setLoadMoreRequestParams() {
        // Moves from page 1 to 2 only once; later pages are already counted by the increment after
        // each successful live response.
        if (mIndex == 1) {
            ++mIndex;
        }
    }

    /**
     * Appends to the current lists without clearing them. Of the cached videos it keeps at most
     * the first five, then adds one thumbnail-only Video for each cover URL. For example, 8 cached
     * feeds and 3 covers give 5 + 3 = 8 entries in mFeeds.
     */
    @Override
    public void loadCache() {
        if (mSwipeRefreshLayout != null) {
            mSwipeRefreshLayout.setEnabled(true);
        }
        CachedVideoList cachedResults = AppController.getInstance().getCachedVideos(getDataCacheKey());
        if (null != cachedResults && null != cachedResults.feeds && cachedResults.feeds.size() > 0) {
            if (cachedResults.feeds.size() > 5) {
                mFeeds.addAll(cachedResults.feeds.subList(0, 5));
            } else {
                mFeeds.addAll(cachedResults.feeds);
            }
            if (cachedResults.cover != null) {
                for (int index = 0; index < cachedResults.cover.size(); index++) {
                    Video videoItem = new Video();
                    videoItem.thumbnail_url = cachedResults.cover.get(index);
                    mFeeds.add(videoItem);
                }
            }
        }

        // The live cache uses its own key and is written only for page-1 live responses.
        CachedVideoList cachedLives = AppController.getInstance().getCachedVideos("discover_live_cache");
        if (null != cachedLives && null != cachedLives.feeds && cachedLives.feeds.size() > 0) {
            mItems.addAll(cachedLives.feeds);
        }
        mDiscoverAdapter.notifyDataSetChanged();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        //在开直播页面结束直播后，直接删除列表中的直播内容
        if (requestCode == 1009 && resultCode == Activity.RESULT_OK) {
            // A missing liveStatus reads as -1 and a missing stream id fails the isEmpty check, so
            // in either case nothing is removed.
            if (data != null) {
                String streamId = data.getStringExtra("liveStreamId");
                long status = data.getIntExtra("liveStatus", -1);
                if (!TextUtils.isEmpty(streamId) && status == 0) {
                    // Only the first item with that stream id is removed; the loop stops right
                    // away because removing an item shifts the indexes after it.
                    for (int index = 0; index < mItems.size(); ++index) {
                        Video item = mItems.get(index);
                        if (item != null && streamId.equals(item.stream_id)) {
                            mItems.remove(index);
                            mDiscoverAdapter.notifyDataSetChanged();
                            break;
                        }
                    }
                }
            }
        }else if (requestCode == 1010){
            forceRefresh();
        }
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

    }

    @Override
    protected void onLoad() {
        // allGPS starts as true, so the dialog appears whenever location services are off; after
        // the user cancels, it is false and later loads go to the else branch, which tries to
        // locate.
        if (!isLocationServiceEnabled() && allGPS) {
            mSwipeRefreshLayout.setRefreshing(false);
            // The dialog is built only once and reused; its listeners refer to the simpleDialog
            // field.
            if (null == simpleDialog) {
                simpleDialog = new DialogBuilder(getContext(), R.style.SimpleDialog);
                simpleDialog.title(getString(R.string.recommend_location_hint));
                simpleDialog.positiveAction(getString(R.string.setting_confirm))
                        .positiveActionClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View view) {
                                allGPS = true;
                                simpleDialog.dismiss();
                                try {
                                    Intent intent = new Intent();
                                    intent.setAction(Settings.ACTION_LOCATION_SOURCE_SETTINGS);
                                    startActivityForResult(intent, 1010);
                                } catch (Exception ex) {
                                    Intent intent = new Intent();
                                    intent.setAction(Settings.ACTION_SETTINGS);
                                    intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                                    startActivity(intent);
                                }
                            }
                        })
                        .negativeAction(getString(R.string.setting_cancel))
                        .negativeActionClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View view) {
                                simpleDialog.dismiss();
                                allGPS = false;
                                // Videos have a single page, so they are only requested while the
                                // live list is on page 1.
                                if (mIndex == 1) {
                                    requestVideo();
                                }
                                requestLive();
                            }
                        });
            }
            simpleDialog.show();
        } else {
            // A known fix is reused without locating again; otherwise locating runs first, and
            // onLocation makes the requests once a result arrives.
            if (null != mLocation && mLocation.latitude != LocationInfo.NON_LOCATION) {
                if (mIndex == 1) {
                    requestVideo();
                }
                requestLive();
            } else {
                startLocation();
            }
        }
    }

    private boolean allGPS = true;

    private boolean isLocationServiceEnabled() {
        return LocationUtils.instance().isLocationServiceEnabled(getContext());
    }

    @Override
    public void onLocation(int type, double latitude,
                           double longtitude, String province,
                           String district, String city) {
        Logger.d("location type:" + type);
        Logger.d("location latitude:" + latitude);
        Logger.d("location longtitude:" + longtitude);
        Logger.d("location district:" + district);
        Logger.d("location city:" + city);
        // Only these result types count as a usable fix; all other types take the fallback branch
        // below.
        if (type == 61
                || type == 65
                || type == 66
                || type == 68
                || type == 161 || type == 0) {
            if (mLocation == null) {
                mLocation = new LocationInfo();
            }
            mLocation.latitude = latitude;
            mLocation.longitude = longtitude;
            mLocation.province = province;
            mLocation.city = city;
            mLocation.code = type;
            mLocation.district = district;
            // The listener is removed once a fix has been taken, so later fixes do not start more
            // requests.
            mLocationManager.remove(this);
            LocationCenter.getInstance().setLocation(mLocation);
            // The fix is saved locally only for types 161 and 0; the other accepted types are used
            // now but not saved.
            if (type == 161 ||type == 0){
                LocationUtils.saveLastLocationToLocal(mLocation);
            }
            if (mIndex == 1) {
                requestVideo();
            }
            requestLive();
        } else {
            ++mFetchLocationFailedCount;
            if (mFetchLocationFailedCount >= 1) {
                mFetchLocationFailedCount = 0;
                // After a failed fix the location saved earlier is used if there is one; otherwise
                // requests are made without coordinates.
                LocationInfo lastLocation = LocationUtils.getLastSavedLocation(true);
                if (lastLocation != null) {
                    mLocation = lastLocation;
                } else {
                    mLocation = new LocationInfo();
                    mLocation.latitude = LocationInfo.NON_LOCATION;
                    mLocation.longitude = LocationInfo.NON_LOCATION;
                }
                if (mIndex == 1) {
                    requestVideo();
                }
                requestLive();
            } else {
                //define retry policy
                int ret = mLocationManager.getLocation(this);
                Logger.d("ret:" + ret);
                // When getLocation returns 6, it is called again after one second through
                // mHandler; for any other return value the code stops waiting and requests without
                // a location.
                if (ret == 6) {
                    mHandler.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            mLocationManager.getLocation(DiscoverFragment.this);
                        }
                    }, 1000);
                } else {
                    mLocation = new LocationInfo();
                    mLocation.latitude = LocationInfo.NON_LOCATION;
                    mLocation.longitude = LocationInfo.NON_LOCATION;
                    if (mIndex == 1) {
                        requestVideo();
                    }
                    requestLive();
                }
            }
        }
    }

    /**
     * 请求猜你喜欢直播
     */
    private void requestLive() {
        // isLoading stays true until onFinished of the request clears it, whether the request
        // succeeds or fails.
        isLoading = true;
        Map<String, String> params = new HashMap<>();
        if (null != mLocation && mLocation.latitude != LocationInfo.NON_LOCATION) {
            params.put("lat", "" + mLocation.latitude);
            params.put("lon", "" + mLocation.longitude);
        }
        // The live list is paged by mIndex, ten items per page; for example, the third successful
        // load asks for page 3.
        params.put("page", "" + mIndex);
        params.put("count", "" + 10);
        requestRecommendData(true, ApiUrls.STREAM_RECOMMEND, mItems, "feeds", params);
    }

    /**
     * 请求精选视频
     */
    private void requestVideo() {
        // Always asks for page 1 with five recommended videos; cover URLs from the same response
        // are added to mFeeds after them.
        Map<String, String> params = new HashMap<>();
        if (null != mLocation && mLocation.latitude != LocationInfo.NON_LOCATION) {
            params.put("lat", "" + mLocation.latitude);
            params.put("lon", "" + mLocation.longitude);
        }
        params.put("page", "" + 1); // 总共最多显示1页
        params.put("count", "" + 5);
        params.put("recommend", "1");
        requestRecommendData(false, ApiUrls.VIDEO_RECOMMEND, mFeeds, "feeds", params);
    }

    private void startLocation() {
        // The manager is fetched once and kept, so later calls reuse the same instance.
        if (null == mLocationManager) {
            mLocationManager = LocationUtils.instance().getLastLocationManager();
        }
        mLocationManager.getLocation(this);
    }

    /**
     * isLive selects how the response is merged into items: video results replace the list each
     * time, while live results replace it only on page 1, after which they are appended with
     * duplicates removed.
     */
    private void requestRecommendData(final boolean isLive, String url, final List<Video> items, final String key,
                                      final Map<String, String> params) {
        HttpClient.getInstance().get(url,
                new RequestCallback() {
                    @Override
                    public Map<String, String> getParams() {
                        return params;
                    }

                    @Override
                    public void onFailed(int statusCode, String description) {
                        // If either list already has content, it stays on screen and no error is
                        // shown; only when both are empty does the code try the cache and then
                        // show the error view.
                        if (!mItems.isEmpty() || !mFeeds.isEmpty()) {
                            mEmpty.hide();
                            mSwipeRefreshLayout.setVisibility(View.VISIBLE);
                        } else {
                            loadCache();
                            if (mItems.isEmpty() && mFeeds.isEmpty()) {
                                mEmpty.showError(getActivity(), statusCode, DiscoverFragment.this);
                                mSwipeRefreshLayout.setVisibility(View.GONE);
                            }
                        }
                        hasMore = false;
                    }

                    @Override
                    public void onFinished() {
                        mSwipeRefreshLayout.setRefreshing(false);
                        isLoading = false;
                    }

                    @Override
                    public void onSuccess(ApiResponse response) {
                        // Clearing the list and saving the raw response before parsing means an
                        // empty page-1 response still clears the list on screen, and the cache
                        // then holds that empty response.
                        if (!isLive) {
                            items.clear();
                            mDiscoverAdapter.notifyDataSetChanged();
                            AppController.getInstance().saveToACache(getDataCacheKey(), response.response);
                        } else if (mIndex == 1) {
                            items.clear();
                            mDiscoverAdapter.notifyDataSetChanged();
                            AppController.getInstance().saveToACache("discover_live_cache", response.response);
                        }

                        List<Video> list = response.getListResponse(key, new TypeToken<List<Video>>() {});
                        // hasMore follows only whether this response contained any items; an empty
                        // live page stops further loading, yet mIndex still goes up below because
                        // the request succeeded.
                        hasMore = (null != list && list.size() > 0);
                        if (hasMore) {
                            for (int index = 0; index < list.size(); index++) {
                                final Video video = list.get(index);
                                if (!isLive) {
                                    // Duplicate videos are found with List.contains, so they are
                                    // matched by Video.equals.
                                    if (!items.contains(video)) {
                                        items.add(video);
                                    }
                                } else {
                                    //根据userid过滤重复直播
                                    int i = 0;
                                    // A live item counts as a duplicate only when both the
                                    // author's origin id and origin match an existing item; one
                                    // without an author matches none. The loop leaves i equal to
                                    // items.size() when no match is found.
                                    for (; i < items.size(); i++) {
                                        if (items.get(i).author == null || video.author == null || items.get(i).author.getOriginId() != video.author.getOriginId() || items.get(i).author.getOrigin() != video.author.getOrigin()) {
                                            continue;
                                        }
                                        break;//判断直播重复用的userid,如果重复跳出
                                    }
                                    if (i >= items.size()) {//userid判断循环走完,没有重复的,则新增
                                        items.add(video);
                                    }
                                }
                            }
                            // Cover URLs become thumbnail-only Video items after the real videos,
                            // the same layout that loadCache rebuilds from the cached response.
                            if (!isLive) {//取回精选视频后才取相关的推荐封面
                                List<String> imgUrls = response.getListResponse("cover", new TypeToken<List<String>>() {});
                                for (int index = 0; index < imgUrls.size(); index++) {
                                    Video videoItem = new Video();
                                    videoItem.thumbnail_url = imgUrls.get(index);
                                    items.add(videoItem);
                                }
                            }
                            mDiscoverAdapter.notifyDataSetChanged();
                        } else if (mSwipeRefreshLayout.isRefreshing() && mSwipeRefreshLayout.getDirection() == SwipeRefreshLayoutBoth.SwipeRefreshLayoutDirection.BOTTOM) {
                            ToastUtils.Short(R.string.no_more_content);
                        }
                        //加载猜你喜欢直播后页码+1
                        if (isLive) mIndex++;
                    }
                });
    }

    DialogBuilder simpleDialog;

}
