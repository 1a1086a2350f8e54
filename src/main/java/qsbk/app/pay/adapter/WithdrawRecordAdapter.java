/*
 * Lists a user's withdraw or exchange records in a RecyclerView, with row 0 a header showing the
 * tab's total and the following rows holding the records shifted by one. mType picks the label,
 * title and status slot of each row: type 0 shows the money paid out and its status, any other
 * type shows coupons traded for diamonds and the money they were worth. An empty list shows
 * nothing at all, not even the header.
 */
package qsbk.app.pay.adapter;

import android.app.Activity;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Locale;

import qsbk.app.pay.R;
import qsbk.app.pay.model.WithdrawRecordItem;

/**
 * The records of one tab (type 0 withdraws, any other exchanges) under a header with their total;
 * an empty list has no header either.
 */
public class WithdrawRecordAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
    private static final int VIEW_TYPE_HEADER = 0;
    private static final int VIEW_TYPE_RECORD = 1;

    private ArrayList<WithdrawRecordItem> mItems;
    private String mTotal;
    private int mType;
    private Activity mActivity;
    /**
     * Formats times to the minute; one instance is reused for every record bind.
     */
    private final SimpleDateFormat mDateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm", Locale.CHINA);

    public WithdrawRecordAdapter(ArrayList<WithdrawRecordItem> items, String total, int type, Activity activity) {
        mItems = items;
        mTotal = total;
        mType = type;
        mActivity = activity;
    }

    public void setTotal(String total) {
        mTotal = total;
        // With an empty list there is no header row, so position 0 is not notified; the new total
        // is still kept and shows once records arrive and the header binds.
        if (!mItems.isEmpty()) {
            notifyItemChanged(0);
        }
    }

    @Override
    public int getItemCount() {
        // Example: 3 records give 4 rows, the header plus three; 0 records give 0 rows.
        return mItems.isEmpty() ? 0 : mItems.size() + 1;
    }

    @Override
    public int getItemViewType(int position) {
        // Only position 0 is the header; every other position is a record.
        return position == 0 ? VIEW_TYPE_HEADER : VIEW_TYPE_RECORD;
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        LayoutInflater inflater = LayoutInflater.from(mActivity);
        if (viewType == VIEW_TYPE_HEADER) {
            return new HeaderViewHolder(inflater.inflate(R.layout.pay_withdraw_record_header, parent, false));
        }
        return new RecordViewHolder(inflater.inflate(R.layout.pay_withdraw_record_item, parent, false));
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        if (holder instanceof HeaderViewHolder) {
            HeaderViewHolder header = (HeaderViewHolder) holder;
            header.tvTotalLabel.setText(mType == 0 ? R.string.pay_withdraw_total : R.string.pay_exchange_total);
            // A null or empty total shows as "0".
            header.tvTotal.setText(mTotal == null || mTotal.length() == 0 ? "0" : mTotal);
            return;
        }
        RecordViewHolder record = (RecordViewHolder) holder;
        // Positions run one ahead of the list because of the header, so row 1 binds mItems index
        // 0.
        WithdrawRecordItem item = mItems.get(position - 1);
        // created_at is in seconds and Date takes milliseconds, so 1500000000 becomes
        // 1500000000000; the long multiply does not overflow for such values.
        record.tvTime.setText(mDateFormat.format(new Date(item.created_at * 1000)));
        if (mType == 0) {
            record.tvTitle.setText(mActivity.getString(R.string.pay_withdraw_record_title, item.money));
            record.tvStatus.setText(statusText(item.status));
            // statusColor returns a color resource id, which is resolved here against the
            // activity's resources.
            record.tvStatus.setTextColor(mActivity.getResources().getColor(statusColor(item.status)));
        } else {
            record.tvTitle.setText(mActivity.getString(R.string.pay_exchange_record_title, item.coupon, item.diamond));
            // In an exchange the status slot shows the money the coupons were worth instead of a
            // status, in a fixed secondary color.
            record.tvStatus.setText(mActivity.getString(R.string.pay_money, item.money));
            record.tvStatus.setTextColor(mActivity.getResources().getColor(R.color.text_secondary));
        }
    }

    /**
     * STATUS_DONE and STATUS_FAILED get their own text; STATUS_PROCESSING and any unknown value
     * fall to the processing text.
     */
    private static int statusText(int status) {
        switch (status) {
            case WithdrawRecordItem.STATUS_DONE:
                return R.string.pay_withdraw_status_done;
            case WithdrawRecordItem.STATUS_FAILED:
                return R.string.pay_withdraw_status_failed;
            default:
                return R.string.pay_withdraw_status_processing;
        }
    }

    /**
     * Mirrors statusText with color resources, so an unknown value also looks like processing.
     */
    private static int statusColor(int status) {
        switch (status) {
            case WithdrawRecordItem.STATUS_DONE:
                return R.color.pay_status_done;
            case WithdrawRecordItem.STATUS_FAILED:
                return R.color.text_warning;
            default:
                return R.color.pay_status_processing;
        }
    }

    static class HeaderViewHolder extends RecyclerView.ViewHolder {
        TextView tvTotalLabel;
        TextView tvTotal;

        HeaderViewHolder(View itemView) {
            super(itemView);
            // Both inflated layouts must hold these ids, or findViewById returns null and binding
            // the row throws.
            tvTotalLabel = (TextView) itemView.findViewById(R.id.tv_total_label);
            tvTotal = (TextView) itemView.findViewById(R.id.tv_total);
        }
    }

    static class RecordViewHolder extends RecyclerView.ViewHolder {
        TextView tvTitle;
        TextView tvTime;
        TextView tvStatus;

        RecordViewHolder(View itemView) {
            super(itemView);
            tvTitle = (TextView) itemView.findViewById(R.id.tv_title);
            tvTime = (TextView) itemView.findViewById(R.id.tv_time);
            tvStatus = (TextView) itemView.findViewById(R.id.tv_status);
        }
    }
}
