/*
 * Drives a three-role betting game overlay from the room's game messages. onGameMessage routes
 * each stage by whether its round id matches the round in progress, and startRound, the countdown
 * runnable and closeBetting move the view between open and closed betting. One Handler carries the
 * countdown and any delayed steps, and startRound and release clear all of it at once. Best bets
 * wait in mBestBets until highlightWinner has run, so their dialog follows the winner. Subclasses
 * supply the layout, role names, role animations and the result display.
 */
package qsbk.app.live.widget;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.app.Activity;
import android.content.Context;
import android.content.ContextWrapper;
import android.os.Handler;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import org.json.JSONObject;

import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import qsbk.app.core.model.User;
import qsbk.app.core.net.ApiUrls;
import qsbk.app.core.net.HttpClient;
import qsbk.app.core.net.RequestCallback;
import qsbk.app.core.provider.UserInfoProvider;
import qsbk.app.core.utils.CoreManager;
import qsbk.app.core.utils.DisplayUtils;
import qsbk.app.core.utils.ToastUtils;
import qsbk.app.live.R;
import qsbk.app.live.model.BestBetItem;
import qsbk.app.live.model.BestBetMessage;
import qsbk.app.live.model.GameBetInfo;
import qsbk.app.live.model.GameRoleBetData;
import qsbk.app.live.model.LiveGameMessage;
import qsbk.app.live.ui.LiveBaseActivity;

/**
 * A live room's game, run by the room's game messages: a round starts (the roles come forward,
 * then betting is open for the countdown), bets come in, the result is dealt and shown, and the
 * round's best bets close it. Between rounds the roles rest. A tap on a role's bet spot bets
 * {@link #BET_AMOUNT} diamonds once signed in and with enough balance.
 */
public abstract class GameView extends FrameLayout {
    /**
     * Game ids matched by create against the id carried in the message.
     */
    public static final long GAME_HLNB = 1;
    public static final long GAME_YPDX = 2;
    /**
     * Sent as the "amount" of each bet and added to the viewer's spot when the server accepts it.
     */
    public static final long BET_AMOUNT = 10;
    /**
     * Request code handed to the login screen when a signed-out viewer taps a bet spot.
     */
    public static final int REQUEST_LOGIN = 1001;

    /**
     * Since inflate attaches the layout to this view, the returned root is this GameView itself.
     */
    protected View view;
    protected GameBetView betViewOne;
    protected GameBetView betViewTwo;
    protected GameBetView betViewThree;
    /** the roles at rest, between rounds */
    protected ImageView ivBetRoleOne;
    protected ImageView ivBetRoleTwo;
    protected ImageView ivBetRoleThree;
    /** the roles while betting */
    protected ImageView ivRoleOne;
    protected ImageView ivRoleTwo;
    protected ImageView ivRoleThree;
    protected ImageView ivRoleOneName;
    protected ImageView ivRoleTwoName;
    protected ImageView ivRoleThreeName;
    protected View llInit;
    protected View llBet;
    private TextView tvCountDown;
    private TextView tvTips;

    /**
     * Shared by the countdown and any other posted step; removeCallbacksAndMessages(null) in
     * startRound and release drops all of them together.
     */
    protected Handler mHandler = new Handler();
    /** seconds of betting left */
    protected long duration;

    /**
     * Anything posted on mHandler, this included, is dropped by the next startRound or by release.
     */
    protected Runnable mGameRestartRunnable = new Runnable() {
        @Override
        public void run() {
            restoreGameInitAnim();
        }
    };

    /** the winner first, then by place; roles not placed yet last */
    protected Comparator<GameRoleBetData> mGameResultComparator = new Comparator<GameRoleBetData>() {
        @Override
        public int compare(GameRoleBetData a, GameRoleBetData b) {
            // A rank of 0 or below counts as unplaced and sorts after every placed role, e.g.
            // ranks 2, 0, 1 order as 1, 2, 0.
            int rankA = a.getRank() > 0 ? a.getRank() : Integer.MAX_VALUE;
            int rankB = b.getRank() > 0 ? b.getRank() : Integer.MAX_VALUE;
            // Compares without subtracting, since rankA - rankB with Integer.MAX_VALUE on one side
            // could overflow and flip the sign.
            return rankA < rankB ? -1 : (rankA == rankB ? 0 : 1);
        }
    };

