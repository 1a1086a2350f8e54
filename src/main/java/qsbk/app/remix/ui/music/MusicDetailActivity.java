/*
 * Shows one music item passed in through the "music" intent extra, lets the user preview it by
 * tapping the cover, and hosts two MusicDetailVideoFragment lists, "hot" and "new", switched by
 * tabs. initData fills the views that initView binds and creates the fragments. Pull-to-refresh
 * calls forceRefresh on the visible fragment, and the fragments call setRefreshing and
 * stopRefreshing back on this activity. The record button first asks the server whether the music
 * may be used and keeps a positive answer in mMusicCanUse. It then either returns the music to the
 * caller or opens the recorder. Playback goes through the shared MusicPlayerManager, whose
 * progress callbacks mark the music cached and switch the cover icon.
 */
package qsbk.app.remix.ui.music;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.design.widget.AppBarLayout;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.widget.SwipeRefreshLayout;
import android.text.TextUtils;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.facebook.drawee.generic.GenericDraweeHierarchy;
import com.facebook.drawee.view.SimpleDraweeView;
import com.qiushibaike.statsdk.StatSDK;
import com.r0adkll.slidr.Slidr;

import java.util.HashMap;
import java.util.Map;

import qsbk.app.core.net.ApiUrls;
import qsbk.app.core.net.HttpClient;
import qsbk.app.core.net.RequestCallback;
import qsbk.app.core.net.response.ApiResponse;
import qsbk.app.core.ui.base.BaseActivity;
import qsbk.app.core.utils.NetworkMonitor;
import qsbk.app.core.utils.ToastUtils;
import qsbk.app.remix.AppController;
import qsbk.app.remix.R;
import qsbk.app.remix.model.Music;
import qsbk.app.remix.util.AppUtils;
import qsbk.app.remix.util.MusicPlayerManager;

public class MusicDetailActivity extends BaseActivity implements View.OnClickListener {
    private static final String TAG = MusicDetailActivity.class.getSimpleName();
    /**
     * Read from the intent in initData. Its pause and cache flags drive refreshMusicAction and the
     * cover click handling.
     */
    private Music mMusic;

    private SwipeRefreshLayout mSwipeRefreshLayout;

    private FrameLayout mMusicCoverFL;
    private SimpleDraweeView mMusicCoverIV;
    private TextView mMusicNameTV;
    private TextView mMusicAuthorTV;
    private ImageView mMusicActionIV;
    private ProgressBar mProgressView;

    private TextView mTabHotTV;
    private TextView mTabNewTV;

    private MusicDetailVideoFragment mHotMusicDetailVideoFragment;
    private MusicDetailVideoFragment mNewMusicDetailVideoFragment;
    private MusicDetailVideoFragment mCurrentFragment;

    private MusicPlayerManager mMusicPlayerManager;

    /**
     * A value of "music_list" or "record" makes doRecordAction hand the music back as a result
     * instead of opening the recorder.
     */
    private String mFrom;
    /**
     * Set to true only by a successful MUSIC_CAN_USE answer and never cleared here. While it is
     * false, every onResume asks again in the background.
     */
    private boolean mMusicCanUse = false;

    @Override
    protected int getLayoutId() {
        return R.layout.activity_music_detail;
    }

    @Override
    protected void initData() {
        Intent intent = getIntent();
        if (intent != null) {
            mMusic = (Music)intent.getSerializableExtra("music");
            mFrom = intent.getStringExtra("from");
        }
        // A missing or unreadable extra leaves mMusic null, and the activity closes before any
        // view, fragment or player is set up.
        if (mMusic == null) {
            finish();
        } else {
            mMusic.reset();

            setUp();
            setTitle(getString(R.string.music_detail));

            // An invalid album_pic leaves the cover view as the layout defines it.
            if (AppUtils.isValidURI(mMusic.album_pic)) {
                final GenericDraweeHierarchy hierarchy = AppController.getInstance().getGenericDraweeHierarchyBuilder().build();
                mMusicCoverIV.setHierarchy(hierarchy);
                mMusicCoverIV.setImageURI(Uri.parse(mMusic.album_pic));
            }

            mMusicNameTV.setText(mMusic.name);
            mMusicAuthorTV.setText(mMusic.author);

            // Both fragments get the same music and differ only in tag, which picks the endpoint.
            // Only the hot one is added now; the new one is added by switchContent on the first
            // tap of its tab.
            mHotMusicDetailVideoFragment = MusicDetailVideoFragment.newInstance(mMusic, "hot");
            mNewMusicDetailVideoFragment = MusicDetailVideoFragment.newInstance(mMusic, "new");
            getSupportFragmentManager().beginTransaction()
                    .add(R.id.container, mHotMusicDetailVideoFragment)
                    .commitAllowingStateLoss();
            // mCurrentFragment is the target of pull-to-refresh and the reference that
            // switchContent compares against.
            mCurrentFragment = mHotMusicDetailVideoFragment;

            mSwipeRefreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
                @Override
                public void onRefresh() {
                    if (mCurrentFragment != null)
                        mCurrentFragment.forceRefresh();
                }
            });

