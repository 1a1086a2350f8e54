/*
 * Shows a centred row of dice faces, one 28 dp square ImageView per value, rebuilt from scratch on
 * each setDiceValue call.
 */
package qsbk.app.live.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.Gravity;
import android.widget.ImageView;
import android.widget.LinearLayout;

import java.util.List;

import qsbk.app.core.utils.DisplayUtils;
import qsbk.app.live.R;

/**
 * The dice of a dice-game round, side by side.
 */
public class GameDiceView extends LinearLayout {
    private static final int[] DICE_RES_IDS = new int[]{R.drawable.live_game_dice_1, R.drawable.live_game_dice_2,
            R.drawable.live_game_dice_3, R.drawable.live_game_dice_4, R.drawable.live_game_dice_5, R.drawable.live_game_dice_6};

    public GameDiceView(Context context) {
        this(context, null);
    }

    public GameDiceView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(HORIZONTAL);
        setGravity(Gravity.CENTER);
    }

    public void setDiceValue(List<Integer> values) {
        // Each call replaces the whole row, so the row always matches the latest list.
        removeAllViews();
        int size = DisplayUtils.dp2Px(28);
        for (int value : values) {
            ImageView dice = new ImageView(getContext());
            // Faces 1 to 6 map to array slots 0 to 5; a value outside that range still takes a
            // slot, drawn empty.
            if (value >= 1 && value <= DICE_RES_IDS.length) {
                dice.setImageResource(DICE_RES_IDS[value - 1]);
            }
            LayoutParams params = new LayoutParams(size, size);
            // The 2 dp margin on both sides puts 4 dp between neighbouring dice.
            params.leftMargin = params.rightMargin = DisplayUtils.dp2Px(2);
            addView(dice, params);
        }
    }
}
