package qsbk.app.live.ui.helper;

import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.util.TypedValue;
import android.widget.TextView;

/**
 * The user level badge: "Lv.12" on a rounded tag whose colour rises with the level (a tier per
 * ten levels). Level 0 (unknown) shows as 1.
 */
public class LevelTextHelper {
    private static final int[] TIER_COLORS = {
            0xFF8BC34A, 0xFF29B6F6, 0xFF7E57C2, 0xFFFF9800, 0xFFF44336, 0xFFFFC107
    };

    public static CharSequence getLevelText(int level) {
        return "Lv." + Math.max(1, level);
    }

    public static int getLevelColor(int level) {
        int tier = (Math.max(1, level) - 1) / 10;
        return TIER_COLORS[Math.min(tier, TIER_COLORS.length - 1)];
    }

    public static void setLevelText(TextView textView, int level) {
        textView.setText(getLevelText(level));
        textView.setTextColor(Color.WHITE);
        float radius = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 8, textView.getResources().getDisplayMetrics());
        GradientDrawable background = new GradientDrawable();
        background.setColor(getLevelColor(level));
        background.setCornerRadius(radius);
        textView.setBackgroundDrawable(background);
    }
}
