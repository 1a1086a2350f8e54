/*
 * Shows recent results of one of two room games in a top-anchored dialog. The game id picks the
 * layout, the request URL and which list is filled: the HLNB game stores plain integers in mItems,
 * the other game stores GameHistoryRecord objects in mDatas, and both lists go to one
 * GameHistoryAdapter along with the game id. initData attaches the adapter, shows a progress
 * placeholder and starts the load; each outcome decides whether the placeholder shows an error
 * with retry, a no-history message, or is hidden.
 */
package qsbk.app.live.widget;

import android.support.v7.widget.DefaultItemAnimator;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.Gravity;
import android.view.View;

import com.google.gson.reflect.TypeToken;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

import qsbk.app.core.net.ApiUrls;
import qsbk.app.core.net.HttpClient;
import qsbk.app.core.net.RequestListener;
import qsbk.app.core.utils.CoreManager;
import qsbk.app.core.widget.BaseBottomDialog;
import qsbk.app.core.widget.EmptyPlaceholderView;
import qsbk.app.live.R;
import qsbk.app.live.adapter.GameHistoryAdapter;
import qsbk.app.live.model.GameHistoryRecord;
import qsbk.app.live.ui.LiveBaseActivity;

public class GameHistoryDialog extends BaseBottomDialog {
    private EmptyPlaceholderView mEmpty;
    private RecyclerView mRecyclerView;
    private LinearLayoutManager mLayoutManager;
    private RecyclerView.Adapter mAdapter;

    private LiveBaseActivity mLiveBaseActivity;

    /**
     * Both lists are created once and passed to the adapter by reference, so loads refill them in
     * place and then notify the adapter rather than building new lists.
     */
    private ArrayList<Integer> mItems = new ArrayList<>();
    private ArrayList<GameHistoryRecord> mDatas = new ArrayList<>();

    private long mRoomId;
    private long gameId;

    public GameHistoryDialog(LiveBaseActivity liveBaseActivity, long gameId, long roomId) {
        super(liveBaseActivity);
        this.mLiveBaseActivity = liveBaseActivity;
        this.gameId = gameId;
        this.mRoomId = roomId;
    }

    private boolean isHLNB() {
        return gameId == GameView.GAME_HLNB;
    }

    @Override
    protected int getLayoutId() {
        // Any game id other than GAME_HLNB gets the second layout.
        return isHLNB() ? R.layout.activity_game_history_dialog : R.layout.activity_game_history_dialog_ypdx;
    }

    @Override
    protected void initView() {
        setUp();
        mRecyclerView = $(R.id.recyclerview);
        mEmpty = $(R.id.game_history_empty);
    }

    @Override
    protected boolean cancelOutside() {
        return false;
    }

    @Override
    protected int getGravity() {
        return Gravity.TOP;
    }

    @Override
    protected void initData() {
        mLayoutManager = new LinearLayoutManager(getContext());
        mRecyclerView.setLayoutManager(mLayoutManager);
        mAdapter = new GameHistoryAdapter(getContext(), mItems, mDatas, gameId);
        mRecyclerView.setAdapter(mAdapter);
        mRecyclerView.setItemAnimator(new DefaultItemAnimator());
        mRecyclerView.setHasFixedSize(true);

        mEmpty.showProgressBar();
        loadGameHistoryData();
    }

    private void loadGameHistoryData() {
        String url = isHLNB() ? ApiUrls.LIVE_GAME_HISTORY_HLNB : ApiUrls.LIVE_GAME_HISTORY_YPDX;
        HttpClient.getInstance().get(url, new RequestListener() {

            @Override
            public Map<String, String> getParams() {
                HashMap<String, String> params = new HashMap<>();
                // Asks for at most 20 entries with the desc flag set to true, for this room and
                // game.
                params.put("limit", "20");
                params.put("desc", String.valueOf(true));
                params.put("roomid", String.valueOf(mRoomId));
                params.put("gameid", String.valueOf(gameId));
                return params;
            }

            @Override
            public void onFailed(int code, String message) {
                // The error with a retry action appears only when nothing has been loaded yet;
                // otherwise the placeholder is hidden and earlier results stay on screen.
                if (mItems.isEmpty() && mDatas.isEmpty()) {
                    mEmpty.showError(mLiveBaseActivity, code, message, new EmptyPlaceholderView.EmptyClickListener() {
                        @Override
                        public void onEmptyClick(View view) {
                            // Retry shows the spinner again and repeats the whole request with the
                            // same parameters.
                            mEmpty.showProgressBar();
                            loadGameHistoryData();
                        }
                    });
                } else {
                    mEmpty.hide();
                }
            }

            @Override
            public void onSuccess(JSONObject response) {
                if (response.has("msg")) {
                    JSONArray array = response.optJSONArray("msg");
                    // A missing or empty msg array leaves both lists untouched, so a previous
                    // result is kept.
                    if (array != null && array.length() > 0) {
                        if (isHLNB()) {
                            mItems.clear();
                            // For example {"msg":[3,1,2]} gives mItems [3, 1, 2], replacing its
                            // earlier contents.
                            for (int i = 0; i < array.length(); i++) {
                                mItems.add(array.optInt(i));
                            }
                        } else {
                            mDatas.clear();
                            // The array is turned back into a JSON string and handed with a Gson
                            // TypeToken to CoreManager.fromJson, whose records replace the earlier
                            // ones.
                            mDatas.addAll(CoreManager.fromJson(array.toString(), new TypeToken<List<GameHistoryRecord>>(){}));
                        }
                        mAdapter.notifyDataSetChanged();
                    }
                }
                // Only one list is filled for a fixed gameId, so checking both works for either
                // game.
                if (mItems.isEmpty() && mDatas.isEmpty()) {
                    mEmpty.setTextOnly(CoreManager.getInstance().getAppContext().getString(R.string.live_game_no_history));
                } else {
                    mEmpty.hide();
                }
            }
        });
    }
}
