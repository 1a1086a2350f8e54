/*
 * Shows music libraries as ViewPager tabs, one page fragment per library id. The tabs are seeded
 * from the "music_lib_cache" entry and then refreshed from the library endpoint for mIndex, which
 * the shown code never changes from 1. Each non-empty answer rebuilds the pager adapter and
 * restores the tab index kept in AppController.mIndexOfMusicLib. A placeholder shows progress, an
 * error with a retry click, or a nothing-here text. A successful result from music detail or
 * search is passed back to the caller before finishing. Playback is paused on pause and the player
 * is released on destroy.
 */
package qsbk.app.remix.ui.music;

import android.content.Intent;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.support.v4.view.ViewPager;
import android.text.TextUtils;
import android.view.View;
import android.widget.ImageView;

import com.google.gson.reflect.TypeToken;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import qsbk.app.core.net.ApiUrls;
import qsbk.app.core.net.HttpClient;
import qsbk.app.core.net.RequestCallback;
import qsbk.app.core.net.response.ApiResponse;
import qsbk.app.core.ui.base.BaseActivity;
import qsbk.app.core.utils.DisplayUtils;
import qsbk.app.core.widget.EmptyPlaceholderView;
import qsbk.app.remix.AppController;
import qsbk.app.remix.R;
import qsbk.app.remix.model.MusicLib;
import qsbk.app.remix.net.response.MusicLibListResponse;
import qsbk.app.remix.ui.adapter.MusicAdapter2;
import qsbk.app.remix.ui.widget.PagerSlidingTabStrip;
import qsbk.app.remix.util.AppUtils;
import qsbk.app.remix.util.MusicPlayerManager;

public class MusicLibPagerActivity extends BaseActivity implements EmptyPlaceholderView.EmptyClickListener {

	/**
	 * Request code for the search screen; an OK result from it finishes this activity with the
	 * same data.
	 */
	public static int REQUEST_SEARCH_MUSIC = 1010;
	private EmptyPlaceholderView mEmpty;
	private PagerSlidingTabStrip mTabs;
	private ViewPager mPager;
	private MusicLibPagerAdapter mAdapter;
	private ArrayList<MusicLib> mItems = new ArrayList<MusicLib>();
	private int mIndex = 1;
	private ImageView iv_search;

	private void notifyViewPagerChange() {
		// A new adapter is built on every change instead of notifying the old one. The offscreen
		// limit equals the library count, so every library page stays alive; with 5 libraries the
		// limit is 5.
		mAdapter = new MusicLibPagerAdapter(getSupportFragmentManager(), mItems);
		mPager.setAdapter(mAdapter);
		mPager.setOffscreenPageLimit(mItems.size());
		mTabs.setViewPager(mPager, new PagerSlidingTabStrip.ITabOnClickListener() {
			@Override
			public void onTabClickListener(int position) {

				// Tapping the tab already selected scrolls that page to the top. instantiateItem
				// hands back the fragment for that position.
				if (position == mPager.getCurrentItem()) {
					Object object = mPager.getAdapter().instantiateItem(mPager, position);
					if (object != null) {
						((MusicLibPagerFragment) object).scrollToTop();
					}
				}
			}
		});
		// Restores the last selected tab before this adapter's listener is added, so only later
		// selections are recorded.
		mPager.setCurrentItem(AppController.getInstance().mIndexOfMusicLib);
		mPager.addOnPageChangeListener(mAdapter);
	}

