/*
 * Shows a paged list of withdrawal or exchange records and a running total, chosen by the "type"
 * argument. A top pull reloads page 1. Scrolling down near the end, or a bottom pull, requests the
 * page held in mIndex. The flags isLoading and hasMore gate these requests. onLoad's callback
 * replaces the list on page 1 and appends on later pages. It then advances mIndex, updates the
 * adapter's total and switches between the list and the empty placeholder.
 */
package qsbk.app.pay.ui;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v7.widget.DefaultItemAnimator;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;

import com.google.gson.reflect.TypeToken;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import qsbk.app.core.net.HttpClient;
import qsbk.app.core.net.RequestCallback;
import qsbk.app.core.net.UrlConstants;
import qsbk.app.core.net.response.ApiResponse;
import qsbk.app.core.ui.base.BaseFragment;
import qsbk.app.core.utils.ToastUtils;
import qsbk.app.core.widget.EmptyPlaceholderView;
import qsbk.app.core.widget.refresh.SwipeRefreshLayoutBoth;
import qsbk.app.pay.R;
import qsbk.app.pay.adapter.WithdrawRecordAdapter;
import qsbk.app.pay.model.WithdrawRecordItem;

public class WithdrawRecordFragment extends BaseFragment {
    private RecyclerView mRecyclerView;
    private EmptyPlaceholderView mEmpty;
    private SwipeRefreshLayoutBoth mSwipeRefreshLayout;

    private WithdrawRecordAdapter mAdapter;
    private LinearLayoutManager mLinearLayoutManager;
    private ArrayList<WithdrawRecordItem> mItems = new ArrayList<>();
    /**
     * Starts as "0" and is replaced by the server's total_money string on each successful load,
     * then pushed to the adapter.
     */
    private String total = "0";

    /**
     * Next page to request. It is reset to 1 on refresh and set past the page of every successful
     * response.
     */
    private int mIndex = 0;
    /**
     * True from the start of a request until onFinished; blocks scroll and bottom-pull loads, but
     * a top refresh ignores it.
     */
    private boolean isLoading = false;
    /**
     * Cleared by a failure or by an empty page, which stops scroll-triggered loading until a later
     * success returns items.
     */
    private boolean hasMore = true;

    /**
     * 0 selects the withdraw endpoint and its empty text; any other value selects the exchange
     * ones.
     */
    private int type = 0;

    @Override
    protected int getLayoutId() {
        return R.layout.pay_withdraw_record_fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Bundle bundle = getArguments();
        if (bundle != null) {
            // Missing arguments or a missing key leave the default withdraw type.
            type = bundle.getInt("type", 0);
        }
    }

    @Override
    protected void initView() {
        mRecyclerView = (RecyclerView) findViewById(R.id.recyclerview);
        mEmpty = (EmptyPlaceholderView) findViewById(R.id.empty);
        mSwipeRefreshLayout = (SwipeRefreshLayoutBoth) findViewById(R.id.refresher);
    }

