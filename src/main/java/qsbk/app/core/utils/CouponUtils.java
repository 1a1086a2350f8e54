package qsbk.app.core.utils;

import java.util.Locale;

/**
 * Coupon amounts as the screens show them: below ten thousand the plain number, above it in units
 * of ten thousand (万) with one decimal, a whole number without it.
 */
public class CouponUtils {

    public static String formatCoupon(long coupon) {
        if (Math.abs(coupon) < 10000) {
            return String.valueOf(coupon);
        }
        long tenth = Math.round(coupon / 1000d);
        if (tenth % 10 == 0) {
            return (tenth / 10) + "万";
        }
        return String.format(Locale.US, "%.1f万", tenth / 10d);
    }
}
