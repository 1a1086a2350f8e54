package qsbk.app.remix.model;

public class Banner {
    public String url;
    /** Height to width. */
    public float ratio;
    /** "web", "live" or "user". */
    public String redirect_type;
    public String redirect_url;
    public long redirect_id;
    public long redirect_source;
    public long platform_id;

    public Banner() {
    }
}
