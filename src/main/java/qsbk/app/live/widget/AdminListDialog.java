/*
 * Fetches a room's admins from the admin-list endpoint and lists them in a bottom dialog. initView
 * builds the adapter over the shared mItems list, and initData then shows a zero count and a
 * progress placeholder before the first request. A successful load refills mItems in place and
 * redraws the adapter, the title count and the empty hint together. refreshTitle and
 * refreshEmptyView are public and read mItems directly, so they reflect whatever the list holds
 * when they are called.
 */
package qsbk.app.live.widget;

import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import com.google.gson.reflect.TypeToken;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import qsbk.app.core.net.ApiUrls;
import qsbk.app.core.net.HttpClient;
import qsbk.app.core.net.RequestCallback;
import qsbk.app.core.net.response.ApiResponse;
import qsbk.app.core.widget.BaseBottomDialog;
import qsbk.app.core.widget.EmptyPlaceholderView;
import qsbk.app.live.R;
import qsbk.app.live.adapter.AdminListAdapter;
import qsbk.app.live.model.LiveAdminInfo;
import qsbk.app.live.ui.LiveBaseActivity;

/**
 * Bottom dialog listing a live room's admins, each with a revoke button (AdminListAdapter). The
 * title counts them; an empty list shows a hint.
 */
public class AdminListDialog extends BaseBottomDialog {
    private LiveBaseActivity mActivity;
    private long mRoomId;
    /**
     * Final and passed to the adapter along with this dialog; loads clear and refill it in place.
     */
    private final List<LiveAdminInfo> mItems = new ArrayList<>();

    private TextView tvTitle;
    private RecyclerView mRecyclerView;
    private EmptyPlaceholderView mEmpty;
    private AdminListAdapter mAdapter;

    public AdminListDialog(LiveBaseActivity activity, long roomId) {
        super(activity);
        mActivity = activity;
        mRoomId = roomId;
    }

    @Override
    protected int getLayoutId() {
        return R.layout.live_admin_list_dialog;
    }

    @Override
    protected void initView() {
        tvTitle = $(R.id.tv_title);
        mRecyclerView = $(R.id.recyclerview);
        mEmpty = $(R.id.empty);
        mRecyclerView.setLayoutManager(new LinearLayoutManager(getContext()));
        // The adapter receives this dialog, the activity, the shared list and the room id.
        mAdapter = new AdminListAdapter(this, mActivity, mItems, mRoomId);
        mRecyclerView.setAdapter(mAdapter);
    }

    @Override
    protected void initData() {
        // The title is set before any data arrives, so it first shows a count of zero.
        refreshTitle();
        mEmpty.showProgressBar();
        loadAdmins();
    }

    private void loadAdmins() {
        HttpClient.getInstance().get(ApiUrls.LIVE_ADMIN_LIST, new RequestCallback() {
            @Override
            public Map<String, String> getParams() {
                Map<String, String> params = new HashMap<>();
                // The room id is sent as its decimal string under "rid".
                params.put("rid", Long.toString(mRoomId));
                return params;
            }

            @Override
            public void onSuccess(ApiResponse response) {
                List<LiveAdminInfo> admins = response.getListResponse("admins", new TypeToken<List<LiveAdminInfo>>() {
                });
                // A reply without an "admins" list empties the dialog and shows the empty hint.
                mItems.clear();
                if (admins != null) {
                    mItems.addAll(admins);
                }
                mAdapter.notifyDataSetChanged();
                refreshTitle();
                refreshEmptyView();
            }

            @Override
            public void onFailed(int code, String message) {
                // With admins already listed, a failure changes nothing on screen; only an empty
                // list shows the error with a retry.
                if (mItems.isEmpty()) {
                    mEmpty.showError(mActivity, code, message, new EmptyPlaceholderView.EmptyClickListener() {
                        @Override
                        public void onEmptyClick(View view) {
                            // The retry puts the progress bar back before requesting again, the
                            // same way initData starts the first load.
                            mEmpty.showProgressBar();
                            loadAdmins();
                        }
                    });
                }
            }
        });
    }

    public void refreshTitle() {
        // The title's format string takes the current list size, e.g. 3 after a load of three
        // admins.
        tvTitle.setText(getContext().getString(R.string.live_admin_list_title, mItems.size()));
    }

    public void refreshEmptyView() {
        if (mItems.isEmpty()) {
            mEmpty.setTextOnly(R.string.live_admin_list_empty);
        } else {
            mEmpty.hide();
        }
    }
}
