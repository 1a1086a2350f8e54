package qsbk.app.live.model;

import java.io.Serializable;

/**
 * A family member in the week's fame rank, with the server's short keys. A member is one user,
 * whatever its avatar: equal when origin and origin id match.
 */
public class FamilyMemberData implements Serializable {
    /** Avatar: the template's "$" value, then the full avatar URL once the template is applied. */
    public String a;
    /** Key of the avatar template in the response's "t". */
    public String t;
    /** Name. */
    public String n;
    /** Level. */
    public int l;
    /** Fame gathered this week. */
    public long f;
    /** Origin id of the user; 0 is an empty slot. */
    public long u;
    /** Origin of the user. */
    public long s;
    /** User id. */
    public long p;

    public FamilyMemberData() {
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (!(o instanceof FamilyMemberData)) {
            return false;
        }
        FamilyMemberData other = (FamilyMemberData) o;
        return u == other.u && s == other.s;
    }

    @Override
    public int hashCode() {
        return (int) (u ^ (u >>> 32)) * 31 + (int) (s ^ (s >>> 32));
    }
}
