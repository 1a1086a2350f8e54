/*
 * Runs an in-app browser screen whose link and optional title arrive as intent extras. initView
 * wires a QsbkWebView with the plugin map, a page client, a chrome client and a share bridge, and
 * initData loads the link with app headers, plus login headers for recognised hosts. Pages reach
 * native code in two ways: prompt() messages prefixed with __native_call=> go to the ExposeApi
 * only from recognised hosts, and a script run after each page finishes reports window share
 * fields through GetWebShareInfo, which shows or hides the share button. Plugins that start
 * activities are kept in mPlugin so results are forwarded to them.
 */
package qsbk.app.core.web.ui;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.View;
import android.webkit.CookieManager;
import android.webkit.CookieSyncManager;
import android.webkit.JavascriptInterface;
import android.webkit.JsPromptResult;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageButton;
import android.widget.ProgressBar;

import com.qiushibaike.statsdk.EventStats;
import com.r0adkll.slidr.Slidr;
import com.r0adkll.slidr.model.SlidrInterface;

import java.lang.reflect.Method;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.HashMap;
import java.util.Map;

import qsbk.app.core.R;
import qsbk.app.core.model.CommonVideo;
import qsbk.app.core.model.Share;
import qsbk.app.core.model.User;
import qsbk.app.core.net.ApiUrls;
import qsbk.app.core.ui.base.BaseActivity;
import qsbk.app.core.utils.AppConstants;
import qsbk.app.core.utils.CoreManager;
import qsbk.app.core.utils.DeviceInfo;
import qsbk.app.core.utils.Logger;
import qsbk.app.core.web.WebPluginManager;
import qsbk.app.core.web.api.ExposeApi;
import qsbk.app.core.web.callback.WebCallback;
import qsbk.app.core.web.plugin.JsPlugin;

/**
 * 站外页面H5基类
 */
public class WebActivity extends BaseActivity implements PluginHost {
    private static final String TAG = WebActivity.class.getSimpleName();
    /**
     * Set only after the WebView pause call succeeds, so onResume resumes only a WebView it
     * actually paused.
     */
    private boolean isOnPause = false;
    /**
     * Filled by the JavaScript bridge; null means the current page offered no complete share data.
     */
    private Share mShareInfo;
    private ImageButton mShareBtn;
    private SlidrInterface mSlidrInterface;
    /**
     * Most recent plugin that asked for focus or started an activity; it receives every
     * onActivityResult and is not cleared afterwards.
     */
    private JsPlugin mPlugin;
    private String title;
    protected QsbkWebView mWebView;
    private String link;
    private ProgressBar progressBar;

    private boolean isSupportedHost() {
        return isSupportedHost(link);
    }

    /**
     * Decides whether a page may make native calls and receive login headers. For example,
     * m.qiushibaike.com passes, while a bare qiushibaike.com fails because the leading dot is
     * required. An unparseable URL returns false.
     */
    private boolean isSupportedHost(String url) {
        boolean supported = false;
        try {
            String host = new URL(url).getHost();
            // The app's own API host (a setting: UrlConstants.setApiDomain) serves its pages too.
            if (host.endsWith(".qiushibaike.com") || host.endsWith(".app-remix.com") || host.equals(Uri.parse(ApiUrls.getApiDomain()).getHost())) {
                supported = true;
            }
        } catch (MalformedURLException e) {
            e.printStackTrace();
        }
        return supported;
    }

    public static void launch(Context context, String link) {
        launch(context, link, null);
    }

    /**
     * The title may be null, in which case initData leaves the title to the page.
     */
    public static void launch(Context context, String link, String title) {
        Intent intent = new Intent(context, WebActivity.class);
        intent.putExtra("link", link);
        intent.putExtra("title", title);
        context.startActivity(intent);
    }

    @Override
    public Activity getCurActivity() {
        return this;
    }

    @Override
    protected int getLayoutId() {
        return R.layout.core_webview_activity;
    }

    public String getUrl() {
        return link;
    }

    /**
     * Subclasses can supply another client, but the share button depends on the script injected in
     * this one's onPageFinished.
     */
    protected WebViewClient getWebViewClient() {
        return new DefaultWebViewClient() {
            @Override
            public void onPageFinished(WebView view, String url) {
                super.onPageFinished(view, url);
                setTitle(view.getTitle());
                // After every page load, reads window.shareTitle, shareContent, shareImg and
                // shareUrl and passes them in that order to the interface registered as
                // GetWebShareInfo, matching onWebShareInfo's parameter order.
                mWebView.loadUrl("javascript:(function(){    var imgUrl = window.shareImg;    var title = window.shareTitle;    var content = window.shareContent;    var shareUrl = window.shareUrl;    GetWebShareInfo.onWebShareInfo(title, content, imgUrl, shareUrl);})()");
            }
        };
    }

