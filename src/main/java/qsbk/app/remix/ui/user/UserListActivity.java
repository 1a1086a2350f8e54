/*
 * Shows a paged, pull-to-refresh list of users who either follow, or are followed by, the user
 * passed in the launching intent. The intent's "from" extra picks which of the two lists is shown.
 * initData reads the extras, builds the request URL from the user's platform id and wires the
 * refresh, scroll and touch listeners, then forceRefresh loads page 1. onLoad is the single
 * request path: pull-to-refresh resets mPage to 1, while doLoadMore increments it, and isLoading
 * and mHasMore gate further paging. Follow flags are resynced from the app-wide follow cache when
 * a launched screen returns, and cached avatar images are released on destroy.
 */
package qsbk.app.remix.ui.user;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.DefaultItemAnimator;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.OrientationHelper;
import android.support.v7.widget.RecyclerView;
import android.view.DragEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;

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
import qsbk.app.core.widget.EmptyPlaceholderView;
import qsbk.app.remix.AppController;
import qsbk.app.remix.R;
import qsbk.app.remix.ui.adapter.UserListAdapter;
import qsbk.app.remix.util.AppUtils;

/**
 * 用户列表界面
 */
public class UserListActivity extends BaseActivity {
    private static final int COLUMN_NUM = 2;
    private SwipeRefreshLayout mSwipeRefreshLayout;
    private RecyclerView mRecyclerView;
    /**
     * The user whose list is shown; through isMe() it also decides which title and empty-state
     * text apply.
     */
    private User mUser;
    /**
     * "follow" in any letter case selects the follow list; any other non-null value selects the
     * followed list.
     */
    private String mFrom;
    private EmptyPlaceholderView mEmpty;
    private UserListAdapter mAdapter;
    private ArrayList<User> mItems = new ArrayList<User>();
    private LinearLayoutManager mLayoutManager;
    /**
     * One-based page index; onLoad sends it as the page parameter, and onFailed rolls it back by
     * one when it is above 1.
     */
    private int mPage = 1;
    /**
     * Cleared when a page returns no users, which stops both scroll-triggered and touch-triggered
     * paging until a later response returns data again.
     */
    private boolean mHasMore = true;
    /**
     * Set in onLoad and cleared in onFinished; while it is true, the scroll and touch triggers
     * skip doLoadMore.
     */
    private boolean isLoading = false;
    String url = null;

    /**
     * Requests the next page once the last visible item is within two of the end. Example: 20
     * items, first visible 12 and 6 visible gives 18 >= 18, so page mPage + 1 is requested.
     * Callers check isLoading and mHasMore first.
     */
    private void doLoadMore() {
        int visibleItemCount = mLayoutManager.getChildCount();
        int totalItemCount = mLayoutManager.getItemCount();
        int firstVisibleItemPosition = mLayoutManager.findFirstVisibleItemPosition();
        boolean loadMore = visibleItemCount + firstVisibleItemPosition >= totalItemCount - 2;
        if (loadMore) {
            mPage += 1;
            onLoad();
        }
    }

    private void forceRefresh() {
        // Posted so that the spinner and the first request start from the view's message queue
        // rather than inside initData.
        mSwipeRefreshLayout.post(new Runnable() {

            @Override
            public void run() {
                mSwipeRefreshLayout.setRefreshing(true);
                onLoad();
            }
        });
    }

    @Override
    protected int getLayoutId() {
        return R.layout.activity_user_list;
    }

    /**
     * Case-insensitive, and false when mFrom is null.
     */
    private boolean isFollowList() {
        return "follow".equalsIgnoreCase(mFrom);
    }

