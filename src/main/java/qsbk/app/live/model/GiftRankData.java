package qsbk.app.live.model;

import java.io.Serializable;

import qsbk.app.core.model.User;

/**
 * One place of a gift rank: the user, the coupons' worth of gifts they sent or received in the
 * rank's period, and their place (1 is the top).
 */
public class GiftRankData implements Serializable {
    public int rank;
    public long coupon;
    public User user;
}
