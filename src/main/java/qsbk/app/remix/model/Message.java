/*
 * Holds one notification of the message list: its type string, the user who caused it, the video
 * it concerns by id and cover, and its text and redirect fields. The user getters fall back to "",
 * null or 0 when user is missing, so callers need no null checks. Each type check compares one
 * constant against type with the constant first, so a null or unknown type makes every check false
 * rather than throwing.
 */
package qsbk.app.remix.model;

import qsbk.app.core.model.User;

public class Message {

    /**
     * Raw values matched against type; the is...Type methods below each test one of them.
     */
    public static final String TYPE_LIKE = "article_vote";
    public static final String TYPE_FOLLOW = "user_follow";
    public static final String TYPE_REWARD = "article_reward";
    public static final String TYPE_FAMILY = "family_notice";
    public static final String TYPE_COMMENT = "article_comment";
    public static final String TYPE_COMMENT_REPLY = "comment_reply";
    public static final String TYPE_EDIT_RECOMMEND = "article_recommend";
    public static final String TYPE_SYSTEM_NOTICE = "system_notice";

    public String type;
    public User user;
    /** Cover of the video the message is about. */
    public String icon;
    public long video_id;
    public String cont;
    public String reply;
    public long time;
    public int unread;
    public String redirect_type;
    public String redirect_id;
    public String redirect_title;

    public Message() {
    }

    public User getUser() {
        return user;
    }

    public String getUserName() {
        return user != null && user.name != null ? user.name : "";
    }

    public String getUserAvatar() {
        return user != null ? user.headurl : null;
    }

    public String getUserBadge() {
        return user != null ? user.badge : null;
    }

    public int getUserLevel() {
        // Level 0 stands in for a missing user as well as a real level 0.
        return user != null ? user.level : 0;
    }

    public boolean isFollowUser() {
        return user != null && user.isFollow();
    }

    /**
     * Builds a new Video holding only the id and cover; since Video equality goes by id, it finds
     * the full video in a list.
     */
    public Video getArticle() {
        Video video = Video.newInstance(video_id);
        video.pic_url = icon;
        return video;
    }

    public boolean isLikeType() {
        return TYPE_LIKE.equals(type);
    }

    public boolean isFollowType() {
        return TYPE_FOLLOW.equals(type);
    }

    public boolean isRewardType() {
        return TYPE_REWARD.equals(type);
    }

    public boolean isFamilyType() {
        return TYPE_FAMILY.equals(type);
    }

    public boolean isCommentType() {
        return TYPE_COMMENT.equals(type);
    }

    public boolean isCommentReplyType() {
        return TYPE_COMMENT_REPLY.equals(type);
    }

    public boolean isEditRecommendType() {
        return TYPE_EDIT_RECOMMEND.equals(type);
    }

    public boolean isSystemNotice() {
        return TYPE_SYSTEM_NOTICE.equals(type);
    }
}
