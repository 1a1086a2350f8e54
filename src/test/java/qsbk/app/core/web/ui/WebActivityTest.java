/*
 * Opens WebActivity and the FAQ page as a user would, then plays both the WebView engine and the
 * page's script by calling the activity's WebChromeClient and WebViewClient through Robolectric's
 * ShadowWebView. Native code talks to the page through javascript: URLs passed to loadUrl, read
 * back as the last loaded URL. The page answers through prompt() messages starting with
 * __native_call=>, which carry either a plugin call or a reply to reqWeb. The tests cover request
 * headers per site, share info, plugin calls and their origin check, in-page links, back
 * navigation, the reload after a login, and teardown on destroy.
 */
package qsbk.app.core.web.ui;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.webkit.JsPromptResult;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ProgressBar;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWebView;

import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import qsbk.app.core.R;
import qsbk.app.core.model.CommonVideo;
import qsbk.app.core.net.UrlConstants;
import qsbk.app.core.web.plugin.UserPlugin;
import qsbk.app.remix.ui.SettingsTestCase;
import qsbk.app.remix.ui.feedback.FQAActivity;
import qsbk.app.remix.ui.login.LoginActivity;
import qsbk.app.remix.ui.login.RegisterActivity;

/**
 * Web pages in the app. Robolectric's WebView runs no page: the test plays the engine, fetching the
 * page from the API stand-in with the headers the app gave, and calling the app's clients the way
 * the engine and the page's script would.
 */
public class WebActivityTest extends SettingsTestCase {

    /**
     * Runs the activity through create, start and resume, then lets posted work settle for 100 ms.
     */
    private static WebActivity open(Intent intent) {
        WebActivity web = Robolectric.buildActivity(WebActivity.class, intent).setup().get();
        idle(100);
        return web;
    }

    private static QsbkWebView webView(Activity activity) {
        return activity.findViewById(R.id.webview);
    }

    /**
     * The shadow records every loadUrl together with its headers, and the clients the activity
     * installed.
     */
    private static ShadowWebView engine(Activity activity) {
        return shadowOf((WebView) webView(activity));
    }

    /** Fetches what the app asked the WebView to load and answers with the page's title. */
    private static String fetch(Activity activity) throws Exception {
        ShadowWebView engine = engine(activity);
        // Replays the app's last load over real HTTP with the same extra headers, so the server
        // sees what the WebView would have sent.
        HttpURLConnection conn = (HttpURLConnection) new URL(engine.getLastLoadedUrl()).openConnection();
        Map<String, String> headers = engine.getLastAdditionalHttpHeaders();
        for (Map.Entry<String, String> header : headers.entrySet()) {
            conn.setRequestProperty(header.getKey(), header.getValue());
        }
        assertEquals(200, conn.getResponseCode());
        // Only the first title tag counts, and a page without one gives null.
        Matcher title = Pattern.compile("<title>([^<]*)</title>").matcher(new String(conn.getInputStream().readAllBytes(), "UTF-8"));
        return title.find() ? title.group(1) : null;
    }

    /** The page loads: progress, its title, then the end of the load. */
    private static void load(Activity activity, String title) {
        WebView view = webView(activity);
        WebChromeClient chrome = engine(activity).getWebChromeClient();
        String url = engine(activity).getLastLoadedUrl();
        // The calls run in the engine's order: partial progress, the title, full progress, then
        // the finished load, which is what leads to the share-info script.
        chrome.onProgressChanged(view, 30);
        chrome.onReceivedTitle(view, title);
        chrome.onProgressChanged(view, 100);
        engine(activity).getWebViewClient().onPageFinished(view, url);
        idle(100);
    }

    /** The page's script calls prompt(message) on a page at url; the result confirmed or not. */
    private static JsPromptResult prompt(Activity activity, String url, String message) {
        // A result with a no-op callback. getResult() tells whether the app confirmed or cancelled
        // it.
        JsPromptResult result = new JsPromptResult(r -> { });
        boolean handled = engine(activity).getWebChromeClient().onJsPrompt(webView(activity), url, message, "", result);
        // Only prompts the activity claims return true, so an unhandled one fails here.
        assertTrue(handled);
        idle(100);
        return result;
    }

