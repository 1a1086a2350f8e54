/*
 * Searches music by a submitted keyword and shows the results as a paged list that loads 12 songs
 * per request. Submitting by the keyboard or the search button stores the trimmed keyword and
 * calls search, which restarts at page 1 and calls onLoad. Pulling the list down repeats the
 * search, and pulling up or scrolling near the end calls doLoadMore for the next page. All of
 * these share mIndex, isLoading, hasMore and mItems. A music returned from the detail screen is
 * passed back as this screen's result.
 */
package qsbk.app.remix.ui.search;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.widget.DefaultItemAnimator;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.RecyclerView.OnScrollListener;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.TextView.OnEditorActionListener;

import com.google.gson.reflect.TypeToken;
import com.r0adkll.slidr.Slidr;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import qsbk.app.core.net.ApiUrls;
import qsbk.app.core.net.HttpClient;
import qsbk.app.core.net.RequestCallback;
import qsbk.app.core.net.response.ApiResponse;
import qsbk.app.core.ui.base.BaseActivity;
import qsbk.app.core.utils.CoreManager;
import qsbk.app.core.utils.KeyboardUtils;
import qsbk.app.core.utils.ToastUtils;
import qsbk.app.core.widget.EmptyPlaceholderView;
import qsbk.app.core.widget.refresh.SwipeRefreshLayoutBoth;
import qsbk.app.core.widget.refresh.SwipeRefreshLayoutBoth.OnRefreshListener;
import qsbk.app.core.widget.refresh.SwipeRefreshLayoutBoth.SwipeRefreshLayoutDirection;
import qsbk.app.remix.R;
import qsbk.app.remix.model.Music;
import qsbk.app.remix.ui.adapter.MusicAdapter2;
import qsbk.app.remix.util.AppUtils;

/**
 * 音乐搜索
 */
public class SearchMusicActivity extends BaseActivity {

	private SwipeRefreshLayoutBoth mSwipeRefreshLayout;
	private RecyclerView mRecyclerView;
	private LinearLayoutManager mLinearLayoutManager;
	
	private MusicAdapter2 mAdapter; 
	/**
	 * Page number sent with the next request: search sets it to 1, and each successful load
	 * increments it.
	 */
	private int mIndex = 0;	
	private boolean isLoading = false;
	/**
	 * Cleared when a page comes back empty or a request fails, which stops scroll-triggered
	 * loading until a later load returns items.
	 */
	private boolean hasMore = true;
	private EmptyPlaceholderView mEmpty;
	
	private List<Music> mItems = new ArrayList<>();
	
	private EditText et_search;
	private LinearLayout search_header;
	private ImageView iv_search_clear;
	private TextView tv_search;
	/**
	 * Last submitted non-blank input, trimmed; blank submissions leave it unchanged, so a
	 * pull-down refresh searches this value, not the current text.
	 */
	private String keyword;
	
	/**
	 * Loads the next page only when the last visible row is within one of the end, e.g. 12 items
	 * with the first visible at 5 and 6 visible gives 11 < 11, false, so it loads; first visible
	 * at 4 gives 10 < 11 and it only stops the spinner.
	 */
	private void doLoadMore() {
		int visibleItemCount = mLinearLayoutManager.getChildCount();
		int totalItemCount = mLinearLayoutManager.getItemCount();
		int pastVisiblesItems = mLinearLayoutManager.findFirstVisibleItemPosition();
		if ((visibleItemCount + pastVisiblesItems) < totalItemCount - 1) {
			mSwipeRefreshLayout.setRefreshing(false);
			return;
		}
		// onSuccess already advanced mIndex past 1, so it is still 1 only if the first page
		// failed; it then jumps straight to page 2.
		if (mIndex == 1) {
			mIndex++;
		}
		if (keyword == null || keyword.length() == 0) {
			mSwipeRefreshLayout.setRefreshing(false);
		} else {
			onLoad();
		}
	}
	
	/**
	 * Retry path from the error placeholder; the view guards cover callbacks that arrive before
	 * initView or after the views are gone.
	 */
	private void forceRefresh() {
		if (mSwipeRefreshLayout == null || mEmpty == null) {
			return;
		}
		mSwipeRefreshLayout.setVisibility(View.VISIBLE);
		mEmpty.hide();
		// Posting defers the spinner and the reload until the refresh layout has been shown again.
		mSwipeRefreshLayout.post(new Runnable() {
			@Override
			public void run() {
				mSwipeRefreshLayout.setRefreshing(true);
				mIndex = 1;
				search(false);
			}
		});
	}
	
