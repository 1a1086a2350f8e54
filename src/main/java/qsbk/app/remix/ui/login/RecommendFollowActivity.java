/*
 * Loads recommended users from the server into a list, then lets the user leave only through the
 * ignore or enter button. Both buttons store false under a per-user preference key, post one
 * batch-follow request and close the page at once. The adapter and the request share mItems: the
 * adapter shows it, and on enter the request reads each item's isFollwed flag from it to build
 * followList. initData uses views that initView assigns, so those fields must be set before it
 * runs.
 */
package qsbk.app.remix.ui.login;

import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.google.gson.JsonArray;
import com.google.gson.reflect.TypeToken;
import com.r0adkll.slidr.Slidr;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import qsbk.app.core.net.response.BaseResponse;
import qsbk.app.core.net.NetworkCallback;
import qsbk.app.core.net.NetRequest;
import qsbk.app.core.net.UrlConstants;
import qsbk.app.core.ui.base.BaseActivity;
import qsbk.app.core.utils.ToastUtil;
import qsbk.app.core.utils.SlidrConfigUtils;
import qsbk.app.core.utils.PreferenceUtils;
import qsbk.app.remix.R;
import qsbk.app.remix.util.AccountManager;
import qsbk.app.remix.model.RecommendUser;
import qsbk.app.remix.ui.adapter.RecommendFollowAdapter;

public class RecommendFollowActivity extends BaseActivity{
    private RecyclerView mRecyclerView;
    private LinearLayoutManager linearLayoutManager;
    private RecommendFollowAdapter mAdapter;
    private TextView tvIgnore;
    private TextView tvEnter;
    private ProgressBar progressBar;
    /**
     * The adapter is given this same list object, so onLoad can add to it and call
     * notifyDataSetChanged without handing over a new list.
     */
    private List<RecommendUser> mItems = new ArrayList<>();
    /**
     * Filled only inside getParams, one two-element array [source_id, source] per followed user.
     * On the ignore path it is sent as it stands, which is empty unless a request has already
     * filled it.
     */
    private JsonArray followList = new JsonArray();

    @Override
    protected int getLayoutId() {
        return R.layout.activity_recommend_follow;
    }

    @Override
    protected void initData() {
        mAdapter = new RecommendFollowAdapter(this, mItems);
        linearLayoutManager = new LinearLayoutManager(this, LinearLayoutManager.VERTICAL, false);
        mRecyclerView.setLayoutManager(linearLayoutManager);
        mRecyclerView.setAdapter(mAdapter);
        findViewById(R.id.iv_up).setVisibility(View.GONE);
        setTitle(getString(R.string.recommend_follow));
        Slidr.attach(this, SlidrConfigUtils.getEdgeSlidrConfig());
        // The load starts before the button listeners are attached, so a button can be pressed
        // while the list is still loading or empty.
        onLoad();
        tvIgnore.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The key is the user id followed by "recommend_follow", so an id of 42 gives
                // "42recommend_follow" and each account has its own flag.
                PreferenceUtils.instance().putBoolean(AccountManager.getInstance().getUserId()+"recommend_follow", false);
                batchFollow(false);
                // finish runs right after the request is queued, so the page closes whatever the
                // server answers.
                finish();
            }
        });
        tvEnter.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                PreferenceUtils.instance().putBoolean(AccountManager.getInstance().getUserId()+"recommend_follow", false);
                batchFollow(true);
                finish();
            }
        });
    }

    // Back is blocked: the page is left through the ignore or enter button.
    @Override
    public void onBackPressed() {

    }

    private void batchFollow(final boolean follow){
        NetRequest.getInstance().post(UrlConstants.RECOMMEND_BATCH_FOLLOW,new NetworkCallback(){

            @Override
            public Map<String, String> getParams(){
                Map<String, String> params = new HashMap<>();
                // With follow false, no users are added, so ignore posts the list without any
                // picked users.
                if (follow) {
                    for (RecommendUser item : mItems) {
                        if (item.isFollwed) {
                            JsonArray entry = new JsonArray();
                            entry.add(Long.valueOf(item.source_id));
                            entry.add(Long.valueOf(item.source));
                            followList.add(entry);
                        }
                    }
                }
                params.put("followlist", followList.toString());
                params.put("clear", "1");
                return params;
            }

            @Override
            public void onSuccess(BaseResponse response) {
                int err = response.getSimpleDataInt("err");
                if(err == 0){
                    // The toast shows only when err is 0, the enter button was used and at least
                    // one user was picked. A nonzero err gives no message.
                    if(follow&&followList.size()>0) {
                        ToastUtil.Long("关注成功");
                    }
                }
            }
        });
    }


    @Override
    protected void initView() {
        mRecyclerView = $(R.id.recyclerview);
        tvIgnore = $(R.id.tv_ignore);
        tvEnter = $(R.id.tv_enter);
        progressBar = $(R.id.progress_bar);
    }

    /**
     * Shows the spinner, fetches the "recom" array and appends it to mItems. onFinished hides the
     * spinner again.
     */
    private void onLoad(){
        progressBar.setVisibility(View.VISIBLE);
        NetRequest.getInstance().get(UrlConstants.RECOMMEND_FOLLOW_LIST, new NetworkCallback() {
            @Override
            public void onSuccess(BaseResponse response) {
                List<RecommendUser> list = response.getListResponse("recom", new TypeToken<List<RecommendUser>>() {
                });
                mItems.addAll(list);
                if (mItems != null && mItems.size() > 0) {
                    mAdapter.notifyDataSetChanged();
                }
            }

            @Override
            public void onFinished() {
                progressBar.setVisibility(View.GONE);
            }
        });
    }

}