    protected Comparator<GameRoleBetData> mGameRoleComparator = new Comparator<GameRoleBetData>() {
        @Override
        public int compare(GameRoleBetData a, GameRoleBetData b) {
            // Sorts roles by ascending id with the same explicit three-way compare on the long
            // ids.
            return a.getRoleId() < b.getRoleId() ? -1 : (a.getRoleId() == b.getRoleId() ? 0 : 1);
        }
    };

    private final Runnable mCountDownRunnable = new Runnable() {
        @Override
        public void run() {
            // Shows the current value, then decrements and reposts in one second; a start of 3
            // shows 3, 2, 1, and the fourth run closes betting about three seconds in.
            if (duration > 0) {
                tvCountDown.setText(getContext().getString(R.string.live_game_countdown, duration));
                duration--;
                mHandler.postDelayed(this, 1000);
            } else {
                closeBetting();
            }
        }
    };

    private long mRoomId;
    /**
     * Set by create after construction, so code run from the constructor sees 0; the click
     * listeners read these ids at tap time instead.
     */
    private long mGameId;
    /**
     * The round in progress, compared with each message's round and with the round captured when a
     * bet was sent.
     */
    private long mRoundId;
    /**
     * True from startRound until closeBetting; bet refuses taps while it is false.
     */
    private boolean mBetting;
    /**
     * Lets only one bet request be in flight at a time; cleared in onFinished.
     */
    private boolean mBetSending;
    /**
     * Set by highlightWinner; best bets arriving before it wait in mBestBets.
     */
    private boolean mWinnerShown;
    private List<BestBetItem> mBestBets;
    /**
     * Kept so later best bets update the open dialog rather than stacking a second one.
     */
    private BestBetDialog mBestBetDialog;

    public GameView(Context context) {
        this(context, null);
    }

