/*
 * Hosts a feed content fragment in the container view and surrounds it with a comment bar, a
 * volume overlay and swipe-to-close. Most calls look up the fragment in the container and, when it
 * is a BaseArticleFragment, ask it for the FeedFragment on screen. Comments are posted for that
 * page's video, and keyboard, navigation bar, resume and back events are passed on to it. Leaving,
 * by back key or by Slidr closing, saves the list and position of a BaseVideoFragment and sets
 * result 1006 before finishing. attachContentFragment adds the content once per tag.
 */
package qsbk.app.remix.ui.feed;

import android.content.Intent;
import android.media.AudioManager;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.text.Editable;
import android.text.InputFilter;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.RelativeLayout;

import com.facebook.drawee.backends.pipeline.Fresco;
import com.r0adkll.slidr.Slidr;
import com.r0adkll.slidr.model.SlidrConfig;
import com.r0adkll.slidr.model.SlidrListener;

import java.util.HashMap;
import java.util.Map;

import qsbk.app.core.net.ApiUrls;
import qsbk.app.core.net.HttpClient;
import qsbk.app.core.net.RequestCallback;
import qsbk.app.core.net.response.ApiResponse;
import qsbk.app.core.ui.base.BaseActivity;
import qsbk.app.core.utils.CoreManager;
import qsbk.app.core.utils.DisplayUtils;
import qsbk.app.core.utils.KeyboardUtils;
import qsbk.app.core.utils.NetworkMonitor;
import qsbk.app.core.utils.StringUtils;
import qsbk.app.core.utils.ToastUtils;
import qsbk.app.core.utils.VolumeManager;
import qsbk.app.core.widget.CommonEditText;
import qsbk.app.core.widget.VolumeControllerView;
import qsbk.app.remix.R;
import qsbk.app.remix.model.Video;
import qsbk.app.remix.util.AccountManager;
import qsbk.app.remix.util.AppUtils;

public class BaseVideoDetailActivity extends BaseActivity {

    private final String TAG = BaseVideoDetailActivity.class.getSimpleName();

    private CommonEditText mCommentET;
    private Button mBtnSend;
    /**
     * Built in initView and read by getNavigationHideHeight, so that getter needs initView to have
     * run first.
     */
    private KeyboardUtils mKeyBoardUtils;
    private VolumeControllerView mVolumeControllerView;
    private RelativeLayout mCommentLayout;

    @Override
    protected int getLayoutId() {
        return R.layout.activity_feed;
    }

    @Override
    protected boolean isNeedSystemBarTintEnable() {
        return false;
    }

    @Override
    protected boolean isNeedImmersiveStatusBar() {
        return true;
    }

    @Override
    protected boolean isNeedImmersiveNavigationBar() {
        return true;
    }

    @Override
    protected void initData() {

    }

