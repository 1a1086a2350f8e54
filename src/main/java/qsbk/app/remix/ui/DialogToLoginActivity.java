/*
 * Shows a dialog asking the user to log in, with the "message" extra as its title or a default
 * hint when the extra is empty. onCreate and onNewIntent both read the extra and call
 * showToLoginDialog. That method builds the dialog once and on later intents only changes its
 * title. The dialog cannot be cancelled. Its positive action opens LoginActivity and finishes this
 * activity, the back key dismisses it and finishes, and onDestroy dismisses it if it is still
 * open.
 */
package qsbk.app.remix.ui;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.View;

import qsbk.app.core.widget.DialogBuilder;
import qsbk.app.remix.R;
import qsbk.app.remix.ui.login.LoginActivity;

public class DialogToLoginActivity extends FragmentActivity {
    private DialogBuilder dialog;
    private String mMessage;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Intent intent = getIntent();
        if (intent != null) {
            mMessage = intent.getStringExtra("message");
        }
        showToLoginDialog();
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        if (intent != null) {
            mMessage = intent.getStringExtra("message");
        }
        showToLoginDialog();
    }

    @Override
    protected void onDestroy() {
        if (dialog != null) {
            dialog.dismiss();
        }
        super.onDestroy();
    }

    private String getMessage() {
        // A missing or empty extra falls back to the default login hint.
        return TextUtils.isEmpty(mMessage) ? getString(R.string.dialog_to_login_hint) : mMessage;
    }

    private void showToLoginDialog() {
        // The dialog is built only once, and later intents only retitle it, so repeated launches
        // never stack dialogs.
        if (dialog == null) {
            dialog = new DialogBuilder(this, R.style.SimpleDialog);
            dialog.title(getMessage()).positiveAction(getString(R.string.dialog_to_login_go)).positiveActionClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Intent intent = new Intent(DialogToLoginActivity.this, LoginActivity.class);
                    startActivity(intent);
                    dialog.dismiss();
                    DialogToLoginActivity.this.finish();
                }
            }).cancelable(false);
            dialog.setOnKeyListener(new DialogInterface.OnKeyListener() {

                @Override
                public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
                    if (keyCode == KeyEvent.KEYCODE_BACK) {
                        dialog.dismiss();
                        DialogToLoginActivity.this.finish();
                    }
                    // Returns false, so the back key is not reported as consumed even though the
                    // dialog is dismissed and the activity finishes.
                    return false;
                }
            });
            dialog.show();
        } else {
            dialog.setTitle(getMessage());
        }
    }
}
