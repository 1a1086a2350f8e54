/*
 * Layers the live room's interactive widgets over the video and drives them from taps and room
 * messages. The constructor adds the large gift stage, gift rows, heart layer and gift box to the
 * overlay, adds buttons to the header and bottom bars, and routes video taps to like(). Likes are
 * batched through mHandler into one message. A successful gift post starts a countdown on the
 * send-again button. onMessage hands love, gift, level-up and red-envelope messages to the
 * matching widget. onJoined is called once the anchor is known, and release() cancels every
 * runnable pending on mHandler before freeing the widgets.
 */
package qsbk.app.live.ui;

import android.content.res.TypedArray;
import android.os.Handler;
import android.os.SystemClock;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.HashMap;
import java.util.Map;

import qsbk.app.core.model.GiftData;
import qsbk.app.core.net.ApiUrls;
import qsbk.app.core.net.HttpClient;
import qsbk.app.core.net.RequestCallback;
import qsbk.app.core.net.response.ApiResponse;
import qsbk.app.core.provider.UserInfoProvider;
import qsbk.app.core.utils.CoreManager;
import qsbk.app.core.utils.ToastUtils;
import qsbk.app.live.R;
import qsbk.app.live.message.LoveThemeResources;
import qsbk.app.live.model.GiftContent;
import qsbk.app.live.model.GiftInfo;
import qsbk.app.live.model.LiveMessage;
import qsbk.app.live.widget.AdminListDialog;
import qsbk.app.live.widget.FavorLayout;
import qsbk.app.live.widget.FollowTipsDialog;
import qsbk.app.live.widget.GiftBox;
import qsbk.app.live.widget.GiftLayout;
import qsbk.app.live.widget.LargeGiftLayout;
import qsbk.app.live.widget.LevelUpDialog;
import qsbk.app.live.widget.RedEnvelopesDialog;
import qsbk.app.live.widget.SendContinueButton;

/**
 * The live room's widgets at their triggers: hearts for likes (a tap on the video likes),
 * level-up and red-envelope dialogs, the follow tips after a while of watching without following,
 * the admin list for the anchor, and gifts: the gift box sends one, the send-again button the same
 * one again for a few seconds after; received gifts play on the large gift stage, or in the gift
 * rows.
 */
class LiveRoomWidgets implements GiftBox.GiftBoxListener {
    /**
     * onJoined reschedules the follow tips with this delay, so it counts from the latest join.
     */
    static final long FOLLOW_TIPS_DELAY = 60 * 1000;
    static final long LEVEL_UP_SHOW_TIME = 3000;
    /** Taps within this time go to the room as one like message. */
    static final long LOVE_SEND_DELAY = 1000;
    /** How long the send-again button stays after a gift is sent. */
    static final long SEND_CONTINUE_TIME = 3000;
    /**
     * Request code passed to the provider's toPay call from toPayActivity.
     */
    static final int REQUEST_PAY = 103;

    private final LiveBaseActivity mRoom;
    /**
     * Carries the like batch, the send-again countdown, the follow tips and the level-up
     * dismissals, so release() can clear them all at once.
     */
    private final Handler mHandler = new Handler();
    private final FavorLayout mFavorLayout;
    private final LargeGiftLayout mLargeGiftLayout;
    private final GiftLayout mGiftLayout;
    final TextView mAdminButton;
    final TextView mGiftButton;
    final GiftBox mGiftBox;
    final SendContinueButton mSendContinue;
    /**
     * mCurrentGift is whatever the gift box has selected; mLastGift is set only after a send
     * succeeds, and it is what the send-again button repeats.
     */
    private GiftData mCurrentGift;
    private GiftData mLastGift;
    /**
     * Uptime of the last successful send; the uptime clock keeps the countdown unaffected by
     * wall-clock changes.
     */
    private long mLastSentAt;
    /**
     * Entry count of the love theme array, read once; loveColor maps users onto 1..mLoveColors.
     */
    private final int mLoveColors;
    /**
     * Likes tapped since the current batch was scheduled; a nonzero value means mSendLoves is
     * already posted.
     */
    private int mPendingLoves;

