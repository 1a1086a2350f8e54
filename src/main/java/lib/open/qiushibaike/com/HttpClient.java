/*
 * Thin helper over HttpURLConnection. get and post open a connection with 10-second connect and
 * read timeouts, and post also writes form-encoded params built by paramsToString. request and
 * readStream then read the response body as one UTF-8 string, unzipping gzip bodies on the way.
 * Callers build a connection first and hand it to request. post has already sent its body when it
 * returns, so request properties must be set inside post.
 */
package lib.open.qiushibaike.com;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.zip.GZIPInputStream;

public class HttpClient {

    /**
     * Connect timeout in milliseconds, used by both get and post.
     */
    public static final int REQUEST_TIME_OUT = 10000;
    /**
     * Read timeout in milliseconds, used by both get and post.
     */
    public static final int READ_TIME_OUT = 10000;

    public static final int RESP_CODE_LOCAL_ERROR = 9999;
    private static String localErrorStr;

    public static String getLocalErrorStr() {
        return "网络链接失败，请稍后再试";
    }

    /**
     * Decodes as UTF-8 and closes the stream. readLine strips line breaks, so lines are joined with
     * none between them. A null stream, a read failure, or a body starting with "<html>" gives "".
     */
    public static String readStream(InputStream inputStream) {
        String result = "";
        if (inputStream != null) {
            try (BufferedReader in = new BufferedReader(new InputStreamReader(inputStream, "utf-8"))) {
                StringBuffer buffer = new StringBuffer();
                String line = "";
                while ((line = in.readLine()) != null) {
                    buffer.append(line);
                }

                result = buffer.toString();
                if (result.startsWith("<html>")) {
                    result = "";
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        return result;
    }

    /**
     * Uses "&" if url already has a query and "?" otherwise. For example, "a?x=1" with {y:2} gives
     * "a?x=1&y=2". Null or empty params leave a bare trailing separator, such as "a?".
     */
    public String buildURL(String url, HashMap<String, ?> params) {
        String separator = "";
        if (url.indexOf("?") >= 0) {
            separator = "&";
        } else {
            separator = "?";
        }

        return url + separator + paramsToString(params);
    }

    public HttpURLConnection get(String url) throws IOException {
        URL request = new URL(url);
        HttpURLConnection connection = (HttpURLConnection)request.openConnection();
        connection.setConnectTimeout(REQUEST_TIME_OUT);
        connection.setReadTimeout(READ_TIME_OUT);
        connection.setRequestMethod("GET");

        return connection;
    }

    /**
     * Pair order follows HashMap iteration. Only values are URL-encoded, using the one-argument
     * encode with the platform default charset, and keys go in raw. For example, {q:"a b"} gives
     * "q=a+b". Null or empty params give "". A null value throws NullPointerException at toString.
     */
    public String paramsToString(HashMap<String, ?> params) {
        String paramStr = "";

        if (params != null && !params.isEmpty()) {
            List<String> list = new LinkedList<String>();
            for (Map.Entry<String, ?> entry : params.entrySet()) {
                // Every key and value is written to the debug log.
                Logger.d("key:" + entry.getKey());
                Logger.d("value:" + entry.getValue());
                list.add(entry.getKey() + "=" + URLEncoder.encode(entry.getValue().toString()));
            }

            paramStr = ListUtils.join(list, "&");
        }

        return paramStr;
    }

    /**
     * Follows redirects and adds no extra headers.
     */
    public HttpURLConnection post(String url, HashMap<String, ?> params) throws IOException {
        return post(url, params, null, true);
    }

    public HttpURLConnection post(String url, HashMap<String, ?> params, HashMap<String, ?> headers, boolean redirect)
        throws IOException {

        URL request = new URL(url);
        HttpURLConnection connection = (HttpURLConnection)request.openConnection();
        connection.setConnectTimeout(REQUEST_TIME_OUT);
        connection.setReadTimeout(READ_TIME_OUT);
        connection.setRequestMethod("POST");
        connection.setRequestProperty("Charset", "utf-8");
        connection.setDoInput(true);
        connection.setDoOutput(true);
        connection.setUseCaches(false);

        if (headers != null) {
            for (Map.Entry<String, ?> header : headers.entrySet()) {
                connection.setRequestProperty(header.getKey(), header.getValue().toString());
            }
        }

        if (redirect) {
            connection.setInstanceFollowRedirects(true);
        } else {
            connection.setInstanceFollowRedirects(false);
        }

        // This is set after the custom headers, so it replaces any Content-Type passed in headers.
        connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");

        // getOutputStream connects, so every request property must be set before this point. With
        // null params no body is written, and the request goes out only when the caller reads the
        // response.
        if (params != null) {
            OutputStream os = connection.getOutputStream();
            try {
                // getBytes uses the platform default charset, not the "utf-8" named in the Charset
                // header.
                os.write(paramsToString(params).getBytes());
                os.flush();
            } finally {
                os.close();
            }
        }

        return connection;
    }

    public String readStream(HttpURLConnection connection) throws IOException {
        InputStream in = connection.getInputStream();
        // Reading the content encoding needs the response headers. Gzip bodies are wrapped so that
        // readStream receives plain bytes.
        if (in != null && "gzip".equals(connection.getContentEncoding())) {
            in = new GZIPInputStream(in);
        }
        return readStream(in);
    }

    /**
     * getResponseCode sends the request and throws IOException if the connection fails.
     * getInputStream then throws for error statuses of 400 and above.
     */
    public String request(HttpURLConnection connection) throws IOException {
        int code = connection.getResponseCode();
        return readStream(connection);
    }
}
