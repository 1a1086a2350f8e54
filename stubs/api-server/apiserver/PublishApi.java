// Stand-in for the publishing part of the app's HTTP API: upload tokens for a video and its cover
// (the files themselves go to /v1/upload), and the publish request that makes a video of what was
// uploaded, shown after in the newest feed and the author's videos.
package apiserver;

import com.google.gson.JsonObject;

import java.util.HashMap;
import java.util.Map;

class PublishApi {
    static final int ERR_NOT_UPLOADED = -310;
    static final int CONTENT_MAX = 140;

    private final ApiServer s;
    /** Upload keys handed out for videos and covers, by key: the user they were given to. */
    private final Map<String, Long> mVideoKeys = new HashMap<>();
    private final Map<String, Long> mCoverKeys = new HashMap<>();

    PublishApi(ApiServer s) {
        this.s = s;
        s.route("POST", "/v1/video/upload_token", this::uploadToken);
        s.route("POST", "/v1/video/publish", this::publish);
    }

    JsonObject uploadToken(ApiServer.Req req) throws ApiServer.ApiError {
        long uid = req.requireUser();
        long now = System.currentTimeMillis();
        String key = "video/" + uid + "_" + now + "_" + s.mRandom.nextInt(1000000) + ".mp4";
        JsonObject out = s.uploadToken("video", uid, key);
        mVideoKeys.put(key, uid);
        if ("1".equals(req.param("cover"))) {
            String coverKey = "cover/" + uid + "_" + now + "_" + s.mRandom.nextInt(1000000) + ".jpg";
            JsonObject cover = s.uploadToken("cover", uid, coverKey);
            mCoverKeys.put(coverKey, uid);
            out.add("cover_token", cover.get("token"));
            out.add("cover_key", cover.get("key"));
        }
        return out;
    }

    JsonObject publish(ApiServer.Req req) throws ApiServer.ApiError {
        long uid = req.requireUser();
        String key = req.require("key");
        if (!Long.valueOf(uid).equals(mVideoKeys.get(key)) || !s.mFiles.containsKey("/files/" + key)) {
            throw new ApiServer.ApiError(ERR_NOT_UPLOADED, "视频文件未上传");
        }
        String coverKey = req.param("cover_key");
        if (!coverKey.isEmpty() && (!Long.valueOf(uid).equals(mCoverKeys.get(coverKey)) || !s.mFiles.containsKey("/files/" + coverKey))) {
            throw new ApiServer.ApiError(ERR_NOT_UPLOADED, "封面未上传");
        }
        String content = req.param("content");
        if (content.length() > CONTENT_MAX) {
            throw new ApiServer.ApiError(ApiServer.ERR_PARAM, "描述最多" + CONTENT_MAX + "个字");
        }
        // one video per upload
        mVideoKeys.remove(key);
        mCoverKeys.remove(coverKey);

        long id = 1;
        for (long existing : s.mVideos.keySet()) {
            id = Math.max(id, existing + 1);
        }
        JsonObject video = new JsonObject();
        video.addProperty("id", id);
        video.addProperty("author", uid);
        video.addProperty("content", content);
        String cover = coverKey.isEmpty() ? "" : "/files/" + coverKey;
        video.addProperty("pic_url", cover);
        video.addProperty("thumbnail_url", cover);
        video.addProperty("video_url", "/files/" + key);
        video.addProperty("vote_count", 0);
        video.addProperty("comment_count", 0);
        video.addProperty("created_at", System.currentTimeMillis() / 1000);
        String song = req.param("song_id");
        if (s.mMusics.containsKey(song)) {
            video.addProperty("song", song);
        }
        if (!req.param("location").isEmpty()) {
            video.addProperty("location", req.param("location"));
        }
        s.mVideos.put(id, video);
        JsonObject author = s.mUsers.get(uid);
        author.addProperty("pic_count", (author.has("pic_count") ? author.get("pic_count").getAsInt() : 0) + 1);
        s.push.toFans(uid, "follow_video", "id", id);

        JsonObject out = ApiServer.ok();
        out.add("feed", s.video(id, uid));
        return out;
    }
}
