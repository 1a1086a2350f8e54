/*
 * Binds the list of a round's winners to rows: each row shows the avatar loaded through the shared
 * image provider, the name, and one text built from two of the item's values by a format string.
 * Rows appear in the order of the given list; setItems swaps in a new list and redraws everything.
 */
package qsbk.app.live.adapter;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.List;

import qsbk.app.core.utils.CoreManager;
import qsbk.app.live.R;
import qsbk.app.live.model.BestBetItem;

/**
 * The winners of a round, biggest win first: avatar, name, what they bet and what they won.
 */
public class BestBetAdapter extends RecyclerView.Adapter<BestBetAdapter.BestBetViewHolder> {

    private final Context mContext;
    /**
     * May be null, which shows an empty list.
     */
    private List<BestBetItem> mItems;

    public BestBetAdapter(Context context, List<BestBetItem> items) {
        mContext = context;
        mItems = items;
    }

    public void setItems(List<BestBetItem> items) {
        mItems = items;
        // A full refresh, since the new list may differ in any row.
        notifyDataSetChanged();
    }

    @Override
    public int getItemCount() {
        return mItems == null ? 0 : mItems.size();
    }

    @Override
    public BestBetViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return new BestBetViewHolder(LayoutInflater.from(mContext).inflate(R.layout.item_best_bet, parent, false));
    }

    @Override
    public void onBindViewHolder(BestBetViewHolder holder, int position) {
        // Shown in list order; the adapter does not sort.
        BestBetItem item = mItems.get(position);
        CoreManager.getInstance().getImageProvider().loadAvatar(holder.ivAvatar, item.av);
        holder.tvName.setText(item.n);
        // Fills both values into the formatted win text.
        holder.tvWin.setText(mContext.getString(R.string.live_game_best_bet_win, item.a, item.w));
    }

    public static class BestBetViewHolder extends RecyclerView.ViewHolder {
        public ImageView ivAvatar;
        public TextView tvName;
        public TextView tvWin;

        public BestBetViewHolder(View itemView) {
            super(itemView);
            ivAvatar = (ImageView) itemView.findViewById(R.id.iv_avatar);
            tvName = (TextView) itemView.findViewById(R.id.tv_name);
            tvWin = (TextView) itemView.findViewById(R.id.tv_win);
        }
    }
}
