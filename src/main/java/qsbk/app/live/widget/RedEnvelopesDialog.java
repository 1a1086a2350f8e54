/*
 * Shows a centered red-envelope dialog for a live user, with a header of their avatar and name, an
 * open button and a hidden result panel. Tapping open swaps the static image for a frame
 * animation, and two seconds later the whole open area is hidden and the result panel shows a
 * fixed reward message. The close and send buttons both just dismiss. initData wires these
 * listeners to views that initView looks up.
 */
package qsbk.app.live.widget;

import android.content.Context;
import android.graphics.drawable.AnimationDrawable;
import android.view.Gravity;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import qsbk.app.core.utils.CoreManager;
import qsbk.app.core.widget.BaseBottomDialog;
import qsbk.app.live.R;
import qsbk.app.live.model.LiveUser;

public class RedEnvelopesDialog extends BaseBottomDialog {

    private ImageView ivAvatar;
    private TextView tvName;
    private View ivClose;

    private View flOpen;
    private ImageView ivOpen;
    private ImageView ivOpenAnim;

    private View llContent;
    private TextView tvTips;
    private View btnSend;

    private LiveUser user;

    public RedEnvelopesDialog(Context context, LiveUser user) {
        super(context);
        this.user = user;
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
    protected int getLayoutId() {
        return R.layout.live_red_envelopes_dialog;
    }

    @Override
    protected float getWidthFactor() {
        return 0f;
    }

    @Override
    protected void initData() {
        // Uses the red-envelope window animation style when this dialog is shown and hidden.
        getWindow().setWindowAnimations(R.style.SimpleDialog_RedEnvelopes);

        // The animation view starts hidden so only the static open image shows until the tap.
        ivOpenAnim.setVisibility(View.GONE);

        CoreManager.getInstance().getImageProvider().loadAvatar(ivAvatar,user.av,true);
        tvName.setText(user.n+"的红包");

        ivClose.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();
            }
        });

        ivOpen.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ivOpen.setVisibility(View.GONE);
                ivOpenAnim.setVisibility(View.VISIBLE);

                // The background of the animation view must be an AnimationDrawable, or this cast
                // throws ClassCastException.
                AnimationDrawable drawable = (AnimationDrawable) ivOpenAnim.getBackground();
                drawable.start();

                // Reveal the result once the opening animation has played
                mHandler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        // Runs 2000 ms after the tap on mHandler; hiding flOpen takes both the
                        // open image and the animation out of view before the result panel
                        // appears.
                        flOpen.setVisibility(View.GONE);

                        llContent.setVisibility(View.VISIBLE);
                        tvTips.setText("恭喜你，抢到20钻石");
                    }
                }, 2000);
            }
        });

        btnSend.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();
            }
        });
    }

    @Override
    protected void initView() {
        ivAvatar = $(R.id.iv_avatar);
        tvName = $(R.id.tv_name);
        ivClose = $(R.id.iv_close);

        flOpen = $(R.id.fl_open);
        ivOpen = $(R.id.iv_open);
        ivOpenAnim = $(R.id.iv_open_anim);

        llContent = $(R.id.ll_content);
        tvTips = $(R.id.tv_tips);

        btnSend = $(R.id.btn_send);
    }
}
