/*
 * Shows one video of a swipeable feed and handles its actions: voting, comments, sharing,
 * following the author, opening the music, and sending paid gifts. The arguments Bundle holds the
 * state: newInstance fills it, restoreStateFromArguments reads it into mVideo, mPosition, from and
 * path, and saveStateToArguments writes it back when the view is destroyed or state is saved. If
 * the Video lacks fields the UI needs, loadDataIfNeed fetches the full record, swaps mVideo and
 * reruns initData. Playback starts and stops around isVisibleToUser, which needs the parent
 * pager's current item to equal mPosition. Opening the gift box hides the action column and,
 * through the host activity, the comment bar and swipe refresh; closing it restores them.
 */
package qsbk.app.remix.ui.feed;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.telephony.PhoneStateListener;
import android.telephony.TelephonyManager;
import android.text.TextUtils;
import android.view.View;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.AnimationSet;
import android.view.animation.DecelerateInterpolator;
import android.view.animation.TranslateAnimation;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.facebook.drawee.view.SimpleDraweeView;
import com.google.gson.reflect.TypeToken;
import com.qiushibaike.statsdk.StatSDK;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

import qsbk.app.core.model.GiftData;
import qsbk.app.core.model.User;
import qsbk.app.core.net.ApiUrls;
import qsbk.app.core.net.HttpClient;
import qsbk.app.core.net.RequestCallback;
import qsbk.app.core.net.response.ApiResponse;
import qsbk.app.core.ui.base.BaseActivity;
import qsbk.app.core.ui.base.BaseFragment;
import qsbk.app.core.utils.CoreManager;
import qsbk.app.core.utils.DisplayUtils;
import qsbk.app.core.utils.Logger;
import qsbk.app.core.utils.SharedPrefs;
import qsbk.app.core.utils.TimeDelta;
import qsbk.app.core.utils.ToastUtils;
import qsbk.app.core.utils.blur.FastBlur;
import qsbk.app.core.widget.DialogBuilder;
import qsbk.app.core.widget.DialogFragment;
import qsbk.app.live.model.GiftContent;
import qsbk.app.live.model.GiftInfo;
import qsbk.app.live.model.GiftItem;
import qsbk.app.live.model.LiveUser;
import qsbk.app.live.ui.helper.LiveHelper;
import qsbk.app.live.widget.GiftBox;
import qsbk.app.live.widget.GiftLayout;
import qsbk.app.live.widget.LargeGiftLayout;
import qsbk.app.remix.AppController;
import qsbk.app.remix.R;
import qsbk.app.remix.model.Video;
import qsbk.app.remix.ui.MainActivity;
import qsbk.app.remix.ui.widget.CircleProgressView;
import qsbk.app.remix.ui.widget.VideoPlayerView;
import qsbk.app.remix.util.AccountManager;
import qsbk.app.remix.util.AppUtils;
import qsbk.app.remix.util.MediaPaths;

/**
 * The fragment is the listener for its own buttons, for the gift box, and for the player's single
 * tap, double tap and can-play queries. Hosts create it through one of the newInstance factories
 * so that the arguments Bundle exists.
 */
