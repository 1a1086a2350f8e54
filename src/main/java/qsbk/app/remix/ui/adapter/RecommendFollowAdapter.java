/*
 * Keeps each user's tick in the RecommendUser objects of the caller's list, so whoever holds that
 * list reads the choices from it; the checkbox only mirrors the flag.
 */
package qsbk.app.remix.ui.adapter;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.TextView;

import com.facebook.drawee.view.SimpleDraweeView;

import java.util.List;

import qsbk.app.remix.R;
import qsbk.app.remix.model.RecommendUser;
import qsbk.app.remix.util.AppUtils;

/**
 * The recommended users after sign-up; a tap ticks or unticks a user for the batch follow.
 */
public class RecommendFollowAdapter extends RecyclerView.Adapter<RecommendFollowAdapter.ViewHolder> {
    private final Context mContext;
    /**
     * The caller's list, whose flags change as rows are tapped.
     */
    private final List<RecommendUser> mItems;

    public RecommendFollowAdapter(Context context, List<RecommendUser> items) {
        mContext = context;
        mItems = items;
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return new ViewHolder(LayoutInflater.from(mContext).inflate(R.layout.item_recommend_follow, parent, false));
    }

    @Override
    public void onBindViewHolder(final ViewHolder holder, int position) {
        final RecommendUser user = mItems.get(position);
        AppUtils.loadAvatar(holder.avatar, user.headurl);
        holder.name.setText(user.name);
        // Set from the model on every bind, so a recycled row does not keep the previous user's
        // tick.
        holder.follow.setChecked(user.isFollwed);
        holder.itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // A tap on the row flips the flag and the box together.
                user.isFollwed = !user.isFollwed;
                holder.follow.setChecked(user.isFollwed);
            }
        });
        holder.follow.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // A CheckBox toggles itself before its click listener runs, so isChecked already
                // holds the new state to copy into the user.
                user.isFollwed = holder.follow.isChecked();
            }
        });
    }

    @Override
    public int getItemCount() {
        return mItems.size();
    }

    static class ViewHolder extends RecyclerView.ViewHolder {
        SimpleDraweeView avatar;
        TextView name;
        CheckBox follow;

        ViewHolder(View itemView) {
            super(itemView);
            avatar = (SimpleDraweeView) itemView.findViewById(R.id.iv_avatar);
            name = (TextView) itemView.findViewById(R.id.tv_name);
            follow = (CheckBox) itemView.findViewById(R.id.cb_follow);
        }
    }
}
