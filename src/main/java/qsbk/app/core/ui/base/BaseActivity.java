/*
 * Base screen that fixes the setup order. First the Handler is created, then the system bars are
 * styled, then the layout is set, and finally initView and initData run. Subclasses change the
 * status and navigation bars only by overriding the isNeed… flags and getNavigationBarColor, which
 * are read once during onCreate. The helpers find the up arrow and title views by id and do
 * nothing when a layout lacks them. One saving dialog is reused for the screen's whole life.
 * onDestroy dismisses that dialog and drops everything still queued on mHandler.
 */
package qsbk.app.core.ui.base;

import android.app.Activity;
import android.app.ProgressDialog;
import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.support.design.widget.Snackbar;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.TextView;

import qsbk.app.core.R;

/**
 * Base of the app's screens: sets the layout, then calls initView and initData, and offers the
 * title bar, saving dialog and snackbar helpers.
 */
public abstract class BaseActivity extends AppCompatActivity {
    /**
     * Created on the main thread in onCreate. Its pending work is cleared in onDestroy.
     */
    public Handler mHandler;
    private ProgressDialog mSavingDialog;

    protected abstract int getLayoutId();

    protected abstract void initView();

    protected abstract void initData();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mHandler = new Handler();
        // Window flags are applied before setContentView so the first layout pass already uses
        // them.
        setSystemBars();
        setContentView(getLayoutId());
        initView();
        initData();
    }

    private void setSystemBars() {
        Window window = getWindow();
        // Each bar takes only the first option that applies: hiding first, then translucent, then
        // a colour. The colour is set only on Lollipop and later, where the setter exists.
        if (isNeedHideStatusBar()) {
            window.addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
        } else if (isNeedImmersiveStatusBar()) {
            window.addFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
        } else if (isNeedSystemBarTintEnable() && Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            window.setStatusBarColor(Color.BLACK);
        }
        if (isNeedHideNavigationBar()) {
            window.getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_HIDE_NAVIGATION | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY);
        } else if (isNeedImmersiveNavigationBar()) {
            window.addFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_NAVIGATION);
        } else if (getNavigationBarColor() != 0 && Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            // The override returns a colour resource id, which is resolved here. A return value of
            // 0 skips this branch.
            window.setNavigationBarColor(getResources().getColor(getNavigationBarColor()));
        }
    }

    protected boolean isNeedImmersiveStatusBar() {
        return false;
    }

    protected boolean isNeedSystemBarTintEnable() {
        return true;
    }

    protected boolean isNeedHideStatusBar() {
        return false;
    }

    protected boolean isNeedHideNavigationBar() {
        return false;
    }

    protected boolean isNeedImmersiveNavigationBar() {
        return false;
    }

    /**
     * A colour resource id for the navigation bar, or 0 to leave it alone.
     */
    protected int getNavigationBarColor() {
        return 0;
    }

    public Activity getActivity() {
        return this;
    }

    @SuppressWarnings("unchecked")
    protected <T extends View> T $(int id) {
        return (T) findViewById(id);
    }

    protected void setUp() {
        // The up arrow behaves like the system back button.
        setOnUpClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onBackPressed();
            }
        });
    }

    protected void setOnUpClickListener(View.OnClickListener listener) {
        View up = findViewById(R.id.iv_up);
        if (up != null) {
            up.setVisibility(View.VISIBLE);
            up.setOnClickListener(listener);
        }
    }

    @Override
    public void setTitle(CharSequence title) {
        // Besides the framework title, this also writes into the layout's own tv_title view when
        // there is one.
        super.setTitle(title);
        TextView titleView = findViewById(R.id.tv_title);
        if (titleView != null) {
            titleView.setText(title);
        }
    }

    public void setTitle(String title) {
        // The cast selects the CharSequence override. Without it, this method would call itself.
        setTitle((CharSequence) title);
    }

    public void showSavingDialog(int resId) {
        showSavingDialog(getString(resId));
    }

    public void showSavingDialog(String message) {
        showSavingDialog(message, true);
    }

    public void showSavingDialog(String message, boolean cancelable) {
        // Nothing is shown once the screen is finishing, so no dialog is attached to a window that
        // is going away.
        if (isFinishing()) {
            return;
        }
        // One dialog instance is created lazily and reused. Repeated calls only update its message
        // and cancelability, and show it if it is hidden.
        if (mSavingDialog == null) {
            mSavingDialog = new ProgressDialog(this);
        }
        mSavingDialog.setMessage(message);
        mSavingDialog.setCancelable(cancelable);
        if (!mSavingDialog.isShowing()) {
            mSavingDialog.show();
        }
    }

    public void hideSavingDialog() {
        if (mSavingDialog != null && mSavingDialog.isShowing()) {
            mSavingDialog.dismiss();
        }
    }

    public void showSnackbar(String message) {
        showSnackbar(message, null);
    }

    public void showSnackbar(String message, String action) {
        // The snackbar is anchored to the root content view. The action, when given, only
        // dismisses it.
        View content = findViewById(android.R.id.content);
        if (content == null || isFinishing()) {
            return;
        }
        final Snackbar snackbar = Snackbar.make(content, message, Snackbar.LENGTH_LONG);
        if (action != null) {
            snackbar.setAction(action, new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    snackbar.dismiss();
                }
            });
        }
        snackbar.show();
    }

    @Override
    protected void onDestroy() {
        // The dialog is dismissed and queued Handler work is removed before teardown, so nothing
        // runs against a destroyed screen.
        hideSavingDialog();
        if (mHandler != null) {
            mHandler.removeCallbacksAndMessages(null);
        }
        super.onDestroy();
    }
}
