/*
 * Searches users by a submitted keyword and shows them as a paged list that loads 12 users per
 * request. Submitting by the keyboard or the search button stores the trimmed keyword and calls
 * search, which restarts at page 1 and calls onLoad. Pulling down repeats the search; pulling up
 * or scrolling near the end calls doLoadMore. These share mIndex, isLoading, hasMore and mItems.
 * Each returned user's avatar is rebuilt from a template in the response before display.
 */
package qsbk.app.remix.ui.search;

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

import qsbk.app.core.model.User;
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
import qsbk.app.remix.ui.adapter.UserAdapter;
import qsbk.app.remix.util.AppUtils;

public class SearchUserActivity extends BaseActivity {

	private SwipeRefreshLayoutBoth mSwipeRefreshLayout;
	private RecyclerView mRecyclerView;
	private LinearLayoutManager mLinearLayoutManager;

	private UserAdapter mAdapter; 
	/**
	 * Page number sent with the next request: search sets it to 1, and each successful load
	 * increments it.
	 */
	private int mIndex = 0;
	private boolean isLoading = false;
	/**
	 * Cleared when a page comes back empty or a request fails, which stops scroll-triggered
	 * loading until a later load returns users.
	 */
	private boolean hasMore = true;
	private EmptyPlaceholderView mEmpty;

	private List<User> mItems = new ArrayList<>();

	private EditText et_search;
	private LinearLayout search_header;
	private ImageView iv_search_clear;
	private TextView tv_search;
	/**
	 * Last submitted non-blank input, trimmed; blank submissions leave it unchanged, so a refresh
	 * searches this value, not the current text.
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
		// failed; it then jumps to page 2.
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
	 * Retry path from the error placeholder; the guards cover callbacks that arrive before
	 * initView or after the views are gone.
	 */
	private void forceRefresh() {
		if (mSwipeRefreshLayout == null || mEmpty == null) {
			return;
		}
		mSwipeRefreshLayout.setVisibility(View.VISIBLE);
		mEmpty.hide();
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
		String url = ApiUrls.SEARCH_USER;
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
				// The full-screen error with a retry replaces the list only when nothing has
				// loaded yet.
				if (mItems.isEmpty()) {
					mEmpty.showError(SearchUserActivity.this, statusCode, new EmptyPlaceholderView.EmptyClickListener() {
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
				if (mIndex == 1) {
					mItems.clear();
					mAdapter.notifyDataSetChanged();
				}

				List<User> list = response.getListResponse("users", new TypeToken<List<User>>(){});
				// Unlike a non-empty page, a null list on page 1 hides the placeholder rather than
				// showing the no-results text.
				if(list != null && list.isEmpty() && mIndex == 1) {
					mEmpty.setTextOnly(getString(R.string.search_no_results));
				} else {
					mEmpty.hide();
				}
				hasMore = list != null && list.size() > 0;
				if (hasMore) {
					for (User user : list) {
						// Each user's avatar is built from the response's template entry keyed by
						// user.t, with every "$" replaced by the received avatar value, e.g. a
						// template "a/$.jpg" with avatar "42" gives "a/42.jpg".
						user.avatar = response.parent.optJSONObject("template").optString(user.t).replace("$", user.avatar);
					}
					mItems.addAll(list);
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
	 * A delayed task stops the spinner and hides the keyboard in every case; showNull is true only
	 * for explicit submits, so a refresh on blank input fails silently.
	 */
	private void search(boolean showNull) {
		mHandler.postDelayed(new Runnable() {
			@Override
			public void run() {
				mSwipeRefreshLayout.setRefreshing(false);
				KeyboardUtils.hideSoftInput(SearchUserActivity.this);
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
		Slidr.attach(SearchUserActivity.this, CoreManager.getEdgeSlidrConfig());
	}
	
	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Each loaded avatar, already rebuilt from its template, is released from the image cache.
		if (mItems != null && !mItems.isEmpty()) {
			for (int i = 0; i < mItems.size(); i++) {
				AppUtils.releaseFrescoCache(mItems.get(i).avatar);
			}
		}
	}

	@Override
	protected int getLayoutId() {
		return R.layout.activity_search_user;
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
		mAdapter = new UserAdapter(this, mItems);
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
				// bottom asks for the next page unless one is loading.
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
				// Handles the IME search action or the Enter key. Blank input keeps the
				// previous keyword.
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
						KeyboardUtils.showSoftInput(SearchUserActivity.this);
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
}