    /**
     * Wires the back button, comment box and send button, keyboard listener and volume view, then
     * warns once if the device is on a non-WiFi network.
     */
    @Override
    protected void initView() {
        //隐藏点击评论页面的向上划动按钮
        findViewById(R.id.iv_up).setVisibility(View.GONE);

        View back = findViewById(R.id.iv_back);
        back.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onBackPressed();
            }
        });
        back.setVisibility(View.VISIBLE);
        CoreManager.addSupportForTransparentStatusBarMargin(back);

        //评论输入
        mCommentLayout = (RelativeLayout) findViewById(R.id.ll_comment);
        mCommentET = (CommonEditText) findViewById(R.id.comment);
        // StringUtils is passed 120 and the comment_too_long message and used as the comment box's
        // input filter.
        InputFilter[] filters = {new StringUtils(120, R.string.comment_too_long)};
        mCommentET.setFilters(filters);
        mCommentET.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable s) {
                // Reads mBtnSend, which is only assigned a few lines below, so this relies on no
                // text change arriving before that assignment; the send button shows only while
                // the box has text.
                mBtnSend.setVisibility(s.length() > 0 ? View.VISIBLE : View.GONE);
            }
        });
        mBtnSend = (Button) findViewById(R.id.send);
        mBtnSend.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                comment();
            }
        });

        //如果支持透明状态栏,顶部评论按钮增加偏移
        if (CoreManager.isSupportForTransparentStatusBar()) {
            // The existing params object is changed in place; no setLayoutParams call follows.
            ViewGroup.MarginLayoutParams lp = (ViewGroup.MarginLayoutParams) mBtnSend.getLayoutParams();
            lp.topMargin += DisplayUtils.getStatusBarHeight();
        }
        //键盘显示隐藏监听
        mKeyBoardUtils = KeyboardUtils.build();
        mKeyBoardUtils.setOnKeyboadHiddenChangedListener(this, new KeyboardUtils.OnKeyboardHiddenChangedListener() {
            @Override
            public void onSoftKeyboardHiddenChanged(int navigationHeight, boolean isKeyboardShowing) {
                // While the keyboard shows, the comment bar is lifted by navigationHeight and the
                // current page's action layout is hidden; both are undone when it hides.
                DisplayUtils.setTransparentNavigationBar(getActivity(), isKeyboardShowing);
                FrameLayout.LayoutParams params = (FrameLayout.LayoutParams) mCommentLayout.getLayoutParams();
                params.bottomMargin = navigationHeight;
                mCommentLayout.setLayoutParams(params);
                FeedFragment feedFragment = getCurrentFeedFragment();
                if (feedFragment != null) {
                    feedFragment.setActionLayoutVisible(!isKeyboardShowing);
                }
            }

            @Override
            public void onNavigationBarChanged(int navigationHeight) {
                //当横屏状态输入法弹起导航栏需要更新可视矩形区域
                FrameLayout.LayoutParams params = (FrameLayout.LayoutParams) mCommentLayout.getLayoutParams();
                // Adds the change instead of replacing the margin: margin 100, previous keyboard
                // height 40 and new height 60 give 100 + (60 - 40) = 120.
                params.bottomMargin += (navigationHeight - getPreviousKeyboardHeight());
                mCommentLayout.setLayoutParams(params);
                // The content fragment is told so it can update its pages as well.
                notifyNavigationBarChanged();
            }
        });

        //音量
        mVolumeControllerView = $(R.id.vc);
        CoreManager.addSupportForTransparentStatusBarMargin(mVolumeControllerView);

        String detailType = NetworkMonitor.getInstance().getNetworkDetailType();
        // Warns only when the network type is known, is not exactly "WiFi" and the network is up;
        // a null type means no toast.
        if (detailType != null && !detailType.equals("WiFi") && NetworkMonitor.getInstance().isNetworkAvailable()) {
            ToastUtils.Short(R.string.netstate_mobile);
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Swipe-to-close is attached only when another activity sits below this one in the task.
        if (!isTaskRoot()) {
            SlidrConfig config = AppUtils.getSlidrConfigBuilder().edge(true).listener(new SlidrListener() {
                @Override
                public void onSlideStateChanged(int state) {
                    // Every slide state change, not only the start of a drag, is passed to the
                    // page on screen.
                    FeedFragment feedFragment = getCurrentFeedFragment();
                    if (feedFragment != null) {
                        feedFragment.onSlide();
                    }
                }

                @Override
                public void onSlideChange(float percent) {
                }

                @Override
                public void onSlideOpened() {
                }

                @Override
                public void onSlideClosed() {
                    // Slidr finishes the activity right after this, whatever the gift box shows, so
                    // the list and position are saved here without the gift-box check.
                    doBackPressed();
                }
            }).build();
            Slidr.attach(this, config);
        }

    }

    /**
     * Adjusts the music stream volume by the given steps and updates the volume view.
     */
    private void ajustVolume(int steps) {
        // Steps of 1 and -1 match AudioManager's raise and lower directions; flags of 0 mean the
        // system volume panel is not shown, since this activity shows its own.
        VolumeManager.getInstance().getAudioManager().adjustStreamVolume(AudioManager.STREAM_MUSIC,
                steps, 0);
        // The volume view is given the volume after the change, the stream's maximum and the
        // direction.
        mVolumeControllerView.setVolume(VolumeManager.getInstance().getCurrentVolume(AudioManager.STREAM_MUSIC), VolumeManager.getInstance().getMaxVolume(AudioManager.STREAM_MUSIC), steps);
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Volume keys are consumed by returning true, so the system does not also change the
        // volume; all other keys go to the superclass.
        switch (keyCode) {
            case KeyEvent.KEYCODE_VOLUME_UP:
                this.ajustVolume(1);
                return true;
            case KeyEvent.KEYCODE_VOLUME_DOWN:
                this.ajustVolume(-1);
                return true;
            default:
                return super.onKeyDown(keyCode, event);
        }
    }

    /**
     * Used by onPause and onResume, and public for other callers.
     */
    public void setCommentLayoutVisibility(int visibility) {
        mCommentLayout.setVisibility(visibility);
    }

    /**
     * 评论
     */
    private void comment() {
        // A user who is not logged in is sent to login and nothing is posted.
        if (!AccountManager.getInstance().isLogin()) {
            AppUtils.toLogin(getActivity());
            return;
        }

        final FeedFragment fragment = getCurrentFeedFragment();
        final Video video = fragment != null ? fragment.getArticle() : null;
        // With no current page, no video, or a video id of zero or less, only the keyboard is
        // hidden.
        if (video == null || video.id <= 0) {
            KeyboardUtils.hideSoftInput(getActivity());
            return;
        }

        // Trimmed first, so whitespace-only text counts as empty and gets the snackbar.
        final String content = mCommentET.getText().toString().trim();
        if (TextUtils.isEmpty(content)) {
            showSnackbar(getString(R.string.comment_empty), getString(R.string.comment_ok));
        } else {

            // Stays unclickable until onFinished, so a second tap cannot post the same comment
            // while the request runs.
            mBtnSend.setClickable(false);

            String url = String.format(ApiUrls.COMMENT, video.id);
            HttpClient.getInstance().post(url, new RequestCallback() {
                @Override
                public Map<String, String> getParams() {
                    Map<String, String> params = new HashMap<String, String>();
                    params.put("content", content);
                    params.put("ref_id", "0");
                    params.put("reply_to", "0");
                    return params;
                }

                @Override
                public void onFinished() {
                    mBtnSend.setClickable(true);
                }

                @Override
                public void onSuccess(ApiResponse response) {
                    ToastUtils.Short(R.string.comment_success);
                    mCommentET.setText("");
                    KeyboardUtils.hideSoftInput(getActivity());
                    // The video's counts are replaced with the server's values from the response,
                    // then the page redraws them.
                    video.vote_count = response.getSimpleDataInt("vote_count");
                    video.comment_count = response.getSimpleDataInt("comment_count");
                    if (fragment != null)
                        fragment.updateVoteAndCommentCount(video);
                }

                @Override
                public void onFailed(int errorCode, String message) {
                    showSnackbar(getString(R.string.comment_fail) + ": " + message, getString(R.string.comment_fail_confirm));
                }

            }, "comment", true);
        }
        // Reached for both empty and posted text, so the keyboard always closes after a send
        // attempt that reaches this point.
        KeyboardUtils.hideSoftInput(getActivity());
    }

    @Override
    public void onBackPressed() {
        //如果正在显示礼物列表，则优先关闭礼物列表
        if (interceptBackPressed()) {
            return;
        }
        doBackPressed();
    }

    /**
     * Only a BaseVideoFragment in the container has its list and position saved, and only then is
     * result 1006 set; other content just finishes.
     */
    private void doBackPressed() {
        Fragment fragment = getSupportFragmentManager().findFragmentById(R.id.container);
        if (fragment instanceof BaseVideoFragment) {
            ((BaseVideoFragment) fragment).saveListAndPosition();
            setResult(1006);
        }
        finish();
    }

    /**
     * Gives the pager's current page for a BaseArticleFragment, the fragment itself for a
     * FeedFragment, and null for anything else or an empty container.
     */
    private FeedFragment getCurrentFeedFragment() {
        Fragment fragment = getSupportFragmentManager().findFragmentById(R.id.container);
        if (fragment != null) {
            if (fragment instanceof BaseArticleFragment) {
                return ((BaseArticleFragment) fragment).getCurrentFeedFragment();
            } else if (fragment instanceof FeedFragment) {
                return (FeedFragment) fragment;
            }
        }

        return null;
    }

    @Override
    protected void onPause() {
        super.onPause();
        // The comment bar is hidden while paused and decided again in onResume.
        setCommentLayoutVisibility(View.GONE);
    }

    @Override
    protected void onResume() {
        super.onResume();
        FeedFragment feedFragment = getCurrentFeedFragment();
        // The bar stays hidden on return if the page's gift box is open, so the two do not show
        // together.
        if (feedFragment != null && feedFragment.isGiftBoxVisible()) {
            setCommentLayoutVisibility(View.GONE);
        } else {
            setCommentLayoutVisibility(View.VISIBLE);
        }
    }

    /**
     * The feed pages start their screens (login, comments, user page, pay) through this activity,
     * so the results are handed on to the content fragment, which passes them to the page on
     * screen.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        Fragment fragment = getSupportFragmentManager().findFragmentById(R.id.container);
        if (fragment != null) {
            fragment.onActivityResult(requestCode, resultCode, data);
        }
    }

    /**
     * Both content kinds get the same call; a BaseArticleFragment passes it on to its pages.
     */
    private void notifyNavigationBarChanged() {
        Fragment fragment = getSupportFragmentManager().findFragmentById(R.id.container);
        if (fragment != null) {
            if (fragment instanceof BaseArticleFragment) {
                ((BaseArticleFragment) fragment).onNavigationBarChanged();
            } else if (fragment instanceof FeedFragment) {
                ((FeedFragment) fragment).onNavigationBarChanged();
            }
        }
    }

    protected void attachContentFragment(Fragment fragment, String tag) {
        // Skips the add when a fragment with this tag already exists, such as one the fragment
        // manager restored after recreation, so the content is never added twice;
        // commitAllowingStateLoss lets it run after state has been saved.
        if (getSupportFragmentManager().findFragmentByTag(tag) == null)
            getSupportFragmentManager().beginTransaction().add(R.id.container, fragment, tag).commitAllowingStateLoss();
    }

    /**
     * Returns true only when the page on screen is a FeedFragment whose interceptIfShowingGift
     * reports that it handled the back press.
     */
    private boolean interceptBackPressed(){
        Fragment fragment = getSupportFragmentManager().findFragmentById(R.id.container);
        if (fragment != null) {
            if (fragment instanceof BaseArticleFragment) {
                // getCurrentFeedFragment gives null for an empty pager.
                fragment = ((BaseArticleFragment) fragment).getCurrentFeedFragment();
            }
            if (fragment instanceof FeedFragment){
                if (((FeedFragment) fragment).interceptIfShowingGift()) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Only a BaseArticleFragment receives this; other content ignores it.
     */
    public void setSwipeRefreshLayoutEnable(boolean enabled) {
        Fragment fragment = getSupportFragmentManager().findFragmentById(R.id.container);
        if (fragment instanceof BaseArticleFragment) {
            ((BaseArticleFragment) fragment).setSwipeRefreshLayoutEnable(enabled);
        }
    }

    public int getNavigationHideHeight() {
        return mKeyBoardUtils.getNavigationHideHeight();
    }

    @Override
    protected void onDestroy() {
        // Fresco's memory caches are cleared before the superclass teardown to free the decoded
        // images of the feed.
        Fresco.getImagePipeline().clearMemoryCaches();
        super.onDestroy();
    }
}