    @Override
    protected void initData() {
        Intent intent = getIntent();
        if (intent != null) {
            mUser = (User) intent.getSerializableExtra("user");
            mFrom = intent.getStringExtra("from");
        }
        // Both extras are required; without them the screen closes before any view wiring or
        // request.
        if (mUser == null || mFrom == null) {
            finish();
        } else {
            setUp();
            setTitle(obtainTitle());
            if (isFollowList()) {
                url = ApiUrls.USER_FOLLOW_LIST;
            } else {
                url = ApiUrls.USER_FOLLOWED_LIST;
            }
            // The chosen URL pattern takes the user's platform id as its only format argument.
            url = String.format(url, mUser.getPlatformId());

                    // Relies on initView having already assigned mSwipeRefreshLayout and
                    // mRecyclerView, since all of the wiring below dereferences them.
                    mSwipeRefreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
                        @Override
                        public void onRefresh() {
                            // Pull-to-refresh always restarts from page 1, which makes onSuccess
                            // clear the old items.
                            mPage = 1;
                            onLoad();
                        }
                    });
                    mLayoutManager = new LinearLayoutManager(getActivity());
                    mLayoutManager.setOrientation(OrientationHelper.VERTICAL);
                    mAdapter = new UserListAdapter(getActivity(), mItems);
                    mRecyclerView.setLayoutManager(mLayoutManager);
                    mRecyclerView.setAdapter(mAdapter);
                    mRecyclerView.setItemAnimator(new DefaultItemAnimator());
                    mRecyclerView.setHasFixedSize(true);
                    mRecyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
                        @Override
                        public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                            super.onScrolled(recyclerView, dx, dy);
                            // Only downward content scrolling (dy > 0) can trigger paging.
                            if (!isLoading && mHasMore && dy > 0) {
                                doLoadMore();
                            }
                            //解决和下拉刷新的冲突
                            boolean enabled = mLayoutManager.findFirstCompletelyVisibleItemPosition() == 0;
                            mSwipeRefreshLayout.setEnabled(enabled);
                        }
                    });
                    mRecyclerView.setOnTouchListener(new View.OnTouchListener() {
                        public int mLastY;
                        public int mStartY;
                        private int mTouchSlop = ViewConfiguration.get(getActivity()).getScaledTouchSlop();

                        @Override
                        public boolean onTouch(View v, MotionEvent event) {
                            // ACTION_MOVE has no break, so every move also runs the paging check
                            // below, as does ACTION_UP using the last recorded move position.
                            switch (event.getAction()) {
                                case MotionEvent.ACTION_DOWN:
                                    mStartY = (int) event.getY();
                                    break;
                                case MotionEvent.ACTION_MOVE:
                                    mLastY = (int) event.getY();
                                case MotionEvent.ACTION_UP:
                                    // Passes when the finger has moved up by at least the system
                                    // touch slop since ACTION_DOWN, or when mStartY is 0. For
                                    // example, down at 500 and a move to 480 with a slop of 16
                                    // passes. Paging still also needs !isLoading and mHasMore.
                                    if ((mStartY - mLastY >= mTouchSlop || mStartY == 0) && !isLoading && mHasMore) {
                                        doLoadMore();
                                    }
                                    break;
                            }
                            // Returning false leaves the event to the RecyclerView, so normal
                            // scrolling and flinging still work.
                            return false;
                        }
                    });
                    mRecyclerView.setOnDragListener(new View.OnDragListener() {
                        @Override
                        public boolean onDrag(View v, DragEvent event) {
                            return false;
                        }
                    });
                    // Starts the first load of page 1 with the refresh spinner shown.
                    forceRefresh();

        }
    }

    @Override
    protected void initView() {

        findViewById(R.id.tv_title).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Only a fast double tap on the title scrolls back. When more than 20 items are
                // above the first visible one, it first jumps to position 20 so the smooth scroll
                // animates over at most 20 items: from 150 it jumps to 20, then glides to 0.
                if (AppUtils.isFastDoubleClick()) {
                    int firstView = mLayoutManager.findFirstCompletelyVisibleItemPosition();
                    if (firstView > 20) {
                        mRecyclerView.scrollToPosition(20);
                    }
                    mRecyclerView.smoothScrollToPosition(0);
                }
            }
        });
        mSwipeRefreshLayout = (SwipeRefreshLayout) findViewById(R.id.refresher);
        mRecyclerView = (RecyclerView) findViewById(R.id.recyclerview);
        mEmpty = (EmptyPlaceholderView) findViewById(R.id.empty);

    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Follow state changed on another screen is kept in this cache, keyed by platform id. Only
        // users present in the cache get their is_follow overwritten; the rest keep their loaded
        // value.
        Map<Long, Boolean> map = AppController.getInstance().getFollowCache();
        for (User item : mItems) {
            if (map.containsKey(item.getPlatformId())) {
                item.is_follow = map.get(item.getPlatformId());
            }
        }
        mAdapter.notifyDataSetChanged();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        getWindow().setBackgroundDrawableResource(R.color.transparent);
        Slidr.attach(this, AppUtils.getSlidrConfig());
    }
    @Override
    protected void onDestroy() {
        super.onDestroy();
        for (int i = 0; i < mItems.size(); i++) {
            // Releases each loaded avatar URL from the Fresco image cache when the list goes away.
            AppUtils.releaseFrescoCache(mItems.get(i).headurl);
        }
    }

    private void onLoad() {
        isLoading = true;
        // A refresh can start while a load-more is in flight, so each answer goes by its own page.
        final int page = mPage;
        HttpClient.getInstance().get(url, new RequestCallback() {

            @Override
            public Map<String, String> getParams() {
                // Asks for 20 users per page.
                Map<String, String> params = new HashMap<>();
                params.put("page", "" + mPage);
                params.put("count", "" + 20);
                return params;
            }

            @Override
            public void onFailed(int errorCode, String message) {
                // Undoes the increment made by doLoadMore so the same page is requested again next
                // time; page 1 is never decremented.
                if (mPage > 1) {
                    mPage--;
                }
            }

            @Override
            public void onFinished() {
                // Runs after success or failure, so the spinner stops and paging unlocks either
                // way.
                mSwipeRefreshLayout.setRefreshing(false);
                isLoading = false;
            }

            @Override
            public void onSuccess(ApiResponse rsp) {
                // A first-page answer replaces the list; answers for later pages append to it.
                if (page == 1) {
                    mItems.clear();
                    mAdapter.notifyDataSetChanged();
                }
                List<User> data = rsp.getListResponse("data", new TypeToken<List<User>>() {
                });
                // Any non-empty page keeps paging open; an empty or missing data array ends it.
                if (data != null && data.size() > 0) {
                    mHasMore = true;
                    mItems.addAll(data);
                    mAdapter.notifyDataSetChanged();
                } else {
                    mHasMore = false;
                }
                // The placeholder shows only when nothing is loaded at all. Its text is picked by
                // list type and by whether the user is the current user.
                if (mItems == null || mItems.isEmpty()) {
                    mEmpty.setVisibility(View.VISIBLE);
                    if (isFollowList()) {
                        if (mUser.isMe()) {
                            mEmpty.setMultilineText(R.string.empty_follower);
                        } else {
                            mEmpty.setMultilineText(R.string.empty_others_follower);
                        }

                    } else {
                        if (mUser.isMe()) {
                            mEmpty.setMultilineText(R.string.empty_fans);
                        } else {
                            mEmpty.setMultilineText(R.string.empty_others_fans);
                        }
                    }
                } else {
                    mEmpty.setVisibility(View.GONE);
                }
            }
        });

    }

    /**
     * Four possible titles: own follows, own fans, or another user's follows or fans.
     */
    private String obtainTitle() {
        if (mUser.isMe()) {
            return isFollowList() ? getString(R.string.user_myfollow) : getString(R.string.user_myfans);
        } else {
            return isFollowList() ? getString(R.string.user_follow) : getString(R.string.user_fans);
        }
    }

}