    private final Runnable mSendLoves = new Runnable() {
        @Override
        public void run() {
            // Sends the whole batch as one message with the count in c, then resets so the next
            // tap starts a new batch. Example: five taps within a second send one message with c =
            // 5.
            LiveMessage love = new LiveMessage(LiveMessage.TYPE_LOVE, null);
            love.c = mPendingLoves;
            mPendingLoves = 0;
            mRoom.sendMessage(love, false);
        }
    };

    private final Runnable mSendContinueTick = new Runnable() {
        @Override
        public void run() {
            // Time left in the send-again window. Example: 1200 ms after a send, left is 1800 and
            // the button shows 0.6.
            long left = SEND_CONTINUE_TIME - (SystemClock.uptimeMillis() - mLastSentAt);
            if (left <= 0) {
                mSendContinue.setVisibility(View.GONE);
                return;
            }
            mSendContinue.setPercent((float) left / SEND_CONTINUE_TIME);
            // Reposts itself every 100 ms until the window runs out, then hides the button.
            mHandler.postDelayed(this, 100);
        }
    };

    private final Runnable mFollowTips = new Runnable() {
        @Override
        public void run() {
            // Re-checks when it fires, because within the minute the viewer may have followed, the
            // room may be finishing, or the viewer may be the anchor.
            if (!mRoom.isFinishing() && mRoom.mAnchor != null && !mRoom.mAnchor.is_follow && !mRoom.mAnchor.isMe()) {
                new FollowTipsDialog(mRoom, mRoom.mAnchor).show();
            }
        }
    };