	/**
	 * Sets isLoading before the request so scroll and pull-up events do not start a second one;
	 * onFinished clears it.
	 */
	private void onLoad() {
		isLoading = true;
		String url = ApiUrls.SEARCH_MUSIC;
		HttpClient.getInstance().get(url, new RequestCallback() {
			@Override
			public Map<String, String> getParams() {
				Map<String, String> params = new HashMap<>();
				params.put("page", "" + mIndex);
				params.put("count", "12");
				params.put("q", keyword);
				return params;
			}

			@Override
			public void onFailed(int statusCode, String errorMessage) {
				// A full-screen error with a retry only replaces the list when nothing has loaded
				// yet; otherwise the loaded songs stay visible.
				if (mItems.isEmpty()) {
					mEmpty.showError(SearchMusicActivity.this, statusCode, new EmptyPlaceholderView.EmptyClickListener() {
						@Override
						public void onEmptyClick(View view) {
							mEmpty.hide();
							forceRefresh();
						}
					});
					mSwipeRefreshLayout.setVisibility(View.GONE);
				} else {
					mEmpty.hide();
					mSwipeRefreshLayout.setVisibility(View.VISIBLE);
				}
				hasMore = false;
			}

			@Override
			public void onFinished() {
				isLoading = false;
				mSwipeRefreshLayout.setRefreshing(false);
			}

			@Override
			public void onSuccess(ApiResponse response) {
				// Page 1 means a new search, so earlier results are dropped before the new ones
				// are added.
				if (mIndex == 1) {
					mItems.clear();
					mAdapter.notifyDataSetChanged();
				}
				
				List<Music> list = response.getListResponse("songs", new TypeToken<List<Music>>(){});
				// The no-results text is used only for page 1; an empty later page just ends
				// paging.
				if((list == null || list.isEmpty()) && mIndex == 1) {
					mEmpty.setTextOnly(getString(R.string.search_no_results));
				} else {
					mEmpty.hide();
				}
				hasMore = list != null && list.size() > 0;
				if (hasMore) {
					mItems.addAll(list);
					mAdapter.notifySelectedMusic();
					mAdapter.notifyDataSetChanged();
				} else if (mSwipeRefreshLayout.isRefreshing() && mSwipeRefreshLayout.getDirection() == SwipeRefreshLayoutDirection.BOTTOM) {
					ToastUtils.Short(getString(R.string.no_more_content));
				}
				mIndex++;
				mSwipeRefreshLayout.setRefreshing(true);
			}
		});
	}

