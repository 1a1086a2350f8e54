package qsbk.app.remix.model;

public class InspectItem {
    public String title;
    /** Path under the API domain. */
    public String url;

    public InspectItem() {
    }
}
