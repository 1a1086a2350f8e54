package qsbk.app.remix.net.response;

import java.util.List;

import qsbk.app.remix.model.Message;

/**
 * The message list answer as it is cached: the anchor for the next page, the unread count and
 * the rows.
 */
public class MessageResponse {
    public long anchor;
    public int unread;
    public List<Message> data;
}
