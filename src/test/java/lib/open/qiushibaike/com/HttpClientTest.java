/*
 * Checks that HttpClient throws on an error status, reads an HTML page as empty, form-encodes
 * parameters into a query or a POST, and joins response lines as UTF-8.
 */
package lib.open.qiushibaike.com;

import static org.junit.Assert.*;

import org.json.JSONObject;
import org.junit.Test;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.net.HttpURLConnection;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;

import qsbk.app.remix.AppTestCase;

/**
 * The open-platform SDK's HTTP rules, against the API stand-in where a server is needed.
 */
public class HttpClientTest extends AppTestCase {

    private final HttpClient mClient = new HttpClient();

    @Test
    public void anHttpErrorThrowsAndAnHtmlPageReadsAsEmpty() throws Exception {
        String token = mServer.sns.authorize("qb", "qb_openid_1003");
        try {
            // The extra path segment names no user, so the server answers 404.
            new QiushiApi().getUserInfo(token, "qb_openid_1003/more");
            fail("a 404 reads as an error");
        } catch (IOException expected) {
        }
        HttpURLConnection page = mClient.get(mServer.getUrl() + "/static/user_policy.html");
        assertEquals("", mClient.request(page));
    }

    @Test
    public void paramsAreFormEncodedAndAppendedToTheQuery() throws Exception {
        HashMap<String, String> params = new HashMap<>();
        params.put("q", "糗 百&");
        // UTF-8 bytes become %XX, the space becomes '+', and '&' becomes %26 so it cannot split
        // the pair.
        assertEquals("q=%E7%B3%97+%E7%99%BE%26", mClient.paramsToString(params));
        // A URL that already has a query gets '&' before the params; one without a query gets '?'.
        assertEquals("http://h/p?a=1&q=%E7%B3%97+%E7%99%BE%26", mClient.buildURL("http://h/p?a=1", params));
        assertEquals("http://h/p?q=%E7%B3%97+%E7%99%BE%26", mClient.buildURL("http://h/p", params));
        assertEquals("", mClient.paramsToString(new HashMap<String, String>()));

        // a form post reaches the open platform's user lookup
        String token = mServer.sns.authorize("qb", "qb_openid_1003");
        HashMap<String, String> form = new HashMap<>();
        form.put("access_token", token);
        String body = mClient.request(mClient.post(mServer.getUrl() + "/api/user/qb_openid_1003", form));
        assertEquals("段子老司机", new JSONObject(body).getString("name"));
    }

    @Test
    public void linesAreJoinedAsUtf8() throws Exception {
        // Line breaks are dropped, not kept, and a null stream gives an empty string.
        assertEquals("第一行第二行", HttpClient.readStream(new ByteArrayInputStream("第一行\n第二行\n".getBytes(StandardCharsets.UTF_8))));
        assertEquals("", HttpClient.readStream((java.io.InputStream) null));
    }
}
