/*
 * Shows family anchor seats in a RecyclerView, reusing the FamilyMemberAdapter2 holder and its
 * mItemWidth and mItemHeight sizes. Each bind resizes the avatar and then shows either an
 * empty-seat placeholder or the anchor's avatar, name and formatted coupon value, with a tap that
 * opens the anchor's page.
 */
package qsbk.app.live.adapter;

import android.app.Activity;
import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.LinearLayout;

import java.util.ArrayList;
import java.util.List;

import qsbk.app.core.model.User;
import qsbk.app.core.utils.CouponUtils;
import qsbk.app.core.utils.CoreManager;
import qsbk.app.live.R;
import qsbk.app.live.model.FamilyAnchorData;

public class FamilySeatAdapter extends FamilyMemberAdapter2 {

    /**
     * This class reads its own list of FamilyAnchorData in getItemCount and onBindViewHolder.
     */
    protected List<FamilyAnchorData> mItems = new ArrayList<>();

    /**
     * mContext is an inherited field; it must be an Activity for the avatar tap to open a profile.
     */
    public FamilySeatAdapter(Context context, List<FamilyAnchorData> items) {
        this.mContext = context;
        mItems = items;
    }

    @Override
    public int getItemCount() {
        // The list passed to the constructor must not be null.
        return mItems.size();
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, final int position) {
        FamilyMemberAdapter2.FamilyMemberViewHolder vh = (FamilyMemberAdapter2.FamilyMemberViewHolder) holder;
        if (position < 0 ||  position >= mItems.size()) {
            return;
        }
        final FamilyAnchorData user = mItems.get(position);
        if (user != null) {
            // The cast requires the avatar's parent to be a LinearLayout. Width and height are set
            // on every bind, so every recycled holder gets the same size.
            LinearLayout.LayoutParams tmpParams = (LinearLayout.LayoutParams) vh.ivAvatar.getLayoutParams();
            tmpParams.width = mItemWidth;
            tmpParams.height = mItemHeight;
            vh.ivAvatar.setLayoutParams(tmpParams);
            // an id of 0 marks a seat that is still empty
            if (user.i == 0) {
                vh.ivAvatar.setImageResource(R.drawable.ic_family_wait);
                vh.tvName.setText(R.string.family_wait);
                // Hidden here and shown again in the other branch, because holders are reused
                // between empty and occupied seats.
                vh.tvCredit.setVisibility(View.GONE);
                // Cleared because a recycled holder may still carry the profile listener of an
                // occupied seat.
                vh.ivAvatar.setOnClickListener(null);
            } else {
                vh.tvCredit.setVisibility(View.VISIBLE);
                CoreManager.getInstance().getImageProvider().loadAvatar(vh.ivAvatar, user.a);
                vh.tvName.setText(user.n);
                // The c value goes through CouponUtils.formatCoupon before it fills the
                // family_coupon string.
                vh.tvCredit.setText(mContext.getResources().getString(R.string.family_coupon, CouponUtils.formatCoupon(user.c) + ""));
                vh.ivAvatar.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        // Maps s, p, i and n to origin, id, origin_id and name before opening the
                        // page.
                        User u = new User();
                        u.origin = user.s;
                        u.id = user.p;
                        u.origin_id = user.i;
                        u.name = user.n;
                        CoreManager.getInstance().getUserInfoProvider().toUserPage((Activity) mContext, u);
                    }
                });
            }

        }
    }
}
