package qsbk.app.live.message;

import android.graphics.Color;
import android.text.TextUtils;
import android.view.View;
import android.widget.ImageView;

import java.util.Calendar;

import qsbk.app.core.provider.ImageProvider;
import qsbk.app.core.utils.CoreManager;
import qsbk.app.core.utils.Logger;
import qsbk.app.live.R;

/**
 * The festival look of the app: whether the Spring Festival theme is on today, and the colours and
 * pictures the server's decoration settings give.
 */
public class LoveThemeResources {
    private static final String TAG = LoveThemeResources.class.getSimpleName();
    private static final long DAY = 24 * 60 * 60 * 1000L;
    /** The theme starts this many days before the festival day and lasts until the Lantern Festival. */
    private static final int DAYS_BEFORE = 7;
    private static final int DAYS_AFTER = 14;

    /** Year, month (1-12) and day of the Spring Festival. */
    private static final int[][] SPRING_FESTIVALS = {
            {2017, 1, 28}, {2018, 2, 16}, {2019, 2, 5}, {2020, 1, 25}, {2021, 2, 12},
            {2022, 2, 1}, {2023, 1, 22}, {2024, 2, 10}, {2025, 1, 29}, {2026, 2, 17},
            {2027, 2, 6}, {2028, 1, 26}, {2029, 2, 13}, {2030, 2, 3},
    };

    /**
     * The hearts of the live room's likes: red and gold ones in the festival, the colourful ones
     * otherwise.
     */
    public static int getLoveThemeArrayResId() {
        return isSpringFestival() ? R.array.live_love_spring : R.array.live_love;
    }

    public static boolean isSpringFestival() {
        return isSpringFestival(System.currentTimeMillis());
    }

    public static boolean isSpringFestival(long timeMillis) {
        for (int[] day : SPRING_FESTIVALS) {
            Calendar calendar = Calendar.getInstance();
            calendar.clear();
            calendar.set(day[0], day[1] - 1, day[2]);
            long festival = calendar.getTimeInMillis();
            if (timeMillis >= festival - DAYS_BEFORE * DAY && timeMillis < festival + (DAYS_AFTER + 1) * DAY) {
                return true;
            }
        }
        return false;
    }

    /**
     * Colours the view's background with a colour such as "#FF3366"; an empty or bad value leaves it.
     */
    public static void decorateViewBackgroundColor(View view, String color) {
        if (view == null || TextUtils.isEmpty(color)) {
            return;
        }
        try {
            view.setBackgroundColor(Color.parseColor(color.trim()));
        } catch (IllegalArgumentException e) {
            Logger.e(TAG, "bad decorate colour " + color);
        }
    }

    /**
     * Shows the picture at url in the view; an empty url leaves the view as it is.
     */
    public static void decorateImageView(ImageView view, String url) {
        if (view == null || TextUtils.isEmpty(url)) {
            return;
        }
        ImageProvider provider = CoreManager.getInstance().getImageProvider();
        if (provider != null) {
            view.setVisibility(View.VISIBLE);
            provider.loadImage(view, url);
        }
    }
}
