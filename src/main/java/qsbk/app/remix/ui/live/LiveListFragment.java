/*
 * Shows a paged grid of live streams with an optional banner carousel as its header row. A refresh
 * resets the page counter to 1, and the page-1 response is cached; it replaces both the stream
 * list and the banners. Each later page appends only streams whose author is not yet listed and is
 * not the logged-in user. When the page is hidden, the time is saved to SharedPrefs. When it is
 * shown again, it refreshes if that time is over a minute old. Results returned from an opened
 * live room remove ended streams or update follow state and viewer counts in place.
 */
package qsbk.app.remix.ui.live;

import android.app.Activity;
import android.content.Intent;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.GridLayoutManager;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.TextView;

import com.facebook.drawee.view.SimpleDraweeView;
import com.google.gson.reflect.TypeToken;
import com.qiushibaike.statsdk.StatAgent;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;

import qsbk.app.core.model.User;
import qsbk.app.core.net.ApiUrls;
import qsbk.app.core.net.HttpClient;
import qsbk.app.core.net.RequestListener;
import qsbk.app.core.net.response.ApiResponse;
import qsbk.app.core.utils.CoreManager;
import qsbk.app.core.utils.DisplayUtils;
import qsbk.app.core.utils.SharedPrefs;
import qsbk.app.core.utils.ToastUtils;
import qsbk.app.core.web.ui.WebActivity;
import qsbk.app.core.widget.refresh.SwipeRefreshLayoutBoth;
import qsbk.app.live.widget.DotView;
import qsbk.app.remix.AppController;
import qsbk.app.remix.R;
import qsbk.app.remix.model.Banner;
import qsbk.app.remix.model.Video;
import qsbk.app.remix.ui.feed.BaseDiscoverFragment;
import qsbk.app.remix.ui.widget.carousel.CarouselPagerAdapter;
import qsbk.app.remix.ui.widget.carousel.CarouselViewPager;
import qsbk.app.remix.util.AccountManager;
import qsbk.app.remix.util.AppUtils;

public class LiveListFragment extends BaseDiscoverFragment {
	/**
	 * SharedPrefs key holding the time the list was last hidden; tryToRefresh compares the current
	 * time against it.
	 */
	private static final String LAST_TIME_BROWSE_LIVE_LIST = "last_time_browse_live_list";
	/**
	 * 60 000 ms: a list hidden for longer than this refreshes when it becomes visible again.
	 */
	private final long TIME_LIMIT_TO_REFRESH = 60 * 1000;
    /**
     * Sent as the "page" parameter. setRefreshRequestParams resets it to 1, and every successful
     * response increments it.
     */
    private int mPage = 1;
    /**
     * The same list instance is handed to BannerPagerAdapter in initView, so clearing or filling
     * it here changes what the carousel shows.
     */
    private List<Banner> mBanners = new ArrayList<>();
    View mBannerView;
    private CarouselViewPager mCarouselViewPager;
    private DotView mCarouselDotView;
    private PagerAdapter mCarouselAdapter;
    /**
     * Set only by setUserVisibleHint; callWhenVisible does nothing while it is false.
     */
    private boolean isPageVisibleToUser = false;

