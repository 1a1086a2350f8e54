/*
 * Pages the blocked-user list from the BLACKLIST endpoint into a RecyclerView through one
 * load(page) method, which both pull-to-refresh and the scroll listener call. The fields mPage,
 * mHasMore and mLoading are shared between the callbacks and the scroll listener and decide when
 * another page may be asked for. The placeholder view stands in when the list is empty, when a
 * first load fails, or when nobody is logged in. Removals go through a separate POST and edit the
 * list in place. Coming back from a user page, or from a successful login, reloads from page 1.
 */
package qsbk.app.remix.ui.user;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;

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
import qsbk.app.core.utils.ToastUtils;
import qsbk.app.core.widget.EmptyPlaceholderView;
import qsbk.app.remix.R;
import qsbk.app.remix.ui.adapter.BlacklistAdapter;
import qsbk.app.remix.util.AppUtils;

/**
 * The users one has blocked, 20 a page: pull to refresh, scroll for more, remove one from the
 * list, or tap one to open their page (coming back reloads, since they may have been removed
 * there).
 */
public class BlacklistActivity extends BaseActivity implements EmptyPlaceholderView.EmptyClickListener {
    /**
     * Sent as "count". A page that comes back shorter than this ends paging.
     */
    private static final int PAGE_SIZE = 20;
    /**
     * onActivityResult reloads the list for this code whatever the result code is.
     */
    public static final int REQUEST_USER_PAGE = 1007;

    private SwipeRefreshLayout mSwipeRefreshLayout;
    private RecyclerView mRecyclerView;
    private EmptyPlaceholderView mEmpty;
    private LinearLayoutManager mLayoutManager;
    private BlacklistAdapter mAdapter;
    /**
     * The adapter is built on this same list, so every change to it must be followed by a notify
     * call.
     */
    private final List<User> mItems = new ArrayList<>();
    /**
     * Only onSuccess moves this forward, so a failed page is asked for again on the next scroll.
     */
    private int mPage = 1;
    private boolean mHasMore = true;
    /**
     * Set before each request and cleared in onFinished, so the scroll listener can't start a
     * second page while one is in flight.
     */
    private boolean mLoading = false;

    @Override
    protected int getLayoutId() {
        return R.layout.activity_blacklist;
    }

    @Override
    protected void initView() {
        mSwipeRefreshLayout = $(R.id.refresher);
        mRecyclerView = $(R.id.recyclerview);
        mEmpty = $(R.id.empty);
        setUp();
        setTitle(getString(R.string.blacklist_title));
    }

    @Override
    protected void initData() {
        mLayoutManager = new LinearLayoutManager(this);
        mAdapter = new BlacklistAdapter(this, mItems);
        mRecyclerView.setLayoutManager(mLayoutManager);
        mRecyclerView.setAdapter(mAdapter);
        mRecyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                // Asks for the next page only while scrolling down and when the last visible row
                // is within two of the end. For example, with 20 rows the request starts once row
                // 18 shows. Requiring dy > 0 keeps upward scrolls from triggering it.
                if (dy > 0 && !mLoading && mHasMore
                        && mLayoutManager.findLastVisibleItemPosition() >= mAdapter.getItemCount() - 2) {
                    load(mPage + 1);
                }
            }
        });
        mSwipeRefreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                // A refresh asks for page 1, whose success clears the old rows.
                load(1);
            }
        });
        forceRefresh();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        getWindow().setBackgroundDrawableResource(R.color.transparent);
        Slidr.attach(this, AppUtils.getSlidrConfig());
    }

    private void forceRefresh() {
        // Returns without loading when showIfUserNotLogin returns true. This activity is passed as
        // the placeholder's click listener.
        if (mEmpty.showIfUserNotLogin(R.string.blacklist_not_login, this)) {
            return;
        }
        mSwipeRefreshLayout.setRefreshing(true);
        load(1);
    }

    private void load(final int page) {
        mLoading = true;
        HttpClient.getInstance().get(ApiUrls.BLACKLIST, new RequestCallback() {
            @Override
            public Map<String, String> getParams() {
                Map<String, String> params = new HashMap<>();
                params.put("page", "" + page);
                params.put("count", "" + PAGE_SIZE);
                return params;
            }

            @Override
            public void onSuccess(ApiResponse response) {
                List<User> users = response.getListResponse("data", new TypeToken<List<User>>() {
                });
                // Only a page-1 response clears the list, so during a refresh the old rows stay on
                // screen until the new ones arrive.
                if (page == 1) {
                    mItems.clear();
                }
                mPage = page;
                // A full page of 20 means more may follow. A page of 19, or a null list, stops
                // paging until the next refresh.
                mHasMore = users != null && users.size() >= PAGE_SIZE;
                if (users != null) {
                    mItems.addAll(users);
                }
                mAdapter.notifyDataSetChanged();
                showEmptyIfNeeded();
            }

            @Override
            public void onFailed(int code, String message) {
                // With no rows on screen, the error goes into the placeholder, and a tap on it
                // retries through onEmptyClick. Otherwise the rows stay and only a toast shows.
                if (mItems.isEmpty()) {
                    mEmpty.showError(BlacklistActivity.this, code, message, BlacklistActivity.this);
                } else {
                    ToastUtils.Short(message);
                }
            }

            @Override
            public void onFinished() {
                // Clears the loading flag and the spinner once the request is over.
                mLoading = false;
                mSwipeRefreshLayout.setRefreshing(false);
            }
        });
    }

    private void showEmptyIfNeeded() {
        if (mItems.isEmpty()) {
            mEmpty.setTextOnly(getString(R.string.blacklist_empty));
        } else {
            mEmpty.hide();
        }
    }

    /**
     * Takes the user off the blacklist, then off this list.
     */
    public void deleteUserFromBlacklist(final User user) {
        // The platform id is formatted into the URL, while the origin and origin id go as
        // parameters.
        HttpClient.getInstance().post(String.format(ApiUrls.BLACKLIST_DELETE, user.getPlatformId()), new RequestCallback() {
            @Override
            public Map<String, String> getParams() {
                Map<String, String> params = new HashMap<>();
                params.put("f_source", "" + user.getOrigin());
                params.put("f_uid", "" + user.getOriginId());
                return params;
            }

            @Override
            public void onPreExecute() {
                showSavingDialog(R.string.blacklist_delete_processing);
            }

            @Override
            public void onSuccess(ApiResponse response) {
                // The user is looked up again by indexOf rather than by a stored row index, since
                // the list may have been refreshed or paged while the POST ran. A user no longer
                // in the list is just skipped.
                int index = mItems.indexOf(user);
                if (index >= 0) {
                    mItems.remove(index);
                    mAdapter.notifyItemRemoved(index);
                }
                ToastUtils.Short(R.string.blacklist_delete_success);
                showEmptyIfNeeded();
            }

            @Override
            public void onFailed(int code, String message) {
                ToastUtils.Short(message);
            }

            @Override
            public void onFinished() {
                hideSavingDialog();
            }
        }, "blacklist_delete", true);
    }

    @Override
    public void onEmptyClick(View view) {
        // The placeholder is hidden before reloading so the refresh spinner is visible.
        mEmpty.hide();
        forceRefresh();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // A return from a user page reloads whatever its result. A return from login reloads only
        // when it succeeded.
        if (requestCode == REQUEST_USER_PAGE) {
            forceRefresh();
        } else if (requestCode == EmptyPlaceholderView.REQUEST_CODE_LOGIN && resultCode == RESULT_OK) {
            mEmpty.hide();
            forceRefresh();
        }
    }
}
