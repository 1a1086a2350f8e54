/*
 * Video model with two derived reads: whether it is live, and which playback URL to use.
 */
package qsbk.app.core.model;

import android.text.TextUtils;

import java.io.Serializable;

public class CommonVideo implements Serializable {
    public long id;
    public long room_id;
    public String stream_id;
    public String content;
    public User author;
    public Share share;
    public String pic_url;
    public String thumbnail_url;
    public String video_url;
    public String compressed_video_url;

    public CommonVideo() {
    }

    /**
     * Live when either a nonzero room id or a non-empty stream id is set.
     */
    public boolean isLiveVideo() {
        return room_id != 0 || !TextUtils.isEmpty(stream_id);
    }

    /**
     * Prefers the compressed URL and falls back to the original when that is null or empty.
     */
    public String getVideoUrl() {
        return !TextUtils.isEmpty(compressed_video_url) ? compressed_video_url : video_url;
    }
}
