/*
 * Shows the settings screen: cache size and clearing, a traffic-saving switch, version text,
 * real-name verification status, account management, blacklist, guide, rating, update check and
 * login or logout. initData reads the views bound in initView, so it depends on initView having
 * run first; it sizes four cache directories on a worker thread and posts the formatted total back
 * through mHandler. Verification status comes from AppUtils.requestAuthInfo, whose callback either
 * redraws the status label or picks an auth screen from the user's manual and code values. Results
 * from those screens, from account switching and from login come back through onActivityResult,
 * and onResume refreshes the logout label, the cached user and the account rows every time the
 * screen returns.
 */
package qsbk.app.remix.ui;

import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.facebook.drawee.backends.pipeline.Fresco;
import com.r0adkll.slidr.Slidr;

import java.io.File;

import qsbk.app.core.model.User;
import qsbk.app.core.net.ApiUrls;
import qsbk.app.core.net.HttpClient;
import qsbk.app.core.net.RequestCallback;
import qsbk.app.core.ui.base.BaseActivity;
import qsbk.app.core.utils.CoreManager;
import qsbk.app.core.utils.DeviceInfo;
import qsbk.app.core.utils.FileUtils;
import qsbk.app.core.utils.Logger;
import qsbk.app.core.utils.SharedPrefs;
import qsbk.app.core.utils.StorageUtils;
import qsbk.app.core.utils.ToastUtils;
import qsbk.app.core.widget.DialogBuilder;
import qsbk.app.core.widget.DialogFragment;
import qsbk.app.core.widget.SwitchButton;
import qsbk.app.live.ui.NetworkConfigActivity;
import qsbk.app.remix.R;
import qsbk.app.remix.ui.auth.AuthAuditActivity;
import qsbk.app.remix.ui.auth.AuthFailManualActivity;
import qsbk.app.remix.ui.auth.AuthFailTimeLimitActivity;
import qsbk.app.remix.ui.auth.AuthNoticeActivity;
import qsbk.app.remix.ui.auth.AuthSuccessActivity;
import qsbk.app.remix.ui.education.InitEducationActivity;
import qsbk.app.remix.ui.login.AccountManageActivity;
import qsbk.app.remix.ui.user.BlacklistActivity;
import qsbk.app.remix.util.AccountManager;
import qsbk.app.remix.util.AppUtils;
import qsbk.app.remix.util.DraftStorage;

/**
 * A single click listener for every clickable row; onClick dispatches on the view id.
 */
public class SettingActivity extends BaseActivity implements View.OnClickListener{

    private static final String TAG = SettingActivity.class.getSimpleName();

    /**
     * Request code for the auth screens opened by loadAuthInfo; their result only redraws the
     * status label.
     */
    private static final int REQUEST_CODE_AUTH = 1011;
    /**
     * Same value as SplashActivity.REQUEST_CODE_LOGIN; used when the logout row sends a logged-out
     * user to login, so that coming back with a session reloads auth info.
     */
    private static final int REQUEST_CODE_LOGIN = 1001;

    private TextView mCheckUpdate; // 检查更新
    private TextView mClearCache; // 清除缓存
    private TextView mSaveTrafficMode; // 流量节省模式
    private SwitchButton swbSaveTrafficMode; // 流量节省模式
    private TextView mLogout; // 注销
    private TextView tvVersion;
    private TextView tvAccountManage;
    private TextView tvLiveSpecification;
    private TextView tvBlacklist;
    private TextView tvWelcomePage;
    private TextView tvGrade;
    private FrameLayout fl_save_traffic;
    private TextView tvClearCache;
    private ImageView iv_new_update;
    private ImageView ivIcon;

    private RelativeLayout rl_auth;
    private TextView tv_auth;

    private User mUser;

    /**
     * Running byte total that calculateSize adds to; it must be set back to 0 before a new
     * measurement, as initData does before its four calls.
     */
    private long size = 0;

    /**
     * State for the hidden tap sequence on the icon that opens NetworkConfigActivity; see the icon
     * case in onClick.
     */
    private int iconClickTimes = 0;
    private long iconLastClickTime = 0, iconStartClickTime = 0;