    /**
     * Every script the app runs goes through loadUrl, so the last loaded URL is the last script.
     */
    private static String lastJs(Activity activity) {
        return engine(activity).getLastLoadedUrl();
    }

    @Test
    public void theUserProtocolOpensFromRegistration() throws Exception {
        RegisterActivity register = Robolectric.buildActivity(RegisterActivity.class).setup().get();
        click(register, qsbk.app.remix.R.id.tv_user_protocol);
        Intent intent = nextStarted();
        assertEquals(WebActivity.class.getName(), className(intent));

        WebActivity web = open(intent);
        assertEquals("用户协议", web.getTitle().toString());
        assertEquals(UrlConstants.USER_POLICY, engine(web).getLastLoadedUrl());
        Map<String, String> headers = engine(web).getLastAdditionalHttpHeaders();
        assertNotNull(headers.get("app_ver"));
        assertNotNull(headers.get("device_info"));
        assertNotNull(headers.get("model"));
        // Nobody is signed in here, so no session token is sent.
        assertNull(headers.get("qbtoken"));
        assertEquals("用户协议", fetch(web));

        ProgressBar progress = web.findViewById(R.id.progressbar);
        WebChromeClient chrome = engine(web).getWebChromeClient();
        chrome.onProgressChanged(webView(web), 30);
        // The bar shows while progress is under 100 and hides at 100. The page title replaces the
        // one from the intent.
        assertEquals(View.VISIBLE, progress.getVisibility());
        assertEquals(30, progress.getProgress());
        chrome.onReceivedTitle(webView(web), "Remix 用户协议");
        assertEquals("Remix 用户协议", web.getTitle().toString());
        chrome.onProgressChanged(webView(web), 100);
        assertEquals(View.GONE, progress.getVisibility());
    }

    @Test
    public void theAppsOwnPagesGetTheSession() throws Exception {
        signIn(PHONE_1001);
        FQAActivity.launch(Robolectric.buildActivity(Activity.class).setup().get());
        Intent intent = nextStarted();
        assertEquals(FQAActivity.class.getName(), className(intent));
        FQAActivity faq = Robolectric.buildActivity(FQAActivity.class, intent).setup().get();
        assertEquals("常见问题", faq.getTitle().toString());
        Map<String, String> headers = engine(faq).getLastAdditionalHttpHeaders();
        // Once signed in, the app's own page receives the account's token, the user id, and the
        // fixed source and app values.
        assertEquals(qsbk.app.remix.util.AccountManager.getInstance().getToken(), headers.get("qbtoken"));
        assertEquals("1001", headers.get("user_id"));
        assertEquals("2", headers.get("source"));
        assertEquals("2", headers.get("app"));
        assertEquals("常见问题", fetch(faq));

        // another site gets no session
        WebActivity other = open(new Intent().putExtra("link", "http://www.example.com/page"));
        assertNull(engine(other).getLastAdditionalHttpHeaders().get("qbtoken"));
    }

    @Test
    public void anEmptyLinkClosesThePage() {
        WebActivity web = open(new Intent());
        // With no link extra there is nothing to load, so the activity finishes during setup.
        assertTrue(web.isFinishing());
    }

