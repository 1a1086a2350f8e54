/*
 * Shows the signed-in user's family notices in a paged RecyclerView loaded from the family message
 * API. A top pull or forceRefresh goes back to page 1 and replaces the list. Scrolling near the
 * end, or pulling from the bottom, asks for the next page while hasMore holds. onLoad sends the
 * current index and advances it on success, and an empty page ends paging. When the user is signed
 * out, or the list is still empty after a failed load, the placeholder takes over, and tapping it
 * runs forceRefresh again.
 */
package qsbk.app.live.ui.family;

import android.content.Intent;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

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
import qsbk.app.core.provider.UserInfoProvider;
import qsbk.app.core.ui.base.BaseActivity;
import qsbk.app.core.utils.CoreManager;
import qsbk.app.core.utils.SlidrConfigUtils;
import qsbk.app.core.utils.TimeUtils;
import qsbk.app.core.utils.ToastUtils;
import qsbk.app.core.widget.EmptyPlaceholderView;
import qsbk.app.core.widget.refresh.SwipeRefreshLayoutBoth;
import qsbk.app.live.R;
import qsbk.app.live.ui.helper.LevelTextHelper;

/**
 * The family notices of the signed-in user (joins, leaves, applications, gatherings), newest
 * first, paged by a page index. Opened from the family row of the message list.
 */
public class FamilyMessageActivity extends BaseActivity implements EmptyPlaceholderView.EmptyClickListener {
    private SwipeRefreshLayoutBoth mSwipeRefreshLayout;
    private RecyclerView mRecyclerView;
    private EmptyPlaceholderView mEmpty;
    /**
     * Backing list shared by the loader and the adapter; page 1 clears it, and later pages append.
     */
    private final List<FamilyMessage> mItems = new ArrayList<>();
    private FamilyMessageAdapter mAdapter;
    private LinearLayoutManager mLayoutManager;

    /**
     * isLoading keeps the scroll listener and the bottom pull from starting overlapping loads;
     * hasMore turns false on the first empty page.
     */
    private boolean isLoading;
    private boolean hasMore = true;
    /** The next page to ask for; 1 replaces the list. */
    private int mIndex = 1;

    @Override
    protected int getLayoutId() {
        return R.layout.activity_family_message;
    }

    @Override
    protected void initView() {
        mSwipeRefreshLayout = $(R.id.refresher);
        mRecyclerView = $(R.id.recyclerview);
        mEmpty = $(R.id.empty);
    }

