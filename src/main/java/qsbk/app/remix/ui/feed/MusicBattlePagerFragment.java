/*
 * Shows two videos for a music battle, one above the other, and lets the user vote for either. The
 * two players never start alone: each player's progress callback stores its latest position, and
 * the pair starts only when the two stored values sum to exactly 200, neither player is playing,
 * and the page passes isVisibleToUser. Video paths are loaded from setUserVisibleHint, onResume,
 * onHiddenChanged, or 50ms after onActivityCreated when there is no parent fragment, and they are
 * reloaded on completion so the pair replays in step. Any video with missing fields is first
 * refetched from the server, and votes are posted as likes.
 */
package qsbk.app.remix.ui.feed;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.Fragment;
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
import android.widget.TextView;

import com.facebook.drawee.view.SimpleDraweeView;
import com.google.gson.reflect.TypeToken;

import java.util.HashMap;
import java.util.Map;

import qsbk.app.core.net.ApiUrls;
import qsbk.app.core.net.HttpClient;
import qsbk.app.core.net.RequestCallback;
import qsbk.app.core.net.response.ApiResponse;
import qsbk.app.core.ui.base.BaseFragment;
import qsbk.app.core.utils.DisplayUtils;
import qsbk.app.core.utils.Logger;
import qsbk.app.core.utils.SharedPrefs;
import qsbk.app.core.utils.ToastUtils;
import qsbk.app.remix.R;
import qsbk.app.remix.model.Video;
import qsbk.app.remix.ui.widget.CircleProgressView;
import qsbk.app.remix.ui.widget.VideoPlayerView;
import qsbk.app.remix.util.AppUtils;

/**
 * 音乐战队中的视频列表测点评界面，用于用户点赞
 *
 */
public class MusicBattlePagerFragment extends BaseFragment implements View.OnClickListener, VideoPlayerView.VideoCanPlayListener {
    /**
     * Argument keys shared by newInstance, which writes them, and onCreate, which reads them back.
     */
    public static final String POSITION = "position";
    public static final String ARTICLE_1 = "article1";
    public static final String ARTICLE_2 = "article2";
    private static final String TAG = MusicBattlePagerFragment.class.getSimpleName();

    protected FrameLayout flVideoPlayer;
    protected LinearLayout llVideoPlayer;
    protected VideoPlayerView mVideoPlayer1;
    protected VideoPlayerView mVideoPlayer2;
    private SimpleDraweeView ivAvatar1;
    private TextView tvName1;
    private SimpleDraweeView ivAvatar2;
    private TextView tvName2;
    private ImageView ivVote1;
    private ImageView ivVote2;
    private CircleProgressView mProgressBar;
    private ImageView mUpSlideTipsIV;

    private SimpleDraweeView ivDisc;
    private TextView tvDisc;

    protected int mPosition;
    protected Video mVideo1;
    protected Video mVideo2;

    private final int REQUEST_CODE_SHARE = 100;
    private final int REQUEST_CODE_USER_PAGE = 101;
    private final int REQUEST_CODE_COMMENT = 102;
    /**
     * Last currentPosition reported by each player. startIfVideoCached and
     * restartIfVideoCompletion act only when the two sum to exactly 200.
     */
    private int mVideoProgress1;
    private int mVideoProgress2;
    /**
     * Set by onPause and by the stopping branch of onHiddenChanged. onResume reloads the paths
     * only while this is true.
     */
    private boolean mOnPaused = false;

    /**
     * Runs the delayed path loads and reschedules the slide-up tip animation.
     */
    protected Handler mHandler = new Handler();
    private float mAlpha;
    /**
     * Cleared in onDestroy so the tip animation stops rescheduling itself.
     */
    private boolean mContinueAnimation = true;
    /**
     * While true, setProgress and showProgressBar do nothing. The shown code never sets it.
     */
    private boolean mUserPause = false;

    private void hideProgressBar() {
        mProgressBar.setVisibility(View.GONE);
    }

