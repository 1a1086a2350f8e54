/*
 * Lists blocked users, each with avatar, name and level, and offers a delete button to take them
 * off the blacklist. Removal is handed to the hosting BlacklistActivity, and it is only attempted
 * when the user is logged in; otherwise the login screen opens. Tapping a row opens that user's
 * page for a result, so the activity can react when it returns.
 */
package qsbk.app.remix.ui.adapter;

import android.app.Activity;
import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.facebook.drawee.view.SimpleDraweeView;

import java.util.List;

import qsbk.app.core.model.User;
import qsbk.app.live.ui.helper.LevelTextHelper;
import qsbk.app.remix.R;
import qsbk.app.remix.ui.user.BlacklistActivity;
import qsbk.app.remix.util.AppUtils;

public class BlacklistAdapter extends RecyclerView.Adapter<BlacklistAdapter.BlacklistViewHolder> {
    private List<User> mItems;
    private Context mContext;

    public BlacklistAdapter(Context context, List<User> items) {
        mContext = context;
        this.mItems = items;
    }

    public static class BlacklistViewHolder extends RecyclerView.ViewHolder {
        public SimpleDraweeView ivAvatar;
        public TextView tvName;
        public TextView tvDelete;
        public TextView tvUserLv;

        public BlacklistViewHolder(View itemView) {
            super(itemView);
            this.ivAvatar = (SimpleDraweeView) itemView.findViewById(R.id.iv_avatar);
            this.tvName = (TextView) itemView.findViewById(R.id.tv_name);
            this.tvUserLv = (TextView) itemView.findViewById(R.id.tv_level);
            this.tvDelete = (TextView) itemView.findViewById(R.id.tv_delete);
        }
    }

    @Override
    public int getItemCount() {
        // A null list shows as zero rows.
        return mItems != null ? mItems.size() : 0;
    }

    @Override
    public BlacklistViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(mContext).inflate(R.layout.item_blacklist, parent, false);
        return new BlacklistViewHolder(view);
    }

    @Override
    public void onBindViewHolder(BlacklistViewHolder holder, final int position) {
        // The row's user is captured here so both listeners act on the same user even after the
        // list changes.
        final User user = mItems.get(position);
        AppUtils.loadAvatar(holder.ivAvatar, user.headurl);
        holder.tvName.setText(user.name);
        LevelTextHelper.setLevelText(holder.tvUserLv, user.level);
        holder.tvDelete.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Not logged in sends the user to log in instead; when logged in but hosted
                // elsewhere than BlacklistActivity, the tap does nothing.
                if (!AppUtils.isLogin()) {
                    AppUtils.toLogin((Activity) mContext);
                } else if (mContext instanceof BlacklistActivity) {
                    ((BlacklistActivity) mContext).deleteUserFromBlacklist(user);
                }
            }
        });
        holder.itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Started with a request code so BlacklistActivity receives the result when the
                // user page closes.
                AppUtils.toUserPage((Activity) mContext,user, BlacklistActivity.REQUEST_USER_PAGE);
            }
        });


    }
}
