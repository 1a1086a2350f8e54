/*
 * Shows the recommended-videos list, where each request can carry the device's latitude and
 * longitude. onLoad first checks whether location services are on and may offer a dialog leading
 * to the system settings. It then either starts a location fix or requests directly. A fix or its
 * fallback arrives in onLocation, which stores it in mLocation and calls requestVideo.
 * requestRecommendData sends the request with its own callback, filters the result and advances
 * mIndex. Videos added from the network or the cache are flagged as recommended, and tapping one
 * hands the list, page and coordinates to the recommend detail screen.
 */
package qsbk.app.remix.ui.feed;

import android.content.Intent;
import android.content.res.Resources;
import android.provider.Settings;
import android.text.TextUtils;
import android.view.View;
import android.widget.AdapterView;
import android.widget.FrameLayout;

import com.google.gson.reflect.TypeToken;
import com.qiushibaike.statsdk.StatAgent;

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
import qsbk.app.core.utils.CoreManager;
import qsbk.app.core.utils.Logger;
import qsbk.app.core.utils.ToastUtils;
import qsbk.app.core.widget.DialogBuilder;
import qsbk.app.core.widget.EmptyPlaceholderView;
import qsbk.app.core.widget.refresh.SwipeRefreshLayoutBoth;
import qsbk.app.remix.AppController;
import qsbk.app.remix.R;
import qsbk.app.remix.model.Video;
import qsbk.app.remix.net.response.CachedVideoList;
import qsbk.app.remix.util.AppUtils;

public class RecommendVideoFragment extends BaseDiscoverFragment implements LocationCallback, EmptyPlaceholderView.EmptyClickListener {

    /**
     * Next page to request. A value of 1 makes the next response clear the list and refresh the
     * cache.
     */
    private int mIndex = 1;

    /**
     * Null until a fix or fallback arrives. A latitude equal to LocationInfo.NON_LOCATION means
     * there is no usable position, and such coordinates are not sent.
     */
    private LocationInfo mLocation;

    /**
     * Obtained lazily in startLocation. onLocation unregisters this fragment from it after a
     * usable fix.
     */
    private LocationManager2 mLocationManager;

    /**
     * Stays true until the user declines the location dialog, after which onLoad no longer shows
     * it. Accepting sets it back to true.
     */
    private boolean allGPS = true;

    @Override
    protected String getTitle() {
        final Resources resources = getResources();
        return resources.getString(R.string.recommend);
    }

    @Override
    protected String getDataCacheKey() {
        return "recommend_video_cache";
    }

    @Override
    protected Map<String, String> getRequestParams() {
        // The parameters actually sent are built in requestVideo, which onLoad reaches directly or
        // through onLocation.
        Map<String, String> params = new HashMap<String, String>();
        return params;
    }

    @Override
    protected String getRequestUrl() {
        return ApiUrls.VIDEO_RECOMMEND;
    }

    @Override
    protected void onRequestSuccess(ApiResponse response) {

    }

    @Override
    protected void setLoadMoreRequestParams() {
        // Keeps load-more from requesting page 1 again when mIndex has not moved past it.
        if (mIndex == 1) {
            mIndex++;
        }
    }

    @Override
    protected void setRefreshRequestParams() {
        // Refresh restarts at page 1 but keeps mLocation, so a refresh with a stored position
        // requests at once without a new fix.
        mIndex = 1;
    }

    @Override
    protected void initData() {
        super.initData();

        // The cast expects a FrameLayout parent. The bottom margin is cleared.
        FrameLayout.LayoutParams params = (FrameLayout.LayoutParams) mSwipeRefreshLayout.getLayoutParams();
        params.bottomMargin = 0;
    }