    @Test
    public void aPageWithShareInfoCanBeShared() throws Exception {
        WebActivity web = open(new Intent().putExtra("link", UrlConstants.FQA).putExtra("title", "常见问题"));
        View share = web.findViewById(R.id.iv_action);
        // The share button stays hidden until the page has reported share info.
        assertEquals(View.GONE, share.getVisibility());
        load(web, fetch(web));
        // After onPageFinished, the app injects a script that passes the page's title, content,
        // imgUrl and shareUrl globals to the GetWebShareInfo interface.
        assertTrue(lastJs(web).startsWith("javascript:(function(){"));
        assertTrue(lastJs(web).contains("GetWebShareInfo.onWebShareInfo(title, content, imgUrl, shareUrl)"));

        // the page's globals, as the injected script reads them
        WebActivity.WebShareInterface page = (WebActivity.WebShareInterface) engine(web).getJavascriptInterface("GetWebShareInfo");
        page.onWebShareInfo("Remix 常见问题", "拍视频、配音乐、上热门，答案都在这里", mServer.getUrl() + "/files/avatar/1005.png", UrlConstants.FQA);
        idle(100);
        assertEquals(View.VISIBLE, share.getVisibility());
        share.performClick();
        // Sharing opens the share screen for a result, passing the page as a CommonVideo whose
        // caption, url and thumbnail come from the share info.
        Intent sheet = shadowOf(web).getNextStartedActivityForResult().intent;
        assertEquals("qsbk.app.remix.ui.share.ShareActivity", className(sheet));
        assertEquals("web", sheet.getStringExtra("from"));
        CommonVideo article = (CommonVideo) sheet.getSerializableExtra("article");
        assertEquals("Remix 常见问题", article.share.caption);
        assertEquals(UrlConstants.FQA, article.share.url);
        assertEquals(mServer.getUrl() + "/files/avatar/1005.png", article.thumbnail_url);

        // a page without share info hides the button again
        page.onWebShareInfo("undefined", "undefined", "undefined", "undefined");
        idle(100);
        assertEquals(View.GONE, share.getVisibility());
    }

    @Test
    public void thePageCallsNativePlugins() throws Exception {
        signIn(PHONE_1001);
        WebActivity web = open(new Intent().putExtra("link", UrlConstants.FQA));
        String url = UrlConstants.FQA;

        // A plugin call is __native_call=> followed by JSON naming model, action, callId and
        // optional args. The prompt is confirmed, and the reply is a __native_callback script
        // carrying the same callId, code 0, and an empty msg and data.
        JsPromptResult toast = prompt(web, url, "__native_call=>{\"model\":\"ui\",\"action\":\"toast\",\"callId\":\"c1\",\"args\":{\"text\":\"你好\"}}");
        assertTrue(toast.getResult());
        assertEquals("你好", ShadowToast.getTextOfLatestToast());
        assertEquals("javascript:window.__native_callback&&window.__native_callback({\"callId\":\"c1\",\"code\":0,\"msg\":\"\",\"data\":\"\"})", lastJs(web));

        prompt(web, url, "__native_call=>{\"model\":\"user\",\"action\":\"info\",\"callId\":\"c2\"}");
        assertTrue(lastJs(web), lastJs(web).contains("\"callId\":\"c2\",\"code\":0"));
        // user.info answers with the signed-in account: login is true and the name is that of
        // account 1001.
        assertTrue(lastJs(web), lastJs(web).contains("\"login\":true"));
        assertTrue(lastJs(web), lastJs(web).contains("\"name\":\"小鹿同学\""));

        prompt(web, url, "__native_call=>{\"model\":\"ui\",\"action\":\"title\",\"callId\":\"c3\",\"args\":{\"title\":\"新标题\"}}");
        assertEquals("新标题", web.getTitle().toString());

        prompt(web, url, "__native_call=>{\"model\":\"pay\",\"action\":\"go\",\"callId\":\"c4\"}");
        // An unknown model is answered with code 1 and a message naming it, not dropped.
        assertTrue(lastJs(web), lastJs(web).contains("\"callId\":\"c4\",\"code\":1,\"msg\":\"model:pay is not exist...\""));

        // a JSONException of the plugin goes back as code 1
        prompt(web, url, "__native_call=>{\"model\":\"ui\",\"action\":\"title\",\"callId\":\"c5\",\"args\":\"not json\"}");
        assertTrue(lastJs(web), lastJs(web).contains("\"callId\":\"c5\",\"code\":1"));

        prompt(web, url, "__native_call=>{\"model\":\"ui\",\"action\":\"close\",\"callId\":\"c6\"}");
        assertTrue(web.isFinishing());
    }

