// Stand-in for the live stream player SDK and its streaming server: see the class comment.
package livesdk;

import android.graphics.Color;
import android.os.Handler;
import android.os.Looper;
import android.view.View;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Stand-in for the live stream player SDK and the streaming server behind it. It plays nothing:
 * its display stays black. It asks the stream's address (served by the API stand-in,
 * apiserver.LiveApi) whether the stream runs, and reports the states the room waits for:
 * connecting, playing, ended (the address answers that the live is over) or error (no answer).
 * States are reported on the main thread.
 */
public class LivePlayer {
    public static final int STATE_IDLE = 0;
    public static final int STATE_CONNECTING = 1;
    public static final int STATE_PLAYING = 2;
    public static final int STATE_ENDED = 3;
    public static final int STATE_ERROR = 4;

    public interface OnStateListener {
        void onStateChanged(int state);
    }

    private final Handler mMain = new Handler(Looper.getMainLooper());
    private OnStateListener mListener;
    private volatile int mState = STATE_IDLE;
    private int mSession;

    /** display: the view the stream would be drawn on. */
    public LivePlayer(View display) {
        display.setBackgroundColor(Color.BLACK);
    }

    public void setOnStateListener(OnStateListener listener) {
        mListener = listener;
    }

    public int getState() {
        return mState;
    }

    public void play(final String url) {
        final int session = ++mSession;
        setState(STATE_CONNECTING);
        Thread thread = new Thread(new Runnable() {
            @Override
            public void run() {
                final int state = stateOf(probe(url));
                mMain.post(new Runnable() {
                    @Override
                    public void run() {
                        if (session == mSession) {
                            setState(state);
                        }
                    }
                });
            }
        }, "live-player");
        thread.setDaemon(true);
        thread.start();
    }

    /** The state to report for what the stream's address answered. */
    protected int stateOf(int probed) {
        return probed;
    }

    public void stop() {
        mSession++;
        mState = STATE_IDLE;
    }

    private void setState(int state) {
        mState = state;
        if (mListener != null) {
            mListener.onStateChanged(state);
        }
    }

    static int probe(String url) {
        HttpURLConnection conn = null;
        try {
            conn = (HttpURLConnection) new URL(url).openConnection();
            conn.setConnectTimeout(5000);
            conn.setReadTimeout(5000);
            return new JSONObject(ImClient.readBody(conn)).optInt("err") == 0 ? STATE_PLAYING : STATE_ENDED;
        } catch (IOException | JSONException | RuntimeException e) {
            return STATE_ERROR;
        } finally {
            if (conn != null) {
                conn.disconnect();
            }
        }
    }
}