public class FeedFragment extends BaseFragment implements View.OnClickListener,
        GiftBox.GiftBoxListener, VideoPlayerView.OnDoubleClickListener, VideoPlayerView.OnSingleClickListener,
        VideoPlayerView.VideoCanPlayListener {
    private static final String TAG = FeedFragment.class.getSimpleName();
    public static final String ARTICLE = "article";
    public static final String POSITION = "position";
    public static final int REQUEST_CODE_SHARE = 100;
    /**
     * The ACTION_ values record which action sent the user to log in (request code 1001), so
     * doActionAfterLogin can replay it when login returns RESULT_OK.
     */
    private static int ACTION_NONE = 0;
    private static int ACTION_VOTE = 1;
    private static int ACTION_FOLLOW = 2;

    protected VideoPlayerView mVideoPlayerView;
    protected Video mVideo;
    /**
     * Index of this page in the parent pager. getUserVisibleHint compares it with
     * BaseArticleFragment.getCurrentItem().
     */
    private int mPosition;
    private SimpleDraweeView ivDisc;
    private TextView tvDisc;
    private TextView tvTitle;
    private SimpleDraweeView mAvatar;
    private ImageView ivRecommend;
    private LinearLayout mVoteLL;
    private CircleProgressView mProgressBar;
    private ImageView mVoteIV;
    private FrameLayout mFollowFL;
    private ImageView mFollowedIV;
    private LinearLayout mCommentLL;
    private TextView mVoteTV;
    private TextView mGiftTV;
    private LinearLayout mGiftLL;
    /**
     * When both from and path are set, the share screen opens once after the first buffering ends,
     * and both are then cleared. They live in the arguments, so the cleared values survive a save
     * and restore.
     */
    private String from;
    private String path;
    private final int REQUEST_CODE_USER_PAGE = 101;
    private final int REQUEST_CODE_COMMENT = 102;
    private final int REQUEST_CODE_PAY_ACTIVITY = 103;
    private TextView mCommentTV;
    private ImageView mShareIV;
    private ImageView mBlurredView;
    /**
     * Set by onPause and by the stopping branch of onHiddenChanged. onResume and onHiddenChanged
     * clear it when they restart the video.
     */
    private boolean mOnPaused = false;
    protected Handler mHandler = new Handler();
    private ImageView mUpSlideTipsIV;
    /**
     * Keeps the up-slide hint looping. The blur overlay and onSlide clear it, and the end of the
     * blur fade-out sets it again.
     */
    private boolean mContinueAnimation = true;
    /**
     * While the user has paused, showProgressBar does nothing and the progress listener stops
     * updating the ring.
     */
    private boolean mUserPause = false;
    /**
     * The gift picked in the gift box. doSendGift sends it, and leaving the page clears it.
     */
    private GiftData mCurrentGift;
    protected LargeGiftLayout mLargeGiftAnimLayout;
    protected GiftLayout mGiftAnimLayout;
    private GiftBox mGiftBox;
    private LinearLayout mActionLayout;
    /**
     * Alpha of the host's bottom_alpha view, saved before the blur hides it and restored when the
     * blur fades out.
     */
    private float mAlpha;
    private int actionBeforeLogin = ACTION_NONE;

    public FeedFragment() {
    }

    /**
     * Needs a loaded video and a fragment that is visible, resumed, and the current page per the
     * overridden getUserVisibleHint. Playback, the phone listener and loadDataIfNeed's player
     * start all depend on it.
     */
    private boolean isVisibleToUser(){
        return mVideo != null && isVisible() && isResumed() && getUserVisibleHint();
    }

    /**
     * Without from and path, no share screen opens after buffering.
     */
    public static FeedFragment newInstance(Video videoDetail, int position) {
        final Bundle args = new Bundle();
        args.putSerializable(ARTICLE, videoDetail);
        args.putInt(POSITION, position);
        final FeedFragment fragment = new FeedFragment();
        fragment.setArguments(args);
        return fragment;
    }

    /**
     * The from and path given here make onBufferingEnd open the share screen once, with these
     * values.
     */
    public static FeedFragment newInstance(Video videoDetail, int position, String from, String path) {
        final Bundle args = new Bundle();
        args.putSerializable(ARTICLE, videoDetail);
        args.putInt(POSITION, position);
        args.putString("from", from);
        args.putString("path", path);
        final FeedFragment fragment = new FeedFragment();
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    protected int getLayoutId() {
        return R.layout.fragment_feed;
    }

    @Override
    protected void initView() {
        mVideoPlayerView = (VideoPlayerView) findViewById(R.id.video_detail);
        ivDisc = (SimpleDraweeView) findViewById(R.id.iv_disc);
        tvDisc = (TextView) findViewById(R.id.tv_disc);
        tvTitle = (TextView) findViewById(R.id.tv_title);
        mAvatar = (SimpleDraweeView) findViewById(R.id.avatar);
        ivRecommend = (ImageView) findViewById(R.id.iv_recommend);
        mVoteLL = (LinearLayout) findViewById(R.id.ll_vote);
        mVoteIV = (ImageView) findViewById(R.id.iv_vote);
        mVoteTV = (TextView) findViewById(R.id.tv_vote);
        mCommentLL = (LinearLayout) findViewById(R.id.ll_comment);
        mCommentTV = (TextView) findViewById(R.id.tv_comment);
        mShareIV = (ImageView) findViewById(R.id.iv_share);
        mFollowFL = (FrameLayout) findViewById(R.id.fl_follow);
        mFollowedIV = (ImageView) findViewById(R.id.iv_followed);
        mProgressBar = (CircleProgressView) findViewById(R.id.progress_view);
        mBlurredView = (ImageView) findViewById(R.id.blurred_view);
        mUpSlideTipsIV = (ImageView) findViewById(R.id.tips_up_slide);
        CoreManager.addSupportForTransparentStatusBar(findViewById(R.id.dynamic_adjust_position_contain));
        mActionLayout = (LinearLayout) findViewById(R.id.ll_action);

        mLargeGiftAnimLayout = (LargeGiftLayout) $(R.id.large_gift_anim);
        mGiftAnimLayout = (GiftLayout) $(R.id.gift_anim);
        mGiftAnimLayout.hideGiftCount(true);

        mGiftBox = (GiftBox) $(R.id.gift_box);
        mGiftBox.setGiftType(2);
        mGiftBox.initGiftView();
        mGiftBox.setGiftBoxListener(this);


        mGiftTV = (TextView) $(R.id.tv_gift);

        mGiftLL = (LinearLayout) $(R.id.ll_gift);
        mGiftLL.setOnClickListener(this);
    }

    @Override
    protected void initData() {
        updateCoinCount();
        AppUtils.loadMusic(ivDisc, mVideo.song_data);
        tvDisc.setText(mVideo.getMusicNameAndAuthor());
        if (TextUtils.isEmpty(mVideo.content)) {
            tvTitle.setVisibility(View.GONE);
        } else {
            tvTitle.setVisibility(View.VISIBLE);
            tvTitle.setText(mVideo.content);
        }
        AppUtils.loadAvatar(mAvatar, mVideo.getAuthorAvatar());
        ivRecommend.setVisibility(mVideo.recommend_flag != 0 ? View.VISIBLE : View.GONE);
        updateVoteAndCommentCount();
        mVoteIV.setSelected(mVideo.voted);
        hideFollowActionView();
        if (CoreManager.getInstance().isLiving()) {
            LiveHelper.setStopLive();
        }
        toCommentIfDispatched();

        // After 200 ms, and only if this page is then the visible one, the phone-call listener is
        // registered, so calls mute this page's player.
        mHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                if (isVisibleToUser()){
                    TelephonyManager tManager = (TelephonyManager) getActivity().getSystemService(Context.TELEPHONY_SERVICE);
                    if(tManager != null){
                        tManager.listen(mVideoPhoneStateListener, PhoneStateListener.LISTEN_CALL_STATE);
                    }
                }
            }
        }, 200);
    }

    @Override
    public void onViewStateRestored(Bundle savedInstanceState) {
        super.onViewStateRestored(savedInstanceState);
        restoreStateFromArguments();
        Logger.d(TAG, "onViewStateRestored restoreStateFromArguments, " + this);
    }

    @Override
    public void doubleClick() {
        toVote();
    }

    @Override
    public boolean singleClick() {
        return interceptIfShowingGift();
    }

    @Override
    public void toPayActivity() {
        CoreManager.getInstance().getUserInfoProvider().toPay(getActivity(), REQUEST_CODE_PAY_ACTIVITY);
    }

    /**
     * Called from onActivityCreated after the views are bound. It wires the player callbacks and
     * the button listeners to this fragment.
     */
    private void initListener() {
        mVideoPlayerView.setOnSingleClickListener(this);
        mVideoPlayerView.setOnDoubleClickListener(this);
        mVideoPlayerView.setOnProgressUpdateListener(new VideoPlayerView.OnProgressUpdateListener() {
            // The ring never shows less than 2 and never moves backwards: a report of 1 becomes 2,
            // and a report of 30 while the ring shows 40 is ignored. It freezes while the user has
            // paused.
            private void setProgress(int progress) {
                if (!mUserPause) {
                    if (progress < 2) {
                        progress = 2;
                    }
                    if (progress > mProgressBar.getProgress()) {
                        mProgressBar.setProgress(progress);
                    }
                }
            }

            @Override
            public void onUserPause(boolean isPause) {
                mUserPause = isPause;
                if (isPause) {
                    hideProgressBar();
                    setFollowActionView();
                }
            }

            @Override
            public void hideProgress() {
                hideProgressBar();
            }

            @Override
            public void onProgressUpdate(int progress, int duration) {
                if (progress < duration) {
                    if (progress <= 5) {
                        showProgressBar();
                    }
                    if (mProgressBar.getVisibility() == View.VISIBLE) {
                        if (!mVideoPlayerView.isVideoPlaying()) {
                            setProgress(progress);
                        } else {
                            hideProgressBar();
                        }
                    }
                } else {
                    hideProgressBar();
                }
                Logger.d(TAG, "onProgressUpdate " + progress + "/" + duration
                        + ", progressView is " + (mProgressBar.getVisibility() == View.VISIBLE ? "VISIBLE" : "GONE"));
            }

            @Override
            public void onCompletion() {
                hideProgressBar();
            }

            @Override
            public void onBufferingStart(int position, int duration) {
                showProgressBar();
                Logger.d(TAG, "onBufferingStart progressView is VISIBLE");
            }

            @Override
            public void onBufferingEnd() {
                hideProgressBar();
                Logger.d(TAG, "onBufferingEnd progressView is GONE");
                showUpSlideTips();
                if (from != null && path != null) {
                    AppUtils.toShareVideo(getActivity(), mVideo, from, path);
                    // Cleared so later buffering pauses do not reopen sharing, and so
                    // saveStateToArguments stores nulls.
                    from = path = null;
                }
            }
        });
        ivDisc.setOnClickListener(this);
        mAvatar.setOnClickListener(this);
        mCommentLL.setOnClickListener(this);
        mVoteLL.setOnClickListener(this);
        mShareIV.setOnClickListener(this);
        mFollowFL.setOnClickListener(this);
        ivDisc.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                // Returning false leaves the long press unconsumed.
                if (mVideo != null) {
                    AppUtils.toMusicBattle(getActivity(), mVideo.song_data);
                }
                return false;
            }
        });
    }

    private void showProgressBar() {
        // Does nothing while the user has paused, so buffering events cannot bring the ring back
        // over a paused video.
        if (!mUserPause && mProgressBar.getVisibility() != View.VISIBLE) {
            mProgressBar.setVisibility(View.VISIBLE);
        }
    }

    private void hideProgressBar() {
        mProgressBar.setVisibility(View.GONE);
    }

    @Override
    public void onClick(View v) {
        if (mVideo.share == null || mVideo.song_data == null || mVideo.author == null) {
            loadDataIfNeed();
            return;
        }
        switch (v.getId()) {
            case R.id.ll_vote:
                toVote();
                break;
            case R.id.ll_comment:
                if (!AppUtils.isFastDoubleClick()) {
                    // The player is paused first so the blur uses a still frame. The comment
                    // screen opens 120 ms later from showBlurView.
                    mVideoPlayerView.pause(false);
                    showBlurView(new Runnable() {
                        @Override
                        public void run() {
                            AppUtils.toVideoComment(getActivity(), mVideo, REQUEST_CODE_COMMENT);
                        }
                    });
                }
                break;
            case R.id.avatar:
                AppUtils.toUserPage(getActivity(), mVideo.author, REQUEST_CODE_USER_PAGE);
                break;
            case R.id.iv_share:
                if (!AppUtils.isFastDoubleClick()) {
                    // The share button stays disabled until onResume. While it is disabled,
                    // onPause skips stopping the player when the share screen covers this page.
                    mShareIV.setEnabled(false);
                    AppUtils.toShareVideo(getActivity(), mVideo, MediaPaths.getLocalVideoFilePath(mVideo.getVideoUrl())
                            , REQUEST_CODE_SHARE);
                    User user = CoreManager.getInstance().getUserInfoProvider().getUser();
                    // A missing user is replaced by an empty User so the stats label can be built
                    // without null checks.
                    if (user == null) {
                        user = new User();
                    }
                    StatSDK.onEvent(getActivity(), "share_video", Long.toString(mVideo.id), "", "button",
                            user.getOrigin() + "_" + user.getOriginId());
                }
                break;
            case R.id.iv_disc:
                AppUtils.toMusicDetail(getActivity(), mVideo.song_data);
                break;
            case R.id.fl_follow:
                requestFollow();
                break;
            case R.id.ll_gift:
                showGiftBox();
                break;
        }
    }

    private void setFollowActionView() {
        // There are three states: own video or unknown author shows neither view, a followed
        // author shows the followed mark, and otherwise the follow button shows.
        if (mVideo.author != null && !mVideo.author.isMe()) {
            if (mVideo.author.isFollow()) {
                mFollowFL.setVisibility(View.GONE);
                mFollowedIV.setVisibility(View.VISIBLE);
            } else {
                // inside UserVideoFragment the follow button stays hidden
                if (!(getParentFragment() instanceof UserVideoFragment)) {
                    mFollowFL.setVisibility(View.VISIBLE);
                    mFollowedIV.setVisibility(View.GONE);
                }
            }
        } else {
            mFollowFL.setVisibility(View.GONE);
            mFollowedIV.setVisibility(View.GONE);
        }
    }

    /**
     * Unlike setFollowActionView, it never shows the follow button. Only the followed mark can
     * appear, and only for someone else's video that is already followed.
     */
    private void hideFollowActionView() {
        mFollowFL.setVisibility(View.GONE);
        if (mVideo.author != null && !mVideo.author.isMe()) {
            mFollowedIV.setVisibility(mVideo.author.isFollow() ? View.VISIBLE : View.GONE);
        } else {
            mFollowedIV.setVisibility(View.GONE);
        }
    }

    /**
     * A video opened from a comment message ("comment") opens its comments once, when its author
     * is known: the comment screen needs it.
     */
    private void toCommentIfDispatched() {
        if ("comment".equals(mVideo.localDispatch) && mVideo.author != null) {
            mVideo.localDispatch = null;
            AppUtils.toVideoComment(getActivity(), mVideo, REQUEST_CODE_COMMENT);
        }
    }

    private void loadDataIfNeed() {
        // Negative ids are never fetched. Otherwise one GET runs whenever the cover, video URL,
        // share data, music, author or author name is missing.
        if (mVideo.id < 0) {
            return;
        }
        if (TextUtils.isEmpty(mVideo.pic_url)
                || TextUtils.isEmpty(mVideo.getVideoUrl())
                || mVideo.share == null || mVideo.song_data == null
                || mVideo.author == null || TextUtils.isEmpty(mVideo.author.name)) {
            String url = String.format(ApiUrls.VIDEO_DETAIL, mVideo.id);
            HttpClient.getInstance().get(url, new RequestCallback() {

                @Override
                public Map<String, String> getParams() {
                    Map<String, String> param = new HashMap<>();
                    return param;
                }

                @Override
                public void onSuccess(ApiResponse apiResponse) {
                    Video videoDetail = apiResponse.getResponse("feed", new TypeToken<Video>() {
                    });
                    if (videoDetail != null) {
                        // The server object has no local dispatch flag, so the pending "comment"
                        // dispatch is copied over before initData checks it.
                        videoDetail.localDispatch = mVideo.localDispatch;
                        mVideo = videoDetail;
                        initData();
                        mVideoPlayerView.setViewContent(mVideo);
                        // The player is given a path only when this page is showing. Otherwise
                        // setUserVisibleHint or onResume starts it later.
                        if (isVisibleToUser()){
                            mVideoPlayerView.setVideoPath(mVideo.getVideoUrl());
                        }
                    } else {
                        ToastUtils.Short(R.string.feed_load_music_fail);
                    }
                }

                @Override
                public void onFailed(int errCode, String errMsg) {
                    // On error -303 the screen closes, but only when the fragment sits directly in
                    // an activity that is not already finishing. Inside a parent fragment the page
                    // stays.
                    if (errCode == -303 && getParentFragment() == null && getActivity() != null && !getActivity().isFinishing()) {
                        getActivity().finish();
                    }
                }

                @Override
                public void onPreExecute() {
                    // Starts the ring at 2, the same floor the progress listener uses, so the load
                    // shows a small arc.
                    mProgressBar.setProgress(2L);
                    showProgressBar();
                }

                @Override
                public void onFinished() {
                    hideProgressBar();
                }
            });
        }
    }

    /**
     * 获取隐藏底部NavigationBar的高度
     */
    private int getNavigationHideHeight() {
        int height = -1;
        FragmentActivity activity = getActivity();
        if (activity == null) {
            return height;
        }
        if (activity instanceof BaseVideoDetailActivity) {
            BaseVideoDetailActivity detailActivity = (BaseVideoDetailActivity) activity;
            height = detailActivity.getNavigationHideHeight();
        }
        return height;
    }

    /**
     * Forwarded only to a BaseVideoDetailActivity host. Other hosts ignore it.
     */
    private void setSwipeRefreshLayoutEnable(boolean isEnable) {
        FragmentActivity activity = getActivity();
        if (activity == null) {
            return;
        }
        if (activity instanceof BaseVideoDetailActivity) {
            BaseVideoDetailActivity detailActivity = (BaseVideoDetailActivity) activity;
            detailActivity.setSwipeRefreshLayoutEnable(isEnable);
        }
    }

    /**
     * Forwarded only to a BaseVideoDetailActivity host. Other hosts ignore it.
     */
    private void setCommentLayoutVisibility(int visibility) {
        FragmentActivity activity = getActivity();
        if (activity == null) {
            return;
        }
        if (activity instanceof BaseVideoDetailActivity) {
            BaseVideoDetailActivity detailActivity = (BaseVideoDetailActivity) activity;
            detailActivity.setCommentLayoutVisibility(visibility);
        }
    }

    /**
     * The bottom margin starts at the hidden navigation height and shrinks when the column would
     * run off screen. For example, screen 1920, navigation 120, column 900, recommend icon top
     * 1000 and height 100 gives 1920+120-(900+1000+200) = -60, so the margin is 120-60 = 60. It
     * uses measured sizes, so the views must have been laid out.
     */
    private void setActionLayoutPosition() {
        int bottomMargin;
        int navigationHideHeight = getNavigationHideHeight();
        if (navigationHideHeight < 0) {
            return;
        }
        bottomMargin = navigationHideHeight;
        int screenHeight = DisplayUtils.getScreenHeight();
        int actionLayoutMiniBottomPosition = screenHeight + navigationHideHeight - (mActionLayout.getHeight() + ivRecommend.getTop() + ivRecommend.getHeight() * 2);
        if (actionLayoutMiniBottomPosition < 0 && navigationHideHeight > 0) {
            bottomMargin += actionLayoutMiniBottomPosition;
        }
        RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) mActionLayout.getLayoutParams();
        params.bottomMargin = bottomMargin;
        mActionLayout.setLayoutParams(params);
    }

    /**
     * Optimistic vote. The icon and count are flipped on screen from mVideo at once, but
     * mVideo.voted and vote_count stay as they were until the server answers. The unlike or like
     * URL is chosen from that unchanged flag. mVoteLL stays unclickable until onFinished, and a
     * vote asked meanwhile (a tap or a double tap on the video) is dropped, so no request overlaps.
     */
    public void toVote() {
        // A vote already in flight has made the button unclickable, so this drops any new vote
        // until onFinished.
        if (!mVoteLL.isClickable()) {
            return;
        }
        // Without a login, the vote is remembered and replayed by doActionAfterLogin after login
        // succeeds.
        if (!AppUtils.isLogin()) {
            actionBeforeLogin = ACTION_VOTE;
            AppUtils.toLogin(getActivity(), 1001);
            return;
        }
        actionBeforeLogin = ACTION_NONE;
        setFollowActionView();
        mVoteLL.setClickable(false);
        // For example, with voted false and vote_count 10, the icon turns selected, the label
        // shows 11 and the LIKE URL is posted. mVideo itself still says false and 10.
        mVoteIV.setSelected(!mVideo.voted);
        int voteCount = mVideo.vote_count;
        if (mVideo.voted) {
            --voteCount;
        } else {
            ++voteCount;
        }
        mVoteTV.setText(voteCount + "");

        String url = mVideo.voted ? String.format(ApiUrls.UNLIKE, mVideo.id) : String.format(ApiUrls.LIKE, mVideo.id);
        HttpClient.getInstance().post(url, new RequestCallback() {
            @Override
            public Map<String, String> getParams() {
                Map<String, String> param = new HashMap<>();
                return param;
            }

            @Override
            public void onSuccess(ApiResponse apiResponse) {
                // On success the flag flips and the count comes from the server, not from the
                // optimistic label.
                mVideo.voted = !mVideo.voted;
                mVoteIV.setSelected(mVideo.voted);
                mVideo.vote_count = apiResponse.getSimpleDataInt("count");
                mVideo.comment_count = apiResponse.getSimpleDataInt("comment_count");
                updateVoteAndCommentCount();
            }

            @Override
            public void onFailed(int errorCode, String errMsg) {
                // Errors -100, -101 and -303 each flip the flag and move the stored count by one:
                // -100 adds, -101 subtracts, -303 goes by the new flag. Any other error sets the
                // icon back from the unchanged flag and shows the message. In every branch the
                // labels are then redrawn from mVideo, replacing the optimistic number, so 11 goes
                // back to 10 on a generic failure.
                if (errorCode == -100) {
                    mVideo.voted = !mVideo.voted;
                    mVoteIV.setSelected(mVideo.voted);
                    mVideo.vote_count += 1;
                } else if (errorCode == -101) {
                    mVideo.voted = !mVideo.voted;
                    mVoteIV.setSelected(mVideo.voted);
                    mVideo.vote_count -= 1;
                } else if (errorCode == -303) {
                    mVideo.voted = !mVideo.voted;
                    mVoteIV.setSelected(mVideo.voted);
                    if (mVideo.voted)
                        mVideo.vote_count += 1;
                    else mVideo.vote_count -= 1;
                } else {
                    mVoteIV.setSelected(mVideo.voted);
                    ToastUtils.Short(errMsg);
                }
                updateVoteAndCommentCount();
            }

            @Override
            public void onFinished() {
                mVoteLL.setClickable(true);
            }
        }, "vote", true);
    }

    /**
     * Replays the remembered vote or follow. With ACTION_NONE it does nothing.
     */
    private void doActionAfterLogin() {
        if (actionBeforeLogin == ACTION_VOTE) {
            toVote();
        } else if (actionBeforeLogin == ACTION_FOLLOW) {
            requestFollow();
        }
    }

    /**
     * The followed mark shows at once. On success is_follow is toggled, not set, and pushed to the
     * app-wide follow cache. onFinished redraws from is_follow, so after a failure the follow
     * button comes back.
     */
    private void requestFollow() {
        if (!AppUtils.isLogin()) {
            actionBeforeLogin = ACTION_FOLLOW;
            AppUtils.toLogin(getActivity(), 1001);
            return;
        }
        actionBeforeLogin = ACTION_NONE;
        mFollowedIV.setVisibility(View.VISIBLE);
        mFollowFL.setVisibility(View.GONE);
        String url = ApiUrls.USER_FOLLOW_NEW;
        HttpClient.getInstance().post(url, new RequestCallback() {
            @Override
            public Map<String, String> getParams() {
                Map<String, String> param = new HashMap<>();
                param.put("f_source", "" + mVideo.author.getOrigin());
                param.put("f_uid", "" + mVideo.author.getOriginId());
                return param;
            }

            @Override
            public void onSuccess(ApiResponse apiResponse) {
                mVideo.author.is_follow = !mVideo.author.is_follow;
                AppController.getInstance().updateFollowCache(mVideo.author);
            }

            @Override
            public void onFailed(int errorCode, String errMsg) {
                ToastUtils.Short(errMsg);
            }

            @Override
            public void onFinished() {
                setFollowActionView();
            }
        }, "request_follow", true);
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        saveStateToArguments();
        Logger.d(TAG, "onSaveInstanceState saveStateToArguments, " + this);
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        saveStateToArguments();
        Logger.d(TAG, "onDestroyView saveStateToArguments, `" + this);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        restoreStateFromArguments();
        Logger.d(TAG, "onActivityCreated restoreStateFromArguments, " + this);
        super.onActivityCreated(savedInstanceState);
        initListener();
        loadDataIfNeed();

        if (mVideoPlayerView != null && mVideo != null) {
            mVideoPlayerView.setViewContent(mVideo);
            mVideoPlayerView.setVideoCanPlayListener(this);
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public void onResume() {
        super.onResume();
        Logger.d(TAG, "onResume " + isVisibleToUser() + ", " + this);
        mShareIV.setEnabled(true);
        if ((mOnPaused && isVisibleToUser()) || !mVideoPlayerView.hasSetVideoPath()) {
            mOnPaused = false;
            mVideoPlayerView.setVideoPath(mVideo.getVideoUrl());
        }
        setActionLayoutPosition();
        if (mBlurredView.getVisibility() == View.VISIBLE) {
            AlphaAnimation alphaAnimation = new AlphaAnimation(1, 0);
            alphaAnimation.setAnimationListener(new Animation.AnimationListener() {
                @Override
                public void onAnimationStart(Animation animation) {
                }

                @Override
                public void onAnimationEnd(Animation animation) {
                    mBlurredView.setVisibility(View.GONE);
                    // The blurred bitmap's memory is released once the overlay is gone, and the
                    // hint loop may run again.
                    CoreManager.releaseImageBitmap(mBlurredView);
                    mContinueAnimation = true;
                    showUpSlideTips();
                    // The host's bars are shown again. Host views that are absent throw, and that
                    // is caught and logged.
                    try {
                        if (getActivity() instanceof MainActivity) {
                            getActivity().findViewById(R.id.bottom_alpha).setAlpha(mAlpha);
                            getActivity().findViewById(android.R.id.tabhost).setAlpha(1F);
                        } else {
                            getActivity().findViewById(R.id.iv_up).setAlpha(1F);
                            getActivity().findViewById(R.id.iv_back).setAlpha(1F);
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    setFollowActionView();
                }

                @Override
                public void onAnimationRepeat(Animation animation) {
                }
            });
            alphaAnimation.setDuration(300);
            mBlurredView.startAnimation(alphaAnimation);
            DisplayUtils.setTransparentNavigationBar(getActivity());
        }
    }

    @Override
    public void onPause() {
        // The player is stopped only while the share button is enabled, so opening the share
        // screen leaves playback to onStop.
        super.onPause();
        mOnPaused = true;
        if (mShareIV.isEnabled()) {
            mVideoPlayerView.stop();
        }
        Logger.d(TAG, "onPause , " + this);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        Logger.d(TAG, "onDestroy , " + this);

        TelephonyManager telephonyManager = (TelephonyManager) getActivity().getSystemService(Context.TELEPHONY_SERVICE);
        if (telephonyManager != null) {
            telephonyManager.listen(mVideoPhoneStateListener, PhoneStateListener.LISTEN_NONE);
        }
        mVideoPlayerView.release();
        mGiftBox.releaseResource();
        mGiftAnimLayout.releaseResource();
        mLargeGiftAnimLayout.releaseResource();
    }

    @Override
    public void onStop() {
        super.onStop();
        Logger.d(TAG, "onStop , " + this);
        mVideoPlayerView.stop();
    }

    public Video getArticle() {
        return mVideo;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == REQUEST_CODE_COMMENT && resultCode == Activity.RESULT_OK && mVideo != null) {
            mVideo.comment_count = data.getIntExtra("commentCount", 0);
            mVideo.vote_count = data.getIntExtra("voteCount", 0);
            updateVoteAndCommentCount();
        } else if (requestCode == REQUEST_CODE_USER_PAGE && resultCode == Activity.RESULT_OK && mVideo != null) {
            mVideo.author.is_follow = data.getBooleanExtra("is_follow", mVideo.author.is_follow);
            hideFollowActionView();
        } else if (requestCode == 1001 && resultCode == Activity.RESULT_OK) {
            doActionAfterLogin();
        } else if (requestCode == REQUEST_CODE_PAY_ACTIVITY) {
            mGiftBox.setBalanceView(CoreManager.getInstance().getUserInfoProvider().getBalance());
        } else if (requestCode == REQUEST_CODE_SHARE && resultCode == 1005) {
            // The video was deleted from the share screen: its screen closes and hands the deleted
            // video to the one that opened it.
            getActivity().setResult(1005, data);
            getActivity().finish();
        }
    }

    /**
     * Writes both counts as plain numbers. Callers set mVideo first, then call this to redraw.
     */
    public void updateVoteAndCommentCount(Video video) {
        mVoteTV.setText(video.vote_count + "");
        mCommentTV.setText(video.comment_count + "");
    }

    public void updateVoteAndCommentCount() {
        updateVoteAndCommentCount(mVideo);
    }

    /**
     * Only a positive coin count replaces the gift label. Zero leaves the layout's text in place.
     */
    private void updateCoinCount() {
        if (mVideo != null) {
            if (mVideo.coin_count > 0) {
                mGiftTV.setText("" + mVideo.coin_count);
            }
        }
    }

    /**
     * Grabs the current frame and blurs it with radius 6. The source is recycled only when the
     * blur gave a new bitmap, and otherwise it is shown as is. With no frame, nothing is shown.
     * OutOfMemoryError is caught. The action runs after 120 ms in every case, so the comment
     * screen opens even if the blur failed.
     */
    private void showBlurView(Runnable action) {
        try {
            TimeDelta timer = new TimeDelta();
            Bitmap bitmap = mVideoPlayerView.getCurrentPlayFrame();
            if (bitmap != null) {
                Bitmap blur = FastBlur.fastblur(getActivity(), bitmap, 6);
                if (blur != null) {
                    mBlurredView.setImageBitmap(blur);
                    if (!bitmap.isRecycled()) {
                        bitmap.recycle();
                    }
                } else {
                    mBlurredView.setImageBitmap(bitmap);
                }
                AlphaAnimation alphaAnimation = new AlphaAnimation(0, 1);
                alphaAnimation.setAnimationListener(new Animation.AnimationListener() {
                    @Override
                    public void onAnimationStart(Animation animation) {
                        // When the overlay appears, the hint loop stops, and the host's bottom bar
                        // and tab host (MainActivity) or its up and back buttons are hidden. The
                        // bottom bar's alpha is saved for onResume.
                        mBlurredView.setVisibility(View.VISIBLE);
                        mContinueAnimation = false;
                        mUpSlideTipsIV.clearAnimation();
                        mUpSlideTipsIV.setVisibility(View.GONE);
                        if (getActivity() instanceof MainActivity) {
                            mAlpha = getActivity().findViewById(R.id.bottom_alpha).getAlpha();
                            try {
                                getActivity().findViewById(R.id.bottom_alpha).setAlpha(0);
                                getActivity().findViewById(android.R.id.tabhost).setAlpha(0F);
                            } catch (Exception ex) {
                                ex.printStackTrace();
                            }
                        } else {
                            try {
                                getActivity().findViewById(R.id.iv_up).setAlpha(0F);
                                getActivity().findViewById(R.id.iv_back).setAlpha(0F);
                            } catch (Exception ex) {
                                ex.printStackTrace();
                            }
                        }
                    }

                    @Override
                    public void onAnimationEnd(Animation animation) {
                    }

                    @Override
                    public void onAnimationRepeat(Animation animation) {
                    }
                });
                alphaAnimation.setDuration(300);
                mBlurredView.startAnimation(alphaAnimation);
                Logger.d(TAG, "blur cost " + timer.getDelta());
            }
        } catch (OutOfMemoryError e) {
            e.printStackTrace();
            System.gc();
        }
        mHandler.postDelayed(action, 120);
    }

    /**
     * Mutes the player while a call is off-hook. Volume comes back only on the move from off-hook
     * to idle, so a ring that ends without an answer changes nothing.
     */
    private PhoneStateListener mVideoPhoneStateListener = new PhoneStateListener() {
        private int mLastCallState = TelephonyManager.CALL_STATE_IDLE;

        @Override
        public void onCallStateChanged(int status, String incomingNumber) {
            switch (status) {
                case TelephonyManager.CALL_STATE_IDLE:
                    Logger.d(TAG, "live phone state 挂掉");
                    if (mLastCallState == TelephonyManager.CALL_STATE_OFFHOOK && mVideoPlayerView != null) {
                        mVideoPlayerView.setVolumeRate(1);
                    }
                    break;
                case TelephonyManager.CALL_STATE_OFFHOOK:
                    Logger.d(TAG, "live phone state 通话中");
                    if (mVideoPlayerView != null) {
                        mVideoPlayerView.setVolumeRate(0);
                    }
                    break;
                case TelephonyManager.CALL_STATE_RINGING:
                    Logger.d(TAG, "live phone state 有来电，号码是：" + incomingNumber);
                    break;
                default:
                    break;
            }
            super.onCallStateChanged(status, incomingNumber);
            // The last state is recorded after the switch, so the idle branch sees the state
            // before it.
            mLastCallState = status;

        }
    };

    @Override
    public void onHiddenChanged(boolean isHidden) {
        super.onHiddenChanged(isHidden);
        Logger.d(TAG, "onHiddenChanged " + isHidden + ", " + this);
        if (mVideoPlayerView == null) {
            return;
        }
        if ((!mOnPaused && mVideoPlayerView.hasSetVideoPath()) || !isVisibleToUser()) {
            mOnPaused = true;
            mVideoPlayerView.stop();
        } else {
            mOnPaused = false;
            mVideoPlayerView.setVideoPath(mVideo.getVideoUrl());
        }
    }

    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        super.setUserVisibleHint(isVisibleToUser);
        Logger.d(TAG, "setUserVisibleHint " + isVisibleToUser() + ", " + this);
        if (mVideoPlayerView == null) {
            return;
        }
        if (isVisibleToUser()) {
            mVideoPlayerView.setVideoPath(mVideo.getVideoUrl());
            if (!isGiftBoxVisible()){
                setCommentLayoutVisibility(View.VISIBLE);
                setSwipeRefreshLayoutEnable(true);
            }else {
                setCommentLayoutVisibility(View.GONE);
                setSwipeRefreshLayoutEnable(false);
            }
        } else {
            hideGiftBox();
            mGiftBox.clearGiftCheck();
            mCurrentGift = null;
            mVideoPlayerView.stop();
            mVideoPlayerView.clearCoverView();
        }
    }

    @Override
    public boolean getUserVisibleHint() {
        Fragment parent = getParentFragment();
        if (parent == null) {
            return true;
        }
        boolean isParentVisibleToUser =
                parent != null && !parent.isHidden() && parent.isResumed();
        boolean isSelfParent =
                parent instanceof BaseArticleFragment && ((BaseArticleFragment) parent).getCurrentItem() == mPosition;
        return isParentVisibleToUser && isSelfParent;
    }

    /**
     * Without arguments the fields keep their current values.
     */
    private void restoreStateFromArguments() {
        Bundle b = getArguments();
        if (b != null) {
            mVideo = (Video) b.getSerializable(ARTICLE);
            mPosition = b.getInt(POSITION, 0);
            from = b.getString("from");
            path = b.getString("path");
        }
    }

    /**
     * Requires the arguments Bundle that newInstance sets. The latest mVideo, including votes and
     * fetched fields, replaces the one first passed in.
     */
    public void saveStateToArguments() {
        Bundle b = getArguments();
        b.putSerializable(ARTICLE, mVideo);
        b.putInt(POSITION, mPosition);
        b.putString("from", from);
        b.putString("path", path);
    }

    /**
     * Called when the navigation bar shows or hides, so the gift box and action column move with
     * it.
     */
    public void onNavigationBarChanged() {
        setGiftBoxPosition();
        setActionLayoutPosition();
    }

    /**
     * Hides the gift box view directly, without restoring the action column or host bars, and
     * stops the hint loop.
     */
    public void onSlide() {
        if (mGiftBox != null){
            mGiftBox.setVisibility(View.GONE);
        }
        if (mUpSlideTipsIV != null) {
            mUpSlideTipsIV.clearAnimation();
        }
        mContinueAnimation = false;
    }

    @Override
    public boolean isVideoCanPlay() {
        return isVisibleToUser();
    }

    /**
     * The setting key is the parent fragment's tag plus "_show_up_slide_tips", and it defaults to
     * true. With no parent fragment the hint never shows. Each round fades out while rising 25 dp
     * over 1 s, then the next starts 600 ms later while mContinueAnimation holds.
     */
    private void showUpSlideTips() {
        boolean isShowTips = false;
        Fragment parent = getParentFragment();
        if (parent != null) {
            String name = parent.getTag();
            isShowTips = SharedPrefs.instance().getBoolean(name + "_show_up_slide_tips", true);
        }
        if (isShowTips && mContinueAnimation) {
            AlphaAnimation alphaAnimation = new AlphaAnimation(1, 0);
            TranslateAnimation translateAnimation = new TranslateAnimation(0, 0, 0, 0 - DisplayUtils.dp2Px(25));
            AnimationSet animationSet = new AnimationSet(true);
            animationSet.addAnimation(alphaAnimation);
            animationSet.addAnimation(translateAnimation);
            animationSet.setDuration(1000);
            animationSet.setInterpolator(new DecelerateInterpolator());
            animationSet.setAnimationListener(new Animation.AnimationListener() {

                @Override
                public void onAnimationStart(Animation animation) {
                    mUpSlideTipsIV.setVisibility(View.VISIBLE);
                }

                @Override
                public void onAnimationEnd(Animation animation) {
                    mUpSlideTipsIV.setVisibility(View.GONE);
                    if (mContinueAnimation) {
                        mHandler.postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                showUpSlideTips();
                            }
                        }, 600);
                    }
                }

                @Override
                public void onAnimationRepeat(Animation animation) {
                }
            });
            mUpSlideTipsIV.startAnimation(animationSet);
        }
    }

    @Override
    public void onGiftItemClick(GiftData gift) {
        mCurrentGift = gift;
    }

    @Override
    public void doSendGift() {
        if (CoreManager.isFastDoubleClick()) {
            return;
        }
        if (!AppUtils.isLogin()) {
            AppUtils.toLogin(getActivity(), 1001);
            return;
        }
        if (mCurrentGift == null) {
            return;
        }
        if (CoreManager.getInstance().getUserInfoProvider().getBalance() < mCurrentGift.pr) {
            showToPayDialog();
            return;
        }
        if (!mCurrentGift.selected) {
            return;
        }
        mGiftBox.showProgressBar();
        // Leaving the page clears mCurrentGift, so the answer uses the gift that was sent.
        final GiftData gift = mCurrentGift;
        HttpClient.getInstance().post(String.format(ApiUrls.VIDEO_REWARD, mVideo.id), new RequestCallback() {
            @Override
            public Map<String, String> getParams() {
                Map<String, String> param = new HashMap<>();
                param.put("gift_id", "" + gift.gd);
                return param;
            }

            @Override
            public void onSuccess(JSONObject jsonObject) {
                // The coin total and balance always come from the reply. Vote and comment counts
                // change only when the reply carries them.
                mVideo.coin_count = jsonObject.optLong("coin_count");
                updateCoinCount();
                showGiftAnimation(gift);
                mGiftBox.setBalanceView(jsonObject.optLong("balance"));
                if (jsonObject.has("vote_count")) {
                    mVideo.vote_count = jsonObject.optInt("vote_count");
                }
                if (jsonObject.has("comment_count")) {
                    mVideo.comment_count = jsonObject.optInt("comment_count");
                }
                updateVoteAndCommentCount();
            }

            @Override
            public void onFailed(int errCode, String errMsg) {
                // Error -1505 also opens the pay dialog, and every error shows its message.
                if (errCode == -1505) {
                    showToPayDialog();
                }
                ToastUtils.Short(errMsg);
            }

            @Override
            public void onFinished() {
                if (mGiftBox != null) {
                    mGiftBox.hideProgressBar();
                }
            }
        }, "video_reward", true);
    }

    /**
     * Confirming opens the pay screen with REQUEST_CODE_PAY_ACTIVITY, and its result refreshes the
     * gift box balance in onActivityResult.
     */
    private void showToPayDialog() {
        DialogBuilder.Builder builder = new DialogBuilder.Builder(R.style.SimpleDialog){

            @Override
            public void onNegativeActionClicked(DialogFragment fragment) {
                super.onNegativeActionClicked(fragment);
            }

            @Override
            public void onPositiveActionClicked(DialogFragment fragment) {
                super.onPositiveActionClicked(fragment);
                toPayActivity();
            }
        };
        builder.message(getString(R.string.live_balance_not_sufficient_hint)).
        positiveAction(getString(R.string.live_charge)).
        negativeAction(getString(R.string.setting_cancel));
        CoreManager.showDialogFragment((BaseActivity) getActivity(), builder);
    }

    /**
     * Builds a GiftInfo from the logged-in user and the sent gift so the live gift layouts can play
     * it, and closes the box afterwards.
     */
    private void showGiftAnimation(GiftData gift) {
        GiftInfo info = new GiftInfo();
        info.p = 6;
        info.m = new GiftContent();
        info.m.m = "送了一个$";
        User user = AccountManager.getInstance().getUser();
        info.m.u = new LiveUser();
        info.m.u.or = (int) user.getOrigin();
        info.m.u.i = user.getOriginId();
        info.m.u.av = user.headurl;
        info.m.u.n = user.name;
        info.m.c = 1;
        info.m.g = new GiftItem();
        info.m.g.i = gift.gd;
        info.m.g.n = gift.gn;
        info.m.g.m = gift.ig;
        // Gifts the large layout supports play there, and the rest play in the small gift layout.
        if (mLargeGiftAnimLayout.isSupportLargeAnim(info)) {
            mLargeGiftAnimLayout.addGift(info);
        } else {
            mGiftAnimLayout.addGift(info);
        }
        hideGiftBox();
    }

    /**
     * Undoes showGiftBox: the action column, the host's comment bar and swipe refresh come back,
     * and the navigation bar is made transparent again.
     */
    protected void hideGiftBox() {
        mGiftBox.setVisibility(View.GONE);
        mActionLayout.setVisibility(View.VISIBLE);
        setCommentLayoutVisibility(View.VISIBLE);
        setSwipeRefreshLayoutEnable(true);
        DisplayUtils.setTransparentNavigationBar(getActivity());
    }

    /**
     * While the box is open, the action column and host comment bar are hidden and swipe refresh
     * is disabled. The box is lifted above the navigation bar.
     */
    private void showGiftBox(){
        mGiftBox.setVisibility(View.VISIBLE);
        mActionLayout.setVisibility(View.GONE);
        setCommentLayoutVisibility(View.GONE);
        setSwipeRefreshLayoutEnable(false);
        setGiftBoxPosition();
    }

    /**
     * Closes an open gift box and returns true. Otherwise it does nothing and returns false.
     */
    public boolean interceptIfShowingGift(){
        boolean intercept = false;
        if (isGiftBoxVisible()){
            hideGiftBox();
            intercept = true;
        }
        return intercept;
    }

    public boolean isGiftBoxVisible(){
        return mGiftBox != null && mGiftBox.isShowing();
    }

    public void setActionLayoutVisible(boolean visible){
        if (mActionLayout != null){
            mActionLayout.setVisibility(visible ? View.VISIBLE : View.GONE);
        }
    }

    /**
     * Runs only while the box is open inside a BaseVideoDetailActivity. Its bottom margin becomes
     * the hidden navigation height, and since the box is open, false is passed to the navigation
     * bar setting.
     */
    public void setGiftBoxPosition() {
        boolean isVisible = isGiftBoxVisible();
        int height = getNavigationHideHeight();
        if (!isVisible || height < 0) {
            return;
        }
        RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) mGiftBox.getLayoutParams();
        params.bottomMargin = height;
        mGiftBox.setLayoutParams(params);
        DisplayUtils.setTransparentNavigationBar(getActivity(), !isVisible);
    }

    @Override
    public String toString() {
        return super.toString() + ", position: " + mPosition;
    }
}