    /**
     * With banners, grid position 0 spans all COLUMN_NUM columns to hold the carousel. The
     * carousel height is the screen width times the first banner's ratio, for example 1080 × 0.4 =
     * 432 px. Dots are hidden for a single banner.
     */
    private void addBanner(List<Banner> banners) {
        if (banners != null && !banners.isEmpty()) {
            mBanners.addAll(banners);
            mGridLayoutManager.setSpanSizeLookup(new GridLayoutManager.SpanSizeLookup() {
                @Override public int getSpanSize(int i) {
                    return i == 0 ? COLUMN_NUM : 1;
                }
            });
            mCarouselViewPager.getLayoutParams().height = (int) (DisplayUtils.getScreenWidth() * banners.get(0).ratio);
            mCarouselDotView.setDotCount(banners.size());
            mCarouselDotView.setVisibility(banners.size() == 1 ? View.GONE : View.VISIBLE);
            mCarouselAdapter.notifyDataSetChanged();
            // Starts at the position equal to the banner count, which maps to banner 0 under the
            // modulo used by onPageSelected and reportBannerShowEvent; with 3 banners, 3 % 3 = 0.
            mCarouselViewPager.setCurrentItem(mBanners.size());
            mAdapter.addHeader(mBannerView);

            // Reports the show event right here only when exactly one banner exists; with several,
            // reporting happens in onPageSelected.
            if (mBanners.size() == 1) {
                reportBannerShowEvent();
            }
        } else {
            // With no banners, every cell spans one column and the header is cleared by passing
            // null.
            mGridLayoutManager.setSpanSizeLookup(new GridLayoutManager.SpanSizeLookup() {
                @Override public int getSpanSize(int i) {
                    return 1;
                }
            });
            mAdapter.addHeader(null);
        }
    }

    /**
     * Records the hide time for the next tryToRefresh and puts the carousel into its invisible
     * life-cycle state.
     */
    private void callWhenInvisible() {
        SharedPrefs.instance().putLong(LAST_TIME_BROWSE_LIVE_LIST, System.currentTimeMillis());

        if (mCarouselViewPager != null) {
            mCarouselViewPager.setLifeCycle(CarouselViewPager.LIFE_CYCLE_INVISIBLE);
        }
    }

    /**
     * Reached from onResume, onHiddenChanged(false) and setUserVisibleHint(true), but it acts only
     * after setUserVisibleHint has marked the page visible.
     */
    private void callWhenVisible() {
        if (!isPageVisibleToUser) {
            return;
        }

        tryToRefresh();

        if (mCarouselViewPager != null) {
            mCarouselViewPager.setLifeCycle(CarouselViewPager.LIFE_CYCLE_VISIBLE);
            // Reports a banner impression only when the carousel is attached to a window, meaning
            // the header is actually in the layout.
            if (mCarouselViewPager.isAttachToWindow()) {
                reportBannerShowEvent();
            }
        }
    }

    /**
     * A web banner is labelled with its URL. Live and user banners get "source_id", for example
     * source 2 and id 55 give "2_55". Any other type gets an empty label.
     */
    private static String getReportBannerLabel(Banner banner) {
        String label = "";
        if ("web".equalsIgnoreCase(banner.redirect_type)) {
            label = banner.redirect_url;
        } else if ("live".equalsIgnoreCase(banner.redirect_type) || "user".equalsIgnoreCase(banner.redirect_type)) {
            label = banner.redirect_source + "_" + banner.redirect_id;
        }
        return label;
    }

    private void reportBannerShowEvent() {
        int size = mBanners.size();
        if (size > 0) {
            // Maps the carousel's virtual position to a real banner index; position 7 with 3
            // banners gives banner 1.
            int position = mCarouselViewPager.getCurrentItem() % size;
            Banner banner = mBanners.get(position);
            String label = getReportBannerLabel(banner);
            StatAgent.onEvent(
                    getActivity(),
                    "banner_event",
                    banner.redirect_type,
                    label,
                    "show",
                    ""
            );
        }
    }
	/**
	 * Refreshes when the list is empty or the last hide is over a minute ago. Because the stored
	 * time defaults to 0, the first call always refreshes. A null mItems falls through to the time
	 * check alone.
	 */
	private void tryToRefresh() {
		long lastTime = SharedPrefs.instance().getLong(LAST_TIME_BROWSE_LIVE_LIST, 0);
		if ((mItems != null && mItems.isEmpty()) || System.currentTimeMillis() - lastTime > TIME_LIMIT_TO_REFRESH) {
			forceRefresh();
		}
	}
	