    LiveRoomWidgets(LiveBaseActivity room) {
        mRoom = room;
        // Children get FrameLayout params, and later children draw above earlier ones, so the
        // large gift stage sits lowest and the gift box, added last, ends up on top.
        ViewGroup overlay = (ViewGroup) room.findViewById(R.id.fl_live_overlay);
        mLargeGiftLayout = new LargeGiftLayout(room);
        overlay.addView(mLargeGiftLayout, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        mGiftLayout = new GiftLayout(room);
        FrameLayout.LayoutParams giftParams = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.LEFT | Gravity.CENTER_VERTICAL);
        overlay.addView(mGiftLayout, giftParams);
        mFavorLayout = new FavorLayout(room);
        FrameLayout.LayoutParams favorParams = new FrameLayout.LayoutParams(dp(100), ViewGroup.LayoutParams.MATCH_PARENT, Gravity.RIGHT);
        favorParams.bottomMargin = dp(48);
        overlay.addView(mFavorLayout, favorParams);

        // Only the colour count is kept; the TypedArray is recycled straight after.
        TypedArray loves = room.getResources().obtainTypedArray(LoveThemeResources.getLoveThemeArrayResId());
        mLoveColors = loves.length();
        loves.recycle();
        // Every tap on the video goes through like(), which also closes an open gift box.
        room.findViewById(R.id.fl_live_video).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                like();
            }
        });

        mAdminButton = new TextView(room);
        mAdminButton.setText(R.string.live_admin_list);
        mAdminButton.setTextColor(0xFFFFFFFF);
        mAdminButton.setPadding(dp(8), 0, dp(8), 0);
        // Hidden until onJoined shows it for the anchor.
        mAdminButton.setVisibility(View.GONE);
        mAdminButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                new AdminListDialog(mRoom, mRoom.mRoomId).show();
            }
        });
        ((LinearLayout) room.findViewById(R.id.ll_live_header_actions)).addView(mAdminButton);

        mGiftBox = new GiftBox(room);
        mGiftBox.setVisibility(View.GONE);
        mGiftBox.setGiftType(1);
        mGiftBox.initGiftView();
        mGiftBox.setGiftBoxListener(this);
        // Starts hidden; the gift button opens it, and a video tap or a successful send closes it.
        overlay.addView(mGiftBox, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.BOTTOM));
        LinearLayout bottom = (LinearLayout) room.findViewById(R.id.ll_live_bottom_actions);
        mGiftButton = new TextView(room);
        mGiftButton.setText(R.string.live_gift);
        mGiftButton.setTextColor(0xFFFDDB2E);
        mGiftButton.setPadding(dp(8), 0, dp(8), 0);
        mGiftButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mGiftBox.setVisibility(View.VISIBLE);
            }
        });
        bottom.addView(mGiftButton);
        mSendContinue = new SendContinueButton(room);
        mSendContinue.setVisibility(View.GONE);
        // Repeats the last sent gift with the same login and balance checks as a fresh send; the
        // button only becomes visible after a send succeeded, so mLastGift is set by then.
        mSendContinue.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                sendGift(mLastGift);
            }
        });
        bottom.addView(mSendContinue, new LinearLayout.LayoutParams(dp(40), dp(40)));
    }

    @Override
    public void onGiftItemClick(GiftData gift) {
        mCurrentGift = gift;
    }

    @Override
    public void doSendGift() {
        // Ignores rapid repeat taps, and sends only when the box has a gift chosen that is still
        // marked selected.
        if (CoreManager.isFastDoubleClick() || mCurrentGift == null || !mCurrentGift.selected) {
            return;
        }
        sendGift(mCurrentGift);
    }

    @Override
    public void toPayActivity() {
        LiveBaseActivity.getUserInfoProvider().toPay(mRoom, REQUEST_PAY);
    }

    /** Sends one of the gift to the anchor; the room shows it when its message comes. */
    private void sendGift(final GiftData gift) {
        // Login and then balance are checked before any request; failing either leaves the box as
        // it is and sends the user to sign in or to pay.
        final UserInfoProvider provider = LiveBaseActivity.getUserInfoProvider();
        if (!provider.isLogin()) {
            provider.toLogin(mRoom, LiveBaseActivity.REQUEST_LOGIN);
            return;
        }
        // Compared against the cached balance, so a gift costing exactly the balance is allowed.
        if (provider.getBalance() < gift.pr) {
            ToastUtils.Short(R.string.live_balance_not_sufficient_hint);
            toPayActivity();
            return;
        }
        mGiftBox.showProgressBar();
        HttpClient.getInstance().post(ApiUrls.LIVE_SEND_GIFT, new RequestCallback() {
            @Override
            public Map<String, String> getParams() {
                Map<String, String> params = new HashMap<>();
                params.put("rid", Long.toString(mRoom.mRoomId));
                params.put("gift_id", Long.toString(gift.gd));
                // Always one gift per request; repeats come from the send-again button.
                params.put("count", "1");
                return params;
            }

            @Override
            public void onSuccess(ApiResponse response) {
                // The balance returned by the server replaces the cached one in both the provider
                // and the box.
                long balance = response.getSimpleDataLong("balance");
                provider.setBalance(balance);
                mGiftBox.setBalanceView(balance);
                mGiftBox.setVisibility(View.GONE);
                // Restarts the send-again window: full button, made visible, with any running
                // countdown removed first so only one tick loop runs.
                mLastGift = gift;
                mLastSentAt = SystemClock.uptimeMillis();
                mSendContinue.setPercent(1);
                mSendContinue.setVisibility(View.VISIBLE);
                mHandler.removeCallbacks(mSendContinueTick);
                mHandler.postDelayed(mSendContinueTick, 100);
            }

            @Override
            public void onFailed(int code, String message) {
                ToastUtils.Short(message);
            }

            @Override
            public void onFinished() {
                mGiftBox.hideProgressBar();
            }
        });
    }

    private int dp(int dp) {
        // Converts dp to pixels with the room's display metrics, truncating. Example: 8 dp at
        // density 2.0 gives 16 px.
        return (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp, mRoom.getResources().getDisplayMetrics());
    }

    /** Each viewer's hearts have their own colour; 0 (no one) takes any. */
    private int loveColor(long userId) {
        // Nonzero ids map to 1..mLoveColors by absolute value modulo the count. Example: with
        // three colours, user 7 gives 7 % 3 + 1 = 2.
        return userId == 0 ? 0 : (int) (Math.abs(userId) % mLoveColors) + 1;
    }

    /** A heart for the viewer at once; signed in, the room hears of the likes a moment later. */
    private void like() {
        if (mGiftBox.isShowing()) {
            // a tap beside the open gift box closes it
            mGiftBox.setVisibility(View.GONE);
            return;
        }
        UserInfoProvider provider = LiveBaseActivity.getUserInfoProvider();
        // A signed-out viewer still sees a heart in colour 0, but nothing is counted or sent.
        mFavorLayout.addFavor(loveColor(provider.isLogin() ? provider.getUserId() : 0));
        // The post-increment lets only the first tap of a batch schedule mSendLoves; later taps
        // within LOVE_SEND_DELAY only raise the count.
        if (provider.isLogin() && mPendingLoves++ == 0) {
            mHandler.postDelayed(mSendLoves, LOVE_SEND_DELAY);
        }
    }

    /** The room is joined: the anchor is known. */
    void onJoined() {
        // Only an anchor watching their own room sees the admin list button.
        mAdminButton.setVisibility(mRoom.mAnchor != null && mRoom.mAnchor.isMe() ? View.VISIBLE : View.GONE);
        // Removing first keeps a single pending follow tip when onJoined runs again.
        mHandler.removeCallbacks(mFollowTips);
        mHandler.postDelayed(mFollowTips, FOLLOW_TIPS_DELAY);
    }

    /** Handles the widgets' messages; false for the others. */
    boolean onMessage(LiveMessage msg) {
        switch (msg.t) {
            case LiveMessage.TYPE_LOVE:
                // The viewer's own likes were already drawn in like(), so the echoes are skipped.
                if (!mRoom.isMe(msg.u)) {
                    // The count is at least 1 even when c is 0; the last argument is
                    // LOVE_SEND_DELAY in seconds, which is 1.
                    mFavorLayout.addFavor(loveColor(msg.u != null ? msg.u.i : 0), (int) Math.max(1, msg.c), (int) (LOVE_SEND_DELAY / 1000));
                }
                return true;
            case LiveMessage.TYPE_GIFT:
                GiftInfo info = new GiftInfo();
                info.p = msg.t;
                // The message json is re-parsed into GiftContent; the large stage takes gifts it
                // has an animation for, and every other gift goes to the gift rows.
                info.m = CoreManager.fromJson(msg.json.toString(), GiftContent.class);
                if (mLargeGiftLayout.isSupportLargeAnim(info)) {
                    mLargeGiftLayout.addGift(info);
                } else {
                    mGiftLayout.addGift(info);
                }
                return true;
            case LiveMessage.TYPE_LEVEL_UP:
                final LevelUpDialog levelUp = new LevelUpDialog(mRoom, msg.u);
                levelUp.show();
                mHandler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        levelUp.dismiss();
                    }
                }, LEVEL_UP_SHOW_TIME);
                return true;
            case LiveMessage.TYPE_RED_ENVELOPE:
                new RedEnvelopesDialog(mRoom, msg.u).show();
                return true;
            default:
                // Other types return false so the caller can handle them.
                return false;
        }
    }

    void release() {
        // Drops every pending runnable, including an unsent like batch, the countdown and the
        // follow tips, before freeing the widgets.
        mHandler.removeCallbacksAndMessages(null);
        mFavorLayout.releaseResource();
        mGiftLayout.releaseResource();
        mGiftBox.releaseResource();
        mLargeGiftLayout.releaseResource();
    }
}
