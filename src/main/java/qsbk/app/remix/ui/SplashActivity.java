/*
 * Shows the launch screen with a tip for a fixed delay, then opens either login or the main flow.
 * The first launch puts the install in group 1 or 2 and stores it; logged-out users in group 1 are
 * shown login, while everyone else goes to the first-run guide once and to MainActivity
 * afterwards. While the screen is shown, initData registers push, merges draft lists from two
 * older files into the app's draft cache and resumes an unfinished upload. Back and Home are
 * swallowed, and every finish clears the top-splash flag.
 */
package qsbk.app.remix.ui;

import android.content.Intent;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.ixintui.pushsdk.PushSdkApi;
import com.qiushibaike.statsdk.StatSDK;
import com.xiaomi.mipush.sdk.MiPushClient;

import java.io.File;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Random;

import qsbk.app.core.ui.base.BaseActivity;
import qsbk.app.core.utils.CoreManager;
import qsbk.app.core.utils.DeviceInfo;
import qsbk.app.core.utils.FileUtils;
import qsbk.app.core.utils.SharedPrefs;
import qsbk.app.core.utils.StorageUtils;
import qsbk.app.remix.AppController;
import qsbk.app.remix.R;
import qsbk.app.remix.model.Video;
import qsbk.app.remix.net.response.CachedVideoList;
import qsbk.app.remix.net.upload.UploadService;
import qsbk.app.remix.ui.education.InitEducationActivity;
import qsbk.app.remix.ui.login.LoginActivity;
import qsbk.app.remix.util.AppUtils;
import qsbk.app.remix.util.DraftStorage;

public class SplashActivity extends BaseActivity {
    /**
     * Login request code; only a RESULT_OK login leads on to the main intent.
     */
    public static final int REQUEST_CODE_LOGIN = 1001;

    /**
     * How long the splash stays before navigating, in milliseconds.
     */
    private static final long DELAY = 3000L;

    // App id at the push service
    private static final int PUSH_APP_ID = 0;

    /**
     * Requires a mounted SD card, otherwise nothing happens. A non-empty file from each of the two
     * locations is read and then deleted, and videos not already in the cached draft list, by
     * equals, are appended to it before it is saved.
     */
    private void mergeOldDrafts(){
        List<Video> videos = null, draftListNew = null;

        if (StorageUtils.isSDCardMounted()) {
            String dir = DraftStorage.getRoot() + "/Draft/Cache/";
            String dirNew = getCacheDir() + "/Draft";
            // Both files are named by the decimal hash code of the string "draft".
            File fileSelf = new File(dir, "" + "draft".hashCode());
            if (fileSelf.exists() && fileSelf.length() > 0) {
                videos = readDraftData(fileSelf);
                fileSelf.delete();
            }
            File fileNew = new File(dirNew, "" + "draft".hashCode());
            if (fileNew.exists() && fileNew.length() > 0) {
                draftListNew = readDraftData(fileNew);
                fileNew.delete();
            }
            //保存合并操作
            CachedVideoList videoList = AppController.getInstance().getCachedDraftVideos();
            // A missing cache or feed list is created so the merge can still go on.
            if (videoList == null) {
                videoList = new CachedVideoList();
            }
            if (videoList.feeds == null)
                videoList.feeds = new ArrayList<>();
            List<Video> data = videoList.feeds;
            // Entries from the old root go in before those from the cache directory; nulls and
            // duplicates are skipped in both loops.
            if (videos != null && videos.size() > 0){
                for (Video video : videos){
                    if (video != null && !data.contains(video)){
                        data.add(video);
                    }
                }
            }
            if (draftListNew != null && draftListNew.size() > 0){
                for (Video video : draftListNew){
                    if (video != null && !data.contains(video)){
                        data.add(video);
                    }
                }
            }
            // Saved even when neither file existed, so the cache is written on every start with a
            // mounted card.
            AppController.getInstance().saveVideosToDraftCache(videoList);
        }

    }

    /**
     * True until a fixed cutoff time read in the device's default time zone; a parse failure
     * leaves it false.
     */
    public static boolean isNeedNewScreen(){
        boolean isNeed = false;
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        try {
            Date date = sdf.parse("2017-06-28 23:59:59");
            isNeed = System.currentTimeMillis() <= date.getTime();
        } catch (ParseException e) {
            e.printStackTrace();
        }

        return isNeed;
    }

