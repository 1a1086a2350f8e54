/*
 * Binds found users to rows: the avatar comes from the user's avatar field, or from headurl when
 * that is null or empty; an empty intro shows a placeholder string; LevelTextHelper formats the
 * level. A tap opens the user's page, with quick repeats ignored.
 */
package qsbk.app.remix.ui.adapter;

import android.app.Activity;
import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.facebook.drawee.view.SimpleDraweeView;

import java.util.List;

import qsbk.app.core.model.User;
import qsbk.app.live.ui.helper.LevelTextHelper;
import qsbk.app.remix.R;
import qsbk.app.remix.util.AppUtils;

/**
 * Rows of found users: avatar (the full address the search built), name, intro and level. A tap
 * opens the user's page.
 */
public class UserAdapter extends RecyclerView.Adapter<UserAdapter.UserViewHolder> {
    /**
     * Cast to Activity on each tap, so it has to be an Activity.
     */
    private final Context mContext;
    private final List<User> mItems;

    public UserAdapter(Context context, List<User> items) {
        mContext = context;
        mItems = items;
    }

    @Override
    public int getItemCount() {
        return mItems != null ? mItems.size() : 0;
    }

    @Override
    public UserViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return new UserViewHolder(LayoutInflater.from(mContext).inflate(R.layout.item_search_user, parent, false));
    }

    @Override
    public void onBindViewHolder(UserViewHolder holder, int position) {
        final User user = mItems.get(position);
        // For example an empty avatar with headurl set loads the headurl.
        AppUtils.loadAvatar(holder.ivAvatar, !TextUtils.isEmpty(user.avatar) ? user.avatar : user.headurl);
        holder.tvName.setText(user.name);
        // TextUtils.isEmpty is true for null as well as an empty string, so both show the
        // placeholder.
        holder.tvIntro.setText(TextUtils.isEmpty(user.intro) ? mContext.getString(R.string.user_intro_empty) : user.intro);
        // The level text's look is left to LevelTextHelper.
        LevelTextHelper.setLevelText(holder.tvLevel, user.level);
        holder.itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Taps that AppUtils.isFastDoubleClick reports as too quick are ignored, so a
                // burst of taps opens one page.
                if (!AppUtils.isFastDoubleClick()) {
                    AppUtils.toUserPage((Activity) mContext, user);
                }
            }
        });
    }

    static class UserViewHolder extends RecyclerView.ViewHolder {
        SimpleDraweeView ivAvatar;
        TextView tvName;
        TextView tvIntro;
        TextView tvLevel;

        UserViewHolder(View itemView) {
            super(itemView);
            ivAvatar = (SimpleDraweeView) itemView.findViewById(R.id.iv_avatar);
            tvName = (TextView) itemView.findViewById(R.id.tv_name);
            tvIntro = (TextView) itemView.findViewById(R.id.tv_intro);
            tvLevel = (TextView) itemView.findViewById(R.id.tv_level);
        }
    }
}
