/*
 * A video list with its discover header covers, in the shape it is cached.
 */
package qsbk.app.remix.net.response;

import java.util.ArrayList;
import java.util.List;

import qsbk.app.remix.model.Video;

public class CachedVideoList {
    public List<Video> feeds;
    /** Cover images of the discover page header. */
    public List<String> cover;

    public CachedVideoList() {
    }

    public CachedVideoList(List<Video> feeds) {
        // Copies the list, so later changes to the caller's list don't reach it; null stays null.
        this.feeds = feeds != null ? new ArrayList<>(feeds) : null;
    }
}
