/*
 * Collects a feedback message and a contact from the user, posts them to the feedback endpoint,
 * and also serves as an entry point for hidden debug switches. A tap on submit runs doFeedback,
 * which hides the keyboard and stores the contact. It then either runs a local command when the
 * text is one of the @@ words or sends the message. The reply may carry a server-side debug
 * instruction, which doDebugAction handles, or a message shown in a dialog whose confirm button
 * closes the screen. Most local commands flip or set a value in PreferenceUtils and show a toast;
 * the rest open other screens or change UrlConstants domains.
 */
package qsbk.app.remix.ui.feedback;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.r0adkll.slidr.Slidr;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import qsbk.app.core.model.User;
import qsbk.app.core.net.NetRequest;
import qsbk.app.core.net.NetworkCallback;
import qsbk.app.core.net.UrlConstants;
import qsbk.app.core.net.response.BaseResponse;
import qsbk.app.core.ui.base.BaseActivity;
import qsbk.app.core.utils.DialogUtils;
import qsbk.app.core.utils.KeyboardUtils;
import qsbk.app.core.utils.PreferenceUtils;
import qsbk.app.core.utils.ToastUtil;
import qsbk.app.core.web.ui.WebActivity;
import qsbk.app.core.widget.CommonEditText;
import qsbk.app.core.widget.DialogBuilder;
import qsbk.app.core.widget.DialogFragment;
import qsbk.app.live.ui.NetworkConfigActivity;
import qsbk.app.live.ui.NetworkDiagnosisActivity;
import qsbk.app.remix.R;
import qsbk.app.remix.model.SpeedOption;
import qsbk.app.remix.util.AccountManager;
import qsbk.app.remix.util.AppUtils;

public class FeedbackActivity extends BaseActivity {

    private CommonEditText mFeedbackContentET;
    private CommonEditText mContactET;
    private LinearLayout llSubmit;
    private TextView tvHeader;