    /**
     * Result of AccountManageActivity, handled like a login: auth info is reloaded if someone is
     * logged in afterwards.
     */
    private int REQUEST_ACCOUNT_SWITCH = 1200;

    private void doCheckUpdate() { // 检查更新
        AppUtils.checkVersionUpdate(this, false);
    }

    /**
     * Called only from the logout request's onFinished; RESULT_OK goes back to whoever started
     * this screen before it closes.
     */
    private void doLogout() { // 登出
        AppUtils.doLogout();
        setResult(RESULT_OK);
        finish();
    }

    /**
     * With redirect false the callback only redraws the status label; with redirect true it opens
     * the auth screen that matches the refreshed user, for result under REQUEST_CODE_AUTH.
     */
    private void loadAuthInfo(final boolean redirect){
        AppUtils.requestAuthInfo(new Runnable() {
            @Override
            public void run() {
                // The callback can arrive after the screen has closed; views are not touched and
                // nothing is started then.
                if(getActivity() == null || getActivity().isFinishing())
                    return;

                if(redirect){
                    // Re-reads the user after the request, so the branch uses the latest manual
                    // and code values rather than the copy taken in onResume.
                    mUser = AccountManager.getInstance().getUser();
                    if(mUser != null){
                        Intent intent = null;
                        // manual is tested before code: manual 3 opens the audit screen and 6 the
                        // manual-failure screen whatever code is; otherwise code 1 or 4 opens the
                        // notice page with its link and title, 2 the success page and 5 the
                        // time-limit page.
                        if(mUser.manual == 3){
                            intent = new Intent(getActivity(), AuthAuditActivity.class);
                        }else if(mUser.manual == 6){
                            intent = new Intent(getActivity(), AuthFailManualActivity.class);
                        }else{
                            switch (mUser.code){
                                case 1:
                                case 4:
                                    intent = new Intent(getActivity(), AuthNoticeActivity.class);
                                    intent.putExtra("link", ApiUrls.AUTH_NOTICE);
                                    intent.putExtra("title", "实名认证须知");
                                    break;
                                case 2:
                                    intent = new Intent(getActivity(), AuthSuccessActivity.class);
                                    break;
                                case 5:
                                    intent = new Intent(getActivity(), AuthFailTimeLimitActivity.class);
                                    break;
                            }
                        }

                        // Any other code leaves intent null, so the tap opens nothing.
                        if(intent != null){
                            startActivityForResult(intent, REQUEST_CODE_AUTH);
                        }
                    }
                }else {
                    updateAuthInfoUI();
                }
            }
        });
    }

    /**
     * Asks for confirmation first; on confirm it shows a progress dialog, posts the logout
     * request, and hides the dialog and runs doLogout from onFinished.
     */
    private void toLogout() {
        DialogBuilder.Builder builder = new DialogBuilder.Builder(R.style.SimpleDialog) {
            @Override
            public void onNegativeActionClicked(DialogFragment fragment) {
                super.onNegativeActionClicked(fragment);
            }

            @Override
            public void onPositiveActionClicked(DialogFragment fragment) {
                super.onPositiveActionClicked(fragment);
                showSavingDialog(R.string.setting_logout_processing);
                HttpClient.getInstance().post(ApiUrls.LOGOUT, new RequestCallback() {
                    @Override
                    public void onFinished() {
                        hideSavingDialog();
                        doLogout();
                    }
                }, "logout", true);
            }
        };

        String tip = getString(R.string.setting_logout_hint);
        String confirmButton = getString(R.string.setting_confirm);
        // While a video upload is still running, the message and the confirm button switch to the
        // upload warning texts.
        if(AppUtils.hasVideoUploading(this)){
            tip = getString(R.string.setting_logout_hint_with_video_uploading);
            confirmButton = getString(R.string.setting_logout_confirm);
        }
        builder.message(tip)
                .positiveAction(confirmButton)
                .negativeAction(getString(R.string.setting_cancel));
        CoreManager.showDialogFragment(this, builder);
    }