    @Test
    public void otherSitesCannotCallTheApp() {
        WebActivity web = open(new Intent().putExtra("link", "http://www.example.com/page"));
        String before = lastJs(web);
        JsPromptResult refused = prompt(web, "http://www.example.com/page", "__native_call=>{\"model\":\"ui\",\"action\":\"close\",\"callId\":\"x\"}");
        // On a foreign site the prompt is still consumed but cancelled. Nothing runs and no
        // callback script is loaded, as the unchanged last URL shows.
        assertFalse(refused.getResult());
        assertFalse(web.isFinishing());
        assertEquals(before, lastJs(web));
        // other prompts are the engine's own
        assertFalse(engine(web).getWebChromeClient().onJsPrompt(webView(web), "http://www.example.com/page", "名字?", "", new JsPromptResult(r -> { })));
    }

    @Test
    public void aPluginAsksForALoginAndAnswersAfter() throws Exception {
        WebActivity web = open(new Intent().putExtra("link", UrlConstants.FQA));
        // user.login does not answer at once. It starts LoginActivity for a result under
        // UserPlugin.REQUEST_LOGIN and answers the callId later.
        prompt(web, UrlConstants.FQA, "__native_call=>{\"model\":\"user\",\"action\":\"login\",\"callId\":\"l1\"}");
        ShadowActivity.IntentForResult login = shadowOf(web).getNextStartedActivityForResult();
        assertEquals(LoginActivity.class.getName(), className(login.intent));
        assertEquals(UserPlugin.REQUEST_LOGIN, login.requestCode);

        signIn(PHONE_1001);
        // The reply is built when the login result comes back, so it carries the account signed in
        // meanwhile.
        shadowOf(web).receiveResult(login.intent, Activity.RESULT_OK, null);
        idle(100);
        assertTrue(lastJs(web), lastJs(web).contains("\"callId\":\"l1\",\"code\":0"));
        assertTrue(lastJs(web), lastJs(web).contains("\"id\":1001"));
    }

    @Test
    public void aLoginLeftWithoutSigningInAnswersCodeOne() {
        WebActivity web = open(new Intent().putExtra("link", UrlConstants.FQA));
        prompt(web, UrlConstants.FQA, "__native_call=>{\"model\":\"user\",\"action\":\"login\",\"callId\":\"l2\"}");
        ShadowActivity.IntentForResult login = shadowOf(web).getNextStartedActivityForResult();
        shadowOf(web).receiveResult(login.intent, Activity.RESULT_CANCELED, null);
        idle(100);
        // Cancelled with nobody signed in, the waiting call gets code 1 and msg "not login".
        assertTrue(lastJs(web), lastJs(web).contains("\"callId\":\"l2\",\"code\":1,\"msg\":\"not login\""));
    }

    @Test
    public void nativeCodeAsksThePage() {
        WebActivity web = open(new Intent().putExtra("link", UrlConstants.FQA));
        final List<String> answers = new ArrayList<>();
        web.reqWeb("page.info", "get", "{\"fields\":[\"title\"]}", (code, msg, data) -> answers.add(code + " " + data));
        // Request ids count up from 1, and data that parses as JSON is embedded as an object.
        assertEquals("javascript:window.__web_request&&window.__web_request({\"reqId\":\"1\",\"api\":\"page.info\",\"method\":\"get\",\"data\":{\"fields\":[\"title\"]}})", lastJs(web));
        web.reqWeb("page.ping", "get", "plain text", (code, msg, data) -> answers.add("ping " + code));
        // Data that is not JSON is sent as a string.
        assertTrue(lastJs(web), lastJs(web).contains("\"reqId\":\"2\"") && lastJs(web).contains("\"data\":\"plain text\""));

        // the page answers through the same bridge
        prompt(web, UrlConstants.FQA, "__native_call=>{\"reqId\":\"1\",\"code\":0,\"msg\":\"\",\"data\":{\"title\":\"常见问题\"}}");
        // A reply carries reqId instead of model, and the callback gets its code and its data as
        // JSON text.
        assertEquals(1, answers.size());
        assertEquals("0 {\"title\":\"常见问题\"}", answers.get(0));
        // an answer comes once
        prompt(web, UrlConstants.FQA, "__native_call=>{\"reqId\":\"1\",\"code\":0,\"data\":{}}");
        assertEquals(1, answers.size());
        prompt(web, UrlConstants.FQA, "__native_call=>{\"reqId\":\"2\",\"code\":3}");
        // A reply without data still reaches its callback, here with code 3.
        assertEquals("ping 3", answers.get(1));
    }

