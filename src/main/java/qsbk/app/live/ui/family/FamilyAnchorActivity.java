/*
 * Lists the anchors a family supports, reusing the base member screen's paging, refresh and
 * request flow while swapping in the anchor endpoint, adapter, title and response parsing. Items
 * come from the response's "msg" array, and each item's display text is built from a shared
 * template table in the same response.
 */
package qsbk.app.live.ui.family;

import android.support.v7.widget.LinearLayoutManager;
import android.view.View;

import com.google.gson.reflect.TypeToken;

import java.util.ArrayList;
import java.util.List;

import qsbk.app.core.net.ApiUrls;
import qsbk.app.core.net.response.ApiResponse;
import qsbk.app.live.R;
import qsbk.app.live.adapter.FamilyAnchorAdapter;
import qsbk.app.live.model.FamilyAnchorData;

/**
 * 家族主播列表
 */
public class FamilyAnchorActivity extends FamilyMemberActivity {
    /**
     * Declares its own mItems, which hides the base class list, so the adapter and this
     * loadDataSuccess both work on this anchor list.
     */
    protected FamilyAnchorAdapter familyAnchorAdapter;
    protected List<FamilyAnchorData> mItems = new ArrayList<>();

    @Override
    protected String getRequestUrl() {
        return ApiUrls.FAMILY_ANCHOR_SUPPORT;
    }

    @Override
    protected void initAdapter() {
        mLayoutManager = new LinearLayoutManager(this, LinearLayoutManager.VERTICAL, false);
        familyAnchorAdapter = new FamilyAnchorAdapter(this, mItems, familyId);
        recyclerView.setLayoutManager(mLayoutManager);
        recyclerView.setAdapter(familyAnchorAdapter);

    }

    @Override
    protected void loadDataSuccess(ApiResponse response) {
        List<FamilyAnchorData> list = response.getListResponse("msg", new TypeToken<List<FamilyAnchorData>>() {
        });
        if ((list != null) && (list.size() > 0)) {
            // A non-empty page means more may follow; an empty or missing list stops further
            // bottom loads.
            mHasMore = true;
            // The first page replaces the list rather than appending to it, so a pull-to-refresh
            // does not duplicate items.
            if (mIndex == 1) {
                mItems.clear();
            }
            // fill the "$" placeholder of each item's template with its own value
            for (int i = 0; i < list.size(); i++) {
                // The item's t picks a template from the top-level "t" object. For example,
                // template "x$y" with a = "5" gives "x5y".
                list.get(i).a = response.parent.optJSONObject("t").optString(list.get(i).t).replace("$", list.get(i).a);
            }
            mItems.addAll(list);
            refreshAdapter();
        } else {
            mHasMore = false;
        }
        if (mItems == null || mItems.isEmpty()) {
            mEmpty.setVisibility(View.VISIBLE);
            mEmpty.setTextOnly(getString(R.string.family_no_anchor));
        } else {
            mEmpty.setVisibility(View.GONE);
        }
        // Advances even when the page was empty, so the next request asks for the following page.
        mIndex++;
        refreshAdapter();
    }

    @Override
    protected String obtainTitle() {
        return getResources().getString(R.string.family_support_anchor);
    }

    @Override
    protected void refreshAdapter() {
        familyAnchorAdapter.notifyDataSetChanged();
    }

}