    @Override
    protected String getDataCacheKey() {
        // Key under which onRequestSuccess stores the raw page-1 response.
        return "live_list_cache";
    }
	
	@Override
	protected Map<String, String> getRequestParams() {
		Map<String, String> params = new HashMap<>();
		params.put("page", "" + mPage);
		return params;
	}
	
	@Override
	protected String getRequestUrl() {
		return ApiUrls.GET_LIVE_LIST;
	}
	
	@Override
	protected String getTitle() {
		return "直播";
	}

    @Override
    protected void initView() {
        super.initView();

        // Inflated once without a parent; addBanner attaches it as the adapter header only when
        // banners arrive.
        mBannerView = LayoutInflater.from(getActivity()).inflate(R.layout.banner_container, null);
        mCarouselViewPager = (CarouselViewPager) mBannerView.findViewById(R.id.carousel_view_pager);
        mCarouselDotView = (DotView) mBannerView.findViewById(R.id.dot_view);
        mCarouselDotView.setDotNormal(R.drawable.banner_dot_normal);
        mCarouselDotView.setDotSelected(R.drawable.banner_dot_selected);
        mCarouselDotView.setLeftMargin(DisplayUtils.dp2Px(2));
        mCarouselDotView.setDotHeight(DisplayUtils.dp2Px(4));
        mCarouselDotView.setDotWide(DisplayUtils.dp2Px(8));

        mCarouselViewPager.bindRefreshView(mSwipeRefreshLayout);
        mCarouselViewPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
            }

            @Override
            public void onPageSelected(int position) {
                // Guards the modulo against an empty banner list, for example right after a
                // refresh has cleared it.
                if (!mBanners.isEmpty()) {
                    mCarouselDotView.setSelectedDot(position % mBanners.size());
                }
                reportBannerShowEvent();
            }

