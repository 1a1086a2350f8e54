/*
 * Shows a family's members as a paged list fetched from the server, loading 10 per page. A pull at
 * the top restarts from page 1, and a pull at the bottom fetches the next page only when the end
 * of the list is in view. mIndex, isLoading and mHasMore are shared between the refresh listener,
 * the request callback and loadDataSuccess, and they decide which page is asked for and whether
 * another load may start. Subclasses change the endpoint, adapter, parsing and title through the
 * protected hooks.
 */
package qsbk.app.live.ui.family;

import android.content.Intent;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;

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
import qsbk.app.core.widget.EmptyPlaceholderView;
import qsbk.app.core.widget.refresh.SwipeRefreshLayoutBoth;
import qsbk.app.live.R;
import qsbk.app.live.adapter.FamilyMemberAdapter;
import qsbk.app.live.model.FamilyMemberData;

/**
 * 家族成员列表
 */
public class FamilyMemberActivity extends BaseActivity {
    protected RecyclerView recyclerView;
    protected FamilyMemberAdapter familyAllMemberAdapter;
    protected List<FamilyMemberData> mItems = new ArrayList<FamilyMemberData>();
    protected SwipeRefreshLayoutBoth refreshLayoutBoth;
    protected EmptyPlaceholderView mEmpty;
    /**
     * Page number of the next request, starting at 1; forceRefresh resets it and each successful
     * load advances it.
     */
    protected int mIndex = 1;
    /**
     * Set while a request is in flight, so a bottom pull cannot start a second request.
     */
    protected boolean isLoading = false;
    protected boolean mHasMore = true;
    protected LinearLayoutManager mLayoutManager;
    protected long familyId;
    protected int identity;
    /**
     * Member taken from the first page's "l" field and kept for later pages, so it can be removed
     * from them.
     */
    protected FamilyMemberData familyHead;

    @Override
    protected int getLayoutId() {
        return R.layout.activity_family_member;
    }


    @Override
    protected void initView() {
        refreshLayoutBoth = $(R.id.refresher);
        recyclerView = $(R.id.recyclerview);
        mEmpty = $(R.id.empty);
        setUp();
        setTitle(obtainTitle());
        Slidr.attach(this, CoreManager.getEdgeSlidrConfig());
    }

    @Override
    protected void initData() {
        Intent intent = getIntent();
        if (intent != null) {
            // Missing extras leave 0. These must be read before initAdapter, because the adapter
            // receives familyId and identity when it is built.
            familyId = intent.getLongExtra("familyId", 0L);
            identity = intent.getIntExtra("identity", 0);
        }
        initAdapter();
        refreshLayoutBoth.setOnRefreshListener(new SwipeRefreshLayoutBoth.OnRefreshListener() {
            @Override
            public void onRefresh(SwipeRefreshLayoutBoth.SwipeRefreshLayoutDirection direction) {
                if (direction == SwipeRefreshLayoutBoth.SwipeRefreshLayoutDirection.TOP) {
                    forceRefresh();
                } else {
                    if (isLoading) return;
                    doLoadMore();
                }
            }
        });
        forceRefresh();

    }

    private void doLoadMore() {
        int visibleCount = mLayoutManager.getChildCount();
        int totalCount = mLayoutManager.getItemCount();
        int pastVisibleCount = mLayoutManager.findFirstVisibleItemPosition();
        // Loads only when the last visible row reaches the end. For example, with 10 items, 6 rows
        // on screen and the first visible row at 3, 6 + 3 = 9 ≥ 9, so it loads. Otherwise the
        // bottom spinner is stopped at once.
        if (mHasMore && visibleCount + pastVisibleCount >= totalCount - 1) {
            onLoad();
        } else {
            refreshLayoutBoth.setRefreshing(false);
        }
    }

    private void forceRefresh() {
        mIndex = 1;
        // Posted to the layout's queue so that the spinner is shown and the request starts after
        // the view is ready.
        refreshLayoutBoth.post(new Runnable() {
            @Override
            public void run() {
                refreshLayoutBoth.setRefreshing(true);
                onLoad();
            }
        });
    }

    protected void initAdapter() {
        mLayoutManager = new LinearLayoutManager(this, LinearLayoutManager.VERTICAL, false);
        familyAllMemberAdapter = new FamilyMemberAdapter(this, mItems, familyId);
        familyAllMemberAdapter.setIdentity(identity);
        recyclerView.setLayoutManager(mLayoutManager);
        recyclerView.setAdapter(familyAllMemberAdapter);
    }

    protected void onLoad() {
        isLoading = true;
        // Takes a copy of the page at the time of the request, so the parameters and onSuccess use
        // the same number even if mIndex changes meanwhile.
        final int page = mIndex;
        HttpClient.getInstance().get(getRequestUrl(), new RequestCallback() {
            @Override
            public Map<String, String> getParams() {
                Map<String, String> params = new HashMap<>();
                params.put("page", "" + page);
                params.put("count", "10");
                params.put("familyid", "" + familyId);
                return params;
            }

            @Override
            public void onFinished() {
                // Clears both the spinner and the loading flag, which lets the next pull start
                // another request.
                refreshLayoutBoth.setRefreshing(false);
                isLoading = false;

            }

            @Override
            public void onSuccess(ApiResponse response) {
                // judged by the page it asked for, which a refresh may since have reset
                mIndex = page;
                loadDataSuccess(response);
            }
        });
    }

    protected void loadDataSuccess(ApiResponse response) {
        List<FamilyMemberData> list = response.getListResponse("m", new TypeToken<List<FamilyMemberData>>() {
        });
        if (mIndex == 1) {
            // The head is read only with the first page. Later pages keep the same familyHead.
            familyHead = response.getResponse("l", new TypeToken<FamilyMemberData>() {
            });
            if (familyHead != null) {
                familyHead.a = response.parent.optJSONObject("t").optString(familyHead.t).replace("$", familyHead.a);
            }
        }
        if ((list != null) && (list.size() > 0)) {
            mHasMore = true;
            if (mIndex == 1) {
                mItems.clear();
                if (familyHead != null) {
                    // Puts the head at the top of a fresh list, before the page's members.
                    mItems.add(familyHead);
                }
            }
            if (familyHead != null) {
                // Drops any entry equal to the head, as judged by FamilyMemberData's equals, so
                // the head is not listed twice.
                list.remove(familyHead);
            }
            // fill the "$" placeholder of each member's template with its own value
            for (int i = 0; i < list.size(); i++) {
                list.get(i).a = response.parent.optJSONObject("t").optString(list.get(i).t).replace("$", list.get(i).a);
            }
            mItems.addAll(list);
            refreshAdapter();
        } else {
            mHasMore = false;
        }
        if (mItems == null || mItems.isEmpty()) {
            mEmpty.setVisibility(View.VISIBLE);
            mEmpty.setTextOnly(getString(R.string.family_no_member));
        } else {
            mEmpty.setVisibility(View.GONE);
        }
        // Advances even after an empty page, so the next bottom load asks for the next page
        // number.
        mIndex++;
        refreshAdapter();
    }

    protected String getRequestUrl() {
        return ApiUrls.FAMILY_MEMBER_WEEK_RANK;
    }

    /**
     * Subclasses with their own adapter override this, because the field used here is never set
     * when initAdapter is overridden.
     */
    protected void refreshAdapter() {
        familyAllMemberAdapter.notifyDataSetChanged();
    }

    protected String obtainTitle() {
        return getString(R.string.family_member);
    }
}