    /**
     * Here code is checked before manual, the reverse of loadAuthInfo: a user with code 2 and
     * manual 3 gets the code-2 label, and manual 3 only counts when code is neither 2 nor 1. A
     * logged-out user always gets the same label as code 1.
     */
    private void updateAuthInfoUI(){
        if(CoreManager.getInstance().getUserInfoProvider().isLogin()){
            User authUser = AccountManager.getInstance().getUser();
            if(authUser.code == 2){
                tv_auth.setText("已认证");
            }else if(authUser.code == 1){
                tv_auth.setText("未认证");
            }else if(authUser.manual == 3){
                tv_auth.setText("认证中");
            }else{
                tv_auth.setText("认证未通过");
            }
        }else{
            tv_auth.setText("未认证");
        }
    }

    /**
     * Walks path recursively and adds each regular file's length to the size field. An empty path,
     * an unmounted SD card, a missing path or a path that is a plain file adds nothing and just
     * returns the current total.
     */
    protected long calculateSize(String path){
        if(TextUtils.isEmpty(path)){
            return size;
        }
        if(!StorageUtils.isSDCardMounted()){
            return size;
        }
        File parent = new File(path);
        if(!parent.exists()){
            return size;
        }
        if(parent.isDirectory()){
            File[] files = parent.listFiles();
            if(files != null){
                for(File f : files){
                    if(f == null || !f.exists()){
                        continue;
                    }
                    if(f.isDirectory()){
                        // The nested call adds into the same field, so its return value is not
                        // needed.
                        calculateSize(f.getAbsolutePath());
                    }else{
                        size += f.length();
                    }
                    Logger.d(TAG, "path:" + f.getAbsolutePath());
                }
            }
        }
        return size;
    }

    @Override
    protected int getLayoutId() {
        return R.layout.activity_setting;
    }

