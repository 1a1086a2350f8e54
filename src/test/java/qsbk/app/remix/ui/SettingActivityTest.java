/*
 * Drives SettingActivity under Robolectric against the server object mServer. The tests cover
 * cache size and clearing, the traffic-saving switch, the auth row, logout and login, and the rows
 * and icon that start other screens. Each test gets a fresh activity from open(), which idles so
 * start-up work can finish. Signed-in tests call signIn first and then openSignedIn, which waits
 * for the auth row's text. SharedPrefs, AccountManager and UploadManager are singletons that
 * outlive a test, so each test sets the state it needs, and the upload test empties its queue in a
 * finally block. Screens a click started are read back from the shadow activity, or from the
 * application through nextStarted().
 */
package qsbk.app.remix.ui;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.os.Environment;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;

import qsbk.app.core.net.UrlConstants;
import qsbk.app.core.net.upload.UploadTask;
import qsbk.app.core.utils.FileUtils;
import qsbk.app.core.utils.SharedPrefs;
import qsbk.app.core.widget.SwitchButton;
import qsbk.app.core.web.ui.WebActivity;
import qsbk.app.live.ui.NetworkConfigActivity;
import qsbk.app.remix.R;
import qsbk.app.remix.net.upload.UploadManager;
import qsbk.app.remix.ui.auth.AuthAuditActivity;
import qsbk.app.remix.ui.auth.AuthNoticeActivity;
import qsbk.app.remix.ui.auth.AuthFailManualActivity;
import qsbk.app.remix.ui.auth.AuthFailTimeLimitActivity;
import qsbk.app.remix.ui.auth.AuthSuccessActivity;
import qsbk.app.remix.ui.education.InitEducationActivity;
import qsbk.app.remix.ui.login.AccountManageActivity;
import qsbk.app.remix.ui.login.LoginActivity;
import qsbk.app.remix.ui.user.BlacklistActivity;
import qsbk.app.remix.util.AccountManager;
import qsbk.app.remix.util.DraftStorage;

public class SettingActivityTest extends SettingsTestCase {

    /**
     * Runs before every test so that external storage reads as mounted for the tests that write
     * under the DraftStorage folders.
     */
    @Before
    public void mountStorage() {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
    }

    /**
     * setup() takes the activity through create, start and resume. The 100 ms idle then lets work
     * posted during start-up run before any view is read.
     */
    private SettingActivity open() {
        SettingActivity settings = Robolectric.buildActivity(SettingActivity.class).setup().get();
        idle(100);
        return settings;
    }

    /** The settings after the auth state came back from the server. */
    private SettingActivity openSignedIn() {
        SettingActivity settings = open();
        // Signed in, tv_auth stays empty until the auth state arrives, so waiting for any text
        // keeps later asserts from racing that request.
        waitFor(() -> text(settings, R.id.tv_auth).length() > 0);
        return settings;
    }

    /**
     * Creates the folder if it is missing and fills the file with size zero bytes. For example, 3
     * * 1024 * 1024 gives a 3 MiB file.
     */
    private static void writeFile(String dir, String name, int size) throws Exception {
        new File(dir).mkdirs();
        try (FileOutputStream out = new FileOutputStream(new File(dir, name))) {
            out.write(new byte[size]);
        }
    }

