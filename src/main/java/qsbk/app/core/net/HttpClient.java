/*
 * Sends form-encoded GET and POST requests on a pool of four daemon threads and reports back on
 * the main thread. request runs the callback's onPreExecute and reads its params and headers on
 * the caller's thread. execute then does the blocking connection and parses the body into an
 * ApiResponse. The result goes to onSuccess or onFailed, followed by onFinished. Shared static
 * state tracks exclusive tags in flight and a count of unanswered requests. A not-login error ends
 * the session only when the request carried the token still in use.
 */
package qsbk.app.core.net;

import android.os.Build;
import android.os.Handler;
import android.os.Looper;

import org.json.JSONException;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.atomic.AtomicInteger;

import qsbk.app.core.net.response.ApiResponse;
import qsbk.app.core.provider.UserInfoProvider;
import qsbk.app.core.utils.CoreManager;
import qsbk.app.core.utils.DeviceInfo;
import qsbk.app.core.utils.Logger;

public class HttpClient {

    private static final String TAG = "HttpClient";

    /**
     * Locally made failure codes; an err value from a response body is passed on as the code
     * unchanged.
     */
    private static final int ERROR_NETWORK = -1;
    private static final int ERROR_SERVER = -2;
    private static final int ERROR_PARSE = -3;
    /** The server does not take the token: sent with the current token, the session has ended. */
    private static final int ERROR_NOT_LOGIN = -11;

    /**
     * Used for both connect and read, so each phase of a stalled request fails after 15,000 ms.
     */
    private static final int TIMEOUT = 15000;

    private static HttpClient mInstance;

    /**
     * At most four requests run at once and the rest queue; daemon threads do not keep the process
     * alive, and each is named http-1, http-2 and so on.
     */
    private static final ExecutorService sExecutor = Executors.newFixedThreadPool(4, new ThreadFactory() {
        private final AtomicInteger mCount = new AtomicInteger();

        @Override
        public Thread newThread(Runnable r) {
            Thread thread = new Thread(r, "http-" + mCount.incrementAndGet());
            thread.setDaemon(true);
            return thread;
        }
    });

    /**
     * Tags of exclusive requests in flight, guarded by synchronizing on the set itself.
     */
    private static final Set<String> sRunningTags = new HashSet<>();
    /**
     * Counts from just before submission until onFinished returns on the main thread.
     */
    private static final AtomicInteger sRunningCount = new AtomicInteger();

    protected HttpClient() {
    }

    public static synchronized HttpClient getInstance() {
        if (mInstance == null) {
            mInstance = new HttpClient();
        }
        return mInstance;
    }

    public void get(String url, RequestCallback callback) {
        request("GET", url, callback, null, false);
    }

    public void get(String url, RequestCallback callback, String tag) {
        request("GET", url, callback, tag, false);
    }

    /**
     * With exclusive set, the request is dropped while another exclusive one with the same tag
     * is still running, so repeated taps send it once.
     */
    public void get(String url, RequestCallback callback, String tag, boolean exclusive) {
        request("GET", url, callback, tag, exclusive);
    }

    public void post(String url, RequestCallback callback) {
        request("POST", url, callback, null, false);
    }

    public void post(String url, RequestCallback callback, String tag, boolean exclusive) {
        request("POST", url, callback, tag, exclusive);
    }