    @Override
    protected void initData() {
        // Sizing runs off the main thread; the label is updated through mHandler because the view
        // is touched from a Runnable posted there.
        new Thread(new Runnable() {
            @Override
            public void run() {
                // calculateSize adds up into the size field and returns the running total
                size = 0;
                calculateSize(getCacheDir().getAbsolutePath());
                calculateSize(DraftStorage.getVideoRoot());
                calculateSize(DraftStorage.getMusicRoot());
                // Because all four calls add into size, this last return is the sum of all four
                // directories; for example 3 MB, 1 MB, nothing and 2 MB give 6291456 bytes.
                final long totalSize = calculateSize(DraftStorage.getImageCacheDir());
                mHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        // Converts bytes to megabytes and formats them with two digits: 6291456 /
                        // 1024 / 1024 = 6.0, shown followed by " M".
                        tvClearCache.setText(AppUtils.formatDigit(totalSize/1024f/1024f, 2) + " M");
                    }
                });
            }
        }).start();

        String version = DeviceInfo.getAppVersion() + "(Build " + DeviceInfo.getAPPVersionCode() + ")";
        String buildTime = DeviceInfo.getBuildTime();
        String channel = DeviceInfo.getChannel();
        StringBuffer sb = new StringBuffer();
        sb.append(version);
        // The second line joins build time, device id and user id; the protocol letter and channel
        // are appended after further underscores.
        sb.append("\n").append(buildTime).append(DeviceInfo.getDeviceId()).append("_").append(AccountManager.getInstance().getUserId());
        String protocol = SharedPrefs.instance().getString("live_play_protocol", "hdl");
        // The stored protocol collapses to one letter: hdl in any letter case, or no stored value,
        // gives H; anything else gives R.
        protocol = "hdl".equalsIgnoreCase(protocol) ? "H" : "R";
        sb.append("_").append(protocol).append("_").append(channel);
        tvVersion.setText(getString(R.string.setting_version, sb.toString()));

        // save_traffic_mode defaults to true when never stored; each toggle writes the new value
        // and shows a matching toast.
        swbSaveTrafficMode.init(SharedPrefs.instance().getBoolean("save_traffic_mode", true));
        swbSaveTrafficMode.setTriggerListener(new SwitchButton.TriggerListener() {
            @Override
            public void off() {
                SharedPrefs.instance().putBoolean("save_traffic_mode", false);
                ToastUtils.Short(getString(R.string.setting_autoplay));
            }

            @Override
            public void on() {
                SharedPrefs.instance().putBoolean("save_traffic_mode", true);
                ToastUtils.Short(getString(R.string.setting_saving_mode_hint));
            }
        });

        // The new-update dot shows while the update flag is true or unset; nothing in this screen
        // hides it again.
        if(SharedPrefs.instance().getBoolean("update", true)){
            iv_new_update.setVisibility(View.VISIBLE);
        }

        // Logged-out users lose the account and auth rows; onResume applies the same rule again on
        // each return.
        if(AccountManager.getInstance().isLogin()){
            loadAuthInfo(false);
        }else{
            tvAccountManage.setVisibility(View.GONE);
            rl_auth.setVisibility(View.GONE);
        }
    }

    @Override
    protected void initView() {
        setUp();
        setTitle(getString(R.string.setting));
        mCheckUpdate = (TextView)findViewById(R.id.tv_check_update);
        tvClearCache = (TextView)findViewById(R.id.tv_cache);
        mClearCache = (TextView)findViewById(R.id.tv_clear_cache);
        mSaveTrafficMode = (TextView)findViewById(R.id.tv_save_traffic_mode);
        swbSaveTrafficMode = (SwitchButton) findViewById(R.id.iv_save_traffic_mode);

        mLogout = (TextView)findViewById(R.id.tv_logout);
        tvVersion = (TextView) findViewById(R.id.tv_version);
        tvLiveSpecification = (TextView) findViewById(R.id.tv_live_specification);

        tvBlacklist = (TextView) findViewById(R.id.tv_blacklist);
        tvWelcomePage = (TextView) findViewById(R.id.tv_welcome_page);
        tvGrade = (TextView) findViewById(R.id.tv_grade);
        fl_save_traffic = (FrameLayout) findViewById(R.id.fl_save_traffic);

        iv_new_update = $(R.id.iv_new_update);
        ivIcon = $(R.id.icon);

        tvAccountManage = $(R.id.tv_account_manage);

        rl_auth = $(R.id.rl_auth);
        tv_auth = $(R.id.tv_auth);

        mCheckUpdate.setOnClickListener(this);
        mClearCache.setOnClickListener(this);
        mLogout.setOnClickListener(this);
        tvLiveSpecification.setOnClickListener(this);
        tvBlacklist.setOnClickListener(this);
        tvWelcomePage.setOnClickListener(this);
        tvGrade.setOnClickListener(this);
        fl_save_traffic.setOnClickListener(this);
        // The icon's clicks feed the hidden tap counter in onClick.
        ivIcon.setOnClickListener(this);
        rl_auth.setOnClickListener(this);

        // A long press copies the whole version text, including the device and user ids.
        tvVersion.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                CoreManager.copyToClipboard(getActivity(), tvVersion.getText().toString());
                return true;
            }
        });
        tvAccountManage.setOnClickListener(this);

        // In the channel that AppUtils.isGoogleChannel reports, the update row is hidden entirely.
        if(AppUtils.isGoogleChannel()){
            findViewById(R.id.rl_check_update).setVisibility(View.GONE);
        }

        // Cached user read by the auth row click; refreshed again in onResume.
        mUser = AccountManager.getInstance().getUser();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Returning from an auth screen only needs the label redrawn; switching account or logging
        // in needs a fresh auth request.
        if(requestCode == REQUEST_CODE_AUTH){
            updateAuthInfoUI();
        }else if (requestCode == REQUEST_ACCOUNT_SWITCH || requestCode == REQUEST_CODE_LOGIN){
            if(AccountManager.getInstance().isLogin()){
                loadAuthInfo(false);
            }
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.icon:
                // After an idle pause the first tap only records its time: the count reaches 1 and
                // is then reset because the gap exceeds 500 ms. The second tap restarts the count
                // at 1 with a new start time, so reaching 10 takes eleven taps, each within 500 ms
                // of the previous one and taps two to eleven within 5 s.
                long currTime = System.currentTimeMillis();
                iconClickTimes ++;
                if (iconClickTimes == 1) {
                    iconStartClickTime = currTime;
                }
                if (currTime - iconLastClickTime > 500L || currTime - iconStartClickTime > 5000L) {
                    iconClickTimes = 0;
                }
                if (iconClickTimes >= 10) {
                    iconClickTimes = 0;
                    startActivity(new Intent(this, NetworkConfigActivity.class));
                }
                iconLastClickTime = currTime;
                break;
            case R.id.tv_account_manage:
                startActivityForResult(new Intent(this, AccountManageActivity.class), REQUEST_ACCOUNT_SWITCH);
                break;
            case R.id.rl_auth:
                // A logged-out user is sent to login. A user whose code is not 2 gets a fresh
                // request and is routed by loadAuthInfo, while code 2 opens the success page
                // directly without a request.
                if(!CoreManager.getInstance().getUserInfoProvider().isLogin()){
                    AppUtils.toLogin(getActivity());
                }else{
                    if(mUser.code != 2){
                        loadAuthInfo(true);
                    }else{
                        startActivity(new Intent(getActivity(), AuthSuccessActivity.class));
                    }
                }
                break;
            case R.id.tv_live_specification:
                AppUtils.toLiveSpecification(getActivity());
                break;
            case R.id.tv_blacklist:
                if(!AppUtils.isLogin()){
                    AppUtils.toLogin(this);
                    return;
                }
                startActivity(new Intent(this, BlacklistActivity.class));
                break;
            case R.id.tv_welcome_page:
                Intent intent = new Intent(this, InitEducationActivity.class);
                // Marks the launch with from=setting; the first-run launch in SplashActivity sends
                // no extra.
                intent.putExtra("from", "setting");
                startActivity(intent);
                break;
            case R.id.tv_grade:
                SharedPrefs.instance().putInt("openTimes", 100);
                AppUtils.doGrade(SettingActivity.this);
                break;
            case R.id.tv_clear_cache:// 清除缓存
                // The label drops to 0 at once. The same four directories measured in initData,
                // plus Fresco's image caches, are cleared on a worker thread, and the toast is
                // posted back through mHandler.
                tvClearCache.setText("0 M");
                new Thread(new Runnable() {
                    @Override
                    public void run() {
                        FileUtils.deleteDir(getCacheDir().getAbsolutePath());
                        FileUtils.deleteDir(DraftStorage.getVideoRoot());
                        FileUtils.deleteDir(DraftStorage.getMusicRoot());
                        FileUtils.deleteDir(DraftStorage.getImageCacheDir());
                        Fresco.getImagePipeline().clearCaches();

                        mHandler.post(new Runnable() {
                            @Override
                            public void run() {
                                ToastUtils.Short(R.string.setting_clear_cache_success);
                            }
                        });
                    }
                }).start();
                break;
            case R.id.tv_check_update:// 检查更新
                doCheckUpdate();
                break;
            case R.id.tv_logout:// 退出登录
                // The same row logs out when a session exists and otherwise starts login for
                // REQUEST_CODE_LOGIN.
                if(AppUtils.isLogin()){
                    toLogout();
                }else {
                    AppUtils.toLogin(this, REQUEST_CODE_LOGIN);
                }
                break;
            default:
                break;
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        getWindow().setBackgroundDrawableResource(R.color.transparent);
        // 邦定Slidr到指定的演示窗口；
        Slidr.attach(this, AppUtils.getSlidrConfig());
    }

    @Override
    protected void onResume() {
        super.onResume();

        // The label is refreshed here because login or logout can happen in screens opened from
        // this one.
        mLogout.setText(AppUtils.isLogin() ? getString(R.string.setting_logout) : getString(R.string.setting_login_now));

        mUser = AccountManager.getInstance().getUser();

        // Account and auth rows follow the login state on every return, and the auth label is
        // redrawn from the cached user without a request.
        if(AccountManager.getInstance().isLogin()){
            tvAccountManage.setVisibility(View.VISIBLE);
            rl_auth.setVisibility(View.VISIBLE);
            updateAuthInfoUI();
        }else{
            tvAccountManage.setVisibility(View.GONE);
            rl_auth.setVisibility(View.GONE);
        }
    }
}
