/*
 * A bottom dialog with reply, delete-comment and cancel buttons. It uses the comment_bottomsheet
 * layout on a light window background and reports false from cancelOutside. initView fetches the
 * three buttons and initData wires them, so initData depends on initView having run first. Reply
 * and delete each dismiss the dialog, then run the ClickAction stored by setReplyListener or
 * setDeleteListener. Cancel only dismisses.
 */
package qsbk.app.remix.ui.widget;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.view.View;
import android.widget.Button;

import qsbk.app.core.widget.BaseBottomDialog;
import qsbk.app.remix.R;

public class CommentOperationDialog extends BaseBottomDialog {

    private Button btReply;
    private Button btDeleteComment;
    private Button btCancel;

    private ClickAction replyListener;
    private ClickAction deleteListener;

    public CommentOperationDialog(Context context) {
        super(context);
    }

    @Override
    protected boolean cancelOutside() {
        return false;
    }

    @Override
    protected int getLayoutId() {
        return R.layout.comment_bottomsheet;
    }

    @Override
    protected Drawable getBackgroundDrawable() {
        return context.getResources().getDrawable(R.drawable.bg_window_light);
    }

    @Override
    protected void initView() {
        btReply = (Button) $(R.id.sheet_bt_reply);
        btDeleteComment = (Button) $(R.id.sheet_bt_deleteComment);
        btCancel = (Button) $(R.id.sheet_bt_cancel);
    }

    @Override
    protected void initData() {
        btReply.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Dismisses before running the action. The stored action is invoked directly, so
                // setReplyListener must have been called before the user can tap.
                dismiss();
                replyListener.click();
            }
        });
        btDeleteComment.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Same order as reply: close first, then run the action from setDeleteListener,
                // which must be set by then.
                dismiss();
                deleteListener.click();
            }
        });
        btCancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();
            }
        });
    }

    public void setReplyListener(ClickAction replyListener) {
        this.replyListener = replyListener;
    }

    public void setDeleteListener(ClickAction deleteListener) {
        this.deleteListener = deleteListener;
    }
}