            mMusicPlayerManager = MusicPlayerManager.getInstance();
        }
    }

    @Override
    protected void initView() {
        mSwipeRefreshLayout = (SwipeRefreshLayout) findViewById(R.id.refresher);

        //Pull-to-refresh is enabled only while the app bar offset is 0
        final AppBarLayout appBarLayout = (AppBarLayout) findViewById(R.id.appbar_layout);
        appBarLayout.addOnOffsetChangedListener(new AppBarLayout.OnOffsetChangedListener() {
            @Override
            public void onOffsetChanged(AppBarLayout appBarLayout, int verticalOffset) {
                mSwipeRefreshLayout.setEnabled(verticalOffset == 0);
            }
        });

        mMusicCoverFL = (FrameLayout) findViewById(R.id.fl_music_cover);
        mMusicCoverIV = (SimpleDraweeView) findViewById(R.id.iv_music_cover);
        mMusicNameTV = (TextView) findViewById(R.id.tv_music_name);
        mMusicAuthorTV = (TextView) findViewById(R.id.tv_music_author);
        mTabHotTV = (TextView) findViewById(R.id.tv_tab_hot);
        mTabNewTV = (TextView) findViewById(R.id.tv_tab_new);

        mMusicActionIV = (ImageView) findViewById(R.id.iv_music_action);
        mProgressView = (ProgressBar) findViewById(R.id.progress_view);

        findViewById(R.id.btn_record).setOnClickListener(this);
        mMusicCoverFL.setOnClickListener(this);
        mTabHotTV.setOnClickListener(this);
        mTabNewTV.setOnClickListener(this);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.btn_record:
                StatSDK.onEvent(this, "video_record_from_music_detail", "");
                // When the music is not yet allowed, the tap starts a foreground check, and that
                // check calls doRecordAction itself once it succeeds.
                if (mMusicCanUse) {
                    doRecordAction();
                } else {
                    askForMusicUse(false);
                }
                break;
            case R.id.tv_tab_hot:
                // If the hot list is already current, switchContent does nothing, so the tap only
                // restyles the tabs.
                switchContent(mNewMusicDetailVideoFragment, mHotMusicDetailVideoFragment);
                setPageSelectItem(0);
                break;
            case R.id.tv_tab_new:
                switchContent(mHotMusicDetailVideoFragment, mNewMusicDetailVideoFragment);
                setPageSelectItem(1);
                break;
            case R.id.fl_music_cover:
                // Until the music has fully cached, a tap restarts streaming through playMusic.
                // After that, taps toggle the player directly and set the icon to the opposite
                // action, e.g. the play icon while paused.
                if (!mMusic.isCacheCompleted()) {
                    playMusic(mMusic);
                } else {
                    if (mMusic.isPlaying()) {
                        mMusicActionIV.setImageResource(R.drawable.music_detail_play_ic);
                        mMusicPlayerManager.pause();
                    } else {
                        mMusicActionIV.setImageResource(R.drawable.music_detail_pause_ic);
                        mMusicPlayerManager.play();
                    }
                }
                break;
            default:
                break;
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The window is made transparent so that Slidr's edge swipe reveals the screen underneath.
        getWindow().setBackgroundDrawableResource(R.color.transparent);
        Slidr.attach(this, AppUtils.getEdgeSlidrConfig());
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // The player is null when initData finished early because no music was passed.
        if (mMusicPlayerManager != null) {
            mMusicPlayerManager.release();
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Playback stops and the music is marked paused before refreshMusicAction, so the cover
        // shows the play icon. Then the music is reset.
        mMusicPlayerManager.stop();
        mMusic.setPause();
        refreshMusicAction();
        mMusic.reset();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Background checks show no dialog or toast and never start recording. They only set the
        // flag, so a later tap on record goes straight through.
        if (!mMusicCanUse) {
            askForMusicUse(true);
        }
    }

    /**
     * Called by a fragment when its load starts. stopRefreshing is called from that load's
     * onFinished.
     */
    public void setRefreshing() {
        mSwipeRefreshLayout.setRefreshing(true);
    }

    public void stopRefreshing() {
        mSwipeRefreshLayout.setRefreshing(false);
    }

    /**
     * The first switch to a fragment that has not been added yet hides the current one and adds
     * the new one to the container. Later switches only toggle visibility, so each list keeps its
     * items and scroll position. Example: the first tap on "new" hides hot and adds new; tapping
     * "hot" then hides new and shows hot.
     */
    public void switchContent(MusicDetailVideoFragment from, MusicDetailVideoFragment to) {
        if (mCurrentFragment != to) {
            mCurrentFragment = to;
            FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
            if (!to.isAdded()) {
                transaction.hide(from).add(R.id.container, to).commitAllowingStateLoss();
            } else {
                transaction.hide(from).show(to).commitAllowingStateLoss();
            }
        }

    }

    /**
     * asks the server whether the music can be used in video record
     * */
    private void askForMusicUse(final boolean background) {
        if (!background) {//loading dialog only for user-triggered requests
            showSavingDialog(R.string.header_hint_refresh_loading);
        }
        HttpClient.getInstance().get(ApiUrls.MUSIC_CAN_USE, new RequestCallback() {
            @Override
            public Map<String, String> getParams() {
                Map<String, String> params = new HashMap<>();
                // The server decides by the song id alone.
                params.put("song_id", mMusic.id);
                return params;
            }

            @Override
            public void onSuccess(ApiResponse response) {
                // The flag is always set on success; only a foreground request continues to
                // recording.
                mMusicCanUse = true;
                if (!background) {
                    doRecordAction();
                }
            }

            @Override
            public void onFailed(int code, String message) {
                // Only a tap on the record button says why the music can't be used.
                if (!background) {
                    ToastUtils.Short(message);
                }
            }

            @Override
            public void onFinished() {
                if (!background) {
                    // The dialog is closed in onFinished, so it goes away after success and after
                    // failure.
                    hideSavingDialog();
                }
            }
        }, "music_can_use", background);
    }

    private void doRecordAction() {
        // "music_list" and "record" mean the caller wants a music back: it is returned with
        // RESULT_OK and this screen closes. Any other value, including none, opens the recorder
        // with this music.
        if (!TextUtils.isEmpty(mFrom) && (mFrom.equals("music_list") || mFrom.equals("record"))) {//come from music library to choose music
            Intent intent = new Intent();
            intent.putExtra("music", mMusic);
            setResult(RESULT_OK, intent);
            finish();
        } else {//come from others to go to video record
            AppUtils.toVideoRecord(getActivity(), mMusic);
        }
    }

    private void playMusic(final Music music) {
        // Calling refreshMusicAction right after setMusic shows the progress spinner while the
        // music is not paused and not yet cached. With no network, it shows the play icon and a
        // toast instead.
        mMusicPlayerManager.setMusic(music);
        mMusicPlayerManager.setOnProgressUpdateListener(new MusicPlayerManager.PlayerListener() {
            @Override
            public void onProgressUpdate(int currentPosition, int totalDuration) {
                // The music counts as cached once the position reaches the duration, e.g. 30000 of
                // 30000 ms. The cover then switches to the pause icon and the music is saved
                // locally.
                music.setCacheCompleted((currentPosition >= totalDuration));
                if (music.isCacheCompleted()) {
                    refreshMusicAction();
                    music.saveToLocal();
                }
            }

            @Override
            public void onCompletion() {
                // onCompletion covers playback that ends without a progress update reaching the
                // total. It marks the music cached, so later cover taps toggle the player instead
                // of restarting the stream.
                if (!music.isCacheCompleted()) {
                    music.setCacheCompleted(true);
                    refreshMusicAction();
                }
            }

            @Override
            public void onNotifyItemChanged() {

            }
        });
        refreshMusicAction();
    }

    /**
     * Updates the play/pause icon and the loading progress of the music cover
     */
    private void refreshMusicAction() {
        // There are three states. Paused shows the play icon. Playing and cached shows the pause
        // icon. Playing and still loading shows the spinner, or the play icon plus a toast when
        // the network is down.
        if (!mMusic.isPause()) {
            if (!mMusic.isCacheCompleted()) {
                mProgressView.setVisibility(View.VISIBLE);
                mMusicActionIV.setVisibility(View.GONE);
                if (!NetworkMonitor.getInstance().isNetworkAvailable()) {
                    mProgressView.setVisibility(View.GONE);
                    mMusicActionIV.setImageResource(R.drawable.music_detail_play_ic);
                    mMusicActionIV.setVisibility(View.VISIBLE);
                    ToastUtils.Short(getString(R.string.network_not_well));
                }
            } else {
                mProgressView.setVisibility(View.GONE);
                mMusicActionIV.setVisibility(View.VISIBLE);
                mMusicActionIV.setImageResource(R.drawable.music_detail_pause_ic);
            }
        } else {
            mProgressView.setVisibility(View.GONE);
            mMusicActionIV.setVisibility(View.VISIBLE);
            mMusicActionIV.setImageResource(R.drawable.music_detail_play_ic);
        }
    }

    /**
     * Position 0 highlights the hot tab and 1 highlights the new tab; any other value changes
     * nothing.
     */
    private void setPageSelectItem(int position) {
        switch (position) {
            case 0:
                mTabHotTV.setTextColor(getResources().getColor(R.color.white));
                mTabHotTV.setBackgroundResource(R.drawable.tab_music_detail_left_pressed);

                mTabNewTV.setTextColor(getResources().getColor(R.color.black_181818));
                mTabNewTV.setBackgroundResource(R.drawable.tab_music_detail_right_normal);
                break;
            case 1:
                mTabHotTV.setTextColor(getResources().getColor(R.color.black_181818));
                mTabHotTV.setBackgroundResource(R.drawable.tab_music_detail_left_normal);

                mTabNewTV.setTextColor(getResources().getColor(R.color.white));
                mTabNewTV.setBackgroundResource(R.drawable.tab_music_detail_right_pressed);
                break;
            default:
                break;
        }
    }
}
