/*
 * Shows the rules of one of two games, picking the layout by game id and filling the rule text's
 * format placeholder with a payout multiple.
 */
package qsbk.app.live.widget;

import android.content.Context;
import android.text.TextUtils;
import android.view.Gravity;
import android.widget.TextView;

import qsbk.app.core.utils.ConfigManager;
import qsbk.app.core.widget.BaseBottomDialog;
import qsbk.app.live.R;

public class GameRuleDialog extends BaseBottomDialog{
    private TextView mGameRule;

    private String mMultiple;

    private long gameId;

    public GameRuleDialog(Context context, long gameId) {
        super(context);
        this.gameId = gameId;
    }

    @Override
    protected int getLayoutId() {
        return gameId == GameView.GAME_HLNB ? R.layout.activity_game_hlnb_help_dialog : R.layout.activity_game_ypdx_help_dialog;
    }

    @Override
    protected void initView() {
        setUp();
        mGameRule = $(R.id.game_help_rule);
    }

    @Override
    protected void initData() {
        // The explain text is looked up in the config by the game id as a string; when it is empty
        // or absent a fixed range per game is used, for example "2.5~2.9" for HLNB.
        mMultiple = ConfigManager.instance().getGameExplainText(gameId + "");
        if (TextUtils.isEmpty(mMultiple)) {
            mMultiple = gameId == GameView.GAME_HLNB ? "2.5~2.9" : "4-18";
        }
        // The rule text from the layout serves as the format pattern; String.format ignores the
        // argument if the pattern has no specifier.
        mGameRule.setText(String.format(mGameRule.getText().toString(), mMultiple));
    }

    @Override
    protected boolean cancelOutside() {
        return false;
    }

    @Override
    protected int getGravity() {
        return Gravity.TOP;
    }
}
