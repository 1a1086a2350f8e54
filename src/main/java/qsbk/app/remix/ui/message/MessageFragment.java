package qsbk.app.remix.ui.message;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v7.widget.DefaultItemAnimator;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.View;
import android.widget.TextView;

import com.google.gson.reflect.TypeToken;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import qsbk.app.core.model.User;
import qsbk.app.core.net.ApiUrls;
import qsbk.app.core.net.HttpClient;
import qsbk.app.core.net.RequestCallback;
import qsbk.app.core.net.response.ApiResponse;
import qsbk.app.core.ui.base.BaseFragment;
import qsbk.app.core.utils.SharedPrefs;
import qsbk.app.core.utils.ToastUtils;
import qsbk.app.core.widget.EmptyPlaceholderView;
import qsbk.app.core.widget.refresh.SwipeRefreshLayoutBoth;
import qsbk.app.remix.AppController;
import qsbk.app.remix.R;
import qsbk.app.remix.model.Message;
import qsbk.app.remix.net.response.MessageResponse;
import qsbk.app.remix.ui.MainActivity;
import qsbk.app.remix.ui.adapter.MessageAdapter;
import qsbk.app.remix.util.AccountManager;
import qsbk.app.remix.util.AppUtils;
import qsbk.app.remix.util.NotificationHelper;

/**
 * Message list tab. It pages with a page index plus an anchor taken from the server. The first
 * page replaces the list and is cached under MESSAGE_CACHE_KEY, so the next start can show it
 * before the network answers.
 */
