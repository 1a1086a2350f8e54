/*
 * Shows music libraries in a two-column grid, with an optional full-width banner row on top. The
 * grid is filled first from two cache entries and then refreshed over the network. A refresh
 * resets mIndex to 1 and chains two requests: the banner request, whose success starts the library
 * request. Load-more raises mIndex and requests only the library list. isLoading and hasMore gate
 * load-more from both the scroll and the touch listener. Becoming visible, resuming after a pause
 * and tab clicks can each start a refresh through forceRefresh.
 */
package qsbk.app.remix.ui.music;

import android.os.Bundle;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.DefaultItemAnimator;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;

import com.google.gson.reflect.TypeToken;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import qsbk.app.core.net.ApiUrls;
import qsbk.app.core.net.HttpClient;
import qsbk.app.core.net.RequestCallback;
import qsbk.app.core.net.response.ApiResponse;
import qsbk.app.core.ui.base.BaseFragment;
import qsbk.app.core.utils.DisplayUtils;
import qsbk.app.remix.AppController;
import qsbk.app.remix.R;
import qsbk.app.remix.model.MusicBanner;
import qsbk.app.remix.model.MusicLib;
import qsbk.app.remix.net.response.BannerListResponse;
import qsbk.app.remix.net.response.MusicLibListResponse;
import qsbk.app.remix.ui.MainActivity;
import qsbk.app.remix.ui.adapter.MusicLibAdapter;

public class MusicLibFragment extends BaseFragment implements MainActivity.TabClickListener {

	/**
	 * Span count of the grid; a banner row at position 0 takes all of it.
	 */
	private static final int COLUMN_NUM = 2;
	private SwipeRefreshLayout mSwipeRefreshLayout;
	private RecyclerView mRecyclerView;
	private MusicLibAdapter mAdapter;
	private ArrayList<MusicLib> mItems = new ArrayList<MusicLib>();
	private ArrayList<MusicBanner> mBannerItems = new ArrayList<MusicBanner>();
	/**
	 * Set true when a load starts and cleared by a banner failure or when the library request
	 * finishes, so load-more is never issued while a request is pending.
	 */
	private boolean isLoading = false;
	/**
	 * Cleared when a library page comes back empty; only a later non-empty page sets it again.
	 */
	private boolean hasMore = true;
	/**
	 * One-based page number sent as the "page" parameter; 1 means a refresh.
	 */
	private int mIndex = 1;
	private GridLayoutManager mGridLayoutManager;
	/**
	 * Lets onResume tell a return from pause apart from the first resume after creation.
	 */
	private boolean mPause = false;
	private String mFrom;

	private void doLoadMore() {
		int visibleItemCount = mGridLayoutManager.getChildCount();// 了当前创建的View个数，即恰好填充完整个屏幕的Item个数
		int totalItemCount = mGridLayoutManager.getItemCount();// Adapter中一共包括header头部View在内有多少Item

		int firstVisibleItem = mGridLayoutManager.findFirstVisibleItemPosition();

		// Positions include the banner row. Example: 6 children, first visible 10, total 18 gives
		// 16 >= 16, so the next page loads while two items are still unseen.
		if (visibleItemCount + firstVisibleItem >= totalItemCount - 2) {
			// Raised before the request; the library onFailed lowers it again when it is above 1.
			mIndex++;
			onLoadMusicLib();
		}
	}

	private void forceRefresh() {
		// Posted so the spinner and the load run on the UI thread after the layout's pending work,
		// which matters when called from initData before the view is laid out.
		mSwipeRefreshLayout.post(new Runnable() {
			@Override
			public void run() {
				mSwipeRefreshLayout.setRefreshing(true);
				mIndex = 1;
				onLoad();
			}
		});
	}

	/**
	 * Cached banners go straight to the adapter, and cached libraries go into mItems, the list
	 * given to the adapter's constructor, so the screen has content before the network answers.
	 */
	private void loadCacheAndAysncNetwork() {
		// 1 load banner
		String cache = AppController.getInstance().getACache().getAsString("music_banner_cache");
		if (!TextUtils.isEmpty(cache)) {
			BannerListResponse response = AppController.fromJson(cache, BannerListResponse.class);
			if (response != null && response.data != null && response.data.size() > 0) {
				mBannerItems.addAll(response.data);
				mAdapter.setBannerItems(mBannerItems);
			}
		}

		// 2. load music listRoot
		cache = AppController.getInstance().getACache().getAsString("music_lib_cache");
		if (!TextUtils.isEmpty(cache)) {
			MusicLibListResponse response = AppController.fromJson(cache, MusicLibListResponse.class);
			if (response != null && response.lib_list != null && response.lib_list.size() > 0) {
				mItems.addAll(response.lib_list);
			}
		}

		// The adapter is notified only when both caches gave data; the refresh that follows
		// notifies in any case.
		if (mBannerItems.size() > 0 && mItems.size() > 0) {
			mAdapter.notifyDataSetChanged();
		}
		// 3. then force refresh
		forceRefresh();
	}