	/**
	 * A delayed task stops the spinner and hides the keyboard in every case, including blank
	 * input; showNull is true only for explicit submits, so a refresh on blank input fails
	 * silently.
	 */
	private void search(boolean showNull) {
		mHandler.postDelayed(new Runnable() {
			@Override
			public void run() {
				mSwipeRefreshLayout.setRefreshing(false);
				KeyboardUtils.hideSoftInput(SearchMusicActivity.this);
			}
		}, 250);
		String inputText = et_search.getText().toString();
		if (inputText == null || inputText.trim().length() == 0) {
			if (showNull) {
				ToastUtils.Long(R.string.search_empty);
			}
			return;
		}
		mIndex = 1;
		// keyword stays null until the first non-blank submit, so a refresh before any search
		// makes no request.
		if (keyword != null) {
			onLoad();
		}
		
	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		getWindow().setBackgroundDrawableResource(R.color.transparent);
		Slidr.attach(SearchMusicActivity.this, CoreManager.getEdgeSlidrConfig());
	}
	
	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Each loaded album image is released from the image cache when the screen is destroyed.
		if (mItems != null && !mItems.isEmpty()) {
			for (int i = 0; i < mItems.size(); i++) {
				AppUtils.releaseFrescoCache(mItems.get(i).album_pic);
			}
		}
	}
	
	@Override
	protected void onPause() {
		super.onPause();
		KeyboardUtils.hideSoftInput(this);
	}
	
	@Override
	protected int getLayoutId() {
		return R.layout.activity_search_music;
	}

	@Override
	protected void initView() {
		mSwipeRefreshLayout = (SwipeRefreshLayoutBoth) findViewById(R.id.refresher);
		mRecyclerView = (RecyclerView) findViewById(R.id.recyclerview);
		mEmpty = (EmptyPlaceholderView) findViewById(R.id.empty);
		et_search = (EditText) $(R.id.et_search);
		search_header = (LinearLayout) $(R.id.search_header);
		iv_search_clear = (ImageView) $(R.id.iv_search_clear);
		tv_search = (TextView) $(R.id.tv_search);
		
	}

	@Override
	protected void initData() {
		mLinearLayoutManager = new LinearLayoutManager(getActivity());
		mLinearLayoutManager.setOrientation(LinearLayoutManager.VERTICAL);
		mRecyclerView.setLayoutManager(mLinearLayoutManager);
		// The adapter is given mItems, and every change to mItems is followed by a
		// notifyDataSetChanged call.
		mAdapter = new MusicAdapter2(this, mItems, "record");
		mRecyclerView.setAdapter(mAdapter);
		mRecyclerView.setItemAnimator(new DefaultItemAnimator()); // item addition & deletion works without this, though
		mRecyclerView.setHasFixedSize(true); // evidently no need to recalculate the item size each time so this improves performance a little

		mRecyclerView.addOnScrollListener(new OnScrollListener() {
			@Override
			public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
				super.onScrolled(recyclerView, dx, dy);
				// Only downward scrolls can trigger paging, and never while a request is running
				// or after paging ended.
				if (!isLoading && hasMore && dy > 0) {
					doLoadMore();
				}
			}
		});
		mSwipeRefreshLayout.setOnRefreshListener(new OnRefreshListener() {
			@Override
			public void onRefresh(SwipeRefreshLayoutDirection direction) {
				// Pulling from the top restarts the last keyword at page 1; pulling from the
				// bottom asks for the next page unless one is already loading.
				if (direction == SwipeRefreshLayoutDirection.TOP) {
					search(false);
				} else if (direction == SwipeRefreshLayoutDirection.BOTTOM
						&& !isLoading) {
					doLoadMore();
				}
			}
		});
		
		et_search.setOnEditorActionListener(new OnEditorActionListener() {
			
			@Override
			public boolean onEditorAction(TextView arg0, int actionId,
					KeyEvent keyEvent) {
				// Handles the IME search action or the Enter key. Blank input leaves
				// the previous keyword in place, and returning true consumes the event.
				if((actionId == EditorInfo.IME_ACTION_SEARCH) || (keyEvent != null && keyEvent.getKeyCode() == KeyEvent.KEYCODE_ENTER)) {
					String inputText = et_search.getText().toString();
					if (inputText != null && inputText.trim().length() != 0) {
						keyword = inputText.trim();
					}
					search(true);
					return true;
				}
				return false;
			}
		});
		
		mEmpty.setTextOnly("");
		
		iv_search_clear.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				et_search.setText("");
				// The keyboard is shown 250 ms later.
				mHandler.postDelayed(new Runnable() {
					
					@Override
					public void run() {
						KeyboardUtils.showSoftInput(SearchMusicActivity.this);
					}
				}, 250);
			}
		});
		
		tv_search.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				String inputText = et_search.getText().toString();
				if (inputText != null && inputText.trim().length() != 0) {
					keyword = inputText.trim();
				}
				search(true);
			}
		});
		
		setUp();
		
		et_search.addTextChangedListener(new TextWatcher() {
			
			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
				// The clear button is visible only while the field has text.
				if (et_search.getText().toString().length() > 0) {
					iv_search_clear.setVisibility(View.VISIBLE);
				} else {
					iv_search_clear.setVisibility(View.GONE);
				}
			}
			
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count,
					int after) {
				
			}
			
			@Override
			public void afterTextChanged(Editable s) {
				
			}
		});
	}

	@Override
	protected void onStop() {
		super.onStop();
		// Stops any music the adapter is playing once the screen is no longer visible.
		mAdapter.stopMusic();
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// A music returned for the music detail request is passed back as this screen's own result,
		// and the screen closes.
		if(resultCode == RESULT_OK && requestCode == MusicAdapter2.REQUEST_MUSIC_DETAIL && data != null && data.hasExtra("music")) {
			Music music = (Music) data.getSerializableExtra("music");
			data.putExtra("music", music);
			setResult(RESULT_OK, data);
			finish();
		}
	}

}
