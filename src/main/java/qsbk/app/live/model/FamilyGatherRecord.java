package qsbk.app.live.model;

import java.io.Serializable;

/**
 * One gathering of the family: the family went to an anchor's live together.
 */
public class FamilyGatherRecord implements Serializable {
    /** Name of the anchor whose live the family gathered at. */
    public String n;
    /** How many members came. */
    public int m;
    /** Coupons the family sent there. */
    public long c;
    /** When it was, in seconds. */
    public long time;
}
