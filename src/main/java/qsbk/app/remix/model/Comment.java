package qsbk.app.remix.model;

import qsbk.app.core.model.User;

public class Comment {
    public long id;
    public String content;
    /** Posting time in milliseconds. */
    public long created_at;
    public User author;
    public User reply_to;
    /** Id of the video the comment belongs to. */
    public long pic_id;
    /** "reward" for the line a gift leaves, otherwise a plain comment. */
    public String type;

    public Comment() {
    }
}
