/*
 * Drives a centred placeholder that replaces empty or failed content with one of four states: a
 * spinner, a plain message, an error message with a retry button, or a login hint with a login
 * button. The spinner, message and button are built once in the constructor, and every state
 * method calls reset() first, so children, texts and click listeners from an earlier state never
 * carry over. Callers pick a state per load result, and showIfNetworkNotWell and
 * showIfUserNotLogin return false without touching the view when their condition does not hold, so
 * they can be tried in turn before loading.
 */
package qsbk.app.core.widget;

import android.app.Activity;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import qsbk.app.core.R;
import qsbk.app.core.provider.UserInfoProvider;
import qsbk.app.core.utils.CoreManager;

/**
 * Stands in for an empty or failed list: a spinner while loading, a text when there is nothing,
 * an error that retries on a tap, or a login prompt.
 */
public class EmptyPlaceholderView extends LinearLayout {
    /**
     * Handed to the user-info provider's toLogin when the login button is tapped, so the host
     * activity can recognise the result by this code.
     */
    public static final int REQUEST_CODE_LOGIN = 1001;
    /**
     * Error code that selects the network-error text in showError; any other code gets the generic
     * load-failed text.
     */
    public static final int ERROR_NETWORK = -1;

    /**
     * The spinner, message and action button, added in that order, so they stack top to bottom in
     * this vertical layout.
     */
    private ProgressBar mProgressBar;
    private TextView mTextView;
    private TextView mActionView;

    public EmptyPlaceholderView(Context context) {
        this(context, null);
    }

    public EmptyPlaceholderView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(VERTICAL);
        setGravity(Gravity.CENTER);
        int padding = dp(24);
        setPadding(padding, padding, padding, padding);

        mProgressBar = new ProgressBar(context);
        addView(mProgressBar, new LayoutParams(dp(36), dp(36)));

        mTextView = new TextView(context);
        mTextView.setGravity(Gravity.CENTER);
        mTextView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 14);
        mTextView.setTextColor(getResources().getColor(R.color.text_secondary));
        addView(mTextView, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));

        mActionView = new TextView(context);
        mActionView.setGravity(Gravity.CENTER);
        mActionView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 15);
        mActionView.setTextColor(getResources().getColor(R.color.text_primary));
        mActionView.setBackgroundResource(R.drawable.bg_button_primary);
        mActionView.setPadding(dp(24), dp(8), dp(24), dp(8));
        LayoutParams lp = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
        lp.topMargin = dp(16);
        addView(mActionView, lp);

        // Starts with all three children hidden and the placeholder itself out of layout until a
        // show method runs.
        reset();
        setVisibility(GONE);
    }

    /**
     * Converts dp to pixels by the screen density and truncates, e.g. 36 dp at density 1.5 gives
     * 54 px.
     */
    private int dp(int value) {
        return (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, value, getResources().getDisplayMetrics());
    }

    /**
     * Clears the click listeners as well as hiding children; setClickable(false) is needed because
     * showError's setOnClickListener made the root clickable, and clearing the listener does not
     * undo that, so the root would otherwise keep swallowing taps.
     */
    private void reset() {
        mProgressBar.setVisibility(GONE);
        mTextView.setVisibility(GONE);
        mTextView.setSingleLine(true);
        mActionView.setVisibility(GONE);
        mActionView.setOnClickListener(null);
        setOnClickListener(null);
        setClickable(false);
    }

    /**
     * A null or empty text hides the message line but still makes the placeholder visible.
     */
    private void showText(CharSequence text, boolean multiline) {
        reset();
        mTextView.setSingleLine(!multiline);
        mTextView.setText(text);
        mTextView.setVisibility(TextUtils.isEmpty(text) ? GONE : VISIBLE);
        setVisibility(VISIBLE);
    }

    /**
     * Only toggles visibility; whatever state was set last is shown again.
     */
    public void show() {
        setVisibility(VISIBLE);
    }

    public void hide() {
        setVisibility(GONE);
    }

    public void showProgressBar() {
        reset();
        mProgressBar.setVisibility(VISIBLE);
        setVisibility(VISIBLE);
    }

    public void setTextOnly(String text) {
        showText(text, false);
    }

    public void setTextOnly(int resId) {
        setTextOnly(getContext().getString(resId));
    }

    public void setMultilineText(int resId) {
        showText(getContext().getString(resId), true);
    }

    public void showError(Activity activity, int errorCode, EmptyClickListener listener) {
        showError(activity, errorCode, null, listener);
    }

    /**
     * Shows the failure (the given message, or one for the error code) and calls the listener
     * back when the user taps the view to retry.
     */
    public void showError(Activity activity, int errorCode, String message, final EmptyClickListener listener) {
        // A null or empty message falls back to the text chosen by the error code.
        if (TextUtils.isEmpty(message)) {
            message = getContext().getString(errorCode == ERROR_NETWORK ? R.string.empty_network_error : R.string.empty_load_failed);
        }
        showText(message, true);
        mActionView.setText(R.string.empty_retry);
        mActionView.setVisibility(VISIBLE);
        // The same retry listener goes on the button and the whole view, so a tap anywhere
        // retries; with a null listener the taps are taken but do nothing.
        OnClickListener retry = new OnClickListener() {
            @Override
            public void onClick(View v) {
                if (listener != null) {
                    listener.onEmptyClick(EmptyPlaceholderView.this);
                }
            }
        };
        mActionView.setOnClickListener(retry);
        setOnClickListener(retry);
    }

    /**
     * Shows the network error when the device has no connection.
     *
     * @return true when it was shown
     */
    public boolean showIfNetworkNotWell(Activity activity, EmptyClickListener listener) {
        // Connected: returns false and leaves the view as it is.
        if (isNetworkAvailable()) {
            return false;
        }
        showError(activity, ERROR_NETWORK, listener);
        return true;
    }

    /**
     * Shows the hint and a login button when nobody is signed in; the login answers the activity
     * with request code 1001.
     *
     * @return true when it was shown
     */
    public boolean showIfUserNotLogin(int hintResId, final Activity activity) {
        final UserInfoProvider provider = CoreManager.getInstance().getUserInfoProvider();
        // With no provider there is no way to log in, so this reports not shown, as when someone
        // is already logged in.
        if (provider == null || provider.isLogin()) {
            return false;
        }
        // Unlike showError, only the button reacts to taps here; reset() left the root not
        // clickable.
        showText(getContext().getString(hintResId), true);
        mActionView.setText(R.string.empty_to_login);
        mActionView.setVisibility(VISIBLE);
        mActionView.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                provider.toLogin(activity, REQUEST_CODE_LOGIN);
            }
        });
        return true;
    }

    private boolean isNetworkAvailable() {
        // Without a ConnectivityManager the device is treated as online, so no network error is
        // shown; a null active network counts as offline.
        ConnectivityManager manager = (ConnectivityManager) getContext().getSystemService(Context.CONNECTIVITY_SERVICE);
        if (manager == null) {
            return true;
        }
        NetworkInfo info = manager.getActiveNetworkInfo();
        return info != null && info.isConnected();
    }

    public interface EmptyClickListener {
        void onEmptyClick(View v);
    }
}
