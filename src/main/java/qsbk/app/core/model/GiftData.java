package qsbk.app.core.model;

public class GiftData {
    /** gift id */
    public long gd;
    /** gift name */
    public String gn;
    /** gift image url */
    public String ig;
    /** price in coins */
    public long pr;
    public boolean selected;

    public GiftData() {
    }
}
