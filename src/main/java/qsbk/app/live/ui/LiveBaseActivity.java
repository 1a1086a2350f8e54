package qsbk.app.live.ui;

import qsbk.app.core.ui.base.BaseActivity;

/**
 * Base of the live screens; login from here opens the dialog-styled login.
 */
public abstract class LiveBaseActivity extends BaseActivity {
}
