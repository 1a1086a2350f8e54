/*
 * Shows a family's supported anchors as ranked rows and opens an anchor's user page when a row is
 * tapped. The rank is the row position plus one, so the list's order decides it; avatar and coupon
 * total come from the shared image provider and CouponUtils. On a tap, the row's fields are copied
 * into a fresh User that is handed to the user-info provider together with the adapter's context,
 * which must therefore be an Activity.
 */
package qsbk.app.live.adapter;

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
import qsbk.app.core.utils.CouponUtils;
import qsbk.app.core.utils.CoreManager;
import qsbk.app.live.R;
import qsbk.app.live.model.FamilyAnchorData;

/**
 * The anchors a family supports, most supported first: place, avatar, name and the coupons the
 * family sent them. A tap on a row opens the anchor's page.
 */
public class FamilyAnchorAdapter extends RecyclerView.Adapter<FamilyAnchorAdapter.AnchorViewHolder> {

    private final Context mContext;
    /**
     * Must not be null; its size is read directly.
     */
    private final List<FamilyAnchorData> mItems;

    public FamilyAnchorAdapter(Context context, List<FamilyAnchorData> items, long familyId) {
        mContext = context;
        mItems = items;
    }

    @Override
    public int getItemCount() {
        return mItems.size();
    }

    @Override
    public AnchorViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return new AnchorViewHolder(LayoutInflater.from(mContext).inflate(R.layout.item_family_anchor, parent, false));
    }

    @Override
    public void onBindViewHolder(AnchorViewHolder holder, int position) {
        final FamilyAnchorData anchor = mItems.get(position);
        // Rank counts from 1 by position.
        holder.tvRank.setText(String.valueOf(position + 1));
        CoreManager.getInstance().getImageProvider().loadAvatar(holder.ivAvatar, anchor.a);
        holder.tvName.setText(anchor.n);
        holder.tvCredit.setText(mContext.getString(R.string.family_coupon, CouponUtils.formatCoupon(anchor.c)));
        // Set on every bind so a recycled row opens the anchor it now shows.
        holder.itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Only these fields are filled; the rest of the User keeps its defaults.
                User user = new User();
                user.origin = anchor.s;
                user.origin_id = anchor.i;
                user.id = anchor.p;
                user.name = anchor.n;
                // The cast throws unless the context given to the constructor is an Activity.
                CoreManager.getInstance().getUserInfoProvider().toUserPage((Activity) mContext, user);
            }
        });
    }

    public static class AnchorViewHolder extends RecyclerView.ViewHolder {
        public TextView tvRank;
        public SimpleDraweeView ivAvatar;
        public TextView tvName;
        public TextView tvCredit;

        public AnchorViewHolder(View itemView) {
            super(itemView);
            tvRank = (TextView) itemView.findViewById(R.id.tv_rank);
            ivAvatar = (SimpleDraweeView) itemView.findViewById(R.id.avatar);
            tvName = (TextView) itemView.findViewById(R.id.tv_username);
            tvCredit = (TextView) itemView.findViewById(R.id.tv_credit);
        }
    }
}