	/**
	 * The source string travels in the arguments so it survives fragment recreation; onCreate
	 * reads it into mFrom for the adapter.
	 */
	public static MusicLibFragment newInstance(String from) {
		Bundle args = new Bundle();
		args.putSerializable("from", from);

		MusicLibFragment fragment = new MusicLibFragment();
		fragment.setArguments(args);
		return fragment;
	}

	private void onLoad() {
		// Stays true through the chained banner and library requests.
		isLoading = true;
		onLoadBanner();
	}

	private void onLoadBanner() {
		String url = ApiUrls.MUSIC_BANNER;
		HttpClient client = HttpClient.getInstance();
		RequestCallback callback = new RequestCallback() {
			@Override
			public void onPreExecute() {

			}

			@Override
			public void onSuccess(ApiResponse response) {
				// Cleared before parsing, so a successful answer without banners removes the
				// banner row, and getSpanSize then gives every position one span.
				mBannerItems.clear();
				// save cache
				AppController.getInstance().saveToACache("music_banner_cache", response.response);
				List<MusicBanner> list = response.getListResponse("data", new TypeToken<List<MusicBanner>>() {
				});
				if (list != null && list.size() > 0) {
					mBannerItems.addAll(list);
				}
				mAdapter.setBannerItems(mBannerItems);
				// Libraries are fetched only after banners succeed; on banner failure the chain
				// stops here.
				onLoadMusicLib();
			}

			@Override
			public void onFailed(int statusCode, String errorMsg) {
				// The spinner and isLoading are reset here because no library request follows a
				// banner failure.
				mSwipeRefreshLayout.setRefreshing(false);
				isLoading = false;
			}

			@Override
			public void onFinished() {
			}

			@Override
			public Map<String, String> getParams() {
				Map<String, String> param = new HashMap<String, String>();
				return param;
			}
		};

		client.get(url, callback, "music_banner");
	}

	private void onLoadMusicLib() {
		isLoading = true;
		// A refresh can start while a load-more is in flight, so each answer goes by its own page.
		final int page = mIndex;
		String url = ApiUrls.MUSIC_LIB;
		HttpClient client = HttpClient.getInstance();
		RequestCallback callback = new RequestCallback() {
			@Override
			public void onPreExecute() {

			}

			@Override
			public void onSuccess(ApiResponse response) {
				// Only a page-1 answer replaces the list and the cache; later pages append.
				if (page == 1) {
					mItems.clear();
					// save cache
					AppController.getInstance().saveToACache("music_lib_cache", response.response);
				}
				List<MusicLib> list = response.getListResponse("lib_list", new TypeToken<List<MusicLib>>() {
				});
				if (list != null && list.size() > 0) {
					hasMore = true;
					mItems.addAll(list);
				} else {
					hasMore = false;
				}
				mAdapter.notifyDataSetChanged();
			}

			@Override
			public void onFailed(int statusCode, String errorMsg) {
				// Undoes the increment made by doLoadMore so the same page is asked for again;
				// page 1 is never lowered.
				if (mIndex > 1) {
					mIndex--;
				}
			}

			@Override
			public void onFinished() {
				// Runs after success or failure, ending the refresh spinner and allowing load-more
				// again.
				mSwipeRefreshLayout.setRefreshing(false);
				isLoading = false;
			}

			@Override
			public Map<String, String> getParams() {
				Map<String, String> param = new HashMap<String, String>();
				param.put("page", "" + mIndex);
				return param;
			}
		};

		client.get(url, callback, "music_lib");
	}

	/**
	 * 重新拉 去数据 确保第一次进去时必有内容，避免加载失败的空界面
	 */
	private void reload() {
		// Only a visible fragment with an empty list refreshes, so content already shown is not
		// reloaded.
		if (!this.isHidden()) {
			if (mItems.isEmpty()) {
				forceRefresh();
			}
		}
	}

