/*
 * Shows one paged list of message notices (likes, follows, rewards or family messages), chosen by
 * the from extra, on a swipe-to-close screen. The first load, the empty view and pull-down reset
 * paging, while pull-up and downward scrolling go through doLoadMore; both paths end in onLoad,
 * which fetches a page into mItems. These paths and the request callback share mIndex, mAnchor,
 * hasMore and isLoading. When no user is logged in, the list is hidden behind a placeholder, and a
 * change of user between visits drops the list and the cached messages and reloads.
 */
package qsbk.app.remix.ui.message;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.widget.DefaultItemAnimator;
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
import qsbk.app.core.net.response.ApiResponse;
import qsbk.app.core.net.RequestCallback;
import qsbk.app.core.net.HttpClient;
import qsbk.app.core.net.ApiUrls;
import qsbk.app.core.ui.base.BaseActivity;
import qsbk.app.core.utils.ToastUtils;
import qsbk.app.core.widget.EmptyPlaceholderView;
import qsbk.app.core.widget.refresh.SwipeRefreshLayoutBoth;
import qsbk.app.remix.AppController;
import qsbk.app.remix.R;
import qsbk.app.remix.util.AccountManager;
import qsbk.app.remix.util.AppUtils;
import qsbk.app.remix.model.Message;
import qsbk.app.remix.ui.adapter.MessageAdapter;

public class MessageDrawerActivity extends BaseActivity implements EmptyPlaceholderView.EmptyClickListener {
    /**
     * Message type from the intent; it picks both the title and the endpoint, and an unknown or
     * missing value gets the generic title and a null URL.
     */
    private String mFrom;
    private SwipeRefreshLayoutBoth mSwipeRefreshLayout;
    private RecyclerView mRecyclerView;
    private EmptyPlaceholderView mEmpty;
    private MessageAdapter mAdapter;
    private LinearLayoutManager mLinearLayoutManager;
    private ArrayList<Message> mItems = new ArrayList<>();
    private long mLastVisibleUserId; //上次在message界面登录的用户id

    /**
     * Set when a request starts and cleared in onFinished; the scroll and pull-up paths skip
     * loading while it is set.
     */
    private boolean isLoading = false;

    /**
     * Turns false after an empty page or a failure, which stops scroll-triggered loads until a
     * non-empty page arrives.
     */
    private boolean hasMore = true;
    /**
     * Next page to request, starting at 1; every success sets it to the answered page + 1.
     */
    private int mIndex = 1;
    /**
     * Sent as anchor only when positive; every reset puts it back to 0.
     */
    private long mAnchor = 0;

    @Override
    protected int getLayoutId() {
        return R.layout.activity_message_drawer;
    }

