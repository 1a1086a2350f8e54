package qsbk.app.live.widget;

import android.content.Context;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.widget.LinearLayout;
import android.widget.TextView;

import qsbk.app.live.R;
import qsbk.app.live.model.GameRoleBetData;

/**
 * The bet spot of one role: its label, what everyone bet on it, what the viewer bet on it and,
 * after the deal, the role's hand. A tap on it bets (see GameView).
 */
public class GameBetView extends LinearLayout {
    private TextView tvLabel;
    private TextView tvTotal;
    private TextView tvMine;
    private TextView tvResult;

    private long mRoleId;
    private long mMyBet;

    public GameBetView(Context context) {
        this(context, null);
    }

    public GameBetView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(VERTICAL);
        LayoutInflater.from(context).inflate(R.layout.live_game_bet_view, this, true);
        tvLabel = (TextView) findViewById(R.id.tv_bet_label);
        tvTotal = (TextView) findViewById(R.id.tv_bet_total);
        tvMine = (TextView) findViewById(R.id.tv_bet_mine);
        tvResult = (TextView) findViewById(R.id.tv_bet_result);
        reset();
    }

    public long getRoleId() {
        return mRoleId;
    }

    public void setRoleId(long roleId) {
        mRoleId = roleId;
    }

    /**
     * The role's label, e.g. its name and odds.
     */
    public void setText(String text) {
        tvLabel.setText(text);
    }

    public void loadData(GameRoleBetData data) {
        tvTotal.setText(String.valueOf(data.getTotal()));
        String hand = data.getHandName();
        tvResult.setText(hand);
        tvResult.setVisibility(TextUtils.isEmpty(hand) ? GONE : VISIBLE);
    }

    public void addMyBet(long amount) {
        mMyBet += amount;
        tvMine.setText(getContext().getString(R.string.live_game_bet_mine, mMyBet));
        tvMine.setVisibility(VISIBLE);
    }

    public long getMyBet() {
        return mMyBet;
    }

    public void setHighlight(boolean highlight) {
        setSelected(highlight);
        setAlpha(highlight ? 1f : 0.6f);
    }

    /**
     * Back to an empty spot for a new round.
     */
    public void reset() {
        mMyBet = 0;
        tvTotal.setText("0");
        tvMine.setVisibility(GONE);
        tvResult.setVisibility(GONE);
        setSelected(false);
        setAlpha(1f);
    }
}
