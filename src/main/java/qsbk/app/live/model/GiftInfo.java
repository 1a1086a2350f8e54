package qsbk.app.live.model;

import java.io.Serializable;

/**
 * One gift message: its type and its content.
 */
public class GiftInfo implements Serializable {
    /** message type; 6 is a gift sent on a video */
    public int p;
    /** content */
    public GiftContent m;

    public GiftInfo() {
    }
}
