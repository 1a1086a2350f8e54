// Stand-in for the live rooms' message service SDK (signed in with the user sig): see the class comment.
package livesdk;

import android.os.Handler;
import android.os.Looper;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Stand-in for the live rooms' message service SDK: the chat cloud that the app signs in to with
 * the user sig handed out at login (AccountManager.getUserSig). It talks to the API stand-in's
 * /v1/im/* endpoints (apiserver.LiveApi): sign-in with the sig, a room's messages by long polling,
 * sending. Messages are JSON strings; results and messages are delivered on the main thread.
 * Without a sign-in a room can still be read, not written to.
 */
public class ImClient {
    public interface Callback {
        void onSuccess(JSONObject result);

        void onError(int code, String message);
    }

    public interface RoomListener {
        void onMessage(String json);
    }

    public static final int ERROR_NETWORK = -1;
    public static final int ERROR_NOT_LOGIN = -2;

    private static final int POLL_WAIT = 3000;
    private static final int MAX_FAILURES = 10;
    private static final ExecutorService sExecutor = Executors.newCachedThreadPool(r -> {
        Thread thread = new Thread(r, "im-client");
        thread.setDaemon(true);
        return thread;
    });

    private final String mServer;
    private final Handler mMain = new Handler(Looper.getMainLooper());
    private volatile String mTicket;
    private volatile long mRoomId;
    private volatile RoomListener mListener;

    /** server: the message service's address (here the API stand-in's live domain). */
    public ImClient(String server) {
        mServer = server;
    }

    public boolean isLoggedIn() {
        return mTicket != null;
    }

    public void login(final long identifier, final long source, final String userSig, final Callback callback) {
        call("POST", "/v1/im/login", "identifier=" + identifier + "&source=" + source + "&usersig=" + encode(userSig), new Callback() {
            @Override
            public void onSuccess(JSONObject result) {
                mTicket = result.optString("ticket", null);
                callback.onSuccess(result);
            }

            @Override
            public void onError(int code, String message) {
                mTicket = null;
                callback.onError(code, message);
            }
        });
    }

    public void logout() {
        mTicket = null;
    }

    /** Joins a room: from now on its new messages come to the listener until quitRoom. */
    public void joinRoom(final long roomId, final RoomListener listener) {
        mRoomId = roomId;
        mListener = listener;
        sExecutor.execute(new Runnable() {
            @Override
            public void run() {
                poll(roomId, listener);
            }
        });
    }

    public void quitRoom() {
        mRoomId = 0;
        mListener = null;
    }

    private boolean joined(long roomId, RoomListener listener) {
        return mRoomId == roomId && mListener == listener;
    }

    private void poll(final long roomId, final RoomListener listener) {
        long after = -1;
        int failures = 0;
        while (joined(roomId, listener) && failures < MAX_FAILURES) {
            try {
                if (after < 0) {
                    after = request("POST", "/v1/im/join", "room=" + roomId).optLong("seq");
                }
                JSONObject result = request("GET", "/v1/im/poll?room=" + roomId + "&after=" + after + "&wait=" + POLL_WAIT, null);
                failures = 0;
                JSONArray msgs = result.optJSONArray("msgs");
                for (int i = 0; msgs != null && i < msgs.length(); i++) {
                    final JSONObject msg = msgs.getJSONObject(i);
                    after = Math.max(after, msg.optLong("id"));
                    mMain.post(new Runnable() {
                        @Override
                        public void run() {
                            if (joined(roomId, listener)) {
                                listener.onMessage(msg.toString());
                            }
                        }
                    });
                }
                // The service started over: follow its count.
                after = Math.min(after, result.optLong("seq"));
            } catch (IOException | JSONException e) {
                failures++;
                try {
                    Thread.sleep(1000);
                } catch (InterruptedException ie) {
                    return;
                }
            }
        }
    }

    /** Sends a message (a JSON object) to the joined room; the service fills in the sender. */
    public void sendMessage(String json, Callback callback) {
        if (mTicket == null) {
            callback.onError(ERROR_NOT_LOGIN, "请先登录");
            return;
        }
        call("POST", "/v1/im/send", "ticket=" + mTicket + "&room=" + mRoomId + "&msg=" + encode(json), callback);
    }

    private void call(final String method, final String path, final String form, final Callback callback) {
        sExecutor.execute(new Runnable() {
            @Override
            public void run() {
                JSONObject result = null;
                int code = ERROR_NETWORK;
                String message = "网络连接失败";
                try {
                    result = request(method, path, form);
                } catch (ApiException e) {
                    code = e.code;
                    message = e.getMessage();
                } catch (IOException | JSONException e) {
                    // network
                }
                final JSONObject answer = result;
                final int errCode = code;
                final String errMessage = message;
                mMain.post(new Runnable() {
                    @Override
                    public void run() {
                        if (answer != null) {
                            callback.onSuccess(answer);
                        } else {
                            callback.onError(errCode, errMessage);
                        }
                    }
                });
            }
        });
    }

    private static class ApiException extends IOException {
        final int code;

        ApiException(int code, String message) {
            super(message);
            this.code = code;
        }
    }

    private JSONObject request(String method, String path, String form) throws IOException, JSONException {
        HttpURLConnection conn = (HttpURLConnection) new URL(mServer + path).openConnection();
        try {
            conn.setRequestMethod(method);
            conn.setConnectTimeout(5000);
            conn.setReadTimeout(POLL_WAIT + 10000);
            if (form != null) {
                byte[] data = form.getBytes("UTF-8");
                conn.setDoOutput(true);
                conn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded; charset=UTF-8");
                try (OutputStream out = conn.getOutputStream()) {
                    out.write(data);
                }
            }
            JSONObject result = new JSONObject(readBody(conn));
            int err = result.optInt("err");
            if (err != 0) {
                throw new ApiException(err, result.optString("err_msg"));
            }
            return result;
        } finally {
            conn.disconnect();
        }
    }

    /** The answer's body, also of an error status. */
    static String readBody(HttpURLConnection conn) throws IOException {
        int status = conn.getResponseCode();
        InputStream in = status >= 400 ? conn.getErrorStream() : conn.getInputStream();
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        if (in != null) {
            try {
                byte[] buffer = new byte[4096];
                int n;
                while ((n = in.read(buffer)) > 0) {
                    bytes.write(buffer, 0, n);
                }
            } finally {
                in.close();
            }
        }
        return bytes.toString("UTF-8");
    }

    private static String encode(String value) {
        try {
            return value == null ? "" : URLEncoder.encode(value, "UTF-8");
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
    }
}
