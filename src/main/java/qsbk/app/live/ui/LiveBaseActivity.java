/*
 * Runs the shared part of a live room screen. initView wires the header, the chat input and the
 * close and share buttons, and registers for share results. A subclass calls joinRoom once it
 * knows the room; joinRoom attaches mRoomListener and tries to sign in to the message service.
 * Every incoming message is parsed and passed to onMessage, which offers it to mWidgets first and
 * otherwise routes it by type to the chat list, the audience count, the live-end state or the game
 * view. Outgoing messages go through sendMessage, which signs in on demand. onDestroy releases the
 * parts and then quits the room.
 */
package qsbk.app.live.ui;

import android.content.Intent;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import org.json.JSONObject;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import livesdk.ImClient;
import livesdk.LivePlayer;
import qsbk.app.core.model.CommonVideo;
import qsbk.app.core.model.User;
import qsbk.app.core.net.ApiUrls;
import qsbk.app.core.net.HttpClient;
import qsbk.app.core.net.RequestCallback;
import qsbk.app.core.net.response.ApiResponse;
import qsbk.app.core.provider.UserInfoProvider;
import qsbk.app.core.ui.base.BaseActivity;
import qsbk.app.core.utils.CoreManager;
import qsbk.app.core.utils.Logger;
import qsbk.app.core.utils.ToastUtils;
import qsbk.app.live.R;
import qsbk.app.live.adapter.LiveMessageAdapter;
import qsbk.app.live.model.BestBetMessage;
import qsbk.app.live.model.LiveMessage;
import qsbk.app.live.widget.GameView;
import qsbk.app.live.model.LiveUser;
import qsbk.app.live.ui.share.LiveShareNotifier;
import qsbk.app.live.widget.LoadingBar;

/**
 * Base of the live screens: the room's anchor header, its messages (through the message service
 * that the user sig signs in to) with the chat input, following the anchor, the stream's
 * connecting/ended states, close (back) and share. Login from here opens the dialog-styled login.
 */
public abstract class LiveBaseActivity extends BaseActivity {
    private static final String TAG = LiveBaseActivity.class.getSimpleName();

    protected static final int REQUEST_LOGIN = 1001;
    /**
     * Cap on the chat lines kept in mMessages; addMessageLine drops the oldest line once the cap
     * is passed.
     */
    private static final int MAX_MESSAGES = 200;

    /** The live: stream_id, room_id, author. */
    protected CommonVideo mLive;
    protected User mAnchor;
    protected long mRoomId;
    protected long mOnlineCount;
    /** 1 while the live runs, 0 once it has ended. */
    protected int mLiveStatus = 1;
    /** Who are admins of this room, as "origin_originId". */
    protected final Set<String> mAdmins = new HashSet<>();

    protected ImClient mImClient;
    /**
     * The list handed to LiveMessageAdapter in initView; addMessageLine changes it and then calls
     * notifyDataSetChanged.
     */
    protected final List<LiveMessage> mMessages = new ArrayList<>();
    protected LiveMessageAdapter mMessageAdapter;

    protected RecyclerView mMessageList;
    protected EditText mInput;
    protected View mSend;
    protected ImageView mAnchorAvatar;
    protected TextView mAnchorName;
    protected TextView mOnlineCountView;
    protected TextView mFollowButton;
    protected TextView mStatusView;
    protected LoadingBar mLoadingBar;
    protected GameView mGameView;
    /**
     * Gets the first look at every message in onMessage, and a true from it stops the default
     * handling; it is also told onJoined and release.
     */
    LiveRoomWidgets mWidgets;

    private final ImClient.RoomListener mRoomListener = new ImClient.RoomListener() {
        @Override
        public void onMessage(String json) {
            // A message that parse returns as null is dropped without any notice.
            LiveMessage msg = LiveMessage.parse(json);
            if (msg != null) {
                LiveBaseActivity.this.onMessage(msg);
            }
        }
    };

    private final LiveShareNotifier.OnShareSuccessListener mShareListener = new LiveShareNotifier.OnShareSuccessListener() {
        @Override
        public void onShareSuccess(String shareType) {
            // After a successful share, the room is told with a share message whose text is the
            // share type; showError is false, so a failed send stays silent.
            sendMessage(new LiveMessage(LiveMessage.TYPE_SHARE, shareType), false);
        }
    };

