/*
 * A bottom-anchored dialog over a half-dimmed background with login, register and cancel buttons.
 * Each button forwards its tap to the MobileListener set through setListener. initView fetches the
 * buttons by id and initData attaches click handlers that read the listener at tap time, so
 * setListener may be called before or after the views are built. No handler dismisses the dialog,
 * cancel included, and cancelOutside reports false, so closing it has to happen in the listener or
 * elsewhere.
 */
package qsbk.app.remix.ui.widget;

import android.content.Context;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;

import qsbk.app.core.widget.BaseBottomDialog;
import qsbk.app.remix.R;

public class MobileLoginDialog extends BaseBottomDialog {

    Button btn_login;
    Button btn_register;
    Button btn_cancel;
    MobileListener listener;

    public MobileLoginDialog(Context context) {
        super(context);
    }

    @Override
    protected int getGravity() {
        return Gravity.BOTTOM;
    }

    @Override
    protected int getLayoutId() {
        return R.layout.dialog_mobile;
    }

    @Override
    protected boolean cancelOutside() {
        return false;
    }

    @Override
    protected void initView() {
        btn_login = (Button) findViewById(R.id.btn_login);
        btn_register = (Button) findViewById(R.id.btn_register);
        btn_cancel = (Button) findViewById(R.id.sheet_bt_cancel);
    }

    @Override
    protected void initData() {
        btn_login.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // With no listener set, a tap does nothing and the dialog stays open.
                if(listener != null) {
                    listener.onLogin();
                }
            }
        });
        btn_register.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if(listener != null) {
                    listener.onRegister();
                }

            }
        });
        btn_cancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if(listener != null) {
                    listener.onCancel();
                }
            }
        });
    }

    @Override
    protected float getDimAmount() {
        return 0.5f;
    }

    public void setListener(MobileListener listener){
        this.listener = listener;
    }

    public interface MobileListener {
        void onLogin();
        void onRegister();
        void onCancel();
    }
}
