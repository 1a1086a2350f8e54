/*
 * Drives a ranked list of gift senders or receivers from the gift-rank endpoint, with one request
 * on open and one on each pull. newInstance packs type, user, room flag and period into the
 * arguments, onCreate reads them back into fields, and initData builds the list and starts the
 * first load. Each load sends those fields as query parameters and, on success, refills the item
 * list the adapter draws from. A failure shows a retry placeholder or a toast, depending on
 * whether anything is already listed, and the spinner goes off when any request finishes.
 */
package qsbk.app.live.ui.fragment;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;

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
import qsbk.app.core.utils.ToastUtils;
import qsbk.app.core.widget.EmptyPlaceholderView;
import qsbk.app.live.R;
import qsbk.app.live.adapter.GiftRankAdapter;
import qsbk.app.live.model.GiftRankData;

/**
 * A gift rank: who sent (TYPE_SEND) or received (TYPE_RECEIVE) the most gifts in a period, over
 * the whole site or, given a user, only the gifts that went to or came from that user. A pull
 * reloads it.
 */
public class GiftRankFragment extends BaseFragment {
    /**
     * Sent as the "type" query parameter, as "1" or "2".
     */
    public static final int TYPE_SEND = 1;
    public static final int TYPE_RECEIVE = 2;

    /**
     * Sent as the "period" query parameter.
     */
    public static final int PERIOD_DAY = 1;
    public static final int PERIOD_WEEK = 2;
    public static final int PERIOD_ALL = 3;

    /**
     * Argument keys written by newInstance and read back in onCreate.
     */
    private static final String ARG_TYPE = "type";
    private static final String ARG_USER = "user";
    private static final String ARG_IN_LIVE_ROOM = "inLiveRoom";
    private static final String ARG_PERIOD = "period";

    private SwipeRefreshLayout mRefresher;
    private RecyclerView mRecyclerView;
    private EmptyPlaceholderView mEmpty;
    private GiftRankAdapter mAdapter;
    /**
     * Final and handed to the adapter at setup; each successful load clears and refills this same
     * list, then notifies the adapter.
     */
    private final List<GiftRankData> mItems = new ArrayList<>();

    /**
     * Defaults that stay in force when the fragment has no arguments or a key is absent.
     */
    private int mType = TYPE_SEND;
    private User mUser;
    private boolean mInLiveRoom;
    private int mPeriod = PERIOD_WEEK;

    /**
     * @param user       whose gifts are ranked, or null for the whole site
     * @param inLiveRoom shown over a live room: rows don't leave the room for a user page
     * @param period     PERIOD_DAY, PERIOD_WEEK or PERIOD_ALL
     */
    public static Fragment newInstance(int type, User user, boolean inLiveRoom, int period) {
        GiftRankFragment fragment = new GiftRankFragment();
        Bundle bundle = new Bundle();
        bundle.putInt(ARG_TYPE, type);
        // A null user is stored as null and read back as null, which leaves the query site-wide.
        bundle.putSerializable(ARG_USER, user);
        bundle.putBoolean(ARG_IN_LIVE_ROOM, inLiveRoom);
        bundle.putInt(ARG_PERIOD, period);
        fragment.setArguments(bundle);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // A fragment built without newInstance has no arguments and keeps the field defaults.
        Bundle bundle = getArguments();
        if (bundle != null) {
            mType = bundle.getInt(ARG_TYPE, TYPE_SEND);
            mUser = (User) bundle.getSerializable(ARG_USER);
            mInLiveRoom = bundle.getBoolean(ARG_IN_LIVE_ROOM, false);
            mPeriod = bundle.getInt(ARG_PERIOD, PERIOD_WEEK);
        }
    }

    @Override
    protected int getLayoutId() {
        return R.layout.live_gift_rank_fragment;
    }

    @Override
    protected void initView() {
        mRefresher = (SwipeRefreshLayout) findViewById(R.id.refresher);
        mRecyclerView = (RecyclerView) findViewById(R.id.recyclerview);
        mEmpty = (EmptyPlaceholderView) findViewById(R.id.empty);
    }

    @Override
    protected void initData() {
        mRecyclerView.setLayoutManager(new LinearLayoutManager(getActivity()));
        // The adapter's last argument is the inverse of mInLiveRoom, so it is true only outside a
        // live room.
        mAdapter = new GiftRankAdapter(getActivity(), mItems, mType, !mInLiveRoom);
        mRecyclerView.setAdapter(mAdapter);
        mRefresher.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                load();
            }
        });
        // Setting the spinner from code does not fire the refresh listener, so the first load is
        // started explicitly on the next line.
        mRefresher.setRefreshing(true);
        load();
    }

    private void load() {
        HttpClient.getInstance().get(ApiUrls.GIFT_RANK, new RequestCallback() {
            @Override
            public Map<String, String> getParams() {
                // Type and period are sent as decimal strings, e.g. "2" and "3" for a receive rank
                // over all time.
                Map<String, String> params = new HashMap<>();
                params.put("type", mType + "");
                params.put("period", mPeriod + "");
                // The source parameters are added only for a user rank; without them the request
                // asks for the whole site.
                if (mUser != null) {
                    params.put("query_source", mUser.getOrigin() + "");
                    params.put("query_source_id", mUser.getOriginId() + "");
                }
                return params;
            }

            @Override
            public void onSuccess(ApiResponse response) {
                // The response can arrive after the fragment is detached, when its views and
                // activity are no longer usable.
                if (!isAdded()) {
                    return;
                }
                List<GiftRankData> items = response.getListResponse("rank", new TypeToken<List<GiftRankData>>() {
                });
                // A response without a "rank" list clears the rank rather than keeping the old
                // rows.
                mItems.clear();
                if (items != null) {
                    mItems.addAll(items);
                }
                mAdapter.notifyDataSetChanged();
                // The empty hint is chosen after the refill, so an empty reply replaces any
                // earlier rows with the hint.
                if (mItems.isEmpty()) {
                    mEmpty.setTextOnly(R.string.live_gift_rank_empty);
                } else {
                    mEmpty.hide();
                }
            }

            @Override
            public void onFailed(int code, String message) {
                if (!isAdded()) {
                    return;
                }
                // A rank already on screen stays; with nothing shown the error offers a retry.
                if (mItems.isEmpty()) {
                    mEmpty.showError(getActivity(), code, message, new EmptyPlaceholderView.EmptyClickListener() {
                        @Override
                        public void onEmptyClick(View v) {
                            // The retry hides the error and turns the spinner on by hand, since
                            // onFinished of this new load is what turns it off again.
                            mEmpty.hide();
                            mRefresher.setRefreshing(true);
                            load();
                        }
                    });
                } else {
                    // With rows already shown, only a toast reports the failure and the old rank
                    // stays.
                    ToastUtils.Short(message);
                }
            }

            @Override
            public void onFinished() {
                // Runs after success and failure alike, so every load ends with the spinner off,
                // including the one started by a retry.
                mRefresher.setRefreshing(false);
            }
        });
    }
}