    /**
     * Dereferences the views bound in initView, so it must run after initView (onActivityCreated
     * calls it). Auto-play, looping, play button clicks and double-tap likes are all switched off,
     * so starting and replaying are driven only by the callbacks below.
     */
    private void initListener() {
        setVideoPlayerHeight();

        mVideoPlayer1.setAutoPlay(false);
        mVideoPlayer2.setAutoPlay(false);
        mVideoPlayer1.setPlayBtnClickable(false);
        mVideoPlayer2.setPlayBtnClickable(false);
        mVideoPlayer1.setDoubleTapLike(false);
        mVideoPlayer2.setDoubleTapLike(false);
        mVideoPlayer1.setLoop(false);
        mVideoPlayer2.setLoop(false);

        // Player 1: buffering start shows the spinner, each progress tick records its position,
        // and buffering end or completion tries the shared start or restart check.
        mVideoPlayer1.setOnProgressUpdateListener(new VideoPlayerView.OnProgressUpdateListener() {
            @Override
            public void hideProgress() {
            }

            @Override
            public void onBufferingEnd() {
                startIfVideoCached();
            }

            @Override
            public void onBufferingStart(int progress, int total) {
                showProgressBar();
            }

            @Override
            public void onCompletion() {
                restartIfVideoCompletion();
            }

            @Override
            public void onProgressUpdate(int currentPosition, int duration) {
                mVideoProgress1 = currentPosition;
                setProgress();
            }

            @Override
            public void onUserPause(boolean isPause) {

            }
        });

        // Player 2 works like player 1, except that its buffering start does not show the spinner.
        mVideoPlayer2.setOnProgressUpdateListener(new VideoPlayerView.OnProgressUpdateListener() {
            @Override
            public void hideProgress() {

            }

            @Override
            public void onBufferingEnd() {
                startIfVideoCached();
            }

            @Override
            public void onBufferingStart(int progress, int total) {

            }

            @Override
            public void onCompletion() {
                restartIfVideoCompletion();
            }

            @Override
            public void onProgressUpdate(int currentPosition, int duration) {
                mVideoProgress2 = currentPosition;
                setProgress();
            }

            @Override
            public void onUserPause(boolean isPause) {

            }
        });

        // All taps go to onClick. The two players have no case there and fall to the default
        // branch.
        ivDisc.setOnClickListener(this);
        ivAvatar1.setOnClickListener(this);
        ivAvatar2.setOnClickListener(this);
        mVideoPlayer1.setOnClickListener(this);
        mVideoPlayer2.setOnClickListener(this);
        ivVote1.setOnClickListener(this);
        ivVote2.setOnClickListener(this);
    }

    /**
     * True only when both videos are set, this page is shown and resumed and, with a parent
     * fragment, the parent is shown and resumed, is a MusicBattleFragment, and its current page
     * equals mPosition. With no parent fragment the page alone decides.
     */
    private boolean isVisibleToUser() {
        // Serves as the gate for every start, restart and path load here, and as the answer to
        // isVideoCanPlay.
        Fragment parentFragment = getParentFragment();
        return mVideo1 != null && mVideo2 != null && isVisible() && isResumed() && getUserVisibleHint()
                && (parentFragment == null || !parentFragment.isHidden() && parentFragment.isResumed()
                && (parentFragment instanceof MusicBattleFragment && ((MusicBattleFragment) parentFragment).getCurrentItem() == mPosition));
    }

    /**
     * Fetches details only when id is at least 0 and a picture URL, video URL, song data, author
     * or author name is missing. On success, five fields are copied into the same Video object
     * that mVideo1 or mVideo2 holds. initData then runs again, and the path is set only if the
     * page is visible.
     */
    private void loadDataIfNeed(final VideoPlayerView videoPlayer, final Video video) {
        // 数据不完整时从服务器重新读取视频详情
        if (video.id >= 0 && (TextUtils.isEmpty(video.pic_url) || TextUtils.isEmpty(video.getVideoUrl())
                || video.song_data == null || video.author == null || TextUtils.isEmpty(video.author.name))) {
            String url = String.format(ApiUrls.VIDEO_DETAIL, video.id);
            HttpClient.getInstance().get(url, new RequestCallback() {
                @Override
                public Map<String, String> getParams() {
                    Map<String, String> params = new HashMap<>();
                    return params;
                }

                @Override
                public void onFailed(int errorCode, String errorMessage) {
                    // Matches "-303" inside the message text, not the error code. The activity is
                    // finished only when this fragment has no parent.
                    if (!TextUtils.isEmpty(errorMessage) && errorMessage.contains("-303")) {
                        if (getParentFragment() == null && getActivity() != null && !MusicBattlePagerFragment.this.getActivity().isFinishing()) {
                            getActivity().finish();
                        }
                    }
                }

                @Override
                public void onFinished() {
                    hideProgressBar();
                }

                @Override
                public void onPreExecute() {
                    // 2 is the same floor that setProgress applies, so the spinner opens with a
                    // small visible arc.
                    mProgressBar.setProgress(2L);
                    showProgressBar();
                }

                @Override
                public void onSuccess(ApiResponse response) {
                    Video updateVideo = response.getResponse("feed", new TypeToken<Video>() {
                    });

                    // A null feed leaves the incomplete Video in place and only shows a toast.
                    if (updateVideo != null) {
                        video.pic_url = updateVideo.pic_url;
                        video.compressed_video_url = updateVideo.compressed_video_url;
                        video.video_url = updateVideo.video_url;
                        video.song_data = updateVideo.song_data;
                        video.author = updateVideo.author;
                        initData();
                        videoPlayer.setViewContent(video);
                        if (isVisibleToUser()) {
                            videoPlayer.setVideoPath(video.getVideoUrl());
                        }
                    } else {
                        ToastUtils.Short(R.string.feed_load_music_fail);
                    }
                }
            });
        }
    }