            @Override
            public void onPageScrollStateChanged(int state) {
            }
        });

        // Because the adapter holds the shared list, later changes only need notifyDataSetChanged.
        mCarouselAdapter = new BannerPagerAdapter(mCarouselViewPager, mBanners);
        mCarouselViewPager.setAdapter(mCarouselAdapter);
    }

	@Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // 1009 is the request code onItemClick passes when opening a live room. The result carries
        // the stream id, its status, the follow flag and the online count.
        if (requestCode == 1009 && resultCode == Activity.RESULT_OK && data != null) {
            String liveStreamId = data.getStringExtra("liveStreamId");
			// The int extra is widened to long. When it is absent, the default -1 routes to the
			// update branch rather than removal.
			long liveStatus = data.getIntExtra("liveStatus", -1);
			if (!TextUtils.isEmpty(liveStreamId)) {
				// Status 0 removes the first stream with a matching id; the empty view is shown if
				// nothing remains.
				if (liveStatus == 0) {// 结束
					// 删除
					for (int i = 0; i < mItems.size(); i++) {
						Video item = mItems.get(i);
						if (item != null 
								&& liveStreamId.equals(item.stream_id)) {
							// The loop breaks right after removing, so the shifted indexes are
							// never visited.
							mItems.remove(i);
							mAdapter.notifyDataSetChanged();
							break;
						}
					}
					if (mItems.isEmpty()) {
						mEmpty.show();//显示空提示
						setEmptyContent();
					}
				} else {
					for (int i = 0; i < mItems.size(); i++) {
						Video item = mItems.get(i);
						if (item != null 
								&& liveStreamId.equals(item.stream_id)) {
							// Each extra defaults to the current value, so a missing extra leaves
							// that field unchanged.
							item.author.is_follow = data.getBooleanExtra("isFollowLiveUser", item.author.is_follow);
							item.visitors_count = data.getLongExtra("liveOnlineUserCount", item.visitors_count);
							//更新在线人数显示
							View view = mGridLayoutManager.findViewByPosition(i + (mBanners.isEmpty() ? 0 : 1));
							if (view != null) {
								TextView tvNum = (TextView)view.findViewById(R.id.tv_num);
								if (tvNum != null) {
									tvNum.setText(getString(R.string.num_people, "" + item.visitors_count));
								}
							}
							break;
						}
					}
				}
			 } 
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        if (mCarouselViewPager != null) {
            mCarouselViewPager.setLifeCycle(CarouselViewPager.LIFE_CYCLE_DESTROYED);
        }
    }

    @Override
    public void onHiddenChanged(boolean hidden) {
        super.onHiddenChanged(hidden);

        if (!hidden) {
            callWhenVisible();
        } else {
            callWhenInvisible();
        }
    }
	
	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		// The bound check drops clicks beyond the stream list. Request code 1009 routes the room's
		// result back to onActivityResult.
		if (position < mItems.size()) {
            CoreManager.getInstance().getUserInfoProvider().toLive(getActivity(), mItems.get(position), view, "livelist", position, 1009);
        }
	}

    @Override public void onPause() {
        super.onPause();
        callWhenInvisible();
    }

    @Override
	protected void onRequestSuccess(ApiResponse response) {
        // Page 1 means a refresh: it caches the raw response, empties both lists and rebuilds the
        // banner header before any streams are appended.
        if (mPage == 1) {
            AppController.getInstance().saveToACache(getDataCacheKey(), response.response);
            mItems.clear();
            mBanners.clear();
            addBanner(response.getListResponse("banners", new TypeToken<List<Banner>>() {
            }));
            mAdapter.notifyDataSetChanged();
        }

		List<Video> liveList = response.getListResponse("feeds", new TypeToken<List<Video>>(){});
		// A missing or empty "feeds" list ends paging. The no-more toast appears only when the
		// user pulled up from the bottom.
		hasMore = liveList != null && liveList.size() > 0;
		if (hasMore) {
			User user = AccountManager.getInstance().getUser();
			int size = liveList.size();
			for (int i = 0; i < size; i++) {
				Video item = liveList.get(i);
				// Skips streams by the logged-in user, matched on both origin and origin id.
				if (user != null 
						&& item.author.getOriginId() == user.getOriginId()
						&& item.author.getOrigin() == user.getOrigin()) {
					continue;//自己
				}
				
				boolean add = true;
				//已经存在列表中
				int count = mItems.size();
				// Linear scan over the current list drops any stream whose author is already
				// shown. Because accepted items join mItems at once, duplicates within the same
				// response are dropped too.
				for (int j = 0; j < count; j++) {
					Video liveItem = mItems.get(j);
					if (item.author.getOriginId() == liveItem.author.getOriginId()
					&& item.author.getOrigin() == liveItem.author.getOrigin()) {
						add = false;
						break;
					}
				}
				if (add) {
					mItems.add(item);
				}
			}
            mAdapter.notifyDataSetChanged();
		} else {
			if (mSwipeRefreshLayout.isRefreshing()
					&& mSwipeRefreshLayout.getDirection() == SwipeRefreshLayoutBoth.SwipeRefreshLayoutDirection.BOTTOM) {
				ToastUtils.Short(R.string.no_more_content);
			}
		}
        // Advances even when nothing came back, so the next load-more asks for the following page.
        mPage++;
	}
	
	@Override
	public void onResume() {
		super.onResume();
        callWhenVisible();
        mSwipeRefreshLayout.setEnabled(true);
    }

	@Override
	protected void setLoadMoreRequestParams() {
        // Load-more never requests page 1: if the counter is still 1, it jumps to 2; otherwise it
        // keeps the value advanced by the last success.
        if (mPage == 1) {
            mPage++;
        }
	}

	@Override
	protected void setRefreshRequestParams() {
		// Page 1 makes onRequestSuccess replace the list and banners instead of appending.
		mPage = 1;
	}

    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        super.setUserVisibleHint(isVisibleToUser);

        // Stored before dispatching, so the guard in callWhenVisible sees the new value.
        this.isPageVisibleToUser = isVisibleToUser;
        if (isVisibleToUser) {
            callWhenVisible();
        } else {
            callWhenInvisible();
        }
    }


    /**
     * Builds carousel pages from the banner list shared with the fragment. getRealDataCount and
     * instantiateRealItem work on real banner indexes, and clicks open a web page, a live room or
     * a user page depending on the banner's type.
     */
    private class BannerPagerAdapter extends CarouselPagerAdapter<CarouselViewPager> {
        private List<Banner> mBanners;

        public BannerPagerAdapter(CarouselViewPager viewPager, List<Banner> banners) {
            super(viewPager);
            mBanners = banners;
        }

        private void redirectToLiveRoom(Banner banner) {
            CoreManager.getInstance().getUserInfoProvider().toLive(
                    getActivity(),
                    String.valueOf(banner.redirect_id),
                    banner.redirect_source
            );
        }

        private void redirectToUserPage(Banner banner) {
            // Builds a minimal User from the banner's redirect fields, just enough to open that
            // profile.
            User user = new User();
            user.origin = banner.redirect_source;
            user.origin_id = banner.redirect_id;
            user.id = banner.platform_id;
            AppUtils.toUserPage(getActivity(), user);
        }

        private void redirectToWebPage(Banner banner) {
            WebActivity.launch(getActivity(), banner.redirect_url);
        }

        @Override
        public int getRealDataCount() {
            // A null list counts as zero banners.
            return mBanners != null ? mBanners.size() : 0;
        }

        @Override
        public Object instantiateRealItem(ViewGroup container, final int position) {
            View view = LayoutInflater.from(container.getContext()).inflate(R.layout.banner_view, null);
            SimpleDraweeView draweeView = (SimpleDraweeView) view.findViewById(R.id.image);
            AppUtils.loadVideoImage(draweeView, mBanners.get(position).url);

            container.addView(view, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
            view.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // Re-checks the bound at click time because a refresh may have shrunk the list
                    // after this page was created.
                    if (position < mBanners.size()) {
                        final Banner banner = mBanners.get(position);

                        if ("web".equalsIgnoreCase(banner.redirect_type)) {
                            redirectToWebPage(banner);
                        } else if ("live".equalsIgnoreCase(banner.redirect_type)) {
                            // For a live banner, first asks the server whether the creator is
                            // live. A status of 0 or a failed request opens the user page; any
                            // other status opens the live room.
                            HttpClient.getInstance().get(ApiUrls.GET_LIVE, new RequestListener() {
                                @Override
                                public Map<String, String> getParams() {
                                    Map<String, String> params = new HashMap<>();
                                    params.put("creator_id", Long.toString(banner.redirect_id));
                                    params.put("creator_source", Long.toString(banner.redirect_source));
                                    return params;
                                }

                                @Override
                                public void onFailed(int statusCode, String responseMessage) {
                                    redirectToUserPage(banner);
                                }

                                @Override
                                public void onSuccess(JSONObject response) {
                                    if (response.optInt("status") == 0) {
                                        redirectToUserPage(banner);
                                    } else {
                                        redirectToLiveRoom(banner);
                                    }
                                }
                            }, "get_live", true);
                        } else if ("user".equalsIgnoreCase(banner.redirect_type)) {
                            redirectToUserPage(banner);
                        }

                        // The click event is reported for every banner type, including unknown
                        // ones with an empty label. It is sent right after the redirect starts and
                        // does not wait for the asynchronous live check.
                        String label = getReportBannerLabel(banner);
                        StatAgent.onEvent(
                                CoreManager.getInstance().getAppContext(),
                                "banner_event",
                                banner.redirect_type,
                                label,
                                "click",
                                ""
                        );
                    }
                }
            });

            return view;
        }
    }
}
