package qsbk.app.live.ui;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.support.v4.content.LocalBroadcastManager;
import android.view.View;

import com.google.gson.reflect.TypeToken;

import org.json.JSONObject;

import java.util.HashMap;
import java.util.Map;

import livesdk.LivePusher;
import qsbk.app.core.model.CommonVideo;
import qsbk.app.core.net.ApiUrls;
import qsbk.app.core.net.HttpClient;
import qsbk.app.core.net.RequestCallback;
import qsbk.app.core.net.response.ApiResponse;
import qsbk.app.core.utils.CoreManager;
import qsbk.app.core.utils.ToastUtils;
import qsbk.app.live.R;
import qsbk.app.live.ui.helper.LiveHelper;

/**
 * The user's own live: registers the stream with the server (it joins the live list), pushes it
 * through the broadcasting stand-in, and shows the room's messages. The app counts as living
 * until its close button or LiveHelper.ACTION_STOP_LIVE ends it. The room's layout is the
 * viewer's, without the follow button.
 */
public class LivePushActivity extends LiveBaseActivity {
    protected LivePusher mPusher;
    private boolean mEnded;

    private final BroadcastReceiver mStopReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            finish();
        }
    };

    @Override
    protected int getLayoutId() {
        return R.layout.live_pull_activity;
    }

    @Override
    protected void initView() {
        super.initView();
        mFollowButton.setVisibility(View.GONE);
        mPusher = new LivePusher($(R.id.fl_live_video));
        mPusher.setOnStateListener(new LivePusher.OnStateListener() {
            @Override
            public void onStateChanged(int state) {
                onStreamStateChanged(state);
            }
        });
    }

    @Override
    protected void initData() {
        if (!getUserInfoProvider().isLogin()) {
            finish();
            return;
        }
        LocalBroadcastManager.getInstance(this).registerReceiver(mStopReceiver, new IntentFilter(LiveHelper.ACTION_STOP_LIVE));
        startLive();
    }

    private void startLive() {
        onStreamStateChanged(LivePusher.STATE_CONNECTING);
        HttpClient.getInstance().post(ApiUrls.LIVE_START, new RequestCallback() {
            @Override
            public void onSuccess(ApiResponse response) {
                if (mEnded) {
                    return;
                }
                JSONObject live = response.parent.optJSONObject("live");
                mLive = response.getResponse("live", new TypeToken<CommonVideo>() {});
                mAnchor = mLive.author;
                mOnlineCount = live.optLong("visitors_count");
                updateAnchorView();
                CoreManager.getInstance().setLiving(true);
                mPusher.start(response.getSimpleDataStr("push_url"));
                joinRoom(mLive.room_id);
            }

            @Override
            public void onFailed(int code, String message) {
                onStreamStateChanged(LivePusher.STATE_ERROR);
                ToastUtils.Short(message);
            }
        });
    }

    /** Closing the screen ends the live. */
    @Override
    public void finish() {
        endLive();
        super.finish();
    }

    /** Ends the live, once: the app no longer counts as living and the stream leaves the list. */
    private void endLive() {
        if (mEnded) {
            return;
        }
        mEnded = true;
        mPusher.stop();
        CoreManager.getInstance().setLiving(false);
        if (mLive != null) {
            HttpClient.getInstance().post(ApiUrls.LIVE_STOP, new RequestCallback() {
            });
        }
    }

    @Override
    protected void onDestroy() {
        LocalBroadcastManager.getInstance(this).unregisterReceiver(mStopReceiver);
        endLive();
        super.onDestroy();
    }
}
