package qsbk.app.live.model;

import java.io.Serializable;

/**
 * An admin of a live room, in the server's short keys.
 */
public class LiveAdminInfo implements Serializable {
    /** avatar url */
    public String a;
    /** name */
    public String n;
    /** level */
    public int l;
    /** account origin */
    public long s;
    /** id at that origin */
    public long s_id;

    public LiveAdminInfo() {
    }
}