    @Test
    public void linksInThePage() {
        WebActivity web = open(new Intent().putExtra("link", UrlConstants.FQA));
        WebViewClient client = engine(web).getWebViewClient();
        WebView view = webView(web);

        // A web link is loaded in the same view and claimed, so no activity starts.
        assertTrue(client.shouldOverrideUrlLoading(view, "https://www.example.com/next"));
        assertEquals("https://www.example.com/next", engine(web).getLastLoadedUrl());
        assertNull(nextStarted());

        // A link to an .APK file is handed to the system as a VIEW intent instead of being loaded.
        assertTrue(client.shouldOverrideUrlLoading(view, mServer.getUrl() + "/files/apk/Remix-1.1.0.APK"));
        Intent download = nextStarted();
        assertEquals(Intent.ACTION_VIEW, download.getAction());
        assertEquals(mServer.getUrl() + "/files/apk/Remix-1.1.0.APK", download.getDataString());

        // Any other scheme also becomes a VIEW intent, flagged NEW_TASK.
        assertTrue(client.shouldOverrideUrlLoading(view, "weixin://dl/moments"));
        Intent app = nextStarted();
        assertEquals("weixin://dl/moments", app.getDataString());
        assertTrue((app.getFlags() & Intent.FLAG_ACTIVITY_NEW_TASK) != 0);
    }

    @Test
    public void backGoesThroughThePageHistoryFirst() {
        WebActivity web = open(new Intent().putExtra("link", UrlConstants.FQA).putExtra("title", "常见问题"));
        // While the page has history, the up button goes back one page instead of closing.
        engine(web).setCanGoBack(true);
        click(web, R.id.iv_up);
        assertEquals(1, engine(web).getGoBackInvocations());
        assertFalse(web.isFinishing());
        engine(web).setCanGoBack(false);
        // With no history left, back closes the activity.
        web.onBackPressed();
        assertTrue(web.isFinishing());
    }

    @Test
    public void aLoginForTheSharePageReloadsWithTheSession() throws Exception {
        WebActivity web = open(new Intent().putExtra("link", UrlConstants.FQA));
        assertNull(engine(web).getLastAdditionalHttpHeaders().get("qbtoken"));
        signIn(PHONE_1001);
        // Request code 799 is the login for sharing. The current page reloads, now with the
        // session header.
        web.onActivityResult(799, Activity.RESULT_OK, null);
        assertEquals(UrlConstants.FQA, engine(web).getLastLoadedUrl());
        assertNotNull(engine(web).getLastAdditionalHttpHeaders().get("qbtoken"));

        // the page went on to another site: the reload there carries no session
        engine(web).getWebViewClient().shouldOverrideUrlLoading(webView(web), "http://www.example.com/after");
        web.onActivityResult(799, Activity.RESULT_OK, null);
        // The reload uses the page now shown, and the header rule is applied to it afresh.
        assertEquals("http://www.example.com/after", engine(web).getLastLoadedUrl());
        assertNull(engine(web).getLastAdditionalHttpHeaders().get("qbtoken"));
    }

    @Test
    public void closingThePageEndsItsPluginsAndCookies() {
        // A cookie for the page is set before the activity exists, and must be gone after destroy.
        android.webkit.CookieManager.getInstance().setCookie(UrlConstants.FQA, "sid=1");
        org.robolectric.android.controller.ActivityController<WebActivity> controller =
                Robolectric.buildActivity(WebActivity.class, new Intent().putExtra("link", UrlConstants.FQA)).setup();
        WebActivity web = controller.get();
        // A login call is left waiting when the activity is destroyed.
        prompt(web, UrlConstants.FQA, "__native_call=>{\"model\":\"user\",\"action\":\"login\",\"callId\":\"l3\"}");
        ShadowWebView engine = engine(web);
        controller.pause().stop().destroy();
        // The WebView itself is destroyed along with the activity.
        assertTrue(engine.wasDestroyCalled());
        assertNull(android.webkit.CookieManager.getInstance().getCookie(UrlConstants.FQA));
    }
}
