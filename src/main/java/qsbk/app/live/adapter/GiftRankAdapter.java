/*
 * Binds GiftRankData rows into item_gift_rank views. Each bind first sets the place, its colour
 * and the coupon text, then, only when the row has a user, the avatar, name, level and click
 * action. The type passed at construction chooses the sent or received coupon wording for every
 * row, and openUserPage decides whether rows react to taps.
 */
package qsbk.app.live.adapter;

import android.app.Activity;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.facebook.drawee.view.SimpleDraweeView;

import java.util.List;

import qsbk.app.core.utils.CoreManager;
import qsbk.app.live.R;
import qsbk.app.live.model.GiftRankData;
import qsbk.app.live.ui.fragment.GiftRankFragment;
import qsbk.app.live.ui.helper.LevelTextHelper;

/**
 * Rows of a gift rank: place, avatar, name, level and the gifts' worth. The first three places
 * are coloured; a tap opens the user's page unless the rank is shown inside a live room.
 */
public class GiftRankAdapter extends RecyclerView.Adapter<GiftRankAdapter.GiftRankViewHolder> {
    /**
     * Places 1 to 3 get the top colour; a place of 0 or below counts as unplaced.
     */
    private static final int TOP_PLACES = 3;

    private Activity mActivity;
    private List<GiftRankData> mItems;
    /**
     * Compared with GiftRankFragment.TYPE_SEND; any other value uses the received wording.
     */
    private int mType;
    private boolean mOpenUserPage;

    public GiftRankAdapter(Activity activity, List<GiftRankData> items, int type, boolean openUserPage) {
        mActivity = activity;
        mItems = items;
        mType = type;
        mOpenUserPage = openUserPage;
    }

    public static class GiftRankViewHolder extends RecyclerView.ViewHolder {
        public TextView tvRank;
        public SimpleDraweeView ivAvatar;
        public TextView tvName;
        public TextView tvLevel;
        public TextView tvCoupon;

        public GiftRankViewHolder(View itemView) {
            super(itemView);
            tvRank = (TextView) itemView.findViewById(R.id.tv_rank);
            ivAvatar = (SimpleDraweeView) itemView.findViewById(R.id.iv_avatar);
            tvName = (TextView) itemView.findViewById(R.id.tv_name);
            tvLevel = (TextView) itemView.findViewById(R.id.tv_level);
            tvCoupon = (TextView) itemView.findViewById(R.id.tv_coupon);
        }
    }

    @Override
    public int getItemCount() {
        // A null list shows as empty, so onBindViewHolder is never reached with it.
        return mItems != null ? mItems.size() : 0;
    }

    @Override
    public GiftRankViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(mActivity).inflate(R.layout.item_gift_rank, parent, false);
        return new GiftRankViewHolder(view);
    }

    @Override
    public void onBindViewHolder(GiftRankViewHolder holder, int position) {
        final GiftRankData item = mItems.get(position);
        holder.tvRank.setText(String.valueOf(item.rank));
        // Place 2 gets live_gift_rank_top, while place 4 or place 0 gets text_secondary.
        holder.tvRank.setTextColor(mActivity.getResources().getColor(item.rank > 0 && item.rank <= TOP_PLACES
                ? R.color.live_gift_rank_top : R.color.text_secondary));
        holder.tvCoupon.setText(mActivity.getString(mType == GiftRankFragment.TYPE_SEND
                ? R.string.live_gift_rank_send_coupon : R.string.live_gift_rank_receive_coupon, item.coupon));
        // Holders are recycled, so without a user the name and listener are cleared; otherwise the
        // row would keep the previous row's name and tap action.
        if (item.user == null) {
            holder.tvName.setText("");
            holder.itemView.setOnClickListener(null);
            return;
        }
        CoreManager.getInstance().getImageProvider().loadAvatar(holder.ivAvatar, item.user.headurl);
        holder.tvName.setText(item.user.name);
        LevelTextHelper.setLevelText(holder.tvLevel, item.user.level);
        if (mOpenUserPage) {
            holder.itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // item is final, so the listener opens the user of the row it was bound to,
                    // even if the holder's position later changes.
                    CoreManager.getInstance().getUserInfoProvider().toUserPage(mActivity, item.user);
                }
            });
        } else {
            holder.itemView.setOnClickListener(null);
        }
    }
}
