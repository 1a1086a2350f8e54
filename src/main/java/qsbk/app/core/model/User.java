/*
 * User profile model with identity checks. getPlatformId prefers platform_id and falls back to id.
 * isSameAccount matches on origin and origin id. isMe compares with the logged-in user from the
 * provider that CoreManager gives, by platform id when both sides have one and by account
 * otherwise.
 */
package qsbk.app.core.model;

import java.io.Serializable;
import java.util.ArrayList;

import qsbk.app.core.provider.UserInfoProvider;
import qsbk.app.core.utils.CoreManager;

public class User implements Serializable {

    public long id;
    public long platform_id;
    public long origin;
    public long origin_id;
    public long nick_id;

    public String name;
    public String headurl;
    public String avatar;
    public String t;
    public String intro;
    public String gender;
    public String badge;
    public String list_dec_url;

    public int level;
    public int like_count;
    public int follow_count;
    public int followed_count;
    public int pic_count;
    public int is_admin;

    /**
     * Real-name check state: code 1 not verified, 2 verified, 4 and 5 failed; manual 3 under
     * manual review, 6 manual review failed.
     */
    public int code;
    public int manual;

    public boolean is_follow;
    public boolean is_block;

    public long coupon_receive;
    public long coupon_send;
    public FamilyInfo family_info;
    public ArrayList<CouponRecord> coupon_record;

    public User() {
    }

    public long getPlatformId() {
        // Example: platform_id 0 and id 42 gives 42; a nonzero platform_id always wins.
        return platform_id != 0 ? platform_id : id;
    }

    public long getOrigin() {
        return origin;
    }

    public long getOriginId() {
        return origin_id;
    }

    public boolean isFollow() {
        return is_follow;
    }

    public boolean isMe() {
        UserInfoProvider provider = CoreManager.getInstance().getUserInfoProvider();
        User me = provider != null ? provider.getUser() : null;
        // No provider, or no logged-in user, means no match.
        if (me == null) {
            return false;
        }
        // Both ids must be nonzero; otherwise the check falls back to origin and origin id.
        if (getPlatformId() != 0 && me.getPlatformId() != 0) {
            return getPlatformId() == me.getPlatformId();
        }
        return isSameAccount(me);
    }

    public boolean isSameAccount(User other) {
        // Null never matches, and two users that both have the default origin and origin id of 0
        // do match.
        return other != null && origin == other.origin && origin_id == other.origin_id;
    }

    /**
     * Sets both verification fields together, with no range check on either.
     */
    public void setVerifyCode(int code, int manual) {
        this.code = code;
        this.manual = manual;
    }

    /**
     * Serializable element of the coupon_record list.
     */
    public static class CouponRecord implements Serializable {
        public String avatar;
        public long coupon;
        public long id;
        public int origin;
        public long origin_id;
        public int rank;

        public CouponRecord() {
        }
    }
}
