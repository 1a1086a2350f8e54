/*
 * Binds a list of FamilyMemberData into square avatar cells from item_family_elite, each with a
 * name and a fame line. Both constructors size every avatar from the screen width so about three
 * and a half cells fit across. onCreateViewHolder builds a FamilyMemberViewHolder, and
 * onBindViewHolder either shows a waiting placeholder when the member's u is 0 or loads the avatar
 * and wires a click that opens that user's page. The stored Context serves inflation, string
 * lookup and navigation.
 */
package qsbk.app.live.adapter;

import android.app.Activity;
import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

import qsbk.app.core.model.User;
import qsbk.app.core.utils.CouponUtils;
import qsbk.app.core.utils.CoreManager;
import qsbk.app.core.utils.DisplayUtils;
import qsbk.app.live.R;
import qsbk.app.live.model.FamilyMemberData;

/**
 * 家族精英(成员adapter)
 */

public class FamilyMemberAdapter2 extends RecyclerView.Adapter<RecyclerView.ViewHolder>{

    protected Context mContext;
    protected List<FamilyMemberData> mItems = new ArrayList<>();
    /**
     * Pixel width is the screen width minus three 46dp gaps, divided by 3.5: on a 1080px screen at
     * density 3 that is (1080 - 414) / 3.5 = 190.28, truncated to 190.
     */
    protected final int mItemWidth;
    /**
     * Height equals width, so avatars stay square.
     */
    protected final int mItemHeight;

    /**
     * Leaves mItems as the empty list and mContext unset, so getItemCount returns 0.
     */
    public FamilyMemberAdapter2() {
        mItemWidth =(int)((DisplayUtils.getScreenWidth()-DisplayUtils.dp2Px(46)*3)/(3.5f)) ;
        mItemHeight =mItemWidth;
    }

    public FamilyMemberAdapter2(Context context, List<FamilyMemberData> data) {
        mContext = context;
        mItems = data;
        mItemWidth =(int)((DisplayUtils.getScreenWidth()-DisplayUtils.dp2Px(46)*3)/(3.5f)) ;
        mItemHeight =mItemWidth;
    }

    @Override
    public int getItemCount() {
        return mItems.size();
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        // The cast holds because onCreateViewHolder only ever returns a FamilyMemberViewHolder.
        final FamilyMemberViewHolder viewHolder = (FamilyMemberViewHolder) holder;

        // Out-of-range positions and null entries leave the recycled view as it was.
        if (position >= 0 && position < mItems.size()) {
            final FamilyMemberData member = mItems.get(position);

            if (member != null) {
                // 控制宽高
                LinearLayout.LayoutParams layoutParams= (LinearLayout.LayoutParams) viewHolder.ivAvatar.getLayoutParams();
                layoutParams.width=mItemWidth;
                layoutParams.height=mItemHeight;
                viewHolder.ivAvatar.setLayoutParams(layoutParams);

                // A zero u marks an empty slot, shown with the placeholder image and text and no
                // fame line.
                if (member.u == 0L) {
                    viewHolder.ivAvatar.setImageResource(R.drawable.ic_family_wait);
                    viewHolder.tvName.setText(R.string.family_wait);
                    viewHolder.tvCredit.setVisibility(View.GONE);
                    viewHolder.ivAvatar.setClickable(false);
                }else {
                    CoreManager.getInstance().getImageProvider().loadAvatar(viewHolder.ivAvatar, member.a, true);
                    viewHolder.tvName.setText(member.n);
                    viewHolder.tvCredit.setVisibility(View.VISIBLE);
                    // The value formatted by CouponUtils.formatCoupon fills the family_fame format
                    // string.
                    viewHolder.tvCredit.setText(mContext.getString(R.string.family_fame,""+ CouponUtils.formatCoupon(member.f)));
                    viewHolder.ivAvatar.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            User user = new User();
                            user.origin = member.s;
                            user.id = member.p;
                            user.name = member.n;
                            user.origin_id = member.u;
                            // Navigation casts mContext, so the adapter must be built with an
                            // Activity for the click to work.
                            CoreManager.getInstance().getUserInfoProvider().toUserPage((Activity) mContext, user);
                        }
                    });
                }
            }
        }
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // attachToRoot is false because the RecyclerView adds the item view itself.
        View view = LayoutInflater.from(mContext).inflate(R.layout.item_family_elite,parent, false);

        FamilyMemberViewHolder viewHolder = new FamilyMemberViewHolder(view);
        return viewHolder;
    }

    public static class FamilyMemberViewHolder extends RecyclerView.ViewHolder {
        public ImageView ivAvatar;
        public TextView tvName;
        public TextView tvCredit;

        public FamilyMemberViewHolder(View itemView) {
            super(itemView);
            ivAvatar = (ImageView) itemView.findViewById(R.id.iv_avatar);
            tvName = (TextView) itemView.findViewById(R.id.tv_name);
            tvCredit = (TextView) itemView.findViewById(R.id.tv_credit);
        }
    }
}
