package qsbk.app.remix.model;

import java.io.Serializable;

/**
 * A local media file kept for a draft: a recorded clip of a video, or a song of a music.
 */
public class Draft implements Serializable {
    public String path;
    public String filter;

    public Draft() {
    }
}
