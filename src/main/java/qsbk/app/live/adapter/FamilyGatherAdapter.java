/*
 * Binds a family's gathering records to rows of two texts: a time string built by TimeUtils from
 * the record's time, and a content line made from two of the record's values plus its coupon total
 * as formatted by CouponUtils. Rows follow the order of the given list.
 */
package qsbk.app.live.adapter;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.util.List;

import qsbk.app.core.utils.CouponUtils;
import qsbk.app.core.utils.TimeUtils;
import qsbk.app.live.R;
import qsbk.app.live.model.FamilyGatherRecord;

/**
 * The family's gatherings, newest first: when, at whose live, how many came and what they sent.
 */
public class FamilyGatherAdapter extends RecyclerView.Adapter<FamilyGatherAdapter.GatherViewHolder> {

    private final Context mContext;
    /**
     * Must not be null; its size is read directly.
     */
    private final List<FamilyGatherRecord> mItems;

    public FamilyGatherAdapter(Context context, List<FamilyGatherRecord> items) {
        mContext = context;
        mItems = items;
    }

    @Override
    public int getItemCount() {
        return mItems.size();
    }

    @Override
    public GatherViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return new GatherViewHolder(LayoutInflater.from(mContext).inflate(R.layout.item_family_gather, parent, false));
    }

    @Override
    public void onBindViewHolder(GatherViewHolder holder, int position) {
        FamilyGatherRecord record = mItems.get(position);
        // The record time is turned into display text by TimeUtils.
        holder.tvTime.setText(TimeUtils.getAccuracyTimePostStr(record.time));
        // Three values fill the format string, the last being the coupon total.
        holder.tvContent.setText(mContext.getString(R.string.family_gather_record, record.n, record.m,
                CouponUtils.formatCoupon(record.c)));
    }

    public static class GatherViewHolder extends RecyclerView.ViewHolder {
        public TextView tvTime;
        public TextView tvContent;

        public GatherViewHolder(View itemView) {
            super(itemView);
            tvTime = (TextView) itemView.findViewById(R.id.tv_time);
            tvContent = (TextView) itemView.findViewById(R.id.tv_content);
        }
    }
}