    /**
     * Videos travel as Serializable arguments, so onCreate receives its own deserialized copies.
     */
    public static MusicBattlePagerFragment newInstance(Video video1, Video video2, int position) {
        Bundle args = new Bundle();
        args.putSerializable(ARTICLE_1, video1);
        args.putSerializable(ARTICLE_2, video2);
        args.putInt(POSITION, position);
        MusicBattlePagerFragment fragment = new MusicBattlePagerFragment();
        fragment.setArguments(args);
        return fragment;
    }

    /**
     * Uses the same gate as startIfVideoCached, but stops both players and sets their paths again
     * instead of calling start. Both therefore reload from the beginning and start together
     * through the usual check. It is synchronized on this fragment together with
     * startIfVideoCached, so the check-then-act steps of the two never interleave.
     */
    private synchronized void restartIfVideoCompletion() {
        if (isVisibleToUser() && (mVideoProgress1 + mVideoProgress2) == 200
                && !mVideoPlayer1.isVideoPlaying() && !mVideoPlayer2.isVideoPlaying()) {
            hideProgressBar();
            mVideoPlayer1.stop();
            mVideoPlayer2.stop();
            mVideoPlayer1.setVideoPath(mVideo1.getVideoUrl());
            mVideoPlayer2.setVideoPath(mVideo2.getVideoUrl());
        }
    }

    private void setProgress() {
        if (!mUserPause) {
            // The spinner shows the average of the two positions, floored at 2. For example, 100
            // and 40 give 70, and 0 and 3 give 1, which is raised to 2.
            int averageProgress = (mVideoProgress1 + mVideoProgress2) / 2;
            averageProgress = averageProgress < 2 ? 2 : averageProgress;
            // The spinner only ever moves forward, so a player that resets to a lower position
            // does not pull it back.
            if (averageProgress > mProgressBar.getProgress()) {
                mProgressBar.setProgress(averageProgress);
            }
            // Every progress tick from either player retries the start, so playback begins on the
            // tick where the two positions reach a sum of 200.
            startIfVideoCached();
        }
    }

    /**
     * The inner LinearLayout gets half the screen height, and the outer FrameLayout gets 20dp
     * more. On a 1920px screen that gives 960px and 960px plus dp2Px(20). The casts require the
     * inner layout to sit in a FrameLayout and the outer one in a LinearLayout.
     */
    private void setVideoPlayerHeight() {
        int screenHeight = DisplayUtils.getScreenHeight();
        int videoHeight = screenHeight / 2;

        FrameLayout.LayoutParams lp1 = (FrameLayout.LayoutParams) llVideoPlayer.getLayoutParams();
        lp1.height = videoHeight;
        llVideoPlayer.setLayoutParams(lp1);

        LinearLayout.LayoutParams lp2 = (LinearLayout.LayoutParams) flVideoPlayer.getLayoutParams();
        lp2.height = videoHeight + DisplayUtils.dp2Px(20);
        flVideoPlayer.setLayoutParams(lp2);
    }

