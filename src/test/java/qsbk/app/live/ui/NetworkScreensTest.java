/*
 * Covers the two hidden network screens. The config screen first shows mServer's URL in each
 * domain field. On save it stores an edited API domain in ApiUrls, drops the trailing slash and
 * leaves the other domains as they were. It refuses a value without an http or https scheme with a
 * toast, and reset restores the built-in constants. The diagnosis screen writes the network type
 * and one probe result per server into a single text view and probes again when start is pressed;
 * with no active network it writes only the network line. The tests share mServer from the base
 * class, so a test that stops it must start a new one.
 */
package qsbk.app.live.ui;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.net.ConnectivityManager;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import apiserver.ApiServer;
import qsbk.app.core.net.ApiUrls;
import qsbk.app.live.R;
import qsbk.app.remix.ui.SettingsTestCase;

/**
 * The hidden network screens that settings and feedback open.
 */
public class NetworkScreensTest extends SettingsTestCase {

    @Test
    public void theConfigPointsTheAppAtAnotherServer() throws Exception {
        NetworkConfigActivity config = Robolectric.buildActivity(NetworkConfigActivity.class).setup().get();
        assertEquals("网络配置", config.getTitle().toString());
        // Before any edit, each domain field shows the URL of the shared test server.
        assertEquals(mServer.getUrl(), text(config, R.id.et_api_domain));
        assertEquals(mServer.getUrl(), text(config, R.id.et_live_domain));

        // A second server gives a distinct URL to switch to; the finally block stops it even when
        // an assertion fails.
        ApiServer other = ApiServer.start(0);
        try {
            // The typed value ends in a slash, but the saved domain has none, and FEEDBACK is
            // rebuilt as that domain plus /v1/feedback, so derived URLs follow the saved domain.
            type(config, R.id.et_api_domain, other.getUrl() + "/");
            click(config, R.id.tv_save);
            assertTrue(config.isFinishing());
            assertEquals(other.getUrl(), ApiUrls.getApiDomain());
            assertEquals(other.getUrl() + "/v1/feedback", ApiUrls.FEEDBACK);
            // Only the edited field changes; the live domain still points at mServer.
            assertEquals(mServer.getUrl(), ApiUrls.getLiveDomain());
        } finally {
            other.stop();
        }
    }

    @Test
    public void theConfigRefusesWhatIsNoDomainAndResets() {
        NetworkConfigActivity config = Robolectric.buildActivity(NetworkConfigActivity.class).setup().get();
        // A bare host with no scheme, which the save must refuse.
        type(config, R.id.et_pay_domain, "pay.funnyapp.example");
        click(config, R.id.tv_save);
        assertEquals("请输入以 http:// 或 https:// 开头的域名", ShadowToast.getTextOfLatestToast());
        // A refused save keeps the screen open and leaves the pay domain at mServer's URL.
        assertFalse(config.isFinishing());
        assertEquals(mServer.getUrl(), ApiUrls.getPayDomain());

        // Reset puts the constants back in ApiUrls and in the fields; the pay domain is then
        // checked against a fixed https URL rather than against mServer.
        click(config, R.id.tv_reset);
        assertEquals(ApiUrls.API_DOMAIN, ApiUrls.getApiDomain());
        assertEquals(ApiUrls.LIVE_DOMAIN, text(config, R.id.et_live_domain));
        assertEquals("https://pay.funnyapp.example", ApiUrls.getPayDomain());
    }

    @Test
    public void theDiagnosisProbesEachServer() {
        NetworkDiagnosisActivity diagnosis = Robolectric.buildActivity(NetworkDiagnosisActivity.class).setup().get();
        assertEquals("网络诊断", diagnosis.getTitle().toString());
        // Waiting for the Pay entry lets the API and Live entries be checked after it.
        waitFor(() -> text(diagnosis, R.id.tv_result).contains("Pay "));
        String result = text(diagnosis, R.id.tv_result);
        assertTrue(result, result.startsWith("当前网络："));
        // Each entry names the server and its URL, then, on an indented line, the HTTP status the
        // probe got back; mServer answers 404 here.
        assertTrue(result, result.contains("API " + mServer.getUrl() + "\n    HTTP 404，"));
        assertTrue(result, result.contains("Live " + mServer.getUrl() + "\n    HTTP 404，"));
        // The start button stays disabled while a probe runs, so waiting for it to be enabled
        // makes sure the first run is over before the next click.
        waitFor(() -> diagnosis.findViewById(R.id.tv_start).isEnabled());

        // With the server stopped, the second run cannot connect, and each entry reports the
        // exception's simple class name.
        mServer.stop();
        click(diagnosis, R.id.tv_start);
        waitFor(() -> text(diagnosis, R.id.tv_result).contains("Pay "));
        assertTrue(text(diagnosis, R.id.tv_result), text(diagnosis, R.id.tv_result).contains("\n    连接失败：ConnectException"));
        // Replaces the stopped shared server so that mServer is running again once the test ends.
        mServer = ApiServer.start(0);
    }

    @Test
    public void offlineThereIsNothingToProbe() {
        ConnectivityManager cm = (ConnectivityManager) RuntimeEnvironment.getApplication().getSystemService(Context.CONNECTIVITY_SERVICE);
        // A null active network makes the screen see no connection at all.
        shadowOf(cm).setActiveNetworkInfo(null);
        NetworkDiagnosisActivity diagnosis = Robolectric.buildActivity(NetworkDiagnosisActivity.class).setup().get();
        idle(500);
        // The result is exactly the network line, with no server entries after it.
        assertEquals("当前网络：无网络", text(diagnosis, R.id.tv_result));
    }
}