    @Override
    protected void initData() {
        setTitle(getString(R.string.msg_drawer_message_family));
        setUp();
        Slidr.attach(this, SlidrConfigUtils.getEdgeSlidrConfig());

        mLayoutManager = new LinearLayoutManager(this);
        mRecyclerView.setLayoutManager(mLayoutManager);
        mAdapter = new FamilyMessageAdapter();
        mRecyclerView.setAdapter(mAdapter);
        mRecyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                // Prefetches while scrolling down once the last visible row is within three of the
                // end. Example: with 20 items, row 17 becoming visible loads page mIndex.
                if (dy > 0 && !isLoading && hasMore
                        && mLayoutManager.findLastVisibleItemPosition() >= mAdapter.getItemCount() - 3) {
                    onLoad();
                }
            }
        });
        mSwipeRefreshLayout.setOnRefreshListener(new SwipeRefreshLayoutBoth.OnRefreshListener() {
            @Override
            public void onRefresh(SwipeRefreshLayoutBoth.SwipeRefreshLayoutDirection direction) {
                // A top pull always restarts at page 1, even during a load; a bottom pull loads
                // only when idle with pages left, and otherwise stops the spinner and tells the
                // user when nothing is left.
                if (direction == SwipeRefreshLayoutBoth.SwipeRefreshLayoutDirection.TOP) {
                    mIndex = 1;
                    onLoad();
                } else if (!isLoading && hasMore) {
                    onLoad();
                } else {
                    mSwipeRefreshLayout.setRefreshing(false);
                    if (!hasMore) {
                        ToastUtils.Short(R.string.no_more_content);
                    }
                }
            }
        });
        forceRefresh();
    }

    private void forceRefresh() {
        mSwipeRefreshLayout.setRefreshing(true);
        mIndex = 1;
        onLoad();
    }

    private void onLoad() {
        UserInfoProvider provider = CoreManager.getInstance().getUserInfoProvider();
        // When signed out the list is hidden and the placeholder asks the user to sign in, with
        // this activity as its click listener; nothing is requested.
        if (provider == null || !provider.isLogin()) {
            mSwipeRefreshLayout.setRefreshing(false);
            mSwipeRefreshLayout.setVisibility(View.GONE);
            mEmpty.showIfUserNotLogin(R.string.message_not_login, this);
            return;
        }
        mSwipeRefreshLayout.setVisibility(View.VISIBLE);
        isLoading = true;
        // Captured so the callback works with the page it asked for, even if mIndex is reset in
        // the meantime.
        final int page = mIndex;
        HttpClient.getInstance().get(ApiUrls.MESSAGE_FAMILY, new RequestCallback() {
            @Override
            public Map<String, String> getParams() {
                Map<String, String> params = new HashMap<>();
                params.put("page", String.valueOf(page));
                return params;
            }

            @Override
            public void onSuccess(ApiResponse response) {
                List<FamilyMessage> items = response.getListResponse("data", new TypeToken<List<FamilyMessage>>() {
                });
                // Page 1 clears first, so a refresh replaces the list instead of appending to it.
                if (page == 1) {
                    mItems.clear();
                }
                // An empty or missing page ends paging; a later top pull resets mIndex to 1 and
                // can turn paging back on.
                hasMore = items != null && !items.isEmpty();
                if (hasMore) {
                    mItems.addAll(items);
                }
                mAdapter.notifyDataSetChanged();
                // Advances from the page requested, so after page 2 the next request is page 3.
                mIndex = page + 1;
                if (mItems.isEmpty()) {
                    mEmpty.setTextOnly(getString(R.string.family_message_empty));
                } else {
                    mEmpty.hide();
                }
            }

            @Override
            public void onFailed(int code, String message) {
                // Errors go to the placeholder, with a retry, only while nothing is shown yet;
                // otherwise a toast leaves the list in place.
                if (mItems.isEmpty()) {
                    mEmpty.showError(FamilyMessageActivity.this, code, message, FamilyMessageActivity.this);
                } else {
                    ToastUtils.Short(message);
                }
            }

            @Override
            public void onFinished() {
                isLoading = false;
                mSwipeRefreshLayout.setRefreshing(false);
            }
        }, "family_message");
    }

    @Override
    public void onEmptyClick(View v) {
        mEmpty.hide();
        forceRefresh();
    }

    /**
     * One family notice: who it is about, what happened, when.
     */
    public static class FamilyMessage {
        /**
         * Field names match the response JSON that Gson reads through the TypeToken; user may be
         * null, and the row then shows no name or level.
         */
        public User user;
        public String cont;
        public long time;
        /** The family the notice is about; 0 when none. */
        public long family_id;
    }

    /**
     * Binds rows straight from mItems; every bind sets or clears the click listeners because
     * holders are recycled.
     */
    private class FamilyMessageAdapter extends RecyclerView.Adapter<FamilyMessageAdapter.Holder> {

        class Holder extends RecyclerView.ViewHolder {
            ImageView ivAvatar;
            TextView tvName;
            TextView tvLevel;
            TextView tvContent;
            TextView tvTime;

            Holder(View itemView) {
                super(itemView);
                ivAvatar = (ImageView) itemView.findViewById(R.id.iv_avatar);
                tvName = (TextView) itemView.findViewById(R.id.tv_name);
                tvLevel = (TextView) itemView.findViewById(R.id.tv_user_lv);
                tvContent = (TextView) itemView.findViewById(R.id.tv_content);
                tvTime = (TextView) itemView.findViewById(R.id.tv_time);
            }
        }

        @Override
        public Holder onCreateViewHolder(ViewGroup parent, int viewType) {
            return new Holder(LayoutInflater.from(parent.getContext()).inflate(R.layout.item_family_message, parent, false));
        }

        @Override
        public void onBindViewHolder(Holder holder, int position) {
            final FamilyMessage message = mItems.get(position);
            final User user = message.user;
            holder.tvContent.setText(message.cont);
            holder.tvTime.setText(TimeUtils.getAccuracyTimePostStr(message.time));
            // A notice without a family gets a null listener, which also clears one left over from
            // a recycled row.
            holder.itemView.setOnClickListener(message.family_id == 0 ? null : new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Intent intent = new Intent(FamilyMessageActivity.this, FamilyDetailActivity.class);
                    intent.putExtra("familyId", message.family_id);
                    startActivity(intent);
                }
            });
            // User parts are set when present and cleared otherwise, so a recycled holder does not
            // keep an earlier user's name, level or avatar tap.
            if (user != null) {
                holder.tvName.setText(user.name);
                holder.tvLevel.setVisibility(View.VISIBLE);
                LevelTextHelper.setLevelText(holder.tvLevel, user.level);
                CoreManager.getInstance().getImageProvider().loadAvatar(holder.ivAvatar, user.headurl, true);
                holder.ivAvatar.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        CoreManager.getInstance().getUserInfoProvider().toUserPage(FamilyMessageActivity.this, user);
                    }
                });
            } else {
                holder.tvName.setText(null);
                holder.tvLevel.setVisibility(View.GONE);
                holder.ivAvatar.setOnClickListener(null);
            }
        }

        @Override
        public int getItemCount() {
            return mItems.size();
        }
    }
}