    @Override
    protected void initData() {
        Intent data = getIntent();
        if (data != null) {
            mFrom = data.getStringExtra("from");
        }

        setTitle(Message.TYPE_LIKE.equals(mFrom) ? AppController.getAppContext().getString(R.string.msg_drawer_like_your_works)
                : Message.TYPE_FOLLOW.equals(mFrom) ? AppController.getAppContext().getString(R.string.msg_drawer_follow_you)
                : Message.TYPE_REWARD.equals(mFrom) ? AppController.getAppContext().getString(R.string.msg_drawer_reward_your_works)
                : Message.TYPE_FAMILY.equals(mFrom) ? AppController.getAppContext().getString(R.string.msg_drawer_message_family)
                : AppController.getAppContext().getString(R.string.message));
        setUp();

        // Remembers who was logged in so onResume can notice a switched account.
        mLastVisibleUserId = AccountManager.getInstance().getUserId();

        mSwipeRefreshLayout.setOnRefreshListener(new SwipeRefreshLayoutBoth.OnRefreshListener() {
            @Override
            public void onRefresh(SwipeRefreshLayoutBoth.SwipeRefreshLayoutDirection direction) {
                // Pull-down restarts from page 1; pull-up loads only when no request is in flight.
                if (direction == SwipeRefreshLayoutBoth.SwipeRefreshLayoutDirection.TOP) {
                    mIndex = 1;
                    mAnchor = 0;
                    onLoad();
                } else if (direction == SwipeRefreshLayoutBoth.SwipeRefreshLayoutDirection.BOTTOM) {
                    if (!isLoading) doLoadMore();
                }
            }
        });

        // use a linear layout manager
        mLinearLayoutManager = new LinearLayoutManager(getActivity());
        mLinearLayoutManager.setOrientation(LinearLayoutManager.VERTICAL);
        mRecyclerView.setLayoutManager(mLinearLayoutManager);

        mAdapter = new MessageAdapter(getActivity(), mItems, true);
        // When a user is followed, every follow message from that user is marked as followed and
        // the list is redrawn.
        mAdapter.setFollowListener(new MessageFragment.FollowListener() {
            @Override
            public void restoreFollow(User user) {
                for (Message msg : mItems) {
                    if (msg.type.equals(Message.TYPE_FOLLOW)) {
                        if (msg.getUser().id == user.id) {
                            msg.getUser().is_follow = true;
                        }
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

                // Any downward scroll asks for more, and doLoadMore decides from the position
                // whether a page is needed.
                if (!isLoading && hasMore && dy > 0) {
                    doLoadMore();
                }
            }
        });

        forceRefresh();
    }

    @Override
    protected void initView() {
        mSwipeRefreshLayout = (SwipeRefreshLayoutBoth) findViewById(R.id.refresher);
        mRecyclerView = (RecyclerView) findViewById(R.id.recyclerview);
        mEmpty = (EmptyPlaceholderView) findViewById(R.id.empty);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // 1001 with RESULT_OK empties the list and hides the placeholder; 1007 reapplies follow
        // states from the shared cache.
        if (requestCode == 1001 && resultCode == Activity.RESULT_OK) {
            if (mItems != null && !mItems.isEmpty()) mItems.clear();
            if (mAdapter != null) mAdapter.notifyDataSetChanged();
            mEmpty.hide();
        } else if (requestCode == 1007) {
            restoreFollowStatus();
            mAdapter.notifyDataSetChanged();
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The transparent window background lets the screen beneath show through while Slidr
        // swipes this one away.
        getWindow().setBackgroundDrawableResource(R.color.transparent);
        Slidr.attach(this, AppUtils.getEdgeSlidrConfig());
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();

        // Releases the Fresco images of every loaded message when the screen goes away.
        deleteMessageImageCache();
    }

    @Override
    public void onEmptyClick(View v) {
        mEmpty.hide();
        forceRefresh();
    }

    @Override
    public void onResume() {
        super.onResume();
        // On return, a different logged-in user empties the cached message list and the shown
        // items and reloads; the same user reloads only if the list is empty.
        if (!checkNetworkandLoginError()) {
            mSwipeRefreshLayout.setVisibility(View.VISIBLE);
            if (mLastVisibleUserId != AccountManager.getInstance().getUserId()) {
                AppController.getInstance().saveToACache(MessageFragment.MESSAGE_CACHE_KEY, "");
                if (mItems != null) mItems.clear();
                if (mAdapter != null) mAdapter.notifyDataSetChanged();
                forceRefresh();
            } else {
                if (mItems != null && mItems.isEmpty()) forceRefresh();
            }
        }
    }

    /**
     * Returns true when no user is logged in. The list is hidden, a network or not-logged-in
     * placeholder is shown, the shown items are dropped and pull-to-refresh is disabled. When
     * logged in, it returns false and hides the placeholder if items exist.
     */
    private boolean checkNetworkandLoginError() {
        boolean error = false;

        if (AppUtils.isLogin()) {
            mSwipeRefreshLayout.setVisibility(View.VISIBLE);
            if (mItems != null && !mItems.isEmpty()) {
                mEmpty.hide();
            }
        } else {
            mSwipeRefreshLayout.setVisibility(View.GONE);
            if (mEmpty.showIfNetworkNotWell(getActivity(), this)
                    || mEmpty.showIfUserNotLogin(R.string.message_not_login, getActivity())) {
                mSwipeRefreshLayout.setRefreshing(false);
                if (mItems != null && !mItems.isEmpty()) {
                    mItems.clear();
                    mAdapter.notifyDataSetChanged();
                }
            }

            // Stays disabled until a successful load turns it back on in onSuccess.
            mSwipeRefreshLayout.setEnabled(false);

            error = true;
        }

        return error;
    }

    private void deleteMessageImageCache() {
        //删除内存中message图片的缓存
        for (int i = 0; i < mItems.size(); i++) {
            Message message = mItems.get(i);
            AppUtils.releaseFrescoCache(message.getUserAvatar());
            // A null icon is skipped, while each message's avatar is always released.
            if (message.icon != null) AppUtils.releaseFrescoCache(message.icon);
        }
    }

    /**
     * Loads the next page only when the last shown row is within three of the end; for example, 10
     * visible rows from position 7 give 17, and with 20 items 17 >= 20 - 3, so it loads. Otherwise
     * it just stops the spinner.
     */
    private void doLoadMore() {
        final int visibleItemCount = mLinearLayoutManager.getChildCount();
        final int totalItemCount = mLinearLayoutManager.getItemCount();
        final int pastVisiblesItems = mLinearLayoutManager.findFirstVisibleItemPosition();
        if ((visibleItemCount + pastVisiblesItems) >= (totalItemCount - 3)) {
            // A value of 1 means no page has been answered since the last reset, so the request
            // goes for page 2 rather than page 1 again.
            if (mIndex == 1) {
                mIndex++;
            }
            onLoad();
        } else {
            mSwipeRefreshLayout.setRefreshing(false);
        }
    }

    private void forceRefresh() {
        // Posted so the spinner change and the load run later on the UI thread instead of inside
        // initData or onResume; paging restarts at page 1.
        mSwipeRefreshLayout.post(new Runnable() {
            @Override
            public void run() {
                mSwipeRefreshLayout.setRefreshing(true);
                mIndex = 1;
                mAnchor = 0;
                onLoad();
            }
        });
    }

    /**
     * Does nothing when checkNetworkandLoginError reports an error; otherwise it marks the load as
     * running, records the current user and requests the endpoint for mFrom.
     */
    private void onLoad() {
        if (!checkNetworkandLoginError()) {
            isLoading = true;

            mLastVisibleUserId = AccountManager.getInstance().getUserId();
            String url = null;
            // Requests overlap (initData and onResume both refresh), so each answer goes by its own page.
            final int page = mIndex;
            if (Message.TYPE_LIKE.equals(mFrom)) {
                url = ApiUrls.MESSAGE_DRAWER_VOTES;
            } else if (Message.TYPE_FOLLOW.equals(mFrom)) {
                url = ApiUrls.MESSAGE_DRAWER_FOLLOWS;
            } else if (Message.TYPE_REWARD.equals(mFrom)) {
                url = ApiUrls.MESSAGE_DRAWER_REWARDS;
            } else if (Message.TYPE_FAMILY.equals(mFrom)) {
                url = ApiUrls.MESSAGE_FAMILY;
            }

            HttpClient.getInstance().get(url,
                new RequestCallback() {
                    @Override
                    public void onPreExecute() {

                    }

                    @Override
                    public Map<String, String> getParams() {
                        Map<String, String> params = new HashMap<>();
                        // getParams reads the mIndex and mAnchor fields, not the page captured
                        // above.
                        if (mAnchor > 0) {
                            params.put("anchor", "" + mAnchor);
                        }
                        params.put("page", "" + mIndex);
                        return params;
                    }

                    @Override
                    public void onFailed(int errorCode, String message) {
                        // A failure with nothing shown puts up an error view whose click retries
                        // through onEmptyClick; items already shown stay.
                        if (mItems.isEmpty()) {
                            mEmpty.showError(getActivity(), errorCode, MessageDrawerActivity.this);
                        } else {
                            mEmpty.hide();
                        }

                        hasMore = false;
                    }

                    @Override
                    public void onFinished() {
                        mSwipeRefreshLayout.setRefreshing(false);
                        isLoading = false;
                    }

                    @Override
                    public void onSuccess(ApiResponse response) {
                        // An answer for page 1 replaces the list; later pages append to it.
                        if (page == 1) {
                            mItems.clear();
                            mAdapter.notifyDataSetChanged();
                        }

                        List<Message> result = response.getListResponse("data", new TypeToken<List<Message>>() {
                        });

                        // A null or empty page ends paging; the no-more toast appears only while a
                        // pull-up from the bottom is refreshing.
                        hasMore = result != null && result.size() > 0;
                        if (hasMore) {
                            mItems.addAll(result);
                            mAdapter.notifyDataSetChanged();
                        } else if (mSwipeRefreshLayout.isRefreshing() && mSwipeRefreshLayout.getDirection() == SwipeRefreshLayoutBoth.SwipeRefreshLayoutDirection.BOTTOM) {
                            ToastUtils.Short(AppController.getAppContext().getString(R.string.no_more_content));
                        }

                        if (mItems != null && !mItems.isEmpty()) {
                            mEmpty.hide();
                        } else {
                            mEmpty.show();
                            mEmpty.setMultilineText(R.string.empty_message);
                        }
                        mSwipeRefreshLayout.setEnabled(true);
                        // Advances from the page this request was for; for example, an answer for
                        // page 2 sets mIndex to 3.
                        mIndex = page + 1;
                    }

                }, "message_drawer");
        }
    }

    /**
     * Copies follow flags from the app-wide cache, keyed by platform id, onto follow-type
     * messages; users missing from the cache keep their flag.
     */
    private void restoreFollowStatus() {
        Map<Long, Boolean> followCache = AppController.getInstance().getFollowCache();
        for (Message message : mItems) {
            if (message.isFollowType()) {
                User user = message.getUser();
                if (followCache.containsKey(user.getPlatformId())) {
                    user.is_follow = followCache.get(user.getPlatformId());
                }
            }
        }
    }
}
