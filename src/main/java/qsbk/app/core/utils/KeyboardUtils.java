package qsbk.app.core.utils;

import android.app.Activity;
import android.content.Context;
import android.graphics.Rect;
import android.view.View;
import android.view.ViewTreeObserver;
import android.view.inputmethod.InputMethodManager;

/**
 * Soft keyboard helpers, and a watcher (made by {@link #build()}) that tells a screen how much of
 * its window bottom the keyboard or the navigation bar covers.
 */
public class KeyboardUtils {
    private int mNavigationHideHeight;
    private int mCoveredHeight = -1;
    private boolean mKeyboardShown;

    private KeyboardUtils() {
    }

    public static KeyboardUtils build() {
        return new KeyboardUtils();
    }

    private static InputMethodManager getInputMethodManager(Activity activity) {
        return (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);
    }

    public static void hideSoftInput(Activity activity) {
        if (activity == null) {
            return;
        }
        View view = activity.getCurrentFocus();
        if (view == null) {
            view = activity.getWindow().getDecorView();
        }
        getInputMethodManager(activity).hideSoftInputFromWindow(view.getWindowToken(), 0);
    }

    public static void showSoftInput(Activity activity) {
        if (activity == null) {
            return;
        }
        View view = activity.getCurrentFocus();
        InputMethodManager imm = getInputMethodManager(activity);
        if (view != null) {
            imm.showSoftInput(view, InputMethodManager.SHOW_IMPLICIT);
        } else {
            imm.toggleSoftInput(InputMethodManager.SHOW_FORCED, InputMethodManager.HIDE_IMPLICIT_ONLY);
        }
    }

    public static void toggleSoftInput(Activity activity) {
        if (activity == null) {
            return;
        }
        getInputMethodManager(activity).toggleSoftInput(0, InputMethodManager.HIDE_NOT_ALWAYS);
    }

    /**
     * How much of the window bottom the navigation bar covers while the keyboard is down (0 when
     * the content stops above the bar).
     */
    public int getNavigationHideHeight() {
        return mNavigationHideHeight;
    }

    /**
     * Watches the activity's layout. When the keyboard opens or closes the listener gets
     * onSoftKeyboardHiddenChanged(covered height, shown); when only the covered height changes
     * (the navigation bar comes or goes) it gets onNavigationBarChanged(covered height). During
     * either call getPreviousKeyboardHeight() still gives the height reported before.
     */
    public void setOnKeyboadHiddenChangedListener(Activity activity, final OnKeyboardHiddenChangedListener listener) {
        final View decorView = activity.getWindow().getDecorView();
        listener.mKeyboardUtils = this;
        decorView.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                int rootHeight = decorView.getRootView().getHeight();
                if (rootHeight <= 0) {
                    return;
                }
                Rect visible = new Rect();
                decorView.getWindowVisibleDisplayFrame(visible);
                int covered = Math.max(0, rootHeight - visible.bottom);
                // Nothing but a keyboard covers more than a quarter of the window.
                boolean shown = covered > rootHeight / 4;
                if (mCoveredHeight < 0) {
                    mCoveredHeight = covered;
                    mKeyboardShown = shown;
                    if (!shown) {
                        mNavigationHideHeight = covered;
                    }
                    listener.mPreviousKeyboardHeight = covered;
                    return;
                }
                if (covered == mCoveredHeight) {
                    return;
                }
                mCoveredHeight = covered;
                if (!shown) {
                    mNavigationHideHeight = covered;
                }
                if (shown != mKeyboardShown) {
                    mKeyboardShown = shown;
                    listener.onSoftKeyboardHiddenChanged(covered, shown);
                } else {
                    listener.onNavigationBarChanged(covered);
                }
                listener.mPreviousKeyboardHeight = covered;
            }
        });
    }

    public abstract static class OnKeyboardHiddenChangedListener {
        private KeyboardUtils mKeyboardUtils;
        private int mPreviousKeyboardHeight;

        public abstract void onSoftKeyboardHiddenChanged(int coveredHeight, boolean isKeyboardShown);

        public abstract void onNavigationBarChanged(int coveredHeight);

        public int getPreviousKeyboardHeight() {
            return mPreviousKeyboardHeight;
        }

        public int getNavigationHideHeight() {
            return mKeyboardUtils != null ? mKeyboardUtils.getNavigationHideHeight() : 0;
        }
    }

    /**
     * Other name of {@link OnKeyboardHiddenChangedListener}.
     */
    public abstract static class OnSoftKeyboardHiddenChangedListener extends OnKeyboardHiddenChangedListener {
    }
}
