package qsbk.app.live.model;

import java.io.Serializable;

/**
 * A winner of a settled round: what they bet on the winning side and what they got back.
 */
public class BestBetItem implements Serializable {
    /** user id */
    public long u;
    /** name */
    public String n;
    /** avatar url */
    public String av;
    /** diamonds bet on winning roles */
    public long a;
    /** diamonds paid out */
    public long w;
}
