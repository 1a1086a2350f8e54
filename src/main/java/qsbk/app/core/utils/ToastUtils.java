/*
 * Shows short or long toasts of a string or string resource. show drops null or empty text. On the
 * main thread it calls showOnMain directly; from any other thread it posts showOnMain through one
 * lazily made main-looper handler. Either way, the shared sToast is only touched on the main
 * thread.
 */
package qsbk.app.core.utils;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.widget.Toast;

/**
 * App-wide toasts, callable from any thread. A new toast replaces the one still showing.
 */
public class ToastUtils {
    private static Handler sMainHandler;
    /**
     * The toast last shown. It is only read and replaced inside showOnMain, which always runs on
     * the main thread.
     */
    private static Toast sToast;

    protected ToastUtils() {
    }

    public static void Short(int resId) {
        show(getContext().getString(resId), Toast.LENGTH_SHORT);
    }

    public static void Short(String text) {
        show(text, Toast.LENGTH_SHORT);
    }

    public static void Long(int resId) {
        show(getContext().getString(resId), Toast.LENGTH_LONG);
    }

    public static void Long(String text) {
        show(text, Toast.LENGTH_LONG);
    }

    private static Context getContext() {
        return CoreManager.getInstance().getAppContext();
    }

    private static void show(final String text, final int duration) {
        if (TextUtils.isEmpty(text)) {
            return;
        }
        if (Looper.myLooper() == Looper.getMainLooper()) {
            showOnMain(text, duration);
            return;
        }
        // The class lock makes sure two background callers arriving at once create just one
        // handler.
        synchronized (ToastUtils.class) {
            if (sMainHandler == null) {
                sMainHandler = new Handler(Looper.getMainLooper());
            }
        }
        sMainHandler.post(new Runnable() {
            @Override
            public void run() {
                showOnMain(text, duration);
            }
        });
    }

    private static void showOnMain(String text, int duration) {
        // Cancelling first lets a quick second toast show at once instead of queuing behind the
        // one still up.
        if (sToast != null) {
            sToast.cancel();
        }
        sToast = Toast.makeText(getContext(), text, duration);
        sToast.show();
    }
}
