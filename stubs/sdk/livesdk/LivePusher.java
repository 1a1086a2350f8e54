package livesdk;

import android.graphics.Color;
import android.os.Handler;
import android.os.Looper;
import android.view.View;

/**
 * Stand-in for the live broadcasting SDK (camera, encoder, upload to the streaming server). It
 * sends nothing: its preview stays dark. Once started on the push address that the API stand-in
 * (apiserver.LiveApi) gave the live, it asks that address whether the server has the stream and
 * reports pushing, or error when the server doesn't answer or has no such stream. States are
 * reported on the main thread.
 */
public class LivePusher {
    public static final int STATE_IDLE = 0;
    public static final int STATE_CONNECTING = 1;
    public static final int STATE_PUSHING = 2;
    public static final int STATE_ERROR = 4;

    public interface OnStateListener {
        void onStateChanged(int state);
    }

    private final Handler mMain = new Handler(Looper.getMainLooper());
    private OnStateListener mListener;
    private int mState = STATE_IDLE;
    private int mSession;

    /** preview: the view the camera picture would be shown on. */
    public LivePusher(View preview) {
        preview.setBackgroundColor(Color.DKGRAY);
    }

    public void setOnStateListener(OnStateListener listener) {
        mListener = listener;
    }

    public int getState() {
        return mState;
    }

    public void start(final String pushUrl) {
        final int session = ++mSession;
        setState(STATE_CONNECTING);
        Thread thread = new Thread(new Runnable() {
            @Override
            public void run() {
                final int state = LivePlayer.probe(pushUrl) == LivePlayer.STATE_PLAYING ? STATE_PUSHING : STATE_ERROR;
                mMain.post(new Runnable() {
                    @Override
                    public void run() {
                        if (session == mSession) {
                            setState(state);
                        }
                    }
                });
            }
        }, "live-pusher");
        thread.setDaemon(true);
        thread.start();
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
}
