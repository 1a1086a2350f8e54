package qsbk.app.live.model;

import java.io.Serializable;

/**
 * A bet taken in a round: who bet how many diamonds on which role.
 */
public class GameBetInfo implements Serializable {
    /** the bettor's user id */
    public long u;
    /** the bettor's name */
    public String n;
    /** role id */
    public long r;
    /** diamonds */
    public long a;

    public long getUserId() {
        return u;
    }

    public long getRoleId() {
        return r;
    }

    public long getAmount() {
        return a;
    }
}
