package qsbk.app.live.model;

import java.io.Serializable;

/**
 * An anchor the family supports, with the coupons the family gave them, in the server's short keys.
 */
public class FamilyAnchorData implements Serializable {
    /** Avatar: the template's "$" value, then the full avatar URL once the template is applied. */
    public String a;
    /** Key of the avatar template in the response's "t". */
    public String t;
    /** Name. */
    public String n;
    /** Coupons the family's members sent the anchor. */
    public long c;
    /** Origin of the anchor. */
    public long s;
    /** User id. */
    public long p;
    /** Origin id of the anchor; 0 is an empty seat. */
    public long i;

    public FamilyAnchorData() {
    }
}
