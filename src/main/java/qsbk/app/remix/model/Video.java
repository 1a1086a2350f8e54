package qsbk.app.remix.model;

import android.text.TextUtils;

import java.util.Locale;

import qsbk.app.core.model.CommonVideo;

public class Video extends CommonVideo {

    /** Header item of the live part of the follow grid. */
    public static final long ID_TAB_LIVE = -1001;
    /** Header item of the video part of the follow grid. */
    public static final long ID_TAB_VIDEO = -1002;
    /** Blank tile that evens out a grid row. */
    public static final long ID_EMPTY_ARTICLE = -1003;

    public Music song_data;
    public Draft draft;
    /** Frame time of the cover, in milliseconds. */
    public long coverTime;

    public int vote_count;
    public int comment_count;
    public long coin_count;
    public boolean voted;
    public long score;
    public int recommend_flag;
    public long tag_id;

    public String location;
    public long visitors_count;
    public int game_id;
    public int mic_status;

    public boolean recommend_video;
    public String localDispatch;

    public Video() {
    }

    public static Video newInstance(long id) {
        Video video = new Video();
        video.id = id;
        return video;
    }

    public boolean hasDraft() {
        return draft != null && !TextUtils.isEmpty(draft.path);
    }

    public String getPath() {
        return hasDraft() ? draft.path : getVideoUrl();
    }

    public String getFilter() {
        return draft != null ? draft.filter : null;
    }

    public String getContent() {
        return content != null ? content : "";
    }

    public String getThumbUrl() {
        return !TextUtils.isEmpty(thumbnail_url) ? thumbnail_url : pic_url;
    }

    public String getAuthorName() {
        return author != null && author.name != null ? author.name : "";
    }

    public String getAuthorAvatar() {
        return author != null ? author.headurl : null;
    }

    public String getMusicNameAndAuthor() {
        if (song_data == null) {
            return "";
        }
        if (TextUtils.isEmpty(song_data.author)) {
            return song_data.name != null ? song_data.name : "";
        }
        return song_data.name + " - " + song_data.author;
    }

    public String getVisitorsCount() {
        if (visitors_count >= 10000) {
            return String.format(Locale.US, "%.1f万", visitors_count / 10000f);
        }
        return Long.toString(visitors_count);
    }

    /**
     * Videos match by id, so an instance built by newInstance finds the full one in a list. The
     * clips of one draft share its id, so two drafts also need the same recorded file.
     */
    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (!(o instanceof Video)) {
            return false;
        }
        Video other = (Video) o;
        if (id != other.id) {
            return false;
        }
        return !(hasDraft() && other.hasDraft()) || draft.path.equals(other.draft.path);
    }

    @Override
    public int hashCode() {
        return (int) (id ^ (id >>> 32));
    }
}
