package qsbk.app.live.widget;

import android.content.Context;
import android.content.DialogInterface;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;

import qsbk.app.core.widget.BaseBottomDialog;
import qsbk.app.live.R;

/**
 * 点击确认监听会监听dismiss
 */
public abstract class ConfirmDialog extends BaseBottomDialog {
    protected View.OnClickListener mOnConfirmClickListener;
    protected Button btnConfirm;

    public ConfirmDialog(Context context,View.OnClickListener onConfirmClickListener){
        super(context, R.style.SimpleDialog_Fullscreen);

        this.mOnConfirmClickListener = onConfirmClickListener;
    }

    @Override
    protected boolean cancelOutside() {
        return false;
    }

    @Override
    protected int getGravity() {
        return Gravity.CENTER;
    }

    @Override
    protected void initView() {
        btnConfirm = (Button) findViewById(R.id.btn_confirm);

        // The same listener runs for a direct tap and for every dismiss, so closing the dialog in
        // any way counts as a confirm.
        btnConfirm.setOnClickListener(mOnConfirmClickListener);
        // Closing without tapping confirm still calls the confirm listener through performClick;
        // a cancel ends in a dismiss too, so it is confirmed here once.
        setOnDismissListener(new OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialog) {
                btnConfirm.performClick();
            }
        });
    }
}