	@Override
	protected int getLayoutId() {
		return R.layout.fragment_music_lib;
	}

	@Override
	protected void initView() {
		mSwipeRefreshLayout = (SwipeRefreshLayout) findViewById(R.id.refresher);
		mRecyclerView = (RecyclerView) findViewById(R.id.recyclerview);
	}

	@Override
	protected void initData() {
		mSwipeRefreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {

			@Override
			public void onRefresh() {
				// The layout already shows its spinner on a pull, so only the page reset and load
				// are needed.
				mIndex = 1;
				onLoad();
			}
		});

		mGridLayoutManager = new GridLayoutManager(getActivity(), COLUMN_NUM);
		mGridLayoutManager.setSpanSizeLookup(new GridLayoutManager.SpanSizeLookup() {

			@Override
			public int getSpanSize(int position) {
				// A banner row is assumed at position 0 whenever banners exist, and it spans both
				// columns.
				if (position == 0 && mBannerItems != null && mBannerItems.size() > 0) {
					return COLUMN_NUM;
				}

				return 1;
			}
		});
		mAdapter = new MusicLibAdapter(getActivity(), mItems, mFrom);
		mRecyclerView.setLayoutManager(mGridLayoutManager);
		mRecyclerView.setAdapter(mAdapter);
		mRecyclerView.setItemAnimator(new DefaultItemAnimator());
		mRecyclerView.setHasFixedSize(true);
		mRecyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
			@Override
			public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
				super.onScrolled(recyclerView, dx, dy);
				// Only downward scrolls with no pending request and more pages left can load more.
				if (!isLoading && hasMore) {
					if (dy > 0) {
						doLoadMore();
					}
				}

				// swipe reflesh layout 下拉刷新是否可用
				if (mGridLayoutManager.findFirstCompletelyVisibleItemPosition() == 0) {
					mSwipeRefreshLayout.setEnabled(true);
				} else {
					mSwipeRefreshLayout.setEnabled(false);
				}
			}
		});

		// 加载更多
		mRecyclerView.setOnTouchListener(new View.OnTouchListener() {
			public int mLastY;
			public int mStartY;
			private int mTouchSlop;

			{
				// Instance initializer: reads the system touch slop once, when the listener is
				// created.
				mTouchSlop = ViewConfiguration.get(getActivity()).getScaledTouchSlop();
			}

			@Override
			public boolean onTouch(View v, MotionEvent event) {
				switch (event.getAction()) {
				case MotionEvent.ACTION_DOWN:
					mStartY = (int) event.getY();
					break;
				// No break here, so each move event also runs the up check. Example: start 500,
				// last 480, slop 16 gives 20 >= 16, so the next page is tried.
				case MotionEvent.ACTION_MOVE:
					mLastY = (int) event.getY();
				case MotionEvent.ACTION_UP:
					if ((((mStartY - mLastY) >= mTouchSlop) || mStartY == 0)) { // 加载下一页
						if (!isLoading && hasMore) {
							doLoadMore();
						}
					}
					break;
				}
				// Returning false leaves the event to the RecyclerView, so scrolling still works.
				return false;
			}
		});

		if (getActivity() instanceof MainActivity) {
			// Bottom padding of 47dp is added only when the host is MainActivity.
			mRecyclerView.setPadding(0, 0, 0, DisplayUtils.dp2Px(47));
		}
		
		// Runs last because it needs the adapter and layout manager set up above.
		loadCacheAndAysncNetwork();
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Bundle bundle = getArguments();
		if (null != bundle) {
			mFrom = bundle.getString("from");
		}
	}

	@Override
	public void onHiddenChanged(boolean hidden) {
		super.onHiddenChanged(hidden);
		// Both hiding and showing call reload, and reload itself skips the hidden case.
		reload();
	}

	@Override
	public void onPause() {
		super.onPause();
		mPause = true;
	}

	@Override
	public void onResume() {
		super.onResume();
		if (mPause) {
			reload();
		}
		mPause = false;
	}

	@Override
	public void onTabClick() {
		// Re-enabled first because the scroll listener may have disabled it away from the top.
		mSwipeRefreshLayout.setEnabled(true);

		// A tap at the top refreshes; elsewhere it only scrolls back to the top.
		if (mGridLayoutManager.findFirstCompletelyVisibleItemPosition() == 0) {
			forceRefresh();
		} else {
			mRecyclerView.scrollToPosition(0);
		}
	}
}
