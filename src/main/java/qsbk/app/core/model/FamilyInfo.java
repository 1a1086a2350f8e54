/*
 * Serializable data holder for family details, with no behavior of its own.
 */
package qsbk.app.core.model;

import java.io.Serializable;

public class FamilyInfo implements Serializable {
    public long fid;
    /** family name */
    public String n;
    /** family badge */
    public String b;
    public int c;

    public FamilyInfo() {
    }
}
