// Stand-in for the share sheet's part of the app's HTTP API: share info of a video, delete and report
// of a video, and the super-admin's inspect menu and its actions. Admins come from seed-share.json.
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
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;

class ShareApi {
    static final String SEED = "stubs/api-server/seed-share.json";
    static final String SHARE_HOST = "https://m.funnyapp.example";
    static final int ERR_FORBIDDEN = -403;

    private final ApiServer s;
    private final Set<Long> mAdmins = new HashSet<>();
    /** video id -> informer id -> report type (1 sex/violence, 2 fake ad) */
    private final Map<Long, Map<Long, Integer>> mReports = new HashMap<>();

    ShareApi(ApiServer s) {
        this.s = s;
        load(Paths.get(SEED));
        s.route("GET", "/v1/share", this::getShare);
        s.route("POST", "/v1/video/%s/delete", this::deleteVideo);
        s.route("POST", "/v1/video/%s/report", this::reportVideo);
        s.route("GET", "/v1/admin/inspect", this::inspectList);
        s.route("POST", "/v1/admin/inspect/delete", this::inspectDelete);
        s.route("POST", "/v1/admin/inspect/pass", this::inspectPass);
    }

    private void load(Path seed) {
        if (!Files.isRegularFile(seed)) {
            return;
        }
        try (Reader reader = Files.newBufferedReader(seed, StandardCharsets.UTF_8)) {
            JsonObject root = JsonParser.parseReader(reader).getAsJsonObject();
            for (JsonElement e : ApiServer.array(root, "admins")) {
                mAdmins.add(e.getAsLong());
            }
        } catch (IOException e) {
            throw new IllegalStateException("can not read " + seed + ": " + e, e);
        }
    }

    /** The share info of a stored video: what the share sheet posts to WeChat, QQ, Weibo and the rest. */
    static JsonObject share(ApiServer s, JsonObject video) {
        long id = video.get("id").getAsLong();
        JsonObject author = s.mUsers.get(video.get("author").getAsLong());
        String name = author != null ? author.get("name").getAsString() : "";
        String content = video.has("content") ? video.get("content").getAsString() : "";
        String pic = video.has("pic_url") ? video.get("pic_url").getAsString()
                : video.has("thumbnail_url") ? video.get("thumbnail_url").getAsString() : "";
        JsonObject share = new JsonObject();
        share.addProperty("title", name + "的Remix视频");
        share.addProperty("caption", content.isEmpty() ? name + "发布了一个新视频" : content);
        share.addProperty("wb_info", "来Remix看" + name + "的视频");
        share.addProperty("url", SHARE_HOST + "/share/video/" + id);
        share.addProperty("imageUrl", pic);
        share.addProperty("nick_id", author != null ? author.get("nick_id").getAsLong() : 0);
        return share;
    }

    JsonObject getShare(ApiServer.Req req) throws ApiServer.ApiError {
        JsonObject video = s.mVideos.get(id(req.require("rv_id")));
        if (video == null) {
            throw new ApiServer.ApiError(ApiServer.ERR_NOT_FOUND, "视频不存在");
        }
        JsonObject out = ApiServer.ok();
        out.add("share", share(s, video));
        return out;
    }

    JsonObject deleteVideo(ApiServer.Req req) throws ApiServer.ApiError {
        long uid = req.requireUser();
        long id = req.arg(0);
        JsonObject video = video(id);
        if (video.get("author").getAsLong() != uid) {
            throw new ApiServer.ApiError(ERR_FORBIDDEN, "只能删除自己的作品");
        }
        remove(id);
        return ApiServer.ok();
    }

    JsonObject reportVideo(ApiServer.Req req) throws ApiServer.ApiError {
        long uid = req.requireUser();
        long id = req.arg(0);
        JsonObject video = video(id);
        if (video.get("author").getAsLong() == uid) {
            throw new ApiServer.ApiError(ApiServer.ERR_PARAM, "不能举报自己的作品");
        }
        String type = req.require("type");
        if (!"1".equals(type) && !"2".equals(type)) {
            throw new ApiServer.ApiError(ApiServer.ERR_PARAM, "举报类型错误");
        }
        mReports.computeIfAbsent(id, k -> new LinkedHashMap<>()).put(uid, Integer.parseInt(type));
        return ApiServer.ok();
    }

    JsonObject inspectList(ApiServer.Req req) throws ApiServer.ApiError {
        requireAdmin(req);
        JsonArray data = new JsonArray();
        data.add(item("删除视频", "/v1/admin/inspect/delete"));
        data.add(item("审核通过", "/v1/admin/inspect/pass"));
        JsonObject out = ApiServer.ok();
        out.add("data", data);
        return out;
    }

    JsonObject inspectDelete(ApiServer.Req req) throws ApiServer.ApiError {
        requireAdmin(req);
        long id = id(req.require("pic_id"));
        video(id);
        remove(id);
        return ApiServer.ok();
    }

    /** Clears the reports of a reported video, which stays. */
    JsonObject inspectPass(ApiServer.Req req) throws ApiServer.ApiError {
        requireAdmin(req);
        long id = id(req.require("pic_id"));
        video(id);
        if (mReports.remove(id) == null) {
            throw new ApiServer.ApiError(ApiServer.ERR_NOT_FOUND, "该视频没有待处理的举报");
        }
        return ApiServer.ok();
    }

    private void requireAdmin(ApiServer.Req req) throws ApiServer.ApiError {
        if (!mAdmins.contains(req.requireUser())) {
            throw new ApiServer.ApiError(ERR_FORBIDDEN, "没有审核权限");
        }
    }

    private JsonObject video(long id) throws ApiServer.ApiError {
        JsonObject video = s.mVideos.get(id);
        if (video == null) {
            throw new ApiServer.ApiError(ApiServer.ERR_NOT_FOUND, "视频不存在");
        }
        return video;
    }

    /** The video is gone from every list; its author has one work less. */
    private void remove(long id) {
        JsonObject video = s.mVideos.remove(id);
        s.mVotes.remove(id);
        mReports.remove(id);
        JsonObject author = s.mUsers.get(video.get("author").getAsLong());
        if (author != null) {
            author.addProperty("pic_count", Math.max(0, author.get("pic_count").getAsInt() - 1));
        }
    }

    private static long id(String value) throws ApiServer.ApiError {
        try {
            return Long.parseLong(value);
        } catch (NumberFormatException e) {
            throw new ApiServer.ApiError(ApiServer.ERR_PARAM, "参数错误");
        }
    }

    private static JsonObject item(String title, String url) {
        JsonObject item = new JsonObject();
        item.addProperty("title", title);
        item.addProperty("url", url);
        return item;
    }
}
