package qsbk.app.core.utils;

import android.app.Activity;
import android.content.Context;
import android.content.res.Resources;
import android.os.Build;
import android.util.DisplayMetrics;
import android.view.WindowManager;

public class DisplayUtils {

    private DisplayUtils() {
    }

    private static Resources getResources() {
        Context context = CoreManager.getAppContextIfReady();
        return context != null ? context.getResources() : Resources.getSystem();
    }

    private static DisplayMetrics getMetrics() {
        return getResources().getDisplayMetrics();
    }

    public static int dp2Px(int dp) {
        return Math.round(dp * getMetrics().density);
    }

    public static int getScreenWidth() {
        return getMetrics().widthPixels;
    }

    /**
     * The height apps can use, without the navigation bar.
     */
    public static int getScreenHeight() {
        return getMetrics().heightPixels;
    }

    public static int getStatusBarHeight() {
        Resources resources = getResources();
        int id = resources.getIdentifier("status_bar_height", "dimen", "android");
        if (id > 0) {
            try {
                return resources.getDimensionPixelSize(id);
            } catch (Resources.NotFoundException e) {
                Logger.e("DisplayUtils", "no status_bar_height", e);
            }
        }
        return dp2Px(25);
    }

    /**
     * Xiaomi's MIX phones, whose navigation bar is drawn over the content in white.
     */
    public static boolean isXiaoMiMix() {
        return "Xiaomi".equalsIgnoreCase(Build.MANUFACTURER)
                && Build.MODEL != null && Build.MODEL.toUpperCase().startsWith("MIX");
    }

    public static void setTransparentNavigationBar(Activity activity) {
        setTransparentNavigationBar(activity, false);
    }

    /**
     * Lets the content run under the navigation bar, or, with {@code opaque} (e.g. while the
     * keyboard is up), keeps it above the bar again.
     */
    public static void setTransparentNavigationBar(Activity activity, boolean opaque) {
        if (activity == null || activity.isFinishing() || Build.VERSION.SDK_INT < Build.VERSION_CODES.KITKAT) {
            return;
        }
        if (opaque) {
            activity.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_NAVIGATION);
        } else {
            activity.getWindow().addFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_NAVIGATION);
        }
    }
}