    public GameView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public GameView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init(attrs, defStyleAttr);
    }

    /**
     * The view of a game: the card game (1) or the dice game (2); null for a game the app lacks.
     */
    public static GameView create(Context context, long roomId, long gameId) {
        // An id other than the two known games leaves this null, and show then keeps the current
        // view.
        GameView gameView = null;
        if (gameId == GAME_HLNB) {
            gameView = new HLNBGameView(context);
        } else if (gameId == GAME_YPDX) {
            gameView = new YPDXGameView(context);
        }
        if (gameView != null) {
            gameView.mRoomId = roomId;
            gameView.mGameId = gameId;
        }
        return gameView;
    }

    /**
     * Hands a room's game message to its game's view, first adding that view at the bottom of
     * the container (in place of another game's); returns the view now in use.
     */
    public static GameView show(ViewGroup container, GameView current, long roomId, LiveGameMessage message) {
        if (message == null) {
            return current;
        }
        // A new view is built only for the first game message or when the game changes; messages
        // of the same game reuse the current view.
        if (current == null || current.getGameId() != message.getGameId()) {
            GameView gameView = create(container.getContext(), roomId, message.getGameId());
            if (gameView == null) {
                return current;
            }
            if (current != null) {
                // The old game is released before removal so its posted steps and best-bet dialog
                // stop with it.
                current.release();
                container.removeView(current);
            }
            // Full width, wrapped height, pinned to the container's bottom.
            container.addView(gameView, new FrameLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT, Gravity.BOTTOM));
            current = gameView;
        }
        current.onGameMessage(message);
        return current;
    }

    protected void init(AttributeSet attrs, int defStyleAttr) {
        // Lets the role animations and flying chips draw outside this view's bounds.
        setClipChildren(false);
        // Runs inside the constructor, before a subclass's field initializers, so getLayoutId and
        // getRoleName must not rely on subclass instance fields.
        view = LayoutInflater.from(getContext()).inflate(getLayoutId(), this, true);
        llInit = view.findViewById(R.id.ll_game_init);
        llBet = view.findViewById(R.id.ll_game_bet);
        tvCountDown = (TextView) view.findViewById(R.id.tv_game_countdown);
        tvTips = (TextView) view.findViewById(R.id.tv_game_tips);
        ivBetRoleOne = (ImageView) view.findViewById(R.id.iv_bet_role_1);
        ivBetRoleTwo = (ImageView) view.findViewById(R.id.iv_bet_role_2);
        ivBetRoleThree = (ImageView) view.findViewById(R.id.iv_bet_role_3);
        ivRoleOne = (ImageView) view.findViewById(R.id.iv_role_1);
        ivRoleTwo = (ImageView) view.findViewById(R.id.iv_role_2);
        ivRoleThree = (ImageView) view.findViewById(R.id.iv_role_3);
        ivRoleOneName = (ImageView) view.findViewById(R.id.iv_role_1_name);
        ivRoleTwoName = (ImageView) view.findViewById(R.id.iv_role_2_name);
        ivRoleThreeName = (ImageView) view.findViewById(R.id.iv_role_3_name);
        betViewOne = (GameBetView) view.findViewById(R.id.bet_view_1);
        betViewTwo = (GameBetView) view.findViewById(R.id.bet_view_2);
        betViewThree = (GameBetView) view.findViewById(R.id.bet_view_3);

        GameBetView[] betViews = new GameBetView[]{betViewOne, betViewTwo, betViewThree};
        for (int i = 0; i < betViews.length; i++) {
            final GameBetView betView = betViews[i];
            // Role ids 1, 2 and 3 go to the spots by position; getRoleBetView and getRoleImage map
            // message role ids through these.
            betView.setRoleId(i + 1);
            betView.setText(getRoleName(i + 1));
            betView.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The first attempt trusts the kept balance; bet reloads it only if it looks
                    // short.
                    bet(betView, false);
                }
            });
        }
        view.findViewById(R.id.iv_game_history).setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                Activity activity = getActivity();
                // The history dialog opens only when the context unwraps to a LiveBaseActivity.
                if (activity instanceof LiveBaseActivity) {
                    new GameHistoryDialog((LiveBaseActivity) activity, mGameId, mRoomId).show();
                }
            }
        });
        view.findViewById(R.id.iv_game_rule).setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                new GameRuleDialog(getContext(), mGameId).show();
            }
        });
        // Until a round message arrives, only the resting layer is visible.
        llBet.setVisibility(INVISIBLE);
        tvCountDown.setVisibility(INVISIBLE);
        tvTips.setVisibility(INVISIBLE);
    }

    protected abstract int getLayoutId();

    /**
     * Brings in the game's own content (e.g. a role's cards) once its role is in place.
     */
    protected abstract void displayGameContent(View view);

    public abstract String getRoleName(long roleId);

    /**
     * Moves the roles from the front to their bet places.
     */
    protected abstract void zoomOutImage();

    protected abstract void showResultUI(BestBetMessage bestBetMessage);

    public long getGameId() {
        return mGameId;
    }

    /**
     * Where the room hands each game message of this game.
     */
    public void onGameMessage(LiveGameMessage message) {
        // Other games' messages and messages that are not BestBetMessage are ignored.
        if (message.getGameId() != mGameId || !(message instanceof BestBetMessage)) {
            return;
        }
        BestBetMessage bestBetMessage = (BestBetMessage) message;
        // Whether the message belongs to the round already being shown, which decides between
        // updating it and rebuilding the view from the message.
        boolean known = message.getRoundId() == mRoundId;
        switch (message.getStage()) {
            // A start always begins a fresh round, with the intro animation and the countdown,
            // even when its round id is already known.
            case LiveGameMessage.STAGE_START:
                startRound(bestBetMessage);
                startGameAnimation(bestBetMessage);
                startCountDown();
                break;
            case LiveGameMessage.STAGE_BET:
                if (known) {
                    updateGameBet(bestBetMessage);
                } else {
                    // joined while betting: straight to the bet places
                    startRound(bestBetMessage);
                    // This path skips the intro: it resets the spots, loads the current totals and
                    // shows the bet places at once.
                    resetGameView();
                    initGameRoleBetData(bestBetMessage.getGameRoleBetData());
                    showBetPlaces();
                    // The same four-second cut from the message's countdown that the start path
                    // applies.
                    duration = bestBetMessage.getCountDownDuration() - 4;
                    startCountDown();
                }
                break;
            case LiveGameMessage.STAGE_RESULT:
                if (known) {
                    closeBetting();
                    showResultUI(bestBetMessage);
                } else if (isValidRolesData(bestBetMessage.getGameRoleBetData())) {
                    startRound(bestBetMessage);
                    // startRound reopens betting and clears the round state, so closeBetting must
                    // come after it to leave betting closed.
                    closeBetting();
                    resetGameView();
                    showBetPlaces();
                    updateGameContentWinner(bestBetMessage.getGameRoleBetData());
                }
                break;
            case LiveGameMessage.STAGE_BEST_BET:
                // Best bets for any other round are dropped.
                if (known) {
                    onBestBets(bestBetMessage.getBestBets());
                }
                break;
        }
    }

    private void startRound(BestBetMessage message) {
        mRoundId = message.getRoundId();
        mBetting = true;
        mWinnerShown = false;
        mBestBets = null;
        // the last round's reveals, highlight and restart are over
        mHandler.removeCallbacksAndMessages(null);
        // Refreshes the kept balance at every round start so the bet check has a fresh figure.
        loadBalance(null);
    }

    private void startCountDown() {
        // Removes any pending tick first, so two countdown chains never run; the first tick then
        // runs at once, on this thread.
        mHandler.removeCallbacks(mCountDownRunnable);
        tvCountDown.setVisibility(VISIBLE);
        mCountDownRunnable.run();
    }

    private void closeBetting() {
        mBetting = false;
        // Also stops the tick chain early, e.g. when a result arrives before the countdown reaches
        // zero.
        mHandler.removeCallbacks(mCountDownRunnable);
        tvCountDown.setVisibility(INVISIBLE);
    }

    private void showBetPlaces() {
        // The end state of the intro, set at once for a viewer who joins after it.
        llInit.setVisibility(INVISIBLE);
        llBet.setVisibility(VISIBLE);
        ivRoleOneName.setVisibility(INVISIBLE);
        ivRoleTwoName.setVisibility(INVISIBLE);
        ivRoleThreeName.setVisibility(INVISIBLE);
        betViewOne.setVisibility(VISIBLE);
        betViewTwo.setVisibility(VISIBLE);
        betViewThree.setVisibility(VISIBLE);
    }

    protected void startGameAnimation(LiveGameMessage gameMessage) {
        // onGameMessage passes only BestBetMessage instances here.
        BestBetMessage bestBetMessage = (BestBetMessage) gameMessage;
        initGameRoleBetData(bestBetMessage.getGameRoleBetData());
        // The countdown starts four seconds below the message's duration.
        duration = bestBetMessage.getCountDownDuration() - 4;
        resetGameView();
        llInit.setVisibility(VISIBLE);
        llBet.setVisibility(INVISIBLE);
        startTipsAnim();
    }

    /**
     * "Bet now" pops up; then the roles go to their bet places.
     */
    protected void startTipsAnim() {
        tvTips.setText(R.string.live_game_bet_tips);
        tvTips.setVisibility(VISIBLE);
        ObjectAnimator scaleX = ObjectAnimator.ofFloat(tvTips, View.SCALE_X, 0.5f, 1f);
        ObjectAnimator scaleY = ObjectAnimator.ofFloat(tvTips, View.SCALE_Y, 0.5f, 1f);
        // Four evenly spaced keyframes over 1000 ms: fades in during the first third, holds, and
        // fades out during the last third.
        ObjectAnimator alpha = ObjectAnimator.ofFloat(tvTips, View.ALPHA, 0f, 1f, 1f, 0f);
        AnimatorSet set = new AnimatorSet();
        set.playTogether(scaleX, scaleY, alpha);
        set.setDuration(1000);
        set.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                tvTips.setVisibility(INVISIBLE);
                llInit.setVisibility(INVISIBLE);
                llBet.setVisibility(VISIBLE);
                // The layers swap before zoomOutImage, so the subclass animates roles that are
                // already visible.
                zoomOutImage();
            }
        });
        set.start();
    }

    protected void updateGameBet(BestBetMessage bestBetMessage) {
        // Totals are refreshed for every role in the message; role ids with no spot are skipped.
        for (GameRoleBetData data : bestBetMessage.getGameRoleBetData()) {
            GameBetView betView = getRoleBetView(data.getRoleId());
            if (betView != null) {
                betView.loadData(data);
            }
        }
        GameBetInfo betInfo = bestBetMessage.getBetInfo();
        User user = CoreManager.getInstance().getUserInfoProvider().getUser();
        // The viewer's own bets are skipped here since bet already animated them; a signed-out
        // viewer sees every bet as someone else's.
        if (betInfo != null && (user == null || user.id != betInfo.getUserId())) {
            GameBetView betView = getRoleBetView(betInfo.getRoleId());
            if (betView != null) {
                showOthersBetAnimation(betInfo, betView);
            }
        }
    }

    protected void initGameRoleBetData(List<GameRoleBetData> gameRoleBetData) {
        // Role ids with no matching spot are ignored.
        for (GameRoleBetData data : gameRoleBetData) {
            GameBetView betView = getRoleBetView(data.getRoleId());
            if (betView != null) {
                betView.loadData(data);
            }
        }
    }

    /**
     * A round seen only from its result: its bets, then the winner at once.
     */
    protected void updateGameContentWinner(List<GameRoleBetData> betDataList) {
        // Loads every role's bets into its spot.
        initGameRoleBetData(betDataList);
    }

    /**
     * Empties the bet places and brings the roles back to their plain look.
     */
    protected void resetGameView() {
        GameBetView[] betViews = new GameBetView[]{betViewOne, betViewTwo, betViewThree};
        for (GameBetView betView : betViews) {
            // Clears each spot's totals, own bet and highlight, then hides it until the next
            // reveal.
            betView.reset();
            betView.setVisibility(INVISIBLE);
        }
        restoreImage(ivRoleOne);
        restoreImage(ivRoleTwo);
        restoreImage(ivRoleThree);
        restoreImage(ivRoleOneName);
        restoreImage(ivRoleTwoName);
        restoreImage(ivRoleThreeName);
        restoreImage(ivBetRoleOne);
        restoreImage(ivBetRoleTwo);
        restoreImage(ivBetRoleThree);
    }

    /**
     * The rest between rounds: the roles back at the front, grown.
     */
    protected void restoreGameInitAnim() {
        // Closing betting here means the rest state never accepts taps or keeps a countdown.
        closeBetting();
        resetGameView();
        llBet.setVisibility(INVISIBLE);
        llInit.setVisibility(VISIBLE);
    }

    protected boolean isValidRolesData(List<GameRoleBetData> gameRoleBetData) {
        // Null or empty data counts as invalid.
        if (gameRoleBetData == null || gameRoleBetData.isEmpty()) {
            return false;
        }
        for (GameRoleBetData data : gameRoleBetData) {
            // A single role id outside 1 to 3 rejects the whole list.
            if (getRoleBetView(data.getRoleId()) == null) {
                return false;
            }
        }
        return true;
    }

    protected GameBetView getRoleBetView(long roleId) {
        // Ids other than 1, 2 and 3 return null, and callers skip such roles.
        if (roleId == betViewOne.getRoleId()) {
            return betViewOne;
        } else if (roleId == betViewTwo.getRoleId()) {
            return betViewTwo;
        } else if (roleId == betViewThree.getRoleId()) {
            return betViewThree;
        }
        return null;
    }

    private ImageView getRoleImage(long roleId) {
        // Matches through the spot ids, so role 2 gives the betting-phase image in the second
        // place.
        if (roleId == betViewOne.getRoleId()) {
            return ivRoleOne;
        } else if (roleId == betViewTwo.getRoleId()) {
            return ivRoleTwo;
        } else if (roleId == betViewThree.getRoleId()) {
            return ivRoleThree;
        }
        return null;
    }

    protected void highlightWinner(long winnerId) {
        highlightWinner(winnerId, false);
    }

    /**
     * Lights the winner's role and bet place and dims the others; the round's best bets follow.
     */
    protected void highlightWinner(long winnerId, boolean isShunZi) {
        GameBetView[] betViews = new GameBetView[]{betViewOne, betViewTwo, betViewThree};
        for (GameBetView betView : betViews) {
            long roleId = betView.getRoleId();
            // a straight also pays the second role
            boolean won = roleId == winnerId || (isShunZi && betView == betViewTwo);
            betView.setHighlight(won);
            ImageView roleImage = getRoleImage(roleId);
            // Losing roles drop to half opacity; setHighlight dims a losing spot to 0.6.
            roleImage.setAlpha(won ? 1f : 0.5f);
        }
        mWinnerShown = true;
        // Shows best bets that arrived before the winner was lit; those that come later show from
        // onBestBets.
        showBestBets();
    }

    private void onBestBets(List<BestBetItem> items) {
        User user = CoreManager.getInstance().getUserInfoProvider().getUser();
        for (BestBetItem item : items) {
            // A viewer among the best bets gets a balance reload for each entry with their id.
            if (user != null && item.u == user.id) {
                loadBalance(null);
            }
        }
        mBestBets = items;
        // Before the winner is lit the items only wait here; highlightWinner shows them later.
        if (mWinnerShown) {
            showBestBets();
        }
    }

    private void showBestBets() {
        // Nothing is shown when there is nothing pending or the host activity is gone or
        // finishing.
        if (mBestBets == null || mBestBets.isEmpty() || getActivity() == null || getActivity().isFinishing()) {
            return;
        }
        if (mBestBetDialog != null && mBestBetDialog.isShowing()) {
            mBestBetDialog.setItems(mBestBets);
        } else {
            mBestBetDialog = new BestBetDialog(getContext(), mBestBets);
            mBestBetDialog.show();
        }
        // Clearing the pending items stops a later highlightWinner from showing them again.
        mBestBets = null;
    }

    /**
     * Rests at the front, offset sideways and grown by scale.
     */
    protected void zoomInBetRole(View view, int offset, float scale) {
        animateRole(view, offset, scale);
    }

    /**
     * Goes to the bet place, offset sideways and shrunk by scale.
     */
    protected void zoomOutRoleImage(View view, int offset, float scale) {
        animateRole(view, offset, scale);
    }

    private void animateRole(View view, int offset, float scale) {
        // Each run starts from no offset and full size, so repeated calls replay the move instead
        // of adding to it.
        ObjectAnimator moveX = ObjectAnimator.ofFloat(view, View.TRANSLATION_X, 0, offset);
        ObjectAnimator scaleX = ObjectAnimator.ofFloat(view, View.SCALE_X, 1f, scale);
        ObjectAnimator scaleY = ObjectAnimator.ofFloat(view, View.SCALE_Y, 1f, scale);
        AnimatorSet set = new AnimatorSet();
        set.playTogether(moveX, scaleX, scaleY);
        set.setDuration(320);
        set.start();
    }

    /**
     * The role's name shows and fades; then its bet place and its game content (may be null)
     * come in.
     */
    protected void zoomOutRoleNameImage(final View nameView, final GameBetView betView, final View contentView) {
        nameView.setVisibility(VISIBLE);
        // Stays fully opaque for the first 300 ms, then fades out over the last 300 ms.
        ObjectAnimator alpha = ObjectAnimator.ofFloat(nameView, View.ALPHA, 1f, 1f, 0f);
        alpha.setDuration(600);
        alpha.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                nameView.setVisibility(INVISIBLE);
                // The spot appears only when its role's name fades, which keeps the spots hidden
                // during the reveal.
                betView.setVisibility(VISIBLE);
                if (contentView != null) {
                    displayGameContent(contentView);
                }
            }
        });
        alpha.start();
    }

    protected void restoreImage(View view) {
        // Resets every transform the reveal, highlight and chip steps change, so a round starts
        // from the plain look.
        view.animate().cancel();
        view.setTranslationX(0);
        view.setTranslationY(0);
        view.setScaleX(1f);
        view.setScaleY(1f);
        view.setRotation(0);
        view.setAlpha(1f);
    }

    protected void showBetAnimation(View view) {
        // By default the chip rises 40 dp.
        showBetAnimation(view, -DisplayUtils.dp2Px(40));
    }

    /**
     * The viewer's chip rises offset pixels from the bet place and fades.
     */
    protected void showBetAnimation(View view, int offset) {
        flyChip(view, 0, offset);
    }

    protected void showOthersBetAnimation(GameBetInfo gameBetInfo, GameBetView view) {
        // By default the chip starts 120 dp below the spot.
        showOthersBetAnimation(gameBetInfo, view, DisplayUtils.dp2Px(120));
    }

    /**
     * Another viewer's chip flies in from offset pixels below into the bet place.
     */
    protected void showOthersBetAnimation(GameBetInfo gameBetInfo, GameBetView view, int offset) {
        flyChip(view, offset, 0);
    }

    private void flyChip(View target, int fromY, int toY) {
        final ImageView chip = new ImageView(getContext());
        chip.setImageResource(R.drawable.live_game_chip);
        int size = DisplayUtils.dp2Px(20);
        LayoutParams params = new LayoutParams(size, size);
        int[] location = new int[2];
        int[] own = new int[2];
        target.getLocationInWindow(location);
        getLocationInWindow(own);
        // Window coordinates turn into this view's own coordinates, then centre the chip, e.g.
        // target x 300, own x 20, width 100 and chip 20 give 280 + 40 = 320.
        params.leftMargin = location[0] - own[0] + (target.getWidth() - size) / 2;
        params.topMargin = location[1] - own[1] + (target.getHeight() - size) / 2;
        addView(chip, params);
        ObjectAnimator move = ObjectAnimator.ofFloat(chip, View.TRANSLATION_Y, fromY, toY);
        ObjectAnimator alpha = ObjectAnimator.ofFloat(chip, View.ALPHA, 1f, 0f);
        AnimatorSet set = new AnimatorSet();
        set.playTogether(move, alpha);
        set.setDuration(500);
        set.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                // Each chip is removed when its animation ends, so repeated bets leave no views
                // behind.
                removeView(chip);
            }
        });
        set.start();
    }

    /**
     * A bet of BET_AMOUNT on the role, once signed in, with enough balance and while betting is
     * open; the server takes it from the balance.
     */
    private void bet(final GameBetView betView, boolean balanceLoaded) {
        final UserInfoProvider provider = CoreManager.getInstance().getUserInfoProvider();
        // A signed-out tap opens login and places no bet; the viewer must tap again after signing
        // in.
        if (!provider.isLogin()) {
            provider.toLogin(getActivity(), REQUEST_LOGIN);
            return;
        }
        if (!mBetting) {
            ToastUtils.Short(R.string.live_game_bet_closed);
            return;
        }
        if (provider.getBalance() < BET_AMOUNT) {
            // The second pass, after a reload, reports the short balance instead of reloading
            // again, so each tap costs at most one reload.
            if (balanceLoaded) {
                ToastUtils.Short(R.string.live_game_balance_short);
            } else {
                // the kept balance may be stale (e.g. just after a login): ask the server once
                loadBalance(new Runnable() {
                    @Override
                    public void run() {
                        // The retry goes through every check again, so betting that closed during
                        // the reload ends in the closed toast.
                        bet(betView, true);
                    }
                });
            }
            return;
        }
        // A tap while a bet is in flight is dropped without notice.
        if (mBetSending) {
            return;
        }
        mBetSending = true;
        // Captured so a reply that arrives after a new round has started does not count toward the
        // new round's spot.
        final long roundId = mRoundId;
        HttpClient.getInstance().post(ApiUrls.LIVE_GAME_BET, new RequestCallback() {
            @Override
            public Map<String, String> getParams() {
                Map<String, String> params = new HashMap<>();
                params.put("roomid", String.valueOf(mRoomId));
                params.put("gameid", String.valueOf(mGameId));
                params.put("round", String.valueOf(roundId));
                params.put("role", String.valueOf(betView.getRoleId()));
                params.put("amount", String.valueOf(BET_AMOUNT));
                return params;
            }

            @Override
            public void onSuccess(JSONObject response) {
                // The server's balance is kept even when the round has moved on.
                provider.setBalance(response.optLong("balance"));
                if (roundId == mRoundId) {
                    betView.addMyBet(BET_AMOUNT);
                    showBetAnimation(betView);
                }
            }

            @Override
            public void onFailed(int code, String message) {
                ToastUtils.Short(message);
            }

            @Override
            public void onFinished() {
                // Runs after success and failure alike, so the next tap can bet again.
                mBetSending = false;
            }
        });
    }

    /**
     * Keeps the server's balance; then runs next, if any.
     */
    private void loadBalance(final Runnable next) {
        final UserInfoProvider provider = CoreManager.getInstance().getUserInfoProvider();
        // Signed out, nothing is requested and next never runs.
        if (!provider.isLogin()) {
            return;
        }
        HttpClient.getInstance().get(ApiUrls.USER_BALANCE, new RequestCallback() {
            @Override
            public void onSuccess(JSONObject response) {
                provider.setBalance(response.optLong("balance"));
            }

            @Override
            public void onFinished() {
                // next runs after failure as well, so a bet retry then checks the old balance and
                // reports it short.
                if (next != null) {
                    next.run();
                }
            }
        });
    }

    private Activity getActivity() {
        Context context = getContext();
        // Walks the wrapper chain to the first Activity; null when the chain has none.
        while (context instanceof ContextWrapper) {
            if (context instanceof Activity) {
                return (Activity) context;
            }
            context = ((ContextWrapper) context).getBaseContext();
        }
        return null;
    }

    /**
     * Stops the round's timers and closes the best bets, e.g. when the room closes.
     */
    public void release() {
        // Stops the countdown and every other step posted on the shared handler.
        mHandler.removeCallbacksAndMessages(null);
        if (mBestBetDialog != null && mBestBetDialog.isShowing()) {
            mBestBetDialog.dismiss();
        }
    }
}
