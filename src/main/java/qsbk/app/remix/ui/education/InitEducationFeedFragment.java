/*
 * Shows one page of the intro pager, which plays a single video. newInstance stores the Video and
 * its page index in arguments, and onCreate reads them back. After the activity is created, the
 * player receives the video and, 50 ms later, its path. Whether a page plays or stops is decided
 * by isVisibleToUser. The pause, resume, hidden-change and visible-hint callbacks use it together
 * with mOnPaused to stop playback and later reload the path. A progress listener shows a rotating
 * bar while the video starts or buffers. It hides the bar once playback runs, the user pauses or
 * the video completes.
 */
package qsbk.app.remix.ui.education;

import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ProgressBar;

import qsbk.app.core.ui.base.BaseFragment;
import qsbk.app.core.utils.Logger;
import qsbk.app.remix.R;
import qsbk.app.remix.model.Video;
import qsbk.app.remix.ui.widget.VideoPlayerView;

public class InitEducationFeedFragment extends BaseFragment implements VideoPlayerView.VideoCanPlayListener {

    private static final String TAG = InitEducationFeedFragment.class
            .getSimpleName();
    private static final String ARTICLE = "article";
    private static final String POSITION = "position";

    private VideoPlayerView mVideoPlayerView;
    private ProgressBar mProgressBar;
    private Animation animationRotate;
    /**
     * Page index in the parent pager; isVisibleToUser compares it with the pager's current item.
     */
    private int mPosition;
    private Video mVideo;
    /**
     * Set true after onPause, or after a stop from onHiddenChanged, so onResume and
     * onHiddenChanged know the path must be set again.
     */
    private boolean mOnPaused = false;
    /**
     * 用户是否操作视频播放暂停
     */
    private boolean mUserPause = false;
    protected Handler mHandler = new Handler();