    @Override
    protected void initView() {
        // The layout from getLayoutId must hold every id looked up here; mWidgets is built after
        // these views are found.
        mStatusView = $(R.id.tv_live_status);
        mLoadingBar = $(R.id.live_loading_bar);
        mMessageList = $(R.id.rv_live_messages);
        mInput = $(R.id.et_live_message);
        mSend = $(R.id.btn_live_send);
        mAnchorAvatar = $(R.id.iv_anchor_avatar);
        mAnchorName = $(R.id.tv_anchor_name);
        mOnlineCountView = $(R.id.tv_online_count);
        mFollowButton = $(R.id.btn_follow_anchor);
        mWidgets = new LiveRoomWidgets(this);

        mMessageAdapter = new LiveMessageAdapter(this, mMessages);
        mMessageList.setLayoutManager(new LinearLayoutManager(this));
        mMessageList.setAdapter(mMessageAdapter);
        mSend.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                sendChat();
            }
        });
        mInput.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                if (actionId == EditorInfo.IME_ACTION_SEND) {
                    sendChat();
                    return true;
                }
                return false;
            }
        });
        mFollowButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                doFollowAnchor(true);
            }
        });
        mAnchorAvatar.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (mAnchor != null) {
                    getUserInfoProvider().toUserPage(LiveBaseActivity.this, mAnchor);
                }
            }
        });
        $(R.id.iv_live_close).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
        $(R.id.iv_live_share).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (mLive != null) {
                    getUserInfoProvider().toShare(LiveBaseActivity.this, mLive, "live");
                }
            }
        });
        // Paired with removeListener in onDestroy.
        LiveShareNotifier.getInstance().addListener(mShareListener);
    }

    /** The stream (played or pushed) reports a LivePlayer state. */
    protected void onStreamStateChanged(int state) {
        // CONNECTING returns early so the loading bar stays up; every other state, unknown ones
        // included, falls through to hide it. For example, ERROR shows the failure text and then
        // hides the bar.
        switch (state) {
            case LivePlayer.STATE_CONNECTING:
                showStatus(R.string.live_room_connecting);
                mLoadingBar.show(0);
                return;
            case LivePlayer.STATE_PLAYING:
                mStatusView.setVisibility(View.GONE);
                break;
            case LivePlayer.STATE_ENDED:
                onLiveEnd();
                break;
            case LivePlayer.STATE_ERROR:
                showStatus(R.string.live_room_connect_failed);
                break;
            default:
                break;
        }
        mLoadingBar.hide();
    }

    protected void showStatus(int resId) {
        mStatusView.setText(resId);
        mStatusView.setVisibility(View.VISIBLE);
    }

    protected static UserInfoProvider getUserInfoProvider() {
        return CoreManager.getInstance().getUserInfoProvider();
    }

    protected boolean isMe(LiveUser user) {
        UserInfoProvider provider = getUserInfoProvider();
        // A user counts as the viewer only when someone is logged in and both id and origin match;
        // a null user or a logged-out viewer never matches.
        return user != null && provider.isLogin() && user.i == provider.getUserId() && user.or == provider.getUserOrigin();
    }

    // ---- anchor ----

    protected void updateAnchorView() {
        if (mAnchor == null) {
            return;
        }
        CoreManager.getInstance().getImageProvider().loadAvatar(mAnchorAvatar, mAnchor.headurl, true);
        mAnchorName.setText(mAnchor.name);
        mFollowButton.setText(mAnchor.is_follow ? R.string.live_room_followed : R.string.live_room_follow);
        mFollowButton.setSelected(mAnchor.is_follow);
        updateOnlineCount(mOnlineCount);
    }

    protected void updateOnlineCount(long count) {
        mOnlineCount = count;
        // The count is stored as well as shown, so updateAnchorView and a subclass reuse the
        // latest value.
        mOnlineCountView.setText(getString(R.string.live_room_online, count));
    }

    /**
     * Follows the anchor, asking for a login first. With toggle (the header button) a followed
     * anchor is unfollowed; without it (the follow tips) a followed anchor stays as he is. A new
     * follow is told to the room.
     */
    public void doFollowAnchor(boolean toggle) {
        // With no anchor nothing happens. For example, a followed anchor with toggle false returns
        // here, while with toggle true it goes on to be unfollowed.
        if (mAnchor == null || (mAnchor.is_follow && !toggle)) {
            return;
        }
        if (!getUserInfoProvider().isLogin()) {
            getUserInfoProvider().toLogin(this, REQUEST_LOGIN);
            return;
        }
        // The target state is fixed before the request, so onSuccess sets is_follow to what was
        // asked rather than flipping whatever it is by then.
        final boolean follow = !mAnchor.is_follow;
        HttpClient.getInstance().post(follow ? ApiUrls.USER_FOLLOW_NEW : ApiUrls.USER_UNFOLLOW_NEW, new RequestCallback() {
            @Override
            public Map<String, String> getParams() {
                Map<String, String> params = new HashMap<>();
                // The follow and unfollow endpoints take differently named parameters (f_ against
                // unf_), both carrying the anchor's origin and origin id.
                params.put(follow ? "f_source" : "unf_source", Long.toString(mAnchor.getOrigin()));
                params.put(follow ? "f_uid" : "unf_uid", Long.toString(mAnchor.getOriginId()));
                return params;
            }

            @Override
            public void onSuccess(ApiResponse response) {
                mAnchor.is_follow = follow;
                updateAnchorView();
                // Only a new follow is announced to the room; an unfollow is silent.
                if (follow) {
                    sendMessage(new LiveMessage(LiveMessage.TYPE_FOLLOW, null), false);
                }
            }

            @Override
            public void onFailed(int code, String message) {
                ToastUtils.Short(message);
            }
        }, "live_follow", true);
    }

    /** The anchor made someone an admin or took it back (is_admin 1 or 0). */
    public void onAddOrCancelAdminSuccess(User user) {
        // Built the same way as the mAdmins keys, so origin 2 and id 55 give "2_55"; removing a
        // key that is absent changes nothing.
        String key = user.getOrigin() + "_" + user.getOriginId();
        if (user.is_admin == 1) {
            mAdmins.add(key);
        } else {
            mAdmins.remove(key);
        }
        UserInfoProvider provider = getUserInfoProvider();
        // The system line is added only when the changed user is the viewer.
        if (provider.isLogin() && user.getOrigin() == provider.getUserOrigin() && user.getOriginId() == provider.getUserId()) {
            addSystemLine(getString(user.is_admin == 1 ? R.string.live_room_admin_added : R.string.live_room_admin_removed));
        }
    }

    // ---- messages ----

    /** Joins the room's messages; signed in, the viewer may write too. */
    protected void joinRoom(long roomId) {
        mRoomId = roomId;
        // The client is created once and reused if joinRoom runs again.
        if (mImClient == null) {
            mImClient = new ImClient(ApiUrls.getLiveDomain());
        }
        mImClient.joinRoom(roomId, mRoomListener);
        mWidgets.onJoined();
        // Sign-in is tried after joining, so a guest or a user without a sig can still read the
        // room.
        loginMessageService(null);
    }

    /** Signs in to the message service when the user can; then runs after it either way. */
    protected void loginMessageService(final Runnable then) {
        UserInfoProvider provider = getUserInfoProvider();
        // With no client, no login or an empty sig, then runs at once instead of waiting for a
        // sign-in.
        if (mImClient == null || !provider.isLogin() || TextUtils.isEmpty(provider.getUserSig())) {
            if (then != null) {
                then.run();
            }
            return;
        }
        mImClient.login(provider.getUserId(), provider.getUserOrigin(), provider.getUserSig(), new ImClient.Callback() {
            @Override
            public void onSuccess(JSONObject result) {
                Logger.d(TAG, "message service signed in");
                if (then != null) {
                    then.run();
                }
            }

            @Override
            public void onError(int code, String message) {
                Logger.e(TAG, "message service sign-in failed: " + code + " " + message);
                // A failed sign-in still runs then; send checks isLoggedIn again and drops the
                // message.
                if (then != null) {
                    then.run();
                }
            }
        });
    }

    protected void quitRoom() {
        if (mImClient != null) {
            // The room is left before logging out.
            mImClient.quitRoom();
            mImClient.logout();
        }
    }

    private void sendChat() {
        // Trimmed, so input that is only whitespace sends nothing; the text stays in the box until
        // the send succeeds.
        String text = mInput.getText().toString().trim();
        if (TextUtils.isEmpty(text)) {
            return;
        }
        if (!getUserInfoProvider().isLogin()) {
            getUserInfoProvider().toLogin(this, REQUEST_LOGIN);
            return;
        }
        sendMessage(new LiveMessage(LiveMessage.TYPE_CHAT, text), true);
    }

    /**
     * Sends a message to the room; the room shows it when the service hands it back, like the
     * others' messages. A chat leaves the input once sent.
     */
    public void sendMessage(final LiveMessage msg, final boolean showError) {
        // With no client at all, send is called directly and reports "not connected" when
        // showError is set.
        if (mImClient != null && !mImClient.isLoggedIn()) {
            // Not signed in yet (or the sign-in failed): sign in first, then send.
            loginMessageService(new Runnable() {
                @Override
                public void run() {
                    send(msg, showError);
                }
            });
        } else {
            send(msg, showError);
        }
    }

    private void send(final LiveMessage msg, final boolean showError) {
        // Checked again because the sign-in started in sendMessage may have failed; the message is
        // then dropped, with a toast only when showError is set.
        if (mImClient == null || !mImClient.isLoggedIn()) {
            if (showError) {
                ToastUtils.Short(R.string.live_room_not_connected);
            }
            return;
        }
        mImClient.sendMessage(msg.toJson(), new ImClient.Callback() {
            @Override
            public void onSuccess(JSONObject result) {
                // Only a chat clears the input, and only on success, so a failed chat keeps the
                // typed text for another try.
                if (msg.t == LiveMessage.TYPE_CHAT) {
                    mInput.setText("");
                }
            }

            @Override
            public void onError(int code, String message) {
                if (showError) {
                    ToastUtils.Short(message);
                }
            }
        });
    }

    /**
     * Where every message of the room arrives (on the main thread). Room parts (hearts, gifts,
     * games) add their cases here.
     */
    protected void onMessage(LiveMessage msg) {
        if (mWidgets.onMessage(msg)) {
            return;
        }
        // The message is not added to the list when it is sent; a sent chat appears only when it
        // comes back through here.
        switch (msg.t) {
            case LiveMessage.TYPE_CHAT:
            case LiveMessage.TYPE_FOLLOW:
            case LiveMessage.TYPE_SHARE:
                addMessageLine(msg);
                break;
            case LiveMessage.TYPE_ENTER:
                // ENTER and LEAVE carry the audience count in c; the viewer's own enter updates
                // the count but adds no line.
                updateOnlineCount(msg.c);
                if (msg.u != null && !isMe(msg.u)) {
                    addMessageLine(msg);
                }
                break;
            case LiveMessage.TYPE_LEAVE:
                updateOnlineCount(msg.c);
                break;
            case LiveMessage.TYPE_LIVE_END:
                onLiveEnd();
                break;
            case LiveMessage.TYPE_GAME:
                // GameView.show gets the current view and returns the one to keep, so one view is
                // reused across game messages; the whole message JSON is read again as
                // BestBetMessage.
                mGameView = GameView.show((ViewGroup) $(R.id.fl_live_game), mGameView, mRoomId, CoreManager.fromJson(msg.json.toString(), BestBetMessage.class));
                break;
            default:
                Logger.d(TAG, "message type " + msg.t + " not handled");
                break;
        }
    }

    protected void addMessageLine(LiveMessage msg) {
        mMessages.add(msg);
        // For example, with 200 lines an added line makes 201, index 0 is removed and 200 remain.
        if (mMessages.size() > MAX_MESSAGES) {
            mMessages.remove(0);
        }
        mMessageAdapter.notifyDataSetChanged();
        // Keeps the newest line in view after each add.
        mMessageList.scrollToPosition(mMessages.size() - 1);
    }

    protected void addSystemLine(String text) {
        // Type 0 matches none of the TYPE_ constants, which marks a local system line.
        addMessageLine(new LiveMessage(0, text));
    }

    /** The live has ended. */
    protected void onLiveEnd() {
        // Makes the end run once: an end message and a STATE_ENDED report arriving together add a
        // single line.
        if (mLiveStatus == 0) {
            return;
        }
        mLiveStatus = 0;
        addSystemLine(getString(R.string.live_room_ended));
        mLoadingBar.hide();
        showStatus(R.string.live_room_ended);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == REQUEST_LOGIN && resultCode == RESULT_OK) {
            // After the login screen returns OK, the message service is signed in so the viewer
            // can now write.
            loginMessageService(null);
        }
    }

    @Override
    protected void onDestroy() {
        mWidgets.release();
        // mGameView exists only after a game message has arrived.
        if (mGameView != null) {
            mGameView.release();
        }
        LiveShareNotifier.getInstance().removeListener(mShareListener);
        mLoadingBar.releaseResource();
        quitRoom();
        super.onDestroy();
    }
}
