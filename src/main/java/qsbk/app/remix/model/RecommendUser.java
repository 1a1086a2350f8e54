package qsbk.app.remix.model;

public class RecommendUser {
    public long source;
    public long source_id;
    public String name;
    public String headurl;
    /** Ticked in the list; the ticked users are followed in one batch. */
    public boolean isFollwed;

    public RecommendUser() {
    }
}
