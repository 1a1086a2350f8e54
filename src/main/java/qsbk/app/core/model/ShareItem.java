/*
 * Holds one share option: an icon resource, a title, a result code, and whether it is selected.
 */
package qsbk.app.core.model;

public class ShareItem {
    public int iconResId;
    public String title;
    public int resultCode;
    public boolean selected;

    public ShareItem(int iconResId, String title, int resultCode) {
        this.iconResId = iconResId;
        this.title = title;
        this.resultCode = resultCode;
    }
}