    @Override
    protected void loadCache() {
        //重写父类方法，将所有推荐视频标示为推荐视频
        CachedVideoList result = AppController.getInstance().getCachedVideos(getDataCacheKey());
        // Cached feeds get the same recommended flag as fetched ones, so the flag holds whichever
        // way an item arrived.
        if (result != null && result.feeds != null && result.feeds.size() > 0) {
            for (int i = 0; i < result.feeds.size(); i++) {
                result.feeds.get(i).recommend_video = true;
            }
            mItems.addAll(result.feeds);
            mAdapter.notifyDataSetChanged();
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // 1004 is the detail screen from onItemClick, whose result 1005 carries a deleted video.
        // 1010 is the location settings screen opened from the dialog, after which the list
        // reloads so newly enabled location can be used.
        if (requestCode == 1004) {
            if (resultCode == 1005 && data != null) {
                Video video = (Video) data.getSerializableExtra("deleteArticle");
                if (video != null) {
                    // Matching uses Video's equals. A video not in the list is ignored.
                    int index = mItems.indexOf(video);
                    if (index != -1) {
                        mItems.remove(index);
                        mAdapter.notifyItemRemoved(index);
                        mAdapter.notifyItemRangeChanged(index, mAdapter.getItemCount());
                    }
                }
            }
        } else if (requestCode == 1010) {
            forceRefresh();
        }
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

        if (AppUtils.isFastDoubleClick()) {
            return;
        }
        AppController.getInstance().setTempCachedFeeds(mItems);
        // Users without a token are reported as "0". The real id is read only when a token is
        // present.
        String userId = "0";
        if (!TextUtils.isEmpty(CoreManager.getInstance().getUserInfoProvider().getToken())) {
            userId = CoreManager.getInstance().getUserInfoProvider().getUserId() + "";
        }
        // Logs which video, at which position, was opened from the recommended list.
        StatAgent.onEvent(getActivity(), "video_click_source", userId, mItems.get(position).id + "", "recommendlist", position + "");
        Intent intent = new Intent();
        intent.setClass(getActivity(), RecommendDetailActivity.class);
        intent.putExtra("url", ApiUrls.VIDEO_RECOMMEND);
        intent.putExtra("position", position);
        intent.putExtra("page", mIndex);
        // Coordinates are forwarded as strings only for a real fix, matching the pair check in the
        // detail fragment.
        if (mLocation != null && mLocation.latitude != LocationInfo.NON_LOCATION) {
            intent.putExtra("lat", Double.toString(mLocation.latitude));
            intent.putExtra("lon", Double.toString(mLocation.longitude));
        }
        getActivity().startActivityForResult(intent, 1004);
    }

    @Override
    protected void onLoad() {
        // The dialog appears only while location is off and the user has not declined it. The
        // spinner is stopped because nothing is requested until the user chooses.
        if (!isLocationServiceEnabled() && allGPS) {
            mSwipeRefreshLayout.setRefreshing(false);
            // Built once and reused on later loads.
            if (simpleDialog == null) {
                simpleDialog = new DialogBuilder(getContext(), R.style.SimpleDialog);
                simpleDialog.title(getString(R.string.recommend_location_hint))
                        .positiveAction(getString(R.string.setting_confirm))
                        .positiveActionClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                allGPS = true;
                                simpleDialog.dismiss();
                                // If the location settings screen cannot be opened, the general
                                // settings open instead, with no result, so no reload follows on
                                // return.
                                try {
                                    Intent intent = new Intent();
                                    intent.setAction(Settings.ACTION_LOCATION_SOURCE_SETTINGS);
                                    startActivityForResult(intent, 1010);
                                } catch (Exception e) {
                                    Intent intent = new Intent();
                                    intent.setAction(Settings.ACTION_SETTINGS);
                                    intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                                    startActivity(intent);
                                }
                            }
                        }).negativeAction(getString(R.string.setting_cancel))
                        .negativeActionClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                simpleDialog.dismiss();
                                // Declining disables the prompt and loads immediately with
                                // whatever location is stored, which may be none.
                                allGPS = false;
                                requestVideo();
                            }
                        });
            }
            simpleDialog.show();
        } else {
            // Without a usable position a fix is requested and loading continues in onLocation.
            // Otherwise the stored position is reused.
            if (mLocation == null || mLocation.latitude == LocationInfo.NON_LOCATION) {
                startLocation();
            } else {
                requestVideo();
            }
        }
    }

    DialogBuilder simpleDialog;

    private boolean isLocationServiceEnabled() {
        return LocationUtils.instance().isLocationServiceEnabled(getContext());
    }

    /**
     * Sends a GET to url with params and merges the JSON list found under key into items. Failures
     * fall back to the cache or the error placeholder. Each success advances mIndex, even when it
     * brings no videos.
     */
    private void requestRecommendData(String url, final List<Video> items, final String key, final Map<String, String> params) {
        HttpClient.getInstance().get(url, new RequestCallback() {
            @Override
            public Map<String, String> getParams() {
                return params;
            }

            @Override
            public void onFailed(int error_code, String msg) {
                // With nothing on screen the cache is tried first. The error placeholder shows
                // only if the cache is empty too.
                if (mItems.isEmpty()) {
                    loadCache();
                    if (mItems.isEmpty()) {
                        mEmpty.showError(getActivity(), error_code, RecommendVideoFragment.this);
                        mSwipeRefreshLayout.setVisibility(View.GONE);
                    }
                } else {
                    mEmpty.hide();
                    mSwipeRefreshLayout.setVisibility(View.VISIBLE);
                }
                // A failure marks that there is nothing more to load.
                hasMore = false;
            }

            @Override
            public void onFinished() {
                // Clears the spinner and the loading flag that requestVideo set.
                mSwipeRefreshLayout.setRefreshing(false);
                isLoading = false;
            }

            @Override
            @SuppressWarnings("unchecked")
            public void onSuccess(ApiResponse response) {
                // Only a page-1 response clears the list and replaces the copy cached under
                // "recommend_video_cache".
                if (mIndex == 1) {
                    items.clear();
                    mAdapter.notifyDataSetChanged();
                    AppController.getInstance().saveToACache(getDataCacheKey(), response.response);
                }
                List<Video> list = response.getListResponse(key, new TypeToken<List<Video>>() {
                });

                //取出没兴趣出的视频列表
                List<Video> noInterestVideos = null;
                // When nothing is stored under this key, page 1 accepts every received video.
                CachedVideoList cache = AppController.getInstance().getCachedVideos("discover_eliminate");
                if (cache != null) {
                    noInterestVideos = cache.feeds;
                }

                hasMore = list != null && list.size() > 0;
                if (hasMore) {
                    //将所有推荐视频标示为推荐视频
                    final int lastSize = items.size();
                    for (int i = 0; i < list.size(); i++) {
                        final Video video = list.get(i);
                        // Page 1 drops videos in the not-interested list. Later pages drop only
                        // videos already shown, without checking that list. Example: with 28 shown
                        // and 14 received, of which 3 are already shown, 11 are added.
                        if (mIndex == 1 && (noInterestVideos == null || !noInterestVideos.contains(video))) {
                            video.recommend_video = true;
                            items.add(video);
                        } else if (mIndex > 1 && !items.contains(video)) {
                            video.recommend_video = true;
                            items.add(video);
                        }
                    }
                    // Announces only the videos actually added, so the example above inserts 11
                    // items at position 28.
                    mAdapter.notifyItemRangeInserted(lastSize, items.size() - lastSize);
                } else if (mSwipeRefreshLayout.isRefreshing() && mSwipeRefreshLayout.getDirection() == SwipeRefreshLayoutBoth.SwipeRefreshLayoutDirection.BOTTOM) {
                    //上拉加载更多 但没更多
                    ToastUtils.Short(R.string.no_more_content);
                }
                // Advances even after an empty page, so the next load-more asks for the page after
                // it.
                mIndex++;
            }
        });
    }

     /*
    下面是位置相关代码
     */

    private int mFetchLocationFailedCount = 0;

    @Override
    public void onLocation(int type, double lat, double lon, String province, String district, String city) {
        Logger.d("location type:" + type);
        Logger.d("location latitude:" + lat);
        Logger.d("location longtitude:" + lon);
        Logger.d("location district:" + district);
        Logger.d("location city:" + city);
        // The listed type codes count as a usable fix. Any other code takes the fallback below.
        if (type == 61 || type == 65 || type == 66 || type == 68 || type == 161 || type == 0) {
            if (mLocation == null) {
                mLocation = new LocationInfo();
            }
            mLocation.latitude = lat;
            mLocation.longitude = lon;
            mLocation.province = province;
            mLocation.city = city;
            mLocation.code = type;
            mLocation.district = district;
            // Once a usable fix is in, this fragment stops listening for further updates.
            mLocationManager.remove(this);
            LocationCenter.getInstance().setLocation(mLocation);
            // Only types 161 and 0 are saved as the last known location, which the fallback below
            // reads back via getLastSavedLocation.
            if (type == 161 || type == 0) {
                LocationUtils.saveLastLocationToLocal(mLocation);
            }
            requestVideo();
        } else {
            mFetchLocationFailedCount++;
            if (mFetchLocationFailedCount >= 1) {
                mFetchLocationFailedCount = 0;

                // On failure the last saved location is used, or else a placeholder whose
                // coordinates are NON_LOCATION so none are sent. Either way the list still loads.
                LocationInfo locationInfo = LocationUtils.getLastSavedLocation(true);
                if (locationInfo != null) {
                    mLocation = locationInfo;
                } else {
                    mLocation = new LocationInfo();
                    mLocation.latitude = LocationInfo.NON_LOCATION;
                    mLocation.longitude = LocationInfo.NON_LOCATION;
                }

                requestVideo();
            } else {
                int ret = mLocationManager.getLocation(this);
                Logger.d("ret:" + ret);
                if (ret == 6) {
                    mHandler.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            mLocationManager.getLocation(RecommendVideoFragment.this);
                        }
                    }, 1000);
                } else {
                    mLocation = new LocationInfo();
                    mLocation.latitude = LocationInfo.NON_LOCATION;
                    mLocation.longitude = LocationInfo.NON_LOCATION;
                    requestVideo();
                }
            }
        }
    }

    /**
     * Sets isLoading, which onFinished clears. Coordinates go out only with a real fix, and each
     * page asks for 14 videos.
     */
    private void requestVideo() {
        isLoading = true;
        Map<String, String> params = new HashMap<>();
        if (mLocation != null && mLocation.latitude != LocationInfo.NON_LOCATION) {
            params.put("lat", "" + mLocation.latitude);
            params.put("lon", "" + mLocation.longitude);
        }
        params.put("page", "" + mIndex);
        params.put("count", "" + 14);
        params.put("recommend", "0");
        requestRecommendData(ApiUrls.VIDEO_RECOMMEND, mItems, "feeds", params);
    }

    /**
     * Creates the manager on first use and registers this fragment for a location result, which
     * arrives in onLocation.
     */
    private void startLocation() {
        if (mLocationManager == null) {
            mLocationManager = LocationUtils.instance().getLastLocationManager();
        }
        mLocationManager.getLocation(RecommendVideoFragment.this);
    }

}