    /**
     * Sends a down and an up at the same x, 50 ms apart, at y = 10. That falls inside the 56-pixel
     * height that layOut gives the switch.
     */
    private static void tap(View view, float x) {
        long now = SystemClock.uptimeMillis();
        view.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, x, 10, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_UP, x, 10, 0));
    }

    /**
     * Sends down at fromX, moves to the midpoint and then to toX, and lifts at toX, 20 ms apart.
     * With 80 and 5 the moves go to 42.5 and then 5.
     */
    private static void drag(View view, float fromX, float toX) {
        long now = SystemClock.uptimeMillis();
        view.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, fromX, 10, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(now, now + 20, MotionEvent.ACTION_MOVE, (fromX + toX) / 2, 10, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(now, now + 40, MotionEvent.ACTION_MOVE, toX, 10, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(now, now + 60, MotionEvent.ACTION_UP, toX, 10, 0));
    }

    /**
     * The activity is never drawn, so the switch has no size until it is measured and laid out.
     * Fixing it at 96x56 makes x = 80 fall right of the centre (48) and x = 20 fall left of it.
     */
    private static SwitchButton layOut(SettingActivity settings) {
        SwitchButton button = settings.findViewById(R.id.iv_save_traffic_mode);
        button.measure(View.MeasureSpec.makeMeasureSpec(96, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(56, View.MeasureSpec.EXACTLY));
        button.layout(0, 0, 96, 56);
        return button;
    }

    @Test
    public void showsTheVersionLineAndTheCacheSize() throws Exception {
        // Empties the app cache folder so the size counts only the two files written next. 3 MiB +
        // 2 MiB = 5 MiB, shown as "5.00 M".
        FileUtils.deleteDir(RuntimeEnvironment.getApplication().getCacheDir().getAbsolutePath());
        writeFile(DraftStorage.getVideoRoot(), "a.mp4", 3 * 1024 * 1024);
        writeFile(DraftStorage.getImageCacheDir() + "/x", "b.jpg", 2 * 1024 * 1024);
        SettingActivity settings = open();
        waitFor(() -> text(settings, R.id.tv_cache).length() > 0);
        assertEquals("5.00 M", text(settings, R.id.tv_cache));
        assertEquals("设置", settings.getTitle().toString());
        String version = text(settings, R.id.tv_version);
        // (?s) lets .* cross the line break. Signed out, the segment before "_H_" is 0; the
        // signed-in test expects 1001 there.
        assertTrue(version, version.matches("(?s)版本 .*\\(Build \\d+\\)\n.*_0_H_qsbk"));
        // signed out: no account rows, and the last row offers a login
        assertEquals(View.GONE, settings.findViewById(R.id.tv_account_manage).getVisibility());
        assertEquals(View.GONE, settings.findViewById(R.id.rl_auth).getVisibility());
        assertEquals("立即登录", text(settings, R.id.tv_logout));
        // no check has said "no update" yet
        assertEquals(View.VISIBLE, settings.findViewById(R.id.iv_new_update).getVisibility());
    }

    @Test
    public void clearingTheCacheEmptiesItsFolders() throws Exception {
        // Puts data both under the music root and in the app cache folder, so the assert after
        // clearing checks both places.
        writeFile(DraftStorage.getMusicRoot(), "song.mp3", 1024 * 1024);
        File cached = new File(RuntimeEnvironment.getApplication().getCacheDir(), "page.bin");
        writeFile(cached.getParent(), cached.getName(), 1024);
        SettingActivity settings = open();
        waitFor(() -> text(settings, R.id.tv_cache).length() > 0);
        assertNotEquals("0.00 M", text(settings, R.id.tv_cache));

        click(settings, R.id.tv_clear_cache);
        // Right after the click the label reads "0 M", a different format from the "0.00 M" the
        // size line uses. The toast may come later, so the test waits for it.
        assertEquals("0 M", text(settings, R.id.tv_cache));
        waitFor(() -> "缓存已清除".equals(ShadowToast.getTextOfLatestToast()));
        assertFalse(cached.exists());
        assertFalse(new File(DraftStorage.getMusicRoot(), "song.mp3").exists());
    }

    @Test
    public void theTrafficSwitchWritesThePref() {
        SettingActivity settings = open();
        SwitchButton button = layOut(settings);
        // on by default
        tap(button, 80);
        // Gives the switch 300 ms to settle before the pref is read.
        idle(300);
        // Reads with the opposite default (true), so the assert fails if nothing was written.
        assertFalse(SharedPrefs.instance().getBoolean("save_traffic_mode", true));
        assertEquals("已关闭流量节省模式，移动网络下也会自动播放视频", ShadowToast.getTextOfLatestToast());
        tap(button, 20);
        idle(300);
        assertTrue(SharedPrefs.instance().getBoolean("save_traffic_mode", false));
        assertEquals("已开启流量节省模式，移动网络下不自动播放视频", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void aDraggedSwitchFlipsOnTheNextTap() {
        SharedPrefs.instance().putBoolean("save_traffic_mode", true);
        SettingActivity settings = open();
        SwitchButton button = layOut(settings);
        // A drag from the right edge to x = 5, with no separate tap, is enough to store false.
        drag(button, 80, 5);
        idle(300);
        assertFalse(SharedPrefs.instance().getBoolean("save_traffic_mode", true));
        // the tap after the drag turns it back on
        tap(button, 20);
        idle(300);
        assertTrue(SharedPrefs.instance().getBoolean("save_traffic_mode", false));
    }

    @Test
    public void signedInTheAuthStateComesFromTheServer() throws Exception {
        signIn(PHONE_1001);
        SettingActivity settings = openSignedIn();
        assertEquals("未认证", text(settings, R.id.tv_auth));
        assertEquals(View.VISIBLE, settings.findViewById(R.id.tv_account_manage).getVisibility());
        assertEquals("退出登录", text(settings, R.id.tv_logout));
        assertTrue(text(settings, R.id.tv_version).contains("_1001_H_"));

        // Arguments are the user id and two state values. (2, 0) is expected to show 已认证. The open
        // screen does not refetch, so a new activity is opened.
        mServer.settings.setVerifyState(1001, 2, 0);
        SettingActivity again = open();
        waitFor(() -> "已认证".equals(text(again, R.id.tv_auth)));
    }

    @Test
    public void theAuthRowOpensTheScreenOfTheState() throws Exception {
        signIn(PHONE_1001);
        SettingActivity settings = openSignedIn();

        // not verified: the notice page
        click(settings, R.id.rl_auth);
        // The screen is started only after a server round trip, so the test waits until a
        // for-result intent is recorded before taking it.
        waitFor(() -> shadowOf(settings).peekNextStartedActivityForResult() != null);
        assertEquals(AuthNoticeActivity.class.getName(), className(shadowOf(settings).getNextStartedActivityForResult().intent));

        mServer.settings.setVerifyState(1001, 4, 3);
        click(settings, R.id.rl_auth);
        waitFor(() -> shadowOf(settings).peekNextStartedActivityForResult() != null);
        ShadowActivity.IntentForResult audit = shadowOf(settings).getNextStartedActivityForResult();
        assertEquals(AuthAuditActivity.class.getName(), className(audit.intent));
        // The audit screen is started for result with request code 1011. The cancelled result must
        // leave the row at 认证中 for state (4, 3).
        assertEquals(1011, audit.requestCode);
        shadowOf(settings).receiveResult(audit.intent, Activity.RESULT_CANCELED, null);
        assertEquals("认证中", text(settings, R.id.tv_auth));

        // (4, 6) leads to the manual-failure screen and (5, 0) to the time-limit one.
        mServer.settings.setVerifyState(1001, 4, 6);
        click(settings, R.id.rl_auth);
        waitFor(() -> shadowOf(settings).peekNextStartedActivityForResult() != null);
        assertEquals(AuthFailManualActivity.class.getName(), className(shadowOf(settings).getNextStartedActivityForResult().intent));

        mServer.settings.setVerifyState(1001, 5, 0);
        click(settings, R.id.rl_auth);
        waitFor(() -> shadowOf(settings).peekNextStartedActivityForResult() != null);
        assertEquals(AuthFailTimeLimitActivity.class.getName(), className(shadowOf(settings).getNextStartedActivityForResult().intent));

        // verified when the screen resumed: straight to the success screen
        mServer.settings.setVerifyState(1001, 2, 0);
        SettingActivity verified = open();
        waitFor(() -> "已认证".equals(text(verified, R.id.tv_auth)));
        click(verified, R.id.rl_auth);
        // When the state was already verified on resume, the tap starts the success screen with a
        // plain start, so getNextStartedActivity is used rather than the for-result queue.
        assertEquals(AuthSuccessActivity.class.getName(), className(shadowOf(verified).getNextStartedActivity()));
    }

    @Test
    public void logoutAsksFirstThenEndsTheSession() throws Exception {
        signIn(PHONE_1001);
        String token = AccountManager.getInstance().getToken();
        SettingActivity settings = openSignedIn();
        click(settings, R.id.tv_logout);
        assertNotNull(dialogWith("确定要退出登录吗？"));
        // Confirming the dialog is what ends the session. The screen then finishes with RESULT_OK
        // and the account is cleared.
        clickInLatestDialog("确定");
        waitFor(settings::isFinishing);
        assertEquals(Activity.RESULT_OK, shadowOf(settings).getResultCode());
        assertFalse(AccountManager.getInstance().isLogin());
        // the server no longer knows the token
        assertEquals(-11, call("GET", "/v1/user/blacklist", null, token).getInt("err"));
    }

    @Test
    public void logoutWarnsWhileAVideoIsUploading() throws Exception {
        signIn(PHONE_1001);
        // Queues one task so logout shows the upload warning. The finally block empties the
        // singleton queue so later tests do not see it.
        UploadManager.getInstance().addTaskToQueue(new UploadTask(77));
        try {
            SettingActivity settings = openSignedIn();
            click(settings, R.id.tv_logout);
            assertNotNull(dialogWith("还有视频正在上传，退出登录会中断上传，确定要退出吗？"));
            // Cancelling must leave both the screen and the session as they were.
            clickInLatestDialog("取消");
            assertFalse(settings.isFinishing());
            assertTrue(AccountManager.getInstance().isLogin());
        } finally {
            UploadManager.getInstance().clearUploadingQueue();
        }
    }

    @Test
    public void signedOutTheLastRowLogsIn() throws Exception {
        SettingActivity settings = open();
        click(settings, R.id.tv_logout);
        ShadowActivity.IntentForResult login = shadowOf(settings).getNextStartedActivityForResult();
        assertEquals(LoginActivity.class.getName(), className(login.intent));
        assertEquals(1001, login.requestCode);

        signIn(PHONE_1001);
        // Signs in as the login screen would and then delivers RESULT_OK. onResume is called by
        // hand so the screen re-reads the account and fetches the auth state.
        shadowOf(settings).receiveResult(login.intent, Activity.RESULT_OK, null);
        settings.onResume();
        waitFor(() -> "未认证".equals(text(settings, R.id.tv_auth)));
        assertEquals("退出登录", text(settings, R.id.tv_logout));
        assertEquals(View.VISIBLE, settings.findViewById(R.id.rl_auth).getVisibility());
    }

    @Test
    public void rowsOpenTheirScreens() throws Exception {
        signIn(PHONE_1001);
        SettingActivity settings = openSignedIn();

        click(settings, R.id.tv_account_manage);
        ShadowActivity.IntentForResult manage = shadowOf(settings).getNextStartedActivityForResult();
        assertEquals(AccountManageActivity.class.getName(), className(manage.intent));
        assertEquals(1200, manage.requestCode);

        click(settings, R.id.tv_live_specification);
        // nextStarted() reads the application's record, so it also sees screens started by a plain
        // startActivity from the activity.
        Intent spec = nextStarted();
        assertEquals(WebActivity.class.getName(), className(spec));
        assertEquals(UrlConstants.LIVE_SPECIFICATION, spec.getStringExtra("link"));
        assertEquals("直播规范", spec.getStringExtra("title"));

        click(settings, R.id.tv_blacklist);
        assertEquals(BlacklistActivity.class.getName(), className(nextStarted()));

        click(settings, R.id.tv_welcome_page);
        Intent welcome = nextStarted();
        assertEquals(InitEducationActivity.class.getName(), className(welcome));
        assertEquals("setting", welcome.getStringExtra("from"));

        click(settings, R.id.tv_grade);
        Intent market = nextStarted();
        assertEquals(Intent.ACTION_VIEW, market.getAction());
        assertEquals("market://details?id=qsbk.app.remix", market.getDataString());
        // Tapping the rating row also writes 100 to "openTimes".
        assertEquals(100, SharedPrefs.instance().getInt("openTimes", 0));
    }

    @Test
    public void theBlacklistNeedsALogin() {
        SettingActivity settings = open();
        click(settings, R.id.tv_blacklist);
        // Signed out, the blacklist row starts LoginActivity instead of the list.
        assertEquals(LoginActivity.class.getName(), className(nextStarted()));
    }

    @Test
    public void aLongPressCopiesTheVersionLine() {
        SettingActivity settings = open();
        settings.findViewById(R.id.tv_version).performLongClick();
        ClipboardManager clipboard = (ClipboardManager) settings.getSystemService(Context.CLIPBOARD_SERVICE);
        assertEquals(text(settings, R.id.tv_version), clipboard.getPrimaryClip().getItemAt(0).getText().toString());
    }

    @Test
    public void elevenQuickTapsOnTheIconOpenTheNetworkConfig() {
        SettingActivity settings = open();
        // Ten quick taps start nothing; only the eleventh opens the network config screen.
        for (int i = 0; i < 10; i++) {
            click(settings, R.id.icon);
        }
        assertNull(nextStarted());
        click(settings, R.id.icon);
        assertEquals(NetworkConfigActivity.class.getName(), className(nextStarted()));
    }

    @Test
    public void aSlowTapStartsTheCountAgain() throws Exception {
        SettingActivity settings = open();
        for (int i = 0; i < 6; i++) {
            click(settings, R.id.icon);
        }
        // Real time passes between two runs of six taps. That is twelve taps in all, more than
        // eleven, yet nothing opens, so the pause must have reset the count.
        Thread.sleep(600);
        for (int i = 0; i < 6; i++) {
            click(settings, R.id.icon);
        }
        assertNull(nextStarted());
    }
}
