package qsbk.app.pay.model;

import java.io.Serializable;

/**
 * One withdraw (coupons paid out as money) or exchange (coupons turned into diamonds) record.
 */
public class WithdrawRecordItem implements Serializable {
    public static final int STATUS_PROCESSING = 0;
    public static final int STATUS_DONE = 1;
    public static final int STATUS_FAILED = 2;

    public long id;
    /** the money paid out, or the coupons' worth in an exchange, in yuan ("50.00") */
    public String money;
    public long coupon;
    /** diamonds gained by an exchange */
    public long diamond;
    public int status;
    /** seconds since the epoch */
    public long created_at;
}
