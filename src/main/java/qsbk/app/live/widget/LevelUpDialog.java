/*
 * Shows a centered dialog announcing that a live user reached a new level, with their avatar above
 * a two-line notice of their name and new level text. initView looks up the avatar and notice
 * views, and initData fills them from the LiveUser, so initData depends on initView having run
 * first.
 */
package qsbk.app.live.widget;

import android.content.Context;
import android.view.Gravity;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.TextView;

import qsbk.app.core.utils.CoreManager;
import qsbk.app.core.widget.BaseBottomDialog;
import qsbk.app.live.R;
import qsbk.app.live.model.LiveUser;
import qsbk.app.live.ui.helper.LevelTextHelper;

public class LevelUpDialog extends BaseBottomDialog {



    private LiveUser user;
    private ImageView iv_avatar;

    private TextView tv_notice;


    public LevelUpDialog(Context context, LiveUser user) {
        super(context);

        this.user = user;
        // Marks the window not focusable, so it takes no input focus and the window behind it
        // keeps focus.
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE, WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE);
    }

    @Override
    protected int getGravity() {
        return Gravity.CENTER;
    }

    @Override
    protected int getLayoutId() {
        return R.layout.level_up_dialog;
    }

    @Override
    protected void initData() {


        CoreManager.getInstance().getImageProvider().loadAvatar(iv_avatar,user.av,true);
        String name = user.n;
        // Shorten long names to the first 4 and last 3 characters
        if(name!=null && name.length()>8){
            name = name.substring(0,4) + "..." + name.substring(name.length()-3,name.length());
        }
        tv_notice.setText(name +"\n"+ CoreManager.getInstance().getAppContext().getString(R.string.level_update_to)+" " + LevelTextHelper.getLevelText(user.l));


    }

    @Override
    protected void initView() {
        iv_avatar = $(R.id.iv_avatar);
        tv_notice = $(R.id.tv_notice_content);

    }
}