	private void onLoadMusicLib() {
		String url = ApiUrls.MUSIC_LIB;
		HttpClient client = HttpClient.getInstance();
		RequestCallback callback = new RequestCallback() {
			@Override
			public void onSuccess(ApiResponse response) {
				List<MusicLib> list = response.getListResponse("lib_list", new TypeToken<List<MusicLib>>() {
				});
				// A page 1 with libraries replaces the cached list and rewrites the "music_lib_cache"
				// entry, the same key MusicLibFragment uses.
				if (mIndex == 1 && list != null && list.size() > 0) {
					mItems.clear();
					// save cache
					AppController.getInstance().saveToACache("music_lib_cache", response.response);
				}
				// An empty answer leaves the current tabs in place; a non-empty one appends and
				// rebuilds the pager.
				if (list != null && list.size() > 0) {
					mItems.addAll(list);
					// noti view pager
					notifyViewPagerChange();
				}
				if (mAdapter != null) {
					mAdapter.notifyDataSetChanged();
				}
				// The placeholder shows the nothing-here text only when no library is loaded at
				// all.
				if (mItems == null || mItems.isEmpty()) {
					mEmpty.setTextOnly(getString(R.string.nothing_here));
				} else {
					mEmpty.hide();
				}
			}

			@Override
			public void onFailed(int statusCode, String errorMsg) {
				// The error view, whose click calls onEmptyClick to retry, appears only when there
				// is nothing to show.
				if (mItems.isEmpty()) {
					mEmpty.showError(getActivity(), statusCode, MusicLibPagerActivity.this);
				} else {
					mEmpty.hide();
				}
			}

			@Override
			public void onFinished() {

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

	@Override
	protected int getLayoutId() {
		return R.layout.activity_music_lib_pager;
	}

	@Override
	protected void initView() {
		findViewById(R.id.iv_up).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});
		setTitle(getResources().getString(R.string.music_list_title));
		mEmpty = (EmptyPlaceholderView) findViewById(R.id.empty);
		// The progress bar stays until a cache entry or a network answer hides it or replaces it.
		mEmpty.showProgressBar();
		mTabs = (PagerSlidingTabStrip) findViewById(R.id.tabs);
		mPager = (ViewPager) findViewById(R.id.pager);
		// set indicator
		mTabs.setIndicatorColorResource(R.color.yellow);
		mTabs.setUnderlineColorResource(R.color.black_10_percent_transparent);
		mTabs.setDividerColorResource(R.color.transparent);
		mTabs.setIndicatorHeight(DisplayUtils.dp2Px(2));
		mTabs.setUnderlineHeight(DisplayUtils.dp2Px(1));
		mTabs.setTextSize(DisplayUtils.dp2Px(18));
		mTabs.setTextColorResource(R.color.black_474747);
		mTabs.setSelectedTabTextColorResource(R.color.yellow);
		iv_search = (ImageView) $(R.id.iv_search);
	}

	@Override
	protected void initData() {
		// load cache
		String cache = AppController.getInstance().getACache().getAsString("music_lib_cache");
		if (!TextUtils.isEmpty(cache)) {
			MusicLibListResponse response = AppController.fromJson(cache, MusicLibListResponse.class);
			if (response != null && response.lib_list != null && response.lib_list.size() > 0) {
				// Cached libraries hide the progress bar at once and build tabs before the network
				// answers.
				mEmpty.hide();
				mItems.addAll(response.lib_list);
				// noti view pager
				notifyViewPagerChange();
			}
		}

		// The network is always asked, even when the cache filled the tabs.
		onLoadMusicLib();

		iv_search.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				AppUtils.toSearchMusic(getActivity(), REQUEST_SEARCH_MUSIC);
			}
		});
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// A pick made in music detail or search is passed back unchanged to this activity's
		// caller.
		if (requestCode == MusicAdapter2.REQUEST_MUSIC_DETAIL && resultCode == RESULT_OK) {
			setResult(RESULT_OK, data);
			finish();
		} else if (requestCode == REQUEST_SEARCH_MUSIC && resultCode == RESULT_OK) {
			setResult(RESULT_OK, data);
			finish();
		}
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		// Playback started from the pages is released when the activity goes away.
		MusicPlayerManager.getInstance().release();
	}

	@Override
	public void onEmptyClick(View v) {
		mEmpty.showProgressBar();
		onLoadMusicLib();
	}

	private class MusicLibPagerAdapter extends FragmentStatePagerAdapter implements ViewPager.OnPageChangeListener {

		/**
		 * The activity's mItems list, passed in through the constructor.
		 */
		ArrayList<MusicLib> items;

		public MusicLibPagerAdapter(FragmentManager fm, ArrayList<MusicLib> items) {
			super(fm);
			this.items = items;
		}

		@Override
		public int getCount() {
			return items.size();
		}

		@Override
		public Fragment getItem(int position) {
			// Each page is built from its library's id, and its tab title comes from the library's
			// name.
			return MusicLibPagerFragment.newInstance(items.get(position).id);
		}

		@Override
		public CharSequence getPageTitle(int position) {
			return items.get(position).name;
		}

		@Override
		public void onPageScrollStateChanged(int arg0) {

		}

		@Override
		public void onPageScrolled(int arg0, float arg1, int arg2) {

		}

		@Override
		public void onPageSelected(int index) {
			// Kept in AppController so the same tab is selected the next time the pager is built.
			AppController.getInstance().mIndexOfMusicLib = index;
		}

	}

	@Override
	public void onPause() {
		super.onPause();
		// Playback pauses whenever the activity leaves the foreground.
		MusicPlayerManager.getInstance().pause();
	}

}
