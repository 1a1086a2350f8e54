package qsbk.app.remix;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import java.time.Duration;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.util.ReflectionHelpers;

import apiserver.ApiServer;
import lib.open.qiushibaike.com.QiushiApi;
import qsbk.app.core.net.UrlConstants;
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
        // so is the time of the last tap, which would make a tap early in this test a double click
        ReflectionHelpers.setStaticField(AppUtils.class, "mLastClickTime", 0L);
    }

    @After
    public void stopServer() {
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

    protected static void idle(long millis) {
        shadowOf(getMainLooper()).idleFor(Duration.ofMillis(millis));
    }
}
