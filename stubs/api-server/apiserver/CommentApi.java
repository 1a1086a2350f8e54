// Stand-in for the app's API server, comments part: see the class comment.
package apiserver;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.IOException;
import java.io.Reader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Comments on videos: the paged list (newest first, a last_id cursor), posting a comment or a
 * reply (a message to the video's author and to the user replied to), deleting one (its writer
 * or the video's author) and reporting one (the reporter no longer sees it). A video's
 * comment_count follows posts and deletes. Seeded from seed-comments.json; created_at is in
 * milliseconds.
 */
class CommentApi {
    static final String SEED = "stubs/api-server/seed-comments.json";
    static final int PAGE_SIZE = 10;
    static final int MAX_LENGTH = 120;
    static final int ERR_FORBIDDEN = -403;
    static final int ERR_VIDEO_GONE = -303;

    private final ApiServer s;
    /** All comments by id; each holds author and reply_to as user ids. */
    private final Map<Long, JsonObject> mComments = new HashMap<>();
    /** Comment ids each user reported. */
    private final Map<Long, Set<Long>> mReported = new HashMap<>();
    final List<JsonObject> mReports = new ArrayList<>();
    private long mNextId = 1;

    CommentApi(ApiServer s) {
        this.s = s;
        load(Paths.get(SEED));
        s.route("GET", "/v1/video/%s/comments", this::list);
        s.route("POST", "/v1/video/%s/comment", this::post);
        s.route("POST", "/v1/video/%s/comment/%s/delete", this::delete);
        s.route("POST", "/v1/video/%s/comment/%s/report", this::report);
    }

    private void load(Path seed) {
        if (!Files.isRegularFile(seed)) {
            return;
        }
        try (Reader reader = Files.newBufferedReader(seed, StandardCharsets.UTF_8)) {
            JsonObject root = JsonParser.parseReader(reader).getAsJsonObject();
            for (JsonElement e : ApiServer.array(root, "comments")) {
                JsonObject comment = e.getAsJsonObject();
                long id = comment.get("id").getAsLong();
                mComments.put(id, comment);
                mNextId = Math.max(mNextId, id + 1);
            }
        } catch (IOException e) {
            throw new IllegalStateException("can not read " + seed + ": " + e, e);
        }
    }

    JsonObject list(ApiServer.Req req) throws ApiServer.ApiError {
        long videoId = req.arg(0);
        JsonObject video = requireVideo(videoId);
        Long viewer = req.userId();
        long lastId = parseLong(req.param("last_id"));
        Set<Long> hidden = viewer == null ? new HashSet<Long>() : reported(viewer);
        List<JsonObject> all = new ArrayList<>();
        for (JsonObject comment : mComments.values()) {
            long id = comment.get("id").getAsLong();
            if (comment.get("pic_id").getAsLong() == videoId && !hidden.contains(id) && (lastId <= 0 || id < lastId)) {
                all.add(comment);
            }
        }
        all.sort((a, b) -> Long.compare(b.get("id").getAsLong(), a.get("id").getAsLong()));
        JsonArray page = new JsonArray();
        for (int i = 0; i < all.size() && i < PAGE_SIZE; i++) {
            page.add(toJson(all.get(i), viewer));
        }
        JsonObject shown = s.video(videoId, viewer);
        JsonObject out = ApiServer.ok();
        out.addProperty("total", String.valueOf(count(video)));
        out.addProperty("vote_count", shown.has("vote_count") ? shown.get("vote_count").getAsInt() : 0);
        out.add("comments", page);
        return out;
    }

    JsonObject post(ApiServer.Req req) throws ApiServer.ApiError {
        long uid = req.requireUser();
        long videoId = req.arg(0);
        JsonObject video = requireVideo(videoId);
        String content = req.param("content");
        if (content.isEmpty()) {
            throw new ApiServer.ApiError(ApiServer.ERR_PARAM, "评论内容不能为空");
        }
        if (length(content) > MAX_LENGTH) {
            throw new ApiServer.ApiError(ApiServer.ERR_PARAM, "评论太长了，最多60个汉字");
        }
        long refId = parseLong(req.param("ref_id"));
        if (refId > 0) {
            JsonObject ref = mComments.get(refId);
            if (ref == null || ref.get("pic_id").getAsLong() != videoId) {
                throw new ApiServer.ApiError(ApiServer.ERR_NOT_FOUND, "回复的评论不存在");
            }
        }
        long replyTo = parseLong(req.param("reply_to"));
        if (replyTo > 0 && !s.mUsers.containsKey(replyTo)) {
            throw new ApiServer.ApiError(ApiServer.ERR_NOT_FOUND, "回复的用户不存在");
        }
        JsonObject comment = new JsonObject();
        long id = mNextId++;
        comment.addProperty("id", id);
        comment.addProperty("pic_id", videoId);
        comment.addProperty("content", content);
        comment.addProperty("created_at", System.currentTimeMillis());
        comment.addProperty("author", uid);
        if (replyTo > 0) {
            comment.addProperty("reply_to", replyTo);
        }
        if (refId > 0) {
            comment.addProperty("ref_id", refId);
        }
        comment.addProperty("type", "comment");
        mComments.put(id, comment);
        video.addProperty("comment_count", count(video) + 1);
        if (replyTo > 0) {
            s.message.add(MessageApi.REPLY, replyTo, uid, videoId, "reply", "回复你：" + content);
        }
        long author = video.get("author").getAsLong();
        if (author != replyTo) {
            s.message.add(MessageApi.COMMENT, author, uid, videoId, "reply", content);
        }

        JsonObject shown = s.video(videoId, uid);
        JsonObject out = ApiServer.ok();
        out.addProperty("id", id);
        out.addProperty("comment_count", count(video));
        out.addProperty("vote_count", shown.has("vote_count") ? shown.get("vote_count").getAsInt() : 0);
        return out;
    }

    JsonObject delete(ApiServer.Req req) throws ApiServer.ApiError {
        long uid = req.requireUser();
        long videoId = req.arg(0);
        JsonObject video = requireVideo(videoId);
        JsonObject comment = requireComment(videoId, req.arg(1));
        if (comment.get("author").getAsLong() != uid && video.get("author").getAsLong() != uid) {
            throw new ApiServer.ApiError(ERR_FORBIDDEN, "只能删除自己作品下或自己发的评论");
        }
        mComments.remove(comment.get("id").getAsLong());
        video.addProperty("comment_count", Math.max(0, count(video) - 1));
        return ApiServer.ok();
    }

    JsonObject report(ApiServer.Req req) throws ApiServer.ApiError {
        long uid = req.requireUser();
        long videoId = req.arg(0);
        requireVideo(videoId);
        JsonObject comment = requireComment(videoId, req.arg(1));
        int type = (int) parseLong(req.param("type"));
        if (type < 1 || type > 3) {
            throw new ApiServer.ApiError(ApiServer.ERR_PARAM, "请选择举报原因");
        }
        long commentId = comment.get("id").getAsLong();
        if (reported(uid).add(commentId)) {
            JsonObject report = new JsonObject();
            report.addProperty("comment_id", commentId);
            report.addProperty("video_id", videoId);
            report.addProperty("informer", uid);
            report.addProperty("type", type);
            report.addProperty("creator_id", parseLong(req.param("creator_id")));
            report.addProperty("tag_id", parseLong(req.param("tag_id")));
            mReports.add(report);
        }
        return ApiServer.ok();
    }

    private JsonObject toJson(JsonObject comment, Long viewer) {
        JsonObject out = comment.deepCopy();
        out.remove("ref_id");
        out.add("author", s.user(comment.get("author").getAsLong(), viewer));
        if (comment.has("reply_to")) {
            out.add("reply_to", s.user(comment.get("reply_to").getAsLong(), viewer));
        }
        return out;
    }

    private JsonObject requireVideo(long videoId) throws ApiServer.ApiError {
        JsonObject video = s.mVideos.get(videoId);
        if (video == null) {
            throw new ApiServer.ApiError(ERR_VIDEO_GONE, "视频已被删除");
        }
        return video;
    }

    private JsonObject requireComment(long videoId, long commentId) throws ApiServer.ApiError {
        JsonObject comment = mComments.get(commentId);
        if (comment == null || comment.get("pic_id").getAsLong() != videoId) {
            throw new ApiServer.ApiError(ApiServer.ERR_NOT_FOUND, "评论不存在");
        }
        return comment;
    }

    private Set<Long> reported(long uid) {
        return mReported.computeIfAbsent(uid, k -> new HashSet<>());
    }

    private static int count(JsonObject video) {
        return video.has("comment_count") ? video.get("comment_count").getAsInt() : 0;
    }

    /** Length as the app's input filter counts it: a Chinese character counts twice. */
    private static int length(String text) {
        int length = 0;
        for (int i = 0; i < text.length(); i++) {
            char c = text.charAt(i);
            length += c >= '\u4e00' && c <= '\u9fa5' ? 2 : 1;
        }
        return length;
    }

    private static long parseLong(String value) {
        try {
            return value.isEmpty() ? 0 : Long.parseLong(value);
        } catch (NumberFormatException e) {
            return 0;
        }
    }
}