    @Override
    protected void initData() {
        mLinearLayoutManager = new LinearLayoutManager(getActivity());
        mLinearLayoutManager.setOrientation(LinearLayoutManager.VERTICAL);
        mRecyclerView.setLayoutManager(mLinearLayoutManager);
        mAdapter = new WithdrawRecordAdapter(mItems, total, type, getActivity());
        mRecyclerView.setAdapter(mAdapter);
        mRecyclerView.setItemAnimator(new DefaultItemAnimator());
        mRecyclerView.setHasFixedSize(true);
        mRecyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                super.onScrolled(recyclerView, dx, dy);
                // Only downward scrolls may trigger a load.
                if (!isLoading && hasMore && dy > 0)
                    doLoadMore();
            }
        });
        mSwipeRefreshLayout.setOnRefreshListener(new SwipeRefreshLayoutBoth.OnRefreshListener() {
            @Override
            public void onRefresh(SwipeRefreshLayoutBoth.SwipeRefreshLayoutDirection direction) {
                // A top pull always restarts at page 1, even while another request is running.
                if (direction == SwipeRefreshLayoutBoth.SwipeRefreshLayoutDirection.TOP) {
                    mIndex = 1;
                    onLoad();
                } else if (direction == SwipeRefreshLayoutBoth.SwipeRefreshLayoutDirection.BOTTOM) {
                    // Unlike the scroll path, this does not check hasMore, so a bottom pull can
                    // retry after a failure or an empty page.
                    if (!isLoading) {
                        doLoadMore();
                    }
                }
            }
        });
        forceRefresh();
    }

    private void doLoadMore() {
        // The sum is one past the last visible index. Example: first visible 4 with 5 children
        // gives 9; with 10 items 9 >= 7 loads, with 20 items 9 < 17 does not.
        int lastVisibleItem = mLinearLayoutManager.getChildCount() + mLinearLayoutManager.findFirstVisibleItemPosition();
        // mIndex is 1 here only after a failed refresh: page 1 then loads again and replaces the list.
        if (lastVisibleItem >= (mLinearLayoutManager.getItemCount() - 3))
            onLoad();
        else {
            // A bottom pull far from the end only stops the spinner.
            mSwipeRefreshLayout.setRefreshing(false);
        }
    }

    private void forceRefresh() {
        // Posting defers showing the spinner and starting page 1 until the layout's message queue
        // runs, after the view is attached.
        mSwipeRefreshLayout.post(new Runnable() {
            @Override
            public void run() {
                mSwipeRefreshLayout.setRefreshing(true);
                mSwipeRefreshLayout.setVisibility(View.VISIBLE);
                mSwipeRefreshLayout.setEnabled(true);
                mIndex = 1;
                onLoad();
            }
        });
    }

    public static Fragment newInstance(int type) {
        Fragment fragment = new WithdrawRecordFragment();
        Bundle bundle = new Bundle();
        bundle.putInt("type", type);
        // Arguments are restored with the fragment, so the type survives recreation by the pager
        // adapter.
        fragment.setArguments(bundle);
        return fragment;
    }

    private void onLoad() {
        isLoading = true;
        // The page is captured so the callback uses the page it requested even if a top refresh
        // resets mIndex meanwhile.
        final int page = mIndex;
        String url = UrlConstants.getPayDomain() + "/user/withdraw/record";
        if (type != 0)
            url = UrlConstants.getPayDomain() + "/user/exchange/record";
        HttpClient.getInstance().get(url, new RequestCallback() {
            @Override
            public Map<String, String> getParams() {
                Map<String, String> params = new HashMap<>();
                params.put("page", page + "");
                return params;
            }

            @Override
            public void onFailed(int errorCode, String message) {
                // With nothing listed, the list is hidden and an error with a retry tap is shown;
                // otherwise the existing records stay visible.
                if (mItems.isEmpty()) {
                    mEmpty.showError(getActivity(), errorCode, message, new EmptyPlaceholderView.EmptyClickListener() {
                        @Override
                        public void onEmptyClick(View v) {
                            mEmpty.hide();
                            mSwipeRefreshLayout.setVisibility(View.VISIBLE);
                            forceRefresh();
                        }
                    });
                    mSwipeRefreshLayout.setVisibility(View.GONE);
                } else {
                    mEmpty.hide();
                    mSwipeRefreshLayout.setVisibility(View.VISIBLE);
                }
                // Stops scroll-triggered loading after any failure.
                hasMore = false;
            }

            @Override
            public void onFinished() {
                // Runs for both outcomes, so loading can start again and the spinner stops.
                isLoading = false;
                mSwipeRefreshLayout.setRefreshing(false);
            }

            @Override
            public void onSuccess(ApiResponse data) {
                // Page 1 replaces the list, so a refresh never appends to stale records.
                if (page == 1) {
                    mItems.clear();
                    mAdapter.notifyDataSetChanged();
                }

                total = data.getSimpleDataStr("total_money");
                mAdapter.setTotal(total);
                List<WithdrawRecordItem> items = data.getListResponse("record", new TypeToken<List<WithdrawRecordItem>>() {
                });
                // A null or empty "record" list is read as the end of the data.
                hasMore = (items != null && items.size() > 0);
                if (hasMore) {
                    mItems.addAll(items);
                    mAdapter.notifyDataSetChanged();
                } else if (mSwipeRefreshLayout.isRefreshing() && mSwipeRefreshLayout.getDirection() == SwipeRefreshLayoutBoth.SwipeRefreshLayoutDirection.BOTTOM) {
                    ToastUtils.Short(R.string.no_more_content);
                }
                // Advances even on an empty page: page 3 returning nothing sets mIndex to 4.
                mIndex = page + 1;
                mSwipeRefreshLayout.setRefreshing(true);

                if (mItems.isEmpty()) {
                    // The empty message matches the list type: withdraw text for 0, exchange text
                    // otherwise.
                    mEmpty.setTextOnly(type == 0 ? R.string.pay_withdraw_no_record : R.string.pay_exchange_no_record);
                } else {
                    mEmpty.hide();
                    mSwipeRefreshLayout.setVisibility(View.VISIBLE);
                }
            }
        });
    }
}