    public class WebShareInterface {
        @JavascriptInterface
        public void onWebShareInfo(String title, String content, String imgUrl, String shareUrl) {
            mShareInfo = null;
            // A Share is built only when title, content, image and URL are all non-empty and not
            // the text undefined; otherwise mShareInfo stays null and the button is hidden.
            if (!(TextUtils.isEmpty(title) || "undefined".equals(title)) && !(TextUtils.isEmpty(title) || "undefined".equals(title)) && !(TextUtils.isEmpty(content) || "undefined".equals(content)) && !(TextUtils.isEmpty(imgUrl) || "undefined".equals(imgUrl)) && !(TextUtils.isEmpty(shareUrl) || "undefined".equals(shareUrl))) {
                mShareInfo = new Share();
                mShareInfo.caption = title;
                mShareInfo.wb_info = content;
                mShareInfo.imageUrl = imgUrl;
                mShareInfo.url = shareUrl;
            }

            // JavascriptInterface calls arrive off the UI thread, so the visibility change is
            // posted through mHandler.
            mHandler.post(new Runnable() {
                @Override
                public void run() {
                    mShareBtn.setVisibility(mShareInfo != null ? View.VISIBLE : View.GONE);
                }
            });
        }
    }

    @Override
    protected void initData() {
        Intent intent = getIntent();
        if (intent != null) {
            link = intent.getStringExtra("link");
            title = intent.getStringExtra("title");
        }
        // With no title extra, the title comes from the page through onReceivedTitle and
        // onPageFinished.
        if (!TextUtils.isEmpty(title)) {
            setTitle(title);
        }
        // Uses mShareBtn, which initView assigns, and starts hidden until a page reports share
        // data.
        mShareBtn.setVisibility(View.GONE);
        mShareBtn.setImageResource(R.drawable.core_web_share);
        mShareBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (mShareInfo != null) {
                    CommonVideo article = new CommonVideo();
                    article.share = mShareInfo;
                    article.thumbnail_url = mShareInfo.imageUrl;
                    // The share is wrapped as a CommonVideo, with the share image reused as its
                    // thumbnail, before going to the user-info provider.
                    CoreManager.getInstance().getUserInfoProvider().toShare(getCurActivity(), article, "web");
                    User user = CoreManager.getInstance().getUserInfoProvider().getUser();
                    // A blank User stands in when nobody is logged in, so the event is still
                    // recorded with whatever origin fields it carries.
                    if (user == null) {
                        user = new User();
                    }
                    EventStats.onEvent(getActivity(), "share_web", mShareInfo.url, "", "button", user.getOrigin() + "_" + user.getOriginId());

                }
            }
        });
        loadUrl(link);
    }

    @Override
    protected void initView() {
        setOnUpClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onBackPressed();
            }
        });
        mShareBtn = findViewById(R.id.iv_action);
        progressBar = findViewById(R.id.progressbar);
        mWebView = findViewById(R.id.webview);
        // The activity is passed as the PluginHost that plugins call back into, for focus and for
        // activity results.
        mWebView.init(this, WebPluginManager.getInstance().getPluginMap());
        mWebView.setWebViewClient(getWebViewClient());
        // Remote debugging of page contents is enabled only on the test-only channel, and only
        // from KitKat, where the API exists.
        if (CoreManager.getInstance().isTestOnlyChannel() && Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT){
            WebView.setWebContentsDebuggingEnabled(true);
        }
        final ExposeApi webExportAPI = mWebView.getExposeApi();
        mWebView.setWebChromeClient(new ChromeClient() {
            @Override
            public boolean onJsPrompt(WebView view, String url, String message, String defaultValue, JsPromptResult result) {
                // A message such as "__native_call=>abc" passes "abc" to the ExposeApi; handled
                // prompts return true so no dialog appears.
                if (message.startsWith("__native_call=>")) {
                    if (!isSupportedHost(url)) {
                        Logger.d("native call ignored for url:" + url);
                        // Cancelling answers the page's prompt() without running anything, for
                        // hosts isSupportedHost rejects.
                        result.cancel();
                        return true;
                    }
                    String callInfo = message.substring("__native_call=>".length());
                    webExportAPI.callByCallInfo(callInfo);
                    result.confirm();
                    return true;
                } else {
                    Logger.d("message.length:" + message.length());
                    return super.onJsPrompt(view, url, message, defaultValue, result);
                }
            }

            @Override
            public void onProgressChanged(WebView view, int newProgress) {
                // The bar shows, and the swipe-to-close gesture locks, only on the change from
                // hidden to loading, so repeated progress events below 100 do not lock again;
                // reaching 100 hides and unlocks.
                if (newProgress < 100 && progressBar.getVisibility() == View.GONE) {
                    progressBar.setVisibility(View.VISIBLE);
                    mSlidrInterface.lock();
                }
                progressBar.setProgress(newProgress);
                if (newProgress == 100) {
                    progressBar.setVisibility(View.GONE);
                    mSlidrInterface.unlock();
                }
            }

            @Override
            public void onReceivedTitle(WebView view, String title) {
                super.onReceivedTitle(view, title);
                setTitle(title);
            }
        });
        // The name must match the object the script in onPageFinished calls.
        mWebView.addJavascriptInterface(new WebShareInterface(), "GetWebShareInfo");
    }

    protected void loadUrl(String link) {
        loadUrl(link, null);
    }

    /**
     * A caller's non-null headers map is filled in place. Login headers are added only when a user
     * is logged in and the link's host passes isSupportedHost.
     */
    protected void loadUrl(String link, Map<String, String> headers) {
        // A null or empty link closes the screen instead of loading, including through reloadUrl.
        if (TextUtils.isEmpty(link)) {
            Logger.e("WebActivity", "url is empty!!!");
            finish();
        } else {
            if (headers == null) {
                headers = new HashMap<>();
            }
            headers.put("app_ver", DeviceInfo.getAppVersion());
            headers.put("device_info", DeviceInfo.getDeviceIdInfo());
            headers.put("model", Build.FINGERPRINT);
            if (CoreManager.getInstance().getUserInfoProvider().isLogin() && isSupportedHost(link)) {
                headers.put("qbtoken", CoreManager.getInstance().getUserInfoProvider().getToken());
                headers.put("user_id", "" + CoreManager.getInstance().getUserInfoProvider().getUserId());
                headers.put("source", "" + CoreManager.getInstance().getUserInfoProvider().getUserOrigin());
                headers.put("app", "" + AppConstants.SOURCE);
            }
            mWebView.loadUrl(link, headers);
        }
    }

    private static final int SHARE_NO_LOGIN_REQUEST_CODE = 799;

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // On success the current page, not the original link, is reloaded through loadUrl, so
        // login headers are attached if the user is now logged in and the host is recognised.
        if (requestCode == SHARE_NO_LOGIN_REQUEST_CODE) {
            if (resultCode == RESULT_OK) {
                loadUrl(mWebView.getUrl());
            }
        }
        // Results are also forwarded to the last plugin, whatever the request code.
        if (mPlugin != null) {
            mPlugin.onActivityResult(requestCode, resultCode, data);
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed() {
        // Steps back through the WebView's history before leaving the screen.
        if (mWebView != null && mWebView.canGoBack()) {
            mWebView.goBack();
        } else {
            super.onBackPressed();
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        getWindow().setBackgroundDrawableResource(R.color.transparent);
        // The returned interface is what onProgressChanged locks and unlocks during page loads.
        mSlidrInterface = Slidr.attach(this, CoreManager.getSlidrConfig());
    }

    @Override
    protected void onDestroy() {
        // CookieManager is shared across the app's WebViews, so every WebView cookie is cleared
        // when this screen closes, not just this page's.
        CookieSyncManager.createInstance(this);
        CookieManager cookieManager = CookieManager.getInstance();
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            cookieManager.removeAllCookies(null);
        } else {
            cookieManager.removeAllCookie();
        }
        mWebView.onDestroy();
        super.onDestroy();
    }

    /**
     * Takes only a key code, so it is not the Activity key callback; it returns true when the back
     * key moved the WebView back a page.
     */
    public boolean onKeyDown(int keyCode) {
        boolean ret = false;
        if (keyCode == KeyEvent.KEYCODE_BACK && mWebView != null && mWebView.canGoBack()) {
            mWebView.goBack();
            ret = true;
        }
        return ret;
    }

    @Override
    protected void onPause() {
        super.onPause();
        try {
            if (mWebView != null) {
                // The public onPause method is looked up by name; if the lookup or call fails, the
                // exception is printed and isOnPause stays false.
                Method onPause = mWebView.getClass().getMethod("onPause");//  反射方式回调暂停网页JS代码的加载
                onPause.invoke(mWebView, (Object[]) null);
                isOnPause = true;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        try {
            // The flag is cleared even when the WebView is null, so a later resume does not repeat
            // the call.
            if (isOnPause) {
                if (mWebView != null) {
                    Method onResume = mWebView.getClass().getMethod("onResume");//  反射方式回调恢复网页JS代码的加载
                    onResume.invoke(mWebView, (Object[]) null);
                }
                isOnPause = false;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public void reloadUrl() {
        loadUrl(link);
    }

    public void reloadUrl(String url) {
        loadUrl(url);
    }

    /**
     * Does nothing until initView has created the WebView.
     */
    public void reqWeb(String api, String method, String json, WebCallback callback) {
        if (mWebView != null) {
            mWebView.reqWeb(api, method, json, callback);
        }
    }

    @Override
    public void setFocusPlugin(JsPlugin plugin) {
        mPlugin = plugin;
    }

    @Override
    public void startActivityForResult(JsPlugin plugin, Intent intent, int requestCode) {
        // The plugin is recorded before the activity starts, so onActivityResult can route the
        // result back to it.
        mPlugin = plugin;
        startActivityForResult(intent, requestCode);
    }
}