    public static InitEducationFeedFragment newInstance(Video video, int position) {
        Bundle args = new Bundle();
        // Video must be Serializable, since onCreate reads it back with getSerializable and a
        // cast.
        args.putSerializable(ARTICLE, video);
        args.putInt(POSITION, position);
        InitEducationFeedFragment fragment = new InitEducationFeedFragment();
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    protected int getLayoutId() {
        return R.layout.fragment_initial_education_feed;
    }

    @Override
    protected void initView() {
        mVideoPlayerView = (VideoPlayerView) findViewById(R.id.video_detail);
        mProgressBar = (ProgressBar) findViewById(R.id.progress_view);
        animationRotate = AnimationUtils.loadAnimation(getActivity(), R.anim.anim_rotate_infinite);
        // Shown at once, so a spinner appears before the first progress callback arrives.
        showProgressBar();
    }

    private void initListener(){
        mVideoPlayerView.setOnProgressUpdateListener(new VideoPlayerView.OnProgressUpdateListener() {
            @Override
            public void onUserPause(boolean userPause) {
                mUserPause = userPause;
                // Hiding here pairs with the mUserPause checks in showProgressBar and setProgress,
                // which keep the bar hidden until the user resumes.
                if (userPause){
                    hideProgressBar();
                }
            }

            @Override
            public void hideProgress() {
                hideProgressBar();
            }

            @Override
            public void onBufferingStart(int currentPosition, int duration) {
                showProgressBar();
                setProgress(currentPosition, duration);
                Logger.d(TAG, "onBufferingStart progressView is VISIBLE");
            }

            @Override
            public void onBufferingEnd() {
                // The bar is hidden 300 ms after buffering ends, not at once.
                mHandler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        hideProgressBar();
                    }
                }, 300);
                Logger.d(TAG, "onBufferingEnd progressView is GONE");
            }

            @Override
            public void onProgressUpdate(int currentPosition, int duration) {
                // Example with duration 1000: at position 3 the bar is shown. If the player is not
                // yet playing, the bar takes the position; once it plays, a hide is posted for 300
                // ms later. At 1000/1000 the else branch hides it.
                if (currentPosition < duration) {
                    if (currentPosition <= 5) {
                        showProgressBar();
                    }
                    if (mProgressBar.getVisibility() == View.VISIBLE) {
                        if (!mVideoPlayerView.isVideoPlaying()) {
                            setProgress(currentPosition, duration);
                        } else {
                            mHandler.postDelayed(new Runnable() {
                                @Override
                                public void run() {
                                    hideProgressBar();
                                }
                            }, 300);
                        }
                    }
                } else {
                    hideProgressBar();
                }
                Logger.d(TAG, "onProgressUpdate " + currentPosition + "/" + duration
                        + ", progressView is " + (mProgressBar.getVisibility() == View.VISIBLE ? "VISIBLE" : "GONE"));
            }

            private void setProgress(int currentPosition, int duration) {
                if (mUserPause){
                    return;
                }
                // 视频开始播放时 ProgressBar 至少显示一格
                if (currentPosition < 2) {
                    // For example, position 0 or 1 is drawn as 2.
                    currentPosition = 2;
                }
                mProgressBar.setProgress(currentPosition);
            }

            @Override
            public void onCompletion() {
                hideProgressBar();
            }
        });
    }

    private void hideProgressBar(){
        mProgressBar.clearAnimation();
        mProgressBar.setVisibility(View.GONE);
    }

    private void showProgressBar(){
        // Does nothing while the user has paused, or while the bar is already visible, so the
        // rotation is not restarted on every early progress update.
        if (!mUserPause && mProgressBar.getVisibility() != View.VISIBLE){
            mProgressBar.setVisibility(View.VISIBLE);
            mProgressBar.setAnimation(animationRotate);
        }
    }

    @Override
    protected void initData() {

    }

    @Override
    public boolean isVideoCanPlay() {
        // The player asks this before playing, so only the page that passes isVisibleToUser may
        // start.
        return isVisibleToUser();
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // Relies on mVideoPlayerView having been found by initView; the listener is set before any
        // path is given, so early buffering callbacks reach the bar.
        initListener();
        if (mVideoPlayerView != null && mVideo != null) {
            mVideoPlayerView.setViewContent(mVideo);
            mVideoPlayerView.setVideoCanPlayListener(this);
        }
        // 延迟设置视频地址
        mHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                if (mVideoPlayerView != null && mVideo != null) {
                    mVideoPlayerView.setVideoPath(mVideo.video_url);
                }
            }
        }, 50);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Arguments are read before super.onCreate, so mVideo and mPosition are set before any
        // later lifecycle step.
        Bundle args = getArguments();
        if (args != null) {
            mVideo = (Video) args.getSerializable(ARTICLE);
            mPosition = args.getInt(POSITION, 0);
        }
        super.onCreate(savedInstanceState);
    }

    @Override
    public void onHiddenChanged(boolean hidden) {
        super.onHiddenChanged(hidden);
        Logger.d(TAG, "onHiddenChanged " + hidden + ", " + this);
        if (mVideoPlayerView != null) {
            // && binds tighter than ||, so this stops the player when it is not marked paused and
            // a path is set, or when the page is not visible. Otherwise it clears the flag and
            // reloads the path. For example, hiding a playing page stops it; showing it again with
            // mOnPaused true reloads it.
            if (!mOnPaused && mVideoPlayerView.hasSetVideoPath() || !isVisibleToUser()) {
                mOnPaused = true;
                mVideoPlayerView.stop();
            } else {
                mOnPaused = false;
                mVideoPlayerView.setVideoPath(mVideo.video_url);
            }
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        mOnPaused = true;
        // Stops playback whatever the page's visibility, and marks it so onResume can restart it.
        mVideoPlayerView.stop();
    }

    @Override
    public void onResume() {
        super.onResume();
        // Only a page that was paused and is still the current, visible one restarts; the other
        // pages the pager keeps alive stay stopped.
        if (mOnPaused && isVisibleToUser()) {
            mOnPaused = false;
            mVideoPlayerView.setVideoPath(mVideo.video_url);
        }
    }

    private boolean isVisibleToUser() {
        Fragment parentFragment = getParentFragment();
        // The position check lets only the pager's current page play, since the other pages stay
        // created alongside it. The final || clause means a fragment with no parent needs only a
        // video, visibility and the resumed state.
        return mVideo != null
                && isVisible()
                && isResumed()
                && (getUserVisibleHint()
                && parentFragment != null
                && !parentFragment.isHidden()
                && parentFragment.isResumed()
                && parentFragment instanceof InitEducationFragment
                && ((InitEducationFragment) parentFragment).getCurrentItem() == mPosition
                || getParentFragment() == null);
    }

    /**
     * 视图尚未创建时延迟设置视频地址
     */
    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        super.setUserVisibleHint(isVisibleToUser);
        Logger.d(TAG, "setUserVisibleHint " + isVisibleToUser + ", " + this);
        if (mVideoPlayerView != null) {
            if (isVisibleToUser()) {
                mVideoPlayerView.setVideoPath(mVideo.video_url);
            } else {
                mVideoPlayerView.stop();
            }
        } else {
            // The hint can arrive before initView has run, so the check is repeated 100 ms later;
            // if the view is still missing then, nothing happens.
            mHandler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    if (mVideoPlayerView != null) {
                        if (isVisibleToUser()) {
                            mVideoPlayerView.setVideoPath(mVideo.video_url);
                        } else {
                            mVideoPlayerView.stop();
                        }
                    }
                }
            }, 100);
        }
    }
}