public class MessageFragment extends BaseFragment implements EmptyPlaceholderView.EmptyClickListener,
        MainActivity.TabClickListener {
    public static final String MESSAGE_CACHE_KEY = "message";

    private ArrayList<Message> mItems = new ArrayList<Message>();
    private MessageAdapter mAdapter;
    private TextView tvTitle;
    private SwipeRefreshLayoutBoth mSwipeRefreshLayout;
    private RecyclerView mRecyclerView;
    private EmptyPlaceholderView mEmpty;

    private LinearLayoutManager mLinearLayoutManager;

    private boolean isLoading = false;
    private boolean hasMore = true;
    /**
     * Page 1 means a fresh load: onSuccess clears the list and rewrites the cache. Every
     * successful load increments this.
     */
    private int mIndex = 1;
    /**
     * Zero means no anchor; getParams leaves the "anchor" parameter out while this is not
     * positive.
     */
    private long mAnchor = 0;
    private boolean filterFollow;
    private boolean filterLike;
    /**
     * User id at the time of the last load. onResume compares it with the current account to
     * detect a switch.
     */
    private long mLastVisibleUserId;

    /**
     * 检查是否网络足够好、登录了
     *
     * @return true 表示未登录
     */
    private boolean checkNetworkandLoginError() {
        if (!AppUtils.isLogin()) {
            mSwipeRefreshLayout.setVisibility(View.GONE);
            // The list is cleared only when a placeholder was actually shown, so it does not sit
            // behind it.
            if (mEmpty.showIfNetworkNotWell(getActivity(), this)
                    || mEmpty.showIfUserNotLogin(R.string.message_not_login, getActivity())) {
                mSwipeRefreshLayout.setRefreshing(false);
                if (mItems != null && !mItems.isEmpty()) {
                    mItems.clear();
                    mAdapter.notifyDataSetChanged();
                }
            }
            mSwipeRefreshLayout.setEnabled(false);
            return true;
        }
        mSwipeRefreshLayout.setVisibility(View.VISIBLE);
        if (mItems == null || mItems.isEmpty()) {
            return false;
        }
        mEmpty.hide();
        return false;
    }

    private void deleteMessageImageCache(){
        for (int i = 0; i < mItems.size(); i++) {
            Message message = mItems.get(i);
            AppUtils.releaseFrescoCache(message.getUserAvatar());
            if (message.icon != null){
                AppUtils.releaseFrescoCache(message.icon);
            }
        }
    }

    private void doLoadMore() {
        int visibleItemCount = mLinearLayoutManager.getChildCount();
        int totalItemCount = mLinearLayoutManager.getItemCount();
        int firstVisibleItemPosition = mLinearLayoutManager.findFirstVisibleItemPosition();
        // Loads when the last visible row is within 3 of the end. Example: 10 rows shown from
        // position 7 of 20 gives 17 >= 17, so it loads.
        if (visibleItemCount + firstVisibleItemPosition >= totalItemCount - 3) {
            // If no load has succeeded since a reset, the index is still 1. Bumping it keeps
            // onSuccess from treating a load-more as a fresh load and clearing the list.
            if (mIndex == 1) {
                mIndex++;
            }
            onLoad();
        } else {
            mSwipeRefreshLayout.setRefreshing(false);
        }
    }

    private void forceRefresh() {
        // Posted so the spinner and the reset run on the UI thread after the layout has been
        // attached.
        mSwipeRefreshLayout.post(new Runnable() {
            public void run() {
                mSwipeRefreshLayout.setRefreshing(true);
                mIndex = 1;
                mAnchor = 0;
                filterFollow = false;
                filterLike = false;
                onLoad();
            }
        });
    }


    private void loadCacheElseNetWork() {
        if (!checkNetworkandLoginError()) {
            mSwipeRefreshLayout.setEnabled(true);
            String response = AppController.getInstance().getACache().getAsString(MESSAGE_CACHE_KEY);
            if (!TextUtils.isEmpty(response)) {
                MessageResponse messageResponse = AppController.fromJson(response, MessageResponse.class);
                if (messageResponse != null && messageResponse.data != null && messageResponse.data.size() > 0) {
                    mAnchor = messageResponse.anchor;
                    mAdapter.setAnchor(mAnchor);
                    mItems.addAll(messageResponse.data);
                    mAdapter.notifyDataSetChanged();

                }
            }
            // Refreshes unless the list is still empty and the network placeholder was shown. In
            // that case the user retries through onEmptyClick.
            if (mItems == null || !mItems.isEmpty() || !mEmpty.showIfNetworkNotWell(getActivity(), this)) {
                forceRefresh();
            }
        }
    }

    public static Fragment newInstance() {
        return new MessageFragment();
    }

    private void onLoad() {
        if (checkNetworkandLoginError()) {
            return;
        }
        isLoading = true;
        // Records the account the loaded data belongs to.
        mLastVisibleUserId = AccountManager.getInstance().getUserId();
        String url = ApiUrls.MESSAGE;
        // Requests overlap (initData and onResume both refresh), so each answer goes by its own page.
        final int page = mIndex;
        HttpClient.getInstance().get(url, new RequestCallback() {
            @Override
            public void onPreExecute() {

            }

            @Override
            public void onFailed(int errorCode, String errorMsg) {
                if (mItems.isEmpty()) {
                    mEmpty.showError(getActivity(), errorCode, MessageFragment.this);
                } else {
                    mEmpty.hide();
                }
                // Stops scroll-triggered load-more until a later load succeeds.
                hasMore = false;
            }

            @Override
            public Map<String, String> getParams() {
                Map<String, String> params = new HashMap<>();
                if (mAnchor > 0) {
                    params.put("anchor", "" + mAnchor);
                }
                params.put("page", "" + mIndex);
                return params;
            }

            @Override
            public void onFinished() {
                mSwipeRefreshLayout.setRefreshing(false);
                isLoading = false;
            }

            @Override
            public void onSuccess(ApiResponse response) {
                // Fresh load: drop old rows, reset the stored unread count, cancel the
                // notification, and cache the raw response for the next start.
                if (page == 1) {//第一次刷新
                    mItems.clear();
                    mAdapter.notifyDataSetChanged();
                    SharedPrefs.instance().putInt(NotificationHelper.PREF_MESSAGE_UNREAD, 0);
                    NotificationHelper.instance().cancelCommonNotification();
                    AppController.getInstance().saveToACache(MESSAGE_CACHE_KEY, response.response);
                }
                // Anchor returned by the server, sent with the next page request.
                mAnchor = response.getSimpleDataLong("anchor");
                mAdapter.setAnchor(mAnchor);
                int unread = response.getSimpleDataInt("unread");
                mAdapter.setUnread(unread);
                List<Message> items = response.getListResponse("data", new TypeToken<List<Message>>() {
                });
                // An empty or missing page ends paging. The toast appears only when the user
                // pulled up from the bottom.
                hasMore = items != null && items.size() > 0;
                if (hasMore) {
                    mItems.addAll(items);
                    mAdapter.notifyDataSetChanged();
                } else {
                    if (mSwipeRefreshLayout.isRefreshing() && mSwipeRefreshLayout.getDirection() == SwipeRefreshLayoutBoth.SwipeRefreshLayoutDirection.BOTTOM) {
                        ToastUtils.Short(AppController.getAppContext().getString(R.string.no_more_content));
                    }
                }
                if (mItems != null && !mItems.isEmpty()) {
                    mEmpty.hide();
                } else {
                    mEmpty.show();
                    mEmpty.setMultilineText(R.string.empty_message);
                }
                mSwipeRefreshLayout.setEnabled(true);
                // The next call asks for the following page; a reset sets this back to 1.
                mIndex = page + 1;
            }
        }, "newest");
    }

    @Override
    protected int getLayoutId() {
        return R.layout.fragment_message;
    }

    @Override
    protected void initData() {
        tvTitle.setText(AppController.getAppContext().getString(R.string.message));
        tvTitle.setVisibility(View.GONE);
        mLastVisibleUserId = AccountManager.getInstance().getUserId();
        mSwipeRefreshLayout.setOnRefreshListener(new SwipeRefreshLayoutBoth.OnRefreshListener() {
            @Override
            public void onRefresh(SwipeRefreshLayoutBoth.SwipeRefreshLayoutDirection direction) {
                // pull down to refresh
                if (direction == SwipeRefreshLayoutBoth.SwipeRefreshLayoutDirection.TOP) {
                    mIndex = 1;
                    mAnchor = 0;
                    filterFollow = false;
                    filterLike = false;
                    onLoad();
                } else if (direction == SwipeRefreshLayoutBoth.SwipeRefreshLayoutDirection.BOTTOM && !isLoading) {
                    doLoadMore();
                }
            }
        });
        mLinearLayoutManager = new LinearLayoutManager(getActivity());
        mLinearLayoutManager.setOrientation(LinearLayoutManager.VERTICAL);
        mRecyclerView.setLayoutManager(mLinearLayoutManager);
        mAdapter = new MessageAdapter(getActivity(),mItems,false);
        // Marks every follow message from the given user as followed and redraws the list.
        mAdapter.setFollowListener(new FollowListener() {
            @Override
            public void restoreFollow(User user) {
                for (Message msg:mItems) {
                    if (msg.type.equals(Message.TYPE_FOLLOW) && msg.getUser().id == user.id){
                        msg.getUser().is_follow = true;
                    }
                }
                mAdapter.notifyDataSetChanged();
            }
        });
        mRecyclerView.setAdapter(mAdapter);
        mRecyclerView.setItemAnimator(new DefaultItemAnimator());
        mRecyclerView.setHasFixedSize(true);
        mRecyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                super.onScrolled(recyclerView, dx, dy);
                // Only downward scrolls can trigger paging, and never while a request is in
                // flight.
                if (!isLoading && hasMore && dy > 0) doLoadMore();
            }
        });
        loadCacheElseNetWork();
    }

    @Override
    protected void initView() {

        tvTitle = (TextView) findViewById(R.id.tv_title);
        mSwipeRefreshLayout = (SwipeRefreshLayoutBoth) findViewById(R.id.refresher);
        mRecyclerView = (RecyclerView) findViewById(R.id.recyclerview);
        mEmpty = (EmptyPlaceholderView) findViewById(R.id.empty);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // On this request code with RESULT_OK the list is emptied and the placeholder hidden,
        // without reloading.
        if (requestCode == 1001 && resultCode == android.app.Activity.RESULT_OK) {
            if (mItems != null && !mItems.isEmpty()) {
                mItems.clear();
            }
            if (mAdapter != null) {
                mAdapter.notifyDataSetChanged();
            }
            mEmpty.hide();
        }
    }


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Frees Fresco cache for avatars and icons of the loaded messages.
        deleteMessageImageCache();
    }

    @Override
    public void onEmptyClick(View emptyView) {
        mEmpty.hide();
        forceRefresh();
    }

    @Override
    public void onHiddenChanged(boolean hidden) {
        super.onHiddenChanged(hidden);
        if (checkNetworkandLoginError()) return;
        mSwipeRefreshLayout.setVisibility(View.VISIBLE);
        // Refreshes when shown with no rows or with unread messages stored. Otherwise, including
        // when hiding, the anchor moves to the newest item's time and the unread marker is
        // cleared.
        if (!hidden && (mItems.isEmpty() || SharedPrefs.instance().getInt(NotificationHelper.PREF_MESSAGE_UNREAD, 0) > 0)) {
            forceRefresh();
        } else {
            if (mItems.size() > 0) {
                mAnchor = mItems.get(0).time;
                mAdapter.setAnchor(mAnchor);
                mAdapter.setUnread(0);
            }
            mAdapter.notifyDataSetChanged();
        }
        if (hidden){
            deleteMessageImageCache();
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        //每次都需要检查是否登录
        if (checkNetworkandLoginError()) return;
        mSwipeRefreshLayout.setVisibility(View.VISIBLE);
        // Account changed since the last load: blank the cache and the rows so the previous user's
        // messages are not shown, then reload.
        if (mLastVisibleUserId != AccountManager.getInstance().getUserId()) {
            AppController.getInstance().saveToACache(MESSAGE_CACHE_KEY, "");
            if (mItems != null) mItems.clear();
            if (mAdapter != null) mAdapter.notifyDataSetChanged();
            forceRefresh();
        } else if (mItems != null && mItems.isEmpty()) {
            loadCacheElseNetWork();
        }
    }

    @Override
    public void onTabClick() {
        if (!AccountManager.getInstance().isLogin()){
            return;
        }
        mSwipeRefreshLayout.setEnabled(true);
        // Already at the top: refresh. Otherwise jump to row 20 first, so the smooth scroll back
        // to 0 stays short.
        if(mLinearLayoutManager.findFirstCompletelyVisibleItemPosition() == 0) {
            forceRefresh();
        } else {
            if(mLinearLayoutManager.findFirstCompletelyVisibleItemPosition() > 20) {
                mRecyclerView.scrollToPosition(20);
            }
            mRecyclerView.smoothScrollToPosition(0);
        }
    }

    /**
     * Lets the adapter report a user whose follow state should be shown as followed.
     */
    public interface FollowListener{
        void restoreFollow(User user);
    }
}
