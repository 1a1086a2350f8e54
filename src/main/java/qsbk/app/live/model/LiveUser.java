package qsbk.app.live.model;

import java.io.Serializable;

/**
 * A user as the live messages carry it, in their short field names.
 */
public class LiveUser implements Serializable {
    /** account origin */
    public int or;
    /** id at that origin */
    public long i;
    /** avatar url */
    public String av;
    /** name */
    public String n;
    /** level */
    public int l;

    public LiveUser() {
    }
}
