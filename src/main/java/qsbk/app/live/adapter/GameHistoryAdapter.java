/*
 * Feeds a RecyclerView with one row per past round and switches on the game id given at
 * construction. For the HLNB game it reads plain role ids from mItems; for any other game it reads
 * GameHistoryRecord objects from mDatas. The single isHLNB check picks the item count, the row
 * layout and the binding, so only the list for the current game is read. Role ids become names
 * through a string array resource.
 */
package qsbk.app.live.adapter;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.util.ArrayList;

import qsbk.app.live.R;
import qsbk.app.live.model.GameHistoryRecord;
import qsbk.app.live.widget.GameDiceView;
import qsbk.app.live.widget.GameView;

/**
 * Past rounds of a room's game, newest first: the winning role of each card-game round (game 1),
 * or each dice-game round's dice, points and winning role.
 */
public class GameHistoryAdapter extends RecyclerView.Adapter<GameHistoryAdapter.HistoryViewHolder> {

    private final Context mContext;
    /**
     * Role ids of HLNB rounds, read only when mGameId is GAME_HLNB; the list is held by reference,
     * so the adapter must be notified after it changes.
     */
    private final ArrayList<Integer> mItems;
    /**
     * Dice rounds, read for every game id other than GAME_HLNB.
     */
    private final ArrayList<GameHistoryRecord> mDatas;
    private final long mGameId;

    public GameHistoryAdapter(Context context, ArrayList<Integer> items, ArrayList<GameHistoryRecord> datas, long gameId) {
        mContext = context;
        mItems = items;
        mDatas = datas;
        mGameId = gameId;
    }

    private boolean isHLNB() {
        return mGameId == GameView.GAME_HLNB;
    }

    @Override
    public int getItemCount() {
        // The count comes from one list only; the list the current game doesn't use is never
        // touched.
        return isHLNB() ? mItems.size() : mDatas.size();
    }

    @Override
    public HistoryViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // The holder looks up all three views in either layout, but the HLNB path uses only
        // tvWinner.
        int layout = isHLNB() ? R.layout.item_game_history : R.layout.item_game_history_ypdx;
        return new HistoryViewHolder(LayoutInflater.from(mContext).inflate(layout, parent, false));
    }

    @Override
    public void onBindViewHolder(HistoryViewHolder holder, int position) {
        if (isHLNB()) {
            holder.tvWinner.setText(roleName(R.array.live_game_hlnb_roles, mItems.get(position)));
            return;
        }
        GameHistoryRecord record = mDatas.get(position);
        // The points are the dice total: dice 2, 3 and 4 give 9, formatted through
        // live_game_dice_points, with the straight text appended after it.
        int sum = 0;
        for (int d : record.getResultGroup()) {
            sum += d;
        }
        holder.diceView.setDiceValue(record.getResultGroup());
        String result = mContext.getString(R.string.live_game_dice_points, sum);
        if (record.isShunZi()) {
            result += mContext.getString(R.string.live_game_dice_shunzi);
        }
        holder.tvPoints.setText(result);
        holder.tvWinner.setText(roleName(R.array.live_game_ypdx_roles, record.getResult()));
    }

    private String roleName(int arrayId, long roleId) {
        String[] names = mContext.getResources().getStringArray(arrayId);
        // Role ids are 1-based. With three names, id 1 takes names[0] and id 3 takes names[2],
        // while id 0, a negative id or id 4 gives an empty name instead of an index error.
        return roleId >= 1 && roleId <= names.length ? names[(int) roleId - 1] : "";
    }

    public static class HistoryViewHolder extends RecyclerView.ViewHolder {
        public TextView tvWinner;
        public TextView tvPoints;
        public GameDiceView diceView;

        public HistoryViewHolder(View itemView) {
            super(itemView);
            tvWinner = (TextView) itemView.findViewById(R.id.tv_winner);
            tvPoints = (TextView) itemView.findViewById(R.id.tv_points);
            diceView = (GameDiceView) itemView.findViewById(R.id.dice_view);
        }
    }
}
