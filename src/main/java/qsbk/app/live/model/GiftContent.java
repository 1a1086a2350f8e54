package qsbk.app.live.model;

import java.io.Serializable;

/**
 * What a gift message says: its text ("$" stands for the gift name), the sender, how many and
 * which gift.
 */
public class GiftContent implements Serializable {
    /** message text, "$" is replaced by the gift name */
    public String m;
    /** sender */
    public LiveUser u;
    /** count */
    public int c;
    /** gift */
    public GiftItem g;

    public GiftContent() {
    }
}
