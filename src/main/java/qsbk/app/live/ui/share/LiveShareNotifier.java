package qsbk.app.live.ui.share;

import java.util.ArrayList;
import java.util.List;

/**
 * Tells the live screens that the anchor's share of the live room went through, with the channel
 * it went to (wx, wxtl, qq, qzone, wb, ...).
 */
public class LiveShareNotifier {
    private static LiveShareNotifier sInstance;

    private final List<OnShareSuccessListener> mListeners = new ArrayList<>();

    public interface OnShareSuccessListener {
        void onShareSuccess(String shareType);
    }

    public static synchronized LiveShareNotifier getInstance() {
        if (sInstance == null) {
            sInstance = new LiveShareNotifier();
        }
        return sInstance;
    }

    public synchronized void addListener(OnShareSuccessListener listener) {
        if (listener != null && !mListeners.contains(listener)) {
            mListeners.add(listener);
        }
    }

    public synchronized void removeListener(OnShareSuccessListener listener) {
        mListeners.remove(listener);
    }

    public void notifyShareSuccess(String shareType) {
        List<OnShareSuccessListener> listeners;
        synchronized (this) {
            listeners = new ArrayList<>(mListeners);
        }
        for (OnShareSuccessListener listener : listeners) {
            listener.onShareSuccess(shareType);
        }
    }
}