    private void request(final String method, final String url, final RequestCallback callback, String tag, boolean exclusive) {
        // Only exclusive requests take a lock; an exclusive request with a null tag takes none and
        // is never dropped.
        final String lock = exclusive ? tag : null;
        if (lock != null) {
            synchronized (sRunningTags) {
                // add returns false when the tag is already held, so the request is dropped with
                // no callback at all, not even onPreExecute.
                if (!sRunningTags.add(lock)) {
                    Logger.d(TAG, "request " + lock + " is running, skip " + url);
                    return;
                }
            }
        }
        final String params;
        final Map<String, String> headers;
        // These callback calls run on the calling thread; if any of them throws, the tag is
        // released so later requests with it are not blocked, and the exception propagates.
        try {
            callback.onPreExecute();
            params = encodeParams(callback.getParams());
            headers = buildHeaders(callback.getHeaders());
        } catch (RuntimeException e) {
            release(lock);
            throw e;
        }
        // Bound to the main looper, so every callback after onPreExecute runs on the main thread
        // whichever thread called request.
        final Handler handler = new Handler(Looper.getMainLooper());
        // Counted only after preparation succeeded, so a throw above leaves the count unchanged.
        sRunningCount.incrementAndGet();
        sExecutor.execute(new Runnable() {
            @Override
            public void run() {
                final Result result = execute(method, url, params, headers);
                // Released on the worker as soon as the network work ends and before the callbacks
                // run, so a new exclusive request with the same tag can start while this one's
                // callbacks are still queued.
                release(lock);
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            // The session check runs first, so the provider logs out before
                            // onFailed sees the error. The headers map ignores case, so the
                            // qbtoken lookup finds the token this request sent whatever case a
                            // custom header used.
                            if (result.response == null && result.code == ERROR_NOT_LOGIN) {
                                onSessionEnded(headers.get("qbtoken"), result.message);
                            }
                            if (result.response != null) {
                                callback.onSuccess(result.response);
                            } else {
                                callback.onFailed(result.code, result.message);
                            }
                        } finally {
                            // The nested finally blocks make onFinished run even if onSuccess or
                            // onFailed throws, and the count drop even if onFinished throws.
                            try {
                                callback.onFinished();
                            } finally {
                                sRunningCount.decrementAndGet();
                            }
                        }
                    }
                });
            }
        });
    }

    /**
     * Requests sent and not yet answered on the main thread.
     */
    public static int getRunningCount() {
        return sRunningCount.get();
    }

    private static void onSessionEnded(String sentToken, String message) {
        UserInfoProvider provider = CoreManager.getInstance().getUserInfoProvider();
        // Logs out only while still logged in with the same token that was sent; a late response
        // from an earlier session or account does nothing.
        if (provider != null && sentToken != null && provider.isLogin() && sentToken.equals(provider.getToken())) {
            provider.onLogout(message);
        }
    }

    private static void release(String lock) {
        if (lock != null) {
            synchronized (sRunningTags) {
                sRunningTags.remove(lock);
            }
        }
    }

    private Result execute(String method, String url, String params, Map<String, String> headers) {
        Result result = new Result();
        int status;
        String body;
        HttpURLConnection conn = null;
        try {
            String target = url;
            // GET puts params in the query, joined with & when the URL already has a ?; POST sends
            // them as the body. Example: a?x=1 with params y=2 becomes a?x=1&y=2.
            if ("GET".equals(method) && params.length() > 0) {
                target = url + (url.indexOf('?') >= 0 ? "&" : "?") + params;
            }
            Logger.d(TAG, method + " " + target);
            conn = (HttpURLConnection) new URL(target).openConnection();
            conn.setRequestMethod(method);
            conn.setConnectTimeout(TIMEOUT);
            conn.setReadTimeout(TIMEOUT);
            conn.setUseCaches(false);
            for (Map.Entry<String, String> header : headers.entrySet()) {
                conn.setRequestProperty(header.getKey(), header.getValue());
            }
            if ("POST".equals(method)) {
                byte[] data = params.getBytes("UTF-8");
                conn.setDoOutput(true);
                conn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded; charset=UTF-8");
                // The fixed length is the byte count after UTF-8 encoding, not the character
                // count.
                conn.setFixedLengthStreamingMode(data.length);
                OutputStream out = conn.getOutputStream();
                try {
                    out.write(data);
                } finally {
                    out.close();
                }
            }
            status = conn.getResponseCode();
            // A status of 400 or higher reads the error stream, which can be null; the body is
            // then empty.
            InputStream in = status >= 400 ? conn.getErrorStream() : conn.getInputStream();
            body = in == null ? "" : readStream(in);
        } catch (IOException | RuntimeException e) {
            Logger.e(TAG, method + " " + url + " failed: " + e);
            result.code = ERROR_NETWORK;
            result.message = "网络连接失败，请检查网络后重试";
            return result;
        } finally {
            // The connection is closed on every path, after the body has been read.
            if (conn != null) {
                conn.disconnect();
            }
        }

        ApiResponse response;
        try {
            response = new ApiResponse(body);
        } catch (JSONException e) {
            // An unparsable body counts as a server error, with the status in the message, when
            // the status is 400 or higher, and as a parse error otherwise. Example: a 502 with an
            // HTML page gives ERROR_SERVER.
            result.code = status >= 400 ? ERROR_SERVER : ERROR_PARSE;
            result.message = status >= 400 ? "服务器繁忙(" + status + ")" : "数据解析失败";
            return result;
        }
        // optInt gives 0 for a missing err, which is read as success.
        int err = response.parent.optInt("err");
        // A parsable body with err 0 but an error status still fails, as ERROR_SERVER.
        if (err == 0 && status >= 400) {
            err = ERROR_SERVER;
        }
        if (err == 0) {
            result.response = response;
        } else {
            result.code = err;
            result.message = errorMessage(response, err);
        }
        return result;
    }

    private static String errorMessage(ApiResponse response, int err) {
        // Prefers err_msg, then msg, then a generic text that includes the code.
        String message = response.getSimpleDataStr("err_msg");
        if (message.length() == 0) {
            message = response.getSimpleDataStr("msg");
        }
        return message.length() > 0 ? message : "请求失败(" + err + ")";
    }

    private static String readStream(InputStream in) throws IOException {
        try {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[8192];
            int n;
            // Reads in 8 KB chunks to the end of the stream and decodes all of it as UTF-8 at
            // once, so a multibyte character split across chunks stays intact.
            while ((n = in.read(buffer)) != -1) {
                out.write(buffer, 0, n);
            }
            return out.toString("UTF-8");
        } finally {
            // The stream is closed even when a read fails.
            in.close();
        }
    }

    private static String encodeParams(Map<String, String> params) {
        StringBuilder sb = new StringBuilder();
        if (params != null) {
            for (Map.Entry<String, String> entry : params.entrySet()) {
                // Null keys are skipped, and null values encode as empty, giving key=.
                if (entry.getKey() == null) {
                    continue;
                }
                if (sb.length() > 0) {
                    sb.append('&');
                }
                // Keys and values are URL-encoded as UTF-8, so a space becomes + and & becomes
                // %26.
                sb.append(encode(entry.getKey())).append('=').append(encode(entry.getValue()));
            }
        }
        return sb.toString();
    }

    private static String encode(String value) {
        try {
            return value == null ? "" : URLEncoder.encode(value, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            // Java requires every platform to support UTF-8, so this branch is not expected to
            // run.
            throw new IllegalStateException(e);
        }
    }

    private static Map<String, String> buildHeaders(Map<String, String> custom) {
        // Keys ignore case, so a custom header named QBTOKEN replaces the built-in qbtoken instead
        // of sending both.
        Map<String, String> headers = new TreeMap<>(String.CASE_INSENSITIVE_ORDER);
        putHeader(headers, "app_ver", DeviceInfo.getAppVersion());
        putHeader(headers, "device_id", DeviceInfo.getDeviceId());
        putHeader(headers, "model", Build.MODEL);
        UserInfoProvider provider = CoreManager.getInstance().getUserInfoProvider();
        // Login headers are added only while logged in; custom headers go last and override any
        // default header with the same name.
        if (provider != null && provider.isLogin()) {
            putHeader(headers, "qbtoken", provider.getToken());
            putHeader(headers, "user_id", String.valueOf(provider.getUserId()));
            putHeader(headers, "source", String.valueOf(provider.getUserOrigin()));
        }
        if (custom != null) {
            for (Map.Entry<String, String> entry : custom.entrySet()) {
                putHeader(headers, entry.getKey(), entry.getValue());
            }
        }
        return headers;
    }

    private static void putHeader(Map<String, String> headers, String name, String value) {
        // Null names or values are dropped instead of being sent.
        if (name != null && value != null) {
            headers.put(name, value);
        }
    }

    /**
     * Either response is set on success, or code and message are set on failure.
     */
    private static class Result {
        ApiResponse response;
        int code;
        String message;
    }
}
