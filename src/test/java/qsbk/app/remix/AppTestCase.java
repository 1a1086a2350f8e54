package qsbk.app.remix;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.util.ReflectionHelpers;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import apiserver.ApiServer;
import lib.open.qiushibaike.com.QiushiApi;
import qsbk.app.core.net.HttpClient;
import qsbk.app.core.net.UrlConstants;
import qsbk.app.core.utils.CoreManager;
import qsbk.app.remix.util.AccountManager;
import qsbk.app.remix.util.AppUtils;

/**
 * The app under Robolectric, pointed through its own domain settings at a fresh API stand-in.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTestCase {
    protected ApiServer mServer;

    @Before
    public void startServer() throws Exception {
        mServer = ApiServer.start(0);
        String domain = "http://127.0.0.1:" + mServer.getPort();
        UrlConstants.setApiDomain(domain);
        UrlConstants.setLiveDomain(domain);
        UrlConstants.setLiveHttpsDomain(domain);
        UrlConstants.setPayDomain(domain);
        UrlConstants.setSnsDomain(domain);
        QiushiApi.setBaseApiUrl(domain);
        // the account manager outlives one test's application: every test starts signed out
        AccountManager.getInstance().clearAccount();
        // so are the double-tap guards' last tap times, from another test's clock: no tap counts as a second one
        ReflectionHelpers.setStaticField(AppUtils.class, "mLastClickTime", -1000L);
        ReflectionHelpers.setStaticField(CoreManager.class, "sLastClickTime", -1000L);
    }

    @After
    public void stopServer() {
        // what the test sent is answered within it, not in the next test's looper
        answered();
        mServer.stop();
    }

    /**
     * Runs the main looper in small steps until the condition holds; requests finish on worker threads.
     */
    protected static void waitFor(BooleanSupplier condition) {
        long deadline = System.currentTimeMillis() + 30000;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > deadline) {
                fail("timed out");
            }
            shadowOf(getMainLooper()).idleFor(Duration.ofMillis(50));
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new RuntimeException(e);
            }
        }
    }

    /** True when no request runs or waits; their answers may still wait on the main looper. */
    protected static boolean requestsIdle() {
        ThreadPoolExecutor http = ReflectionHelpers.getStaticField(HttpClient.class, "sExecutor");
        return http.getActiveCount() == 0 && http.getQueue().isEmpty();
    }

    /** Waits until every request sent so far is answered: none runs or waits, and their answers have run. */
    protected static void answered() {
        do {
            waitFor(AppTestCase::requestsIdle);
            idle(50);
        } while (!requestsIdle());
    }

    protected static void idle(long millis) {
        shadowOf(getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    /** Calls the API stand-in as another client would (a GET's form goes in the query); the answer's body. */
    protected String request(String method, String path, String form, String token) throws Exception {
        boolean get = "GET".equals(method);
        HttpURLConnection conn = (HttpURLConnection) new URL(mServer.getUrl() + path
                + (get && form != null ? "?" + form : "")).openConnection();
        conn.setRequestMethod(method);
        if (token != null) {
            conn.setRequestProperty("qbtoken", token);
        }
        if (!get && form != null) {
            conn.setDoOutput(true);
            conn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded; charset=UTF-8");
            try (OutputStream out = conn.getOutputStream()) {
                out.write(form.getBytes(StandardCharsets.UTF_8));
            }
        }
        try (InputStream in = conn.getResponseCode() >= 400 ? conn.getErrorStream() : conn.getInputStream()) {
            ByteArrayOutputStream body = new ByteArrayOutputStream();
            in.transferTo(body);
            return body.toString("UTF-8");
        }
    }

    protected static View findByText(View root, String text) {
        if (root instanceof TextView && text.equals(((TextView) root).getText().toString())) {
            return root;
        }
        if (root instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) root;
            for (int i = 0; i < group.getChildCount(); i++) {
                View found = findByText(group.getChildAt(i), text);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    protected static void click(Activity activity, int id) {
        activity.findViewById(id).performClick();
    }

    protected static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    protected static void type(Activity activity, int id, String text) {
        ((TextView) activity.findViewById(id)).setText(text);
    }
}
