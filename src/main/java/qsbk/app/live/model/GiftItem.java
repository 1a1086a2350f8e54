package qsbk.app.live.model;

import java.io.Serializable;

/**
 * The gift a gift message is about.
 */
public class GiftItem implements Serializable {
    /** gift id */
    public long i;
    /** gift name */
    public String n;
    /** gift image url */
    public String m;

    public GiftItem() {
    }
}