    /**
     * Any read or parse failure returns null, which the merge treats as no drafts.
     */
    private List<Video> readDraftData(File file) {
        try {
            CachedVideoList list = AppController.fromJson(FileUtils.getContent(file), CachedVideoList.class);
            if (list != null) {
                return list.feeds;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * Clears the top-splash flag and sets the exit animation on every finish path.
     */
    @Override
    public void finish() {
        super.finish();
        AppUtils.isTopSplashActivity = false;
        overridePendingTransition(R.anim.roll_up, R.anim.still_when_down);
    }

    @Override
    protected int getLayoutId() {
        return R.layout.activity_splash;
    }

    @Override
    protected void initData() {
        // Posted rather than run inline, so this method returns and calls loadConfig without
        // waiting for it.
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                // Devices where MiPushClient says MIUI push applies skip this push SDK
                // registration.
                if(!MiPushClient.shouldUseMIUIPush(getActivity())){
                    String channel = DeviceInfo.getChannel();
                    PushSdkApi.register(AppController.getAppContext(), PUSH_APP_ID, channel, DeviceInfo.getAppVersion());
                }
                try {
                    // An IllegalArgumentException from the merge is caught so the upload resume
                    // still runs.
                    mergeOldDrafts();
                } catch (IllegalArgumentException e) {
                    e.printStackTrace();
                }
                // an upload the last run did not finish goes on
                UploadService.resumeUnfinishedUpload(getActivity());
            }
        });
        /**
         * 拉取配置
         */
        CoreManager.getInstance().loadConfig();
    }

    @Override
    protected void initView() {
        String[] randomTip = getResources().getStringArray(R.array.little_tips);
        long currentTime = System.currentTimeMillis();
        // The tip index is the current millisecond count modulo the number of tips; for example
        // 1007 ms with 5 tips gives 1007 % 5 = 2.
        int index = (int) (currentTime % randomTip.length);
        ((TextView) findViewById(R.id.tv_little_tips)).setText(randomTip[index]);

        ImageView iv = (ImageView) findViewById(R.id.iv_screen);
        // Before the cutoff, one of two images is picked with equal chance; afterwards the view is
        // hidden.
        if(isNeedNewScreen()){
            iv.setVisibility(View.VISIBLE);
            Random random = new Random();
            if(random.nextInt(2) == 0){
                iv.setImageResource(R.drawable.splash_sreen1);
            }else{
                iv.setImageResource(R.drawable.splash_sreen2);
            }
        }else{
            iv.setVisibility(View.GONE);
        }

        // The extra note is visible only when the channel string equals the one tested here.
        findViewById(R.id.tv_oppo_spec).setVisibility("oppo".equals(DeviceInfo.getChannel()) ? View.VISIBLE : View.GONE);
    }

    @Override
    protected boolean isNeedImmersiveStatusBar() {
        return true;
    }

    @Override
    protected boolean isNeedSystemBarTintEnable() {
        return false;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Finishes on any result; only a RESULT_OK login goes on to the main intent, so a
        // cancelled login just closes the splash.
        if(requestCode == REQUEST_CODE_LOGIN && resultCode == RESULT_OK){
            startActivity(getMainIntent());
        }
        finish();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Set before super.onCreate; finish clears it.
        AppUtils.isTopSplashActivity = true;
        super.onCreate(savedInstanceState);
        // Index 0 means no group yet. Then the stat flag is fixed from the login state at that
        // moment, and the index becomes 1 or 2 from the parity of the current time: an odd
        // millisecond count gives 1 + 1 = 2. Later launches reuse both stored values.
        boolean statPage = SharedPrefs.instance().getBoolean("start_page_stat", true);
        int index = SharedPrefs.instance().getInt("start_page_index", 0);
        if(index == 0){
            // 仅未登录状态下统计
            if(AppUtils.isLogin()){
                SharedPrefs.instance().putBoolean("start_page_stat", false);
                statPage = false;
            }else{
                SharedPrefs.instance().putBoolean("start_page_stat", true);
            }
            index = (int) (System.currentTimeMillis() % 2 + 1);
            SharedPrefs.instance().putInt("start_page_index", index);
        }

        // The event is reported on every launch while start_page_stat stays true, which holds for
        // installs first opened while logged out.
        if(statPage){
            StatSDK.onEvent(this, "remix_start_page", DeviceInfo.getDeviceId(), String.valueOf(index), DeviceInfo.getChannel(), "");
            StatSDK.forceReport(this);
        }

        // Only logged-out group 1 users see login; a logged-in user always goes to the main
        // intent.
        boolean showLogin = (!AppUtils.isLogin() && index == 1);

        mHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                if(showLogin){
                    Intent intent = new Intent(SplashActivity.this, LoginActivity.class);
                    startActivityForResult(intent, REQUEST_CODE_LOGIN);
                }else {
                    Intent intent = getMainIntent();
                    startActivity(intent);
                    finish();
                }
            }
        }, DELAY);
    }

    /**
     * The main screen; on the first launch the guide in its first-run mode, which ends in the main
     * screen.
     */
    private Intent getMainIntent() {
        // The flag is set as soon as the guide intent is built, so the guide is chosen only once
        // even if it is never finished.
        if (SharedPrefs.instance().getBoolean("init_education_shown", false)) {
            return new Intent(this, MainActivity.class);
        }
        SharedPrefs.instance().putBoolean("init_education_shown", true);
        return new Intent(this, InitEducationActivity.class);
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Back and Home are consumed, so the splash cannot be left before the delayed navigation
        // runs.
        if(keyCode == KeyEvent.KEYCODE_BACK || keyCode == KeyEvent.KEYCODE_HOME){
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    @Override
    protected void onResume() {
        super.onResume();
    }
}