    /**
     * Shows each option's title as a dialog item and stores the chosen option's speed under
     * record_speed; picking the third item of the list from doSpeed stores 8.
     */
    private void buildSpeedMenu(final List<SpeedOption> list) {
        CharSequence[] items = new CharSequence[list.size()];
        for (int i = 0; i < list.size(); i++) {
            items[i] = list.get(i).title;
        }
        new AlertDialog.Builder(this)
                .setTitle(getString(R.string.fb_choose_speed))
                .setItems(items, new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        SpeedOption t = list.get(which);
                        PreferenceUtils.instance().putInt("record_speed", t.speed);
                        ToastUtil.Short(getString(R.string.fb_choose_success));
                    }
                })

                .show();
    }

    private void doBeatProgress() {
        boolean current = PreferenceUtils.instance()
                .getBoolean("beat_progress", false);
        boolean value = !current;
        PreferenceUtils.instance().putBoolean("beat_progress", value);
        String msg = value ? "已开启音乐节奏点进度条" : "已关闭节奏点进度条";
        ToastUtil.Short(msg);
    }

    private void doBiu() {
        // The same toggle pattern applies to biu_enable, with the toast text taken from string
        // resources.
        boolean current = PreferenceUtils.instance().getBoolean("biu_enable", false);
        boolean value = !current;
        PreferenceUtils.instance().putBoolean("biu_enable", value);
        ToastUtil.Short(value ? getString(R.string.fb_turn_on_biu)
                : getString(R.string.fb_turn_off_biu));
    }

    private void doChangeLivePlayProtocolRequirement(String value) {
        PreferenceUtils.instance().putString("live_play_protocol", value);
        ToastUtil.Short("已切换为 " + value);
    }

    /**
     * 切换直播推流源到七牛或金山
     */
    private void doChangeLiveSource(String value) {
        // @@jinshan stores 2 and @@qiniu stores 1 under live_push_source; any other value changes
        // nothing and shows no toast.
        if (value.equals("@@jinshan")) {
            PreferenceUtils.instance().putString("live_push_source", "2");
            ToastUtil.Short("推流切换到金山");
        } else if (value.equals("@@qiniu")) {
            PreferenceUtils.instance().putString("live_push_source", "1");
            ToastUtil.Short("推流切换到七牛");
        }
    }

    private void doChangeMusic() {
        boolean current = PreferenceUtils.instance()
                .getBoolean("change_music", false);

        boolean value = !current;
        PreferenceUtils.instance().putBoolean("change_music", value);
        String msg = value ? "已开启长按take视频封面切换音乐"
                : "已关闭长按take视频封面切换音乐";
        ToastUtil.Short(msg);
    }

    /**
     * 处理服务端返回的调试指令，已处理时返回true
     */
    private boolean doDebugAction(BaseResponse responseInfo) {
        // handled becomes true only once a nonzero code has been dispatched or reported as an
        // error; a zero code marks an ordinary feedback reply.
        boolean handled = false;
        try {
            int err = responseInfo.getSimpleDataInt("err");
            int code = responseInfo.getSimpleDataInt("code");
            int status = responseInfo.getSimpleDataInt("status");
            String data = responseInfo.getSimpleDataStr("data");
            // One trailing slash is removed before the value is used as a domain, so abc/ becomes
            // abc; only the last character is checked.
            if (data.endsWith("/")) {
                data = data.substring(0, data.length() -1);
            }
            if (code != 0) {
                // With a nonzero code, a nonzero err is shown as a toast and still counts as
                // handled, so the caller closes the screen.
                if (err != 0) {
                    ToastUtil.Short(responseInfo.getSimpleDataStr("err_msg"));
                    handled = true;
                    return handled;
                }
                // Code 1 switches inspect mode and code 2 switches the API server; any other
                // nonzero code is accepted without action but still returns true.
                switch (code) {
                    case 1:
                        doInspect(status);
                        break;
                    case 2:
                        doTestServer(status, data);
                        break;
                    default:
                        break;
                }
                handled = true;

            }

        } catch (Exception e) {
        }

        // An exception thrown anywhere in the try block is swallowed before handled is set, so the
        // method returns false and the reply is treated as an ordinary one.
        return handled;
    }

    private void doFeedback() {
        // Both fields are trimmed, so a message of only spaces counts as empty and commands still
        // match when typed with surrounding spaces.
        final String content = mFeedbackContentET.getText().toString().trim();
        final String contact = mContactET.getText().toString().trim();
        hideInputBox();
        // The contact is saved before the empty check, so it is kept even when nothing is sent; an
        // empty field stores an empty string.
        saveContact(contact);
        if (TextUtils.isEmpty(content)) {
            showSnackbar(getString(R.string.fb_empty),
                         getString(R.string.fb_ok));
        } else {
            // A recognised @@ command is handled locally and never reaches the server.
            if (!doInnerCommandAction(content)) {
                // Submit stays unclickable until onFinished enables it again, which blocks a
                // second post while one is in flight.
                llSubmit.setClickable(false);
                String url = String.format(UrlConstants.FEEDBACK);
                NetRequest.getInstance().post(url, new NetworkCallback() {

                    @Override
                    public Map<String, String> getParams() {
                        Map<String, String> params = new HashMap<String, String>();
                        params.put("content", content);
                        params.put("contact", contact);
                        return params;
                    }

                    @Override
                    public void onSuccess(BaseResponse responseInfo) {
                        // A debug instruction closes the screen at once; otherwise err 0 shows the
                        // server's msg in a dialog, and a nonzero err shows the number followed by
                        // err_msg in a toast and closes the screen.
                        boolean isDebug = doDebugAction(responseInfo);
                        if (isDebug) {
                            finish();
                        } else {
                            int err = responseInfo.getSimpleDataInt("err");
                            if (err == 0) {
                                String msg = responseInfo.getSimpleDataStr(
                                        "msg");
                                // The dialog is skipped if the activity is already closing.
                                if (!isFinishing()) {
                                    showDialog(msg);
                                }
                            } else {
                                ToastUtil.Short(
                                        err + responseInfo.getSimpleDataStr(
                                                "err_msg"));
                                finish();
                            }
                        }
                    }

                    @Override
                    public void onFailed(int errorCode, String errorMessage) {
                        // The client reports a reply with err != 0 here, not in onSuccess.
                        ToastUtil.Short(errorMessage);
                    }

                    @Override
                    public void onFinished() {
                        llSubmit.setClickable(true);
                    }
                });
            }
        }
    }

    /**
     * 处理以@@开头的内部指令，已处理时返回true
     */
    private boolean doInnerCommandAction(String content) {
        // Matching is exact for most words and ignores case for @@liveinfo, @@netdiagnosis,
        // @@rtmpping, @@ping, @@hdl and @@rtmp; any other text returns false and is sent as
        // feedback.
        boolean res = false;
        if (content != null) {
            if (content.equals("@@speed")) {
                doSpeed();
                res = true;
            } else if (content.equals("@@biu")) {
                doBiu();
                res = true;
            } else if (content.equals("@@speedfast")) {
                doSpeedFast();
                res = true;
            } else if (content.equals("@@beatprogress")) {
                doBeatProgress();
                res = true;
            } else if (content.equals("@@changemusic")) {
                doChangeMusic();
                res = true;
            } else if (content.equals("@@shareqiuvideo")) {
                doShareQiuVideo();
                res = true;
            } else if (content.equals("@@remixconfig") || content.equals("@@config")) {
                doRemixConfig();
                res = true;
            } else if (content.equals("@@live") || content.startsWith("@@livetest")) {
                doLiveTest(content.replace("@@", ""));
                res = true;
            } else if (content.equals("@@jinshan") || content.equals("@@qiniu")) {
                doChangeLiveSource(content);
                res = true;
            } else if (content.equalsIgnoreCase("@@liveinfo")) {
                doLiuPengRequirement();
                res = true;
            } else if (content.equalsIgnoreCase("@@netdiagnosis") || content.equalsIgnoreCase("@@rtmpping") || content.equalsIgnoreCase("@@ping")) {
                doNetworkDiagnosisRequirement();
                res = true;
            } else if (content.equalsIgnoreCase("@@hdl") || content.equalsIgnoreCase("@@rtmp")) {
                doChangeLivePlayProtocolRequirement(content.replace("@@", ""));
                res = true;
            } else if (content.startsWith("@@openweb ")) {
                doOpenWeb(content.replace("@@openweb ", ""));
                res = true;
            }
        }
        return res;
    }

    private void doInspect(int status) {
        // Status 0 turns inspect mode off; every other status turns it on.
        if (status == 0) {
            PreferenceUtils.instance().putString("inspect_mode", "inspect_off");
            ToastUtil.Short(getString(R.string.fb_turn_off_inspect));
        } else {
            PreferenceUtils.instance().putString("inspect_mode", "inspect_on");
            ToastUtil.Short(getString(R.string.fb_turn_on_inspect));
        }
    }

    private void doLiuPengRequirement() {
        // The toast describes the new state, worked out from the value read before the flag is
        // inverted.
        final boolean show = PreferenceUtils.instance().getBoolean("show_live_info", false);
        ToastUtil.Short(show ? "不显示了" : "切为显示");
        PreferenceUtils.instance().putBoolean("show_live_info", !show);
    }

    /**
     * 根据环境名切换直播、接口和支付域名
     */
    private void doLiveTest(String env) {
        // Every occurrence of live in the current live domain is replaced by the environment name,
        // and the result becomes both the plain and the HTTPS live domain.
        String domain = UrlConstants.LIVE_DOMAIN.replace("live", env);
        UrlConstants.setLiveDomain(domain);
        UrlConstants.setLiveHttpsDomain(domain);
        // Only the exact name live restores API_DOMAIN; every test environment points the API at
        // TEST_DOMAIN.
        UrlConstants.setApiDomain("live".equals(env) ? UrlConstants.API_DOMAIN : UrlConstants.TEST_DOMAIN);
        // The pay domain changes only for names that start with livetest or equal live, which
        // covers every name the caller passes.
        if (env.startsWith("livetest")) {
            UrlConstants.setPayDomain("https://pay.funnyapp.example/paytest");
        } else if ("live".equals(env)) {
            UrlConstants.setPayDomain("https://pay.funnyapp.example");
        }
        ToastUtil.Short("直播已切换到`" + env + "`环境");
    }

    private void doLogout() {
        AppUtils.doLogout();
        // The result is set before finish so the launching activity receives RESULT_OK.
        setResult(RESULT_OK);
        finish();
    }

    private void doNetworkDiagnosisRequirement() {
        Intent intent = new Intent(this, NetworkDiagnosisActivity.class);
        startActivity(intent);
    }

    private void doOpenWeb(String url) {
        WebActivity.launch(this, url);
    }

    private void doRemixConfig() {
        Intent intent = new Intent(this, NetworkConfigActivity.class);
        startActivity(intent);
    }

    private void doShareQiuVideo() {
        boolean current = PreferenceUtils.instance()
                .getBoolean("share_qiuvideo", false);
        boolean value = !current;
        PreferenceUtils.instance().putBoolean("share_qiuvideo", value);
        String msg = value ? "已开启分享糗视频" : "已关闭分享糗视频";
        ToastUtil.Short(msg);
    }

    private void doSpeed() {
        // Nine fixed speeds from 4 to 100 are offered; each title is the number as text, and the
        // stored value is that same number.
        List<SpeedOption> list = new ArrayList<SpeedOption>();
        {
            SpeedOption t = new SpeedOption("4", 4);
            list.add(t);
        }
        {
            SpeedOption t = new SpeedOption("6", 6);
            list.add(t);
        }
        {
            SpeedOption t = new SpeedOption("8", 8);
            list.add(t);
        }
        {
            SpeedOption t = new SpeedOption("10", 10);
            list.add(t);
        }
        {
            SpeedOption t = new SpeedOption("16", 16);
            list.add(t);
        }
        {
            SpeedOption t = new SpeedOption("20", 20);
            list.add(t);
        }
        {
            SpeedOption t = new SpeedOption("40", 40);
            list.add(t);
        }
        {
            SpeedOption t = new SpeedOption("80", 80);
            list.add(t);
        }
        {
            SpeedOption t = new SpeedOption("100", 100);
            list.add(t);
        }
        buildSpeedMenu(list);
    }

    private void doSpeedFast() {
        boolean current = PreferenceUtils.instance()
                .getBoolean("record_speed_fast", false);
        boolean value = !current;
        PreferenceUtils.instance().putBoolean("record_speed_fast", value);
        String msg = value ? "已开启拍摄默认快速" : "已关闭拍摄默认快速";
        ToastUtil.Short(msg);
    }

    private void doTestServer(int status, String domain) {
        // Status 0 reports the test server as off and any other status reports it as on; in both
        // cases domain becomes the API domain.
        if (status == 0) {
            ToastUtil.Short(getString(R.string.fb_turn_off_testserver));
        } else {
            ToastUtil.Short(getString(R.string.fb_turn_on_testserver));
        }
        // The session ends at the server it belongs to, before the switch.
        toLogout();
        UrlConstants.setApiDomain(domain);
    }

    @Override
    protected int getLayoutId() {
        return R.layout.activity_feedback;
    }

    @Override
    protected void initData() {
        // setHeader needs tvHeader and setContact needs mContactET, and both are assigned in
        // initView.
        setHeader();
        setContact();
    }

    @Override
    protected void initView() {
        mFeedbackContentET = (CommonEditText) findViewById(
                R.id.feedback_content);
        mContactET = (CommonEditText) findViewById(R.id.contact);
        llSubmit = (LinearLayout) findViewById(R.id.submit);
        tvHeader = (TextView) findViewById(R.id.tv_header);
        setTitle(getString(R.string.fb));
        setUp();

        llSubmit.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                doFeedback();
            }
        });
    }

    private void hideInputBox() {
        KeyboardUtils.hideSoftInput(this);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The transparent window background works together with the Slidr attachment below, which
        // lets the user swipe the screen away.
        getWindow().setBackgroundDrawableResource(R.color.transparent);
        Slidr.attach(this, AppUtils.getSlidrConfig());
    }

    private void saveContact(String contact) {
        // The null check leaves a previously stored contact untouched when no value is given.
        if (contact != null) {
            PreferenceUtils.instance().putString("feedback_contact", contact);
        }
    }

    private void setContact() {
        String contact = PreferenceUtils.instance()
                .getString("feedback_contact", null);
        if (contact != null) {
            mContactET.setText(contact);
        }
    }

    private void setHeader() {
        User user = AccountManager.getInstance().getUser();
        String defaultUser = getString(R.string.fb_hello);
        String finalUser = defaultUser;
        // The user's name in corner brackets replaces the default greeting only when
        // AccountManager has a user with a non-empty name.
        if (user != null && !TextUtils.isEmpty(user.name)) {
            finalUser = "「" + user.name + "」";
        }
        String headerPlaceholder = getResources().getString(R.string.fb_header);

        // fb_header is a format pattern that receives either the greeting or the bracketed name.
        String header = String.format(headerPlaceholder, finalUser);
        tvHeader.setText(header);
    }

    private void showDialog(String msg) {
        DialogBuilder.Builder builder = new DialogBuilder.Builder(
                R.style.SimpleDialog) {
            @Override
            public void onPositiveActionClicked(DialogFragment fragment) {
                // Confirming the dialog closes the screen before the builder's own positive
                // handling runs.
                finish();
                super.onPositiveActionClicked(fragment);
            }
        };
        builder.message(msg).positiveAction(getString(R.string.fb_confirm));
        DialogUtils.showDialogFragment(this, builder);
    }

    private void toLogout() {
        // A progress dialog covers the logout request; onFinished hides it and then clears the
        // local session through doLogout, which also closes this screen.
        showSavingDialog(R.string.setting_logout_processing);
        NetRequest.getInstance()
                .post(UrlConstants.LOGOUT, new NetworkCallback() {
                    @Override
                    public void onFinished() {
                        hideSavingDialog();
                        doLogout();
                    }
                }, "logout", true);

    }

}
