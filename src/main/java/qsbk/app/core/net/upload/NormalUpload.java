/*
 * Uploads one local file at a time as a multipart/form-data POST and reports back to registered
 * listeners. uploadFile queues the work on a single background thread, so uploads run one after
 * another in call order. Before connecting, each upload buffers the text parts in memory and works
 * out the exact body length. The file is then streamed in 16 KB chunks, and the JSON reply is
 * read. Every progress and result callback is posted to the main thread, so listeners always run
 * there. Each upload reports a result exactly once, whether it succeeds, fails, or throws.
 */
package qsbk.app.core.net.upload;

import android.os.Handler;
import android.os.Looper;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;

import qsbk.app.core.net.ApiUrls;
import qsbk.app.core.utils.Logger;

/**
 * Sends one file as multipart/form-data to the upload server: the upload token and key from the
 * API, the file, and each extra param as "x:name". The server answers with the file's url.
 */
public class NormalUpload {

    private static final String TAG = "NormalUpload";
    private static final int TIMEOUT = 30000;

    /**
     * The thread is a daemon, so a pending upload does not keep the process alive.
     */
    private static final ExecutorService sExecutor = Executors.newSingleThreadExecutor(new ThreadFactory() {
        @Override
        public Thread newThread(Runnable r) {
            Thread thread = new Thread(r, "upload");
            thread.setDaemon(true);
            return thread;
        }
    });

    /**
     * Only touched from the caller's thread and from callbacks run on the main looper.
     */
    private final List<IUploadListener> mListeners = new ArrayList<>();
    private final Handler mHandler = new Handler(Looper.getMainLooper());

    public void addUploadListener(IUploadListener listener) {
        if (listener != null && !mListeners.contains(listener)) {
            mListeners.add(listener);
        }
    }

    /**
     * The upload URL is read when the call is made. Any problem with the arguments is reported
     * through uploadStat, not thrown.
     */
    public void uploadFile(final String path, final String key, final String token, final Map<String, String> params) {
        final String url = ApiUrls.UPLOAD_FILE;
        sExecutor.execute(new Runnable() {
            @Override
            public void run() {
                upload(url, path, key, token, params);
            }
        });
    }

    private void upload(String url, String path, final String key, String token, Map<String, String> params) {
        // A null path, a missing file, or a directory each fail at once, before any network work.
        File file = path == null ? null : new File(path);
        if (file == null || !file.isFile()) {
            notifyResult("", false, "文件不存在", null);
            return;
        }
        // A random UUID without dashes makes the boundary very unlikely to appear inside the file
        // or the field values.
        String boundary = "----upload" + UUID.randomUUID().toString().replace("-", "");
        HttpURLConnection conn = null;
        try {
            // The head is built in memory first so that its byte size is known before the length
            // is declared.
            ByteArrayOutputStream head = new ByteArrayOutputStream();
            writeField(head, boundary, "token", token);
            writeField(head, boundary, "key", key);
            if (params != null) {
                for (Map.Entry<String, String> entry : params.entrySet()) {
                    writeField(head, boundary, "x:" + entry.getKey(), entry.getValue());
                }
            }
            head.write(("--" + boundary + "\r\n"
                    + "Content-Disposition: form-data; name=\"file\"; filename=\"" + file.getName() + "\"\r\n"
                    + "Content-Type: application/octet-stream\r\n\r\n").getBytes("UTF-8"));
            byte[] tail = ("\r\n--" + boundary + "--\r\n").getBytes("UTF-8");
            long fileLength = file.length();

            conn = (HttpURLConnection) new URL(url).openConnection();
            conn.setRequestMethod("POST");
            conn.setConnectTimeout(TIMEOUT);
            conn.setReadTimeout(TIMEOUT);
            conn.setDoOutput(true);
            conn.setUseCaches(false);
            conn.setRequestProperty("Content-Type", "multipart/form-data; boundary=" + boundary);
            // The declared length must equal the bytes actually written, so head, file and tail
            // all count. For example, 300 + 1000 + 40 gives 1340. Streaming with a fixed length
            // avoids buffering the whole file in memory.
            conn.setFixedLengthStreamingMode(head.size() + fileLength + tail.length);

            OutputStream out = conn.getOutputStream();
            InputStream in = new FileInputStream(file);
            try {
                head.writeTo(out);
                byte[] buffer = new byte[16 * 1024];
                long sent = 0;
                int n;
                while ((n = in.read(buffer)) != -1) {
                    out.write(buffer, 0, n);
                    sent += n;
                    // Progress counts file bytes only, and is posted once per chunk read. For
                    // example, 16384 bytes sent of 65536 gives 0.25.
                    notifyProgress(key, fileLength == 0 ? 1d : (double) sent / fileLength);
                }
                out.write(tail);
            } finally {
                in.close();
                out.close();
            }

            int status = conn.getResponseCode();
            // Status 400 and above is read from the error stream, which may be null.
            InputStream body = status >= 400 ? conn.getErrorStream() : conn.getInputStream();
            // A null or empty body becomes "", which JSONObject rejects with a JSONException. That
            // lands in the generic failure branch.
            JSONObject json = new JSONObject(body == null ? "" : read(body));
            int err = json.optInt("err");
            // Success needs both an HTTP status below 400 and an "err" of 0. A missing "err" also
            // reads as 0.
            if (err == 0 && status < 400) {
                notifyResult(json.optString("url"), true, "", json);
            } else {
                String message = json.optString("err_msg");
                // Uses the server's "err_msg" when it is non-empty. Otherwise it uses a fixed
                // message that includes the HTTP status.
                notifyResult("", false, message.length() > 0 ? message : "上传失败(" + status + ")", json);
            }
        } catch (IOException | JSONException | RuntimeException e) {
            Logger.e(TAG, "upload " + path + " failed: " + e);
            notifyResult("", false, "上传失败，请检查网络后重试", null);
        } finally {
            if (conn != null) {
                conn.disconnect();
            }
        }
    }

    /**
     * Writes one text part: boundary line, disposition with the field name, a blank line, then the
     * value and CRLF. A null value is sent as an empty field.
     */
    private static void writeField(ByteArrayOutputStream out, String boundary, String name, String value) throws IOException {
        out.write(("--" + boundary + "\r\n"
                + "Content-Disposition: form-data; name=\"" + name + "\"\r\n\r\n"
                + (value == null ? "" : value) + "\r\n").getBytes("UTF-8"));
    }

    /**
     * Reads the whole stream as UTF-8 and closes it, even when reading fails.
     */
    private static String read(InputStream in) throws IOException {
        try {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[8192];
            int n;
            while ((n = in.read(buffer)) != -1) {
                out.write(buffer, 0, n);
            }
            return out.toString("UTF-8");
        } finally {
            in.close();
        }
    }

    private void notifyProgress(final String key, final double ratio) {
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                // Iterates over a copy, so a listener that registers another listener during the
                // callback does not disturb the loop.
                for (IUploadListener listener : new ArrayList<>(mListeners)) {
                    listener.uploadProgress(key, ratio);
                }
            }
        });
    }

    private void notifyResult(final String serverUrl, final boolean success, final String info, final JSONObject response) {
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                for (IUploadListener listener : new ArrayList<>(mListeners)) {
                    listener.uploadStat(serverUrl, success, info, response);
                }
            }
        });
    }
}