    private void showProgressBar() {
        // Does not show the spinner while mUserPause is set.
        if (!mUserPause && mProgressBar.getVisibility() != View.VISIBLE) {
            mProgressBar.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Shows the tip only when there is a parent fragment and the preference keyed by the parent's
     * tag plus "_show_up_slide_tips" is true or absent. Each run fades the icon from opaque to
     * clear while moving it 25dp up over one second. When it ends, the icon is hidden and the tip
     * runs again 600ms later until onDestroy clears mContinueAnimation.
     */
    private void showUpSlideTips() {
        boolean showUpSlideTips = false;
        Fragment parent = getParentFragment();
        if (parent != null) {
            String parentTag = parent.getTag();
            showUpSlideTips = SharedPrefs.instance().getBoolean(parentTag + "_show_up_slide_tips", true);
        }

        if (showUpSlideTips) {
            AlphaAnimation alphaAnimation = new AlphaAnimation(1, 0);

            TranslateAnimation animation = new TranslateAnimation(0, 0, 0, 0 - (DisplayUtils.dp2Px(25)));

            AnimationSet set = new AnimationSet(true);
            set.addAnimation(alphaAnimation);
            set.addAnimation(animation);
            set.setDuration(1000);
            set.setInterpolator(new DecelerateInterpolator());
            set.setAnimationListener(new Animation.AnimationListener() {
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
            mUpSlideTipsIV.startAnimation(set);
        }
    }

    /**
     * Starts both players in the same call once the pair is ready and visible, then starts the
     * slide-up tip. Called from buffering end and from each progress update of either player.
     */
    private synchronized void startIfVideoCached() {
        Logger.d(TAG, "Video progress and playing 1 [" + mVideoProgress1 + "," + mVideoPlayer1.isVideoPlaying() + "], 2 [" +
                +mVideoProgress2 + "," + mVideoPlayer2.isVideoPlaying() + "]");
        if (isVisibleToUser() && (mVideoProgress1 + mVideoProgress2) == 200
                && !mVideoPlayer1.isVideoPlaying() && !mVideoPlayer2.isVideoPlaying()) {
            hideProgressBar();
            mVideoPlayer1.start();
            mVideoPlayer2.start();

            showUpSlideTips();
        }
    }

    @Override
    protected int getLayoutId() {
        return R.layout.fragment_music_battle;
    }

    @Override
    protected void initData() {
        AppUtils.loadMusic(ivDisc, mVideo1.song_data);
        tvDisc.setText(mVideo1.getMusicNameAndAuthor());

        AppUtils.loadAvatar(ivAvatar1, mVideo1.getAuthorAvatar());
        AppUtils.loadAvatar(ivAvatar2, mVideo2.getAuthorAvatar());

        tvName1.setText(mVideo1.getAuthorName());
        tvName2.setText(mVideo2.getAuthorName());
    }

    @Override
    protected void initView() {
        ivDisc = (SimpleDraweeView) findViewById(R.id.iv_disc);
        tvDisc = (TextView) findViewById(R.id.tv_disc);
        ivAvatar1 = (SimpleDraweeView) findViewById(R.id.iv_avatar_1);
        tvName1 = (TextView) findViewById(R.id.tv_name_1);
        ivAvatar2 = (SimpleDraweeView) findViewById(R.id.iv_avatar_2);
        tvName2 = (TextView) findViewById(R.id.tv_name_2);
        flVideoPlayer = (FrameLayout) findViewById(R.id.fl_video_player);
        llVideoPlayer = (LinearLayout) findViewById(R.id.ll_video_player);
        mVideoPlayer1 = (VideoPlayerView) findViewById(R.id.video_player_1);
        mVideoPlayer2 = (VideoPlayerView) findViewById(R.id.video_player_2);
        ivVote1 = (ImageView) findViewById(R.id.iv_vote_1);
        ivVote2 = (ImageView) findViewById(R.id.iv_vote_2);
        mProgressBar = (CircleProgressView) findViewById(R.id.progress_view);

        mUpSlideTipsIV = (ImageView) findViewById(R.id.tips_up_slide);
    }

    @Override
    public boolean isVideoCanPlay() {
        return isVisibleToUser();
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        Logger.d(TAG, "onActivityCreated , " + this);
        super.onActivityCreated(savedInstanceState);
        initListener();
        loadDataIfNeed(mVideoPlayer1, mVideo1);
        loadDataIfNeed(mVideoPlayer2, mVideo2);
        if (mVideoPlayer1 != null && mVideo1 != null) {
            mVideoPlayer1.setViewContent(mVideo1);
            mVideoPlayer1.setVideoCanPlayListener(this);
        }
        if (mVideoPlayer2 != null && mVideo2 != null) {
            mVideoPlayer2.setViewContent(mVideo2);
            mVideoPlayer2.setVideoCanPlayListener(this);
        }
        // Standalone (no parent): paths are set after 50ms.
        if (getParentFragment() == null) {
            mHandler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    if (mVideoPlayer1 != null && mVideo1 != null) {
                        mVideoPlayer1.setVideoPath(mVideo1.getVideoUrl());
                    }
                    if (mVideoPlayer2 != null && mVideo2 != null) {
                        mVideoPlayer2.setVideoPath(mVideo2.getVideoUrl());
                    }
                }
            }, 50);
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.iv_disc:
                AppUtils.toMusicDetail(getActivity(), mVideo1.song_data);
                break;
            case R.id.iv_avatar_1:
                AppUtils.toUserPage(getActivity(), mVideo1.author);
                break;
            case R.id.iv_avatar_2:
                AppUtils.toUserPage(getActivity(), mVideo2.author);
                break;
            case R.id.iv_vote_1:
                toVote(mVideo1, ivVote1);
                break;
            case R.id.iv_vote_2:
                toVote(mVideo2, ivVote2);
                break;
            default:
                break;
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Bundle bundle = getArguments();
        if (bundle != null) {
            mVideo1 = (Video) bundle.getSerializable(ARTICLE_1);
            mVideo2 = (Video) bundle.getSerializable(ARTICLE_2);
            mPosition = bundle.getInt(POSITION);
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        Logger.d(TAG, "onDestroy , " + this);
        mContinueAnimation = false;
        mVideoPlayer1.release();
        mVideoPlayer2.release();
    }

    @Override
    public void onHiddenChanged(boolean hidden) {
        super.onHiddenChanged(hidden);
        Logger.d(TAG, "onHiddenChanged " + hidden + ", " + this);
        if (mVideoPlayer1 != null && mVideoPlayer2 != null) {
            if ((!mOnPaused && mVideoPlayer1.hasSetVideoPath() && mVideoPlayer2.hasSetVideoPath()) || !isVisibleToUser()) {
                mOnPaused = true;
                mVideoPlayer1.stop();
                mVideoPlayer2.stop();
            } else {
                mOnPaused = false;
                mVideoPlayer1.setVideoPath(mVideo1.getVideoUrl());
                mVideoPlayer2.setVideoPath(mVideo2.getVideoUrl());
            }
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        Logger.d(TAG, "onPause , " + this);
        mOnPaused = true;
        mVideoPlayer1.stop();
        mVideoPlayer2.stop();
    }

    @Override
    public void onResume() {
        super.onResume();
        Logger.d(TAG, "onResume " + isVisible() + ", " + this);
        if (mOnPaused && isVisibleToUser()) {
            mOnPaused = false;
            mVideoPlayer1.setVideoPath(mVideo1.getVideoUrl());
            mVideoPlayer2.setVideoPath(mVideo2.getVideoUrl());
        }
    }

    @Override
    public void onStop() {
        super.onStop();
        Logger.d(TAG, "onStop , " + this);
    }

    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        super.setUserVisibleHint(isVisibleToUser);
        Logger.d(TAG, "setUserVisibleHint " + isVisibleToUser + ", " + this);
        if (mVideoPlayer1 != null && mVideoPlayer2 != null) {
            if (isVisibleToUser()) {
                mVideoPlayer1.setVideoPath(mVideo1.getVideoUrl());
                mVideoPlayer2.setVideoPath(mVideo2.getVideoUrl());
            } else {
                mVideoPlayer1.stop();
                mVideoPlayer2.stop();
            }
        } else {
            mHandler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    if (mVideoPlayer1 != null && mVideoPlayer2 != null) {
                        if (isVisibleToUser()) {
                            mVideoPlayer1.setVideoPath(mVideo1.getVideoUrl());
                            mVideoPlayer2.setVideoPath(mVideo2.getVideoUrl());
                        } else {
                            mVideoPlayer1.stop();
                            mVideoPlayer2.stop();
                        }
                    }
                }
            }, 100);
        }
    }

    /**
     * Marks the video voted and selects the icon before the request returns. Error codes -100 and
     * -303 keep that state. Other errors only show the message and leave the icon selected. A user
     * who is not logged in is sent to login and no vote is posted.
     */
    public void toVote(final Video article, final ImageView ivVote) {
        if (!AppUtils.isLogin()) {
            AppUtils.toLogin(getActivity());
        } else {
            article.voted = true;
            ivVote.setSelected(true);

            String url = String.format(ApiUrls.LIKE, article.id);
            HttpClient.getInstance().post(url, new RequestCallback() {
                @Override
                public Map<String, String> getParams() {
                    Map<String, String> params = new HashMap<>();
                    return params;
                }

                @Override
                public void onFailed(int errorCode, String errorMessage) {
                    if (errorCode == -100 || errorCode == -303) {
                        article.voted = true;
                        ivVote.setSelected(true);
                    } else {
                        ToastUtils.Short(errorMessage);
                    }
                }

                @Override
                public void onFinished() {

                }

                @Override
                public void onSuccess(ApiResponse response) {
                    article.voted = true;
                    ivVote.setSelected(true);
                }
            }, "vote", true);
        }
    }
}
