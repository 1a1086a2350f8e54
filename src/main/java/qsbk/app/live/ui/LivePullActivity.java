/*
 * Plays a live for a viewer. initData takes the live from the intent if there is one, then enter
 * posts LIVE_ENTER with either the room id or the anchor's id and origin. On success it fills the
 * live, anchor and count, starts the player on play_url and joins the room's messages. The
 * player's states feed onStreamStateChanged in the base class. finish builds the result extras
 * from the latest state and then leaves the audience; onDestroy stops the player and calls leave
 * again, which the flags make a no-op.
 */
package qsbk.app.live.ui;

import android.content.Intent;
import android.text.TextUtils;

import com.google.gson.reflect.TypeToken;

import org.json.JSONObject;

import java.util.HashMap;
import java.util.Map;

import livesdk.LivePlayer;
import qsbk.app.core.model.CommonVideo;
import qsbk.app.core.net.ApiUrls;
import qsbk.app.core.net.HttpClient;
import qsbk.app.core.net.RequestCallback;
import qsbk.app.core.net.response.ApiResponse;
import qsbk.app.core.provider.UserInfoProvider;
import qsbk.app.core.utils.ToastUtils;
import qsbk.app.live.R;

/**
 * The live room a viewer watches, opened by UserInfoProvider.toLive with a live ("video") or an
 * anchor ("anchorId", "anchorSource"). It joins the audience, plays the stream, shows and sends
 * the room's messages, and on closing answers "liveStreamId", "liveStatus" (0 = ended),
 * "isFollowLiveUser" and "liveOnlineUserCount".
 */
public class LivePullActivity extends LiveBaseActivity {
    public static final String RESULT_STREAM_ID = "liveStreamId";
    public static final String RESULT_STATUS = "liveStatus";
    public static final String RESULT_FOLLOW = "isFollowLiveUser";
    public static final String RESULT_ONLINE = "liveOnlineUserCount";

    protected LivePlayer mPlayer;
    /**
     * mEntered is set only after a successful enter and mLeft after the first leave, so LIVE_LEAVE
     * is posted at most once and only after entering.
     */
    private boolean mEntered;
    private boolean mLeft;

    @Override
    protected int getLayoutId() {
        return R.layout.live_pull_activity;
    }

    @Override
    protected void initView() {
        super.initView();
        mPlayer = new LivePlayer($(R.id.fl_live_video));
        mPlayer.setOnStateListener(new LivePlayer.OnStateListener() {
            @Override
            public void onStateChanged(int state) {
                onStreamStateChanged(state);
            }
        });
    }

    @Override
    protected void initData() {
        Intent intent = getIntent();
        mLive = (CommonVideo) intent.getSerializableExtra(UserInfoProvider.EXTRA_VIDEO);
        if (mLive != null) {
            mAnchor = mLive.author;
            mRoomId = mLive.room_id;
            updateAnchorView();
        }
        // The anchor extras are passed even when a live was given; enter uses them only when mLive
        // is null, with the source defaulting to 0.
        enter(intent.getStringExtra(UserInfoProvider.EXTRA_ANCHOR_ID), intent.getLongExtra(UserInfoProvider.EXTRA_ANCHOR_SOURCE, 0));
    }

    /** Joins the audience of the live (or of the anchor's live), then plays it and its messages. */
    private void enter(final String anchorId, final long anchorSource) {
        // Shows the connecting text and loading bar before the request starts.
        onStreamStateChanged(LivePlayer.STATE_CONNECTING);
        HttpClient.getInstance().post(ApiUrls.LIVE_ENTER, new RequestCallback() {
            @Override
            public Map<String, String> getParams() {
                Map<String, String> params = new HashMap<>();
                if (mLive != null) {
                    params.put("room_id", Long.toString(mLive.room_id));
                } else {
                    params.put("creator_id", anchorId);
                    params.put("creator_source", Long.toString(anchorSource));
                }
                return params;
            }

            @Override
            public void onSuccess(ApiResponse response) {
                // A reply that arrives while the screen is closing is ignored.
                if (isFinishing()) {
                    return;
                }
                // Status 0 means the live has already ended: the ended state is shown, no stream
                // plays and no room is joined, so mEntered stays false and leave posts nothing.
                if (response.getSimpleDataInt("status") == 0) {
                    onLiveEnd();
                    return;
                }
                // The raw live object is read next to the typed one for the fields it supplies:
                // visitors_count and play_url.
                JSONObject live = response.parent.optJSONObject("live");
                mLive = response.getResponse("live", new TypeToken<CommonVideo>() {});
                mAnchor = mLive.author;
                mOnlineCount = live.optLong("visitors_count");
                mEntered = true;
                updateAnchorView();
                mPlayer.play(live.optString("play_url"));
                joinRoom(mLive.room_id);
            }

            @Override
            public void onFailed(int code, String message) {
                onStreamStateChanged(LivePlayer.STATE_ERROR);
                ToastUtils.Short(message);
            }
        });
    }

    @Override
    protected void onLiveEnd() {
        super.onLiveEnd();
        // Runs after the base class marks the end; that guard returns early on a repeat, but the
        // player is stopped each time.
        mPlayer.stop();
    }

    /** Leaves the audience, once. */
    private void leave() {
        if (!mEntered || mLeft) {
            return;
        }
        mLeft = true;
        // The room id is captured before the request so its parameters do not depend on mLive
        // later.
        final long roomId = mLive.room_id;
        HttpClient.getInstance().post(ApiUrls.LIVE_LEAVE, new RequestCallback() {
            @Override
            public Map<String, String> getParams() {
                Map<String, String> params = new HashMap<>();
                params.put("room_id", Long.toString(roomId));
                return params;
            }
        });
    }

    @Override
    public void finish() {
        // A result is set only when a stream id is known; otherwise the caller gets the default
        // result.
        if (mLive != null && !TextUtils.isEmpty(mLive.stream_id)) {
            Intent data = new Intent();
            data.putExtra(RESULT_STREAM_ID, mLive.stream_id);
            data.putExtra(RESULT_STATUS, mLiveStatus);
            data.putExtra(RESULT_FOLLOW, mAnchor != null && mAnchor.is_follow);
            data.putExtra(RESULT_ONLINE, mOnlineCount);
            setResult(RESULT_OK, data);
        }
        // leave runs here as well as in onDestroy.
        leave();
        super.finish();
    }

    @Override
    protected void onDestroy() {
        mPlayer.stop();
        leave();
        super.onDestroy();
    }
}
