// Stand-in for the API's user pages: profile query, home page, follow and unfollow,
// followings and fans lists, blacklist and user search. Extra seed data: seed-users.json.
package apiserver;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

class UserApi {
    static final String SEED = "stubs/api-server/seed-users.json";
    static final int PAGE_SIZE = 12;
    static final int ERR_BLOCKED = -402;

    final ApiServer s;
    /** Who each user has put on their blacklist, in the order added. */
    final Map<Long, Set<Long>> mBlacklist = new HashMap<>();
    final Map<Long, JsonObject> mCoupons = new HashMap<>();

    UserApi(ApiServer s) {
        this.s = s;
        load(Paths.get(SEED));
        s.route("GET", "/v1/user/query", this::query);
        s.route("GET", "/v1/user/%s/home", this::home);
        s.route("GET", "/v1/user/%s/follows", this::followList);
        s.route("GET", "/v1/user/%s/fans", this::fansList);
        s.route("POST", "/v1/user/follow", this::follow);
        s.route("POST", "/v1/user/unfollow", this::unfollow);
        s.route("GET", "/v1/user/blacklist", this::blacklist);
        s.route("POST", "/v1/user/%s/blacklist/add", this::blacklistAdd);
        s.route("POST", "/v1/user/%s/blacklist/delete", this::blacklistDelete);
        s.route("GET", "/v1/search/user", this::search);
    }

    void load(Path seed) {
        JsonObject root = ApiServer.readSeed(seed);
        for (JsonElement e : ApiServer.array(root, "blacklist")) {
            JsonArray pair = e.getAsJsonArray();
            blocked(pair.get(0).getAsLong()).add(pair.get(1).getAsLong());
        }
        for (JsonElement e : ApiServer.array(root, "streams")) {
            JsonObject stream = e.getAsJsonObject();
            s.mStreams.put(stream.get("author").getAsLong(), stream);
        }
        for (JsonElement e : ApiServer.array(root, "videos")) {
            JsonObject video = e.getAsJsonObject();
            s.mVideos.put(video.get("id").getAsLong(), video);
        }
        if (root.has("coupons")) {
            for (Map.Entry<String, JsonElement> entry : root.getAsJsonObject("coupons").entrySet()) {
                mCoupons.put(Long.parseLong(entry.getKey()), entry.getValue().getAsJsonObject());
            }
        }
    }

    Set<Long> blocked(long uid) {
        return mBlacklist.computeIfAbsent(uid, k -> new LinkedHashSet<>());
    }

    long existing(long uid) throws ApiServer.ApiError {
        if (!s.mUsers.containsKey(uid)) {
            throw new ApiServer.ApiError(ApiServer.ERR_NOT_FOUND, "用户不存在");
        }
        return uid;
    }

    /** The user named by origin and origin id in the given params. */
    long byOrigin(ApiServer.Req req, String sourceParam, String idParam) throws ApiServer.ApiError {
        try {
            Long uid = s.findByOrigin(Long.parseLong(req.require(sourceParam)), Long.parseLong(req.require(idParam)));
            if (uid == null) {
                throw new ApiServer.ApiError(ApiServer.ERR_NOT_FOUND, "用户不存在");
            }
            return uid;
        } catch (NumberFormatException e) {
            throw new ApiServer.ApiError(ApiServer.ERR_PARAM, "参数错误");
        }
    }

    static int intParam(ApiServer.Req req, String name, int fallback) {
        try {
            return req.param(name).isEmpty() ? fallback : Integer.parseInt(req.param(name));
        } catch (NumberFormatException e) {
            return fallback;
        }
    }

    // ---- profile ----

    /** The profile as the user page reads it: flat fields, the coupon records with their templates. */
    JsonObject query(ApiServer.Req req) throws ApiServer.ApiError {
        long uid = byOrigin(req, "query_source", "query_source_id");
        Long viewer = req.userId();
        JsonObject user = s.user(uid, viewer);
        JsonObject out = ApiServer.ok();
        for (Map.Entry<String, JsonElement> entry : user.entrySet()) {
            out.add(entry.getKey(), entry.getValue());
        }
        out.add("avatar", user.get("headurl"));
        out.addProperty("pic_count", userVideos(uid).size());
        out.addProperty("is_block", viewer != null && blocked(viewer).contains(uid));
        JsonObject coupons = mCoupons.get(uid);
        out.addProperty("receive_total", coupons == null ? 0 : coupons.get("receive_total").getAsLong());
        out.addProperty("send_total", coupons == null ? 0 : coupons.get("send_total").getAsLong());
        if (coupons != null) {
            JsonObject templates = new JsonObject();
            templates.addProperty("a", "/files/avatar/$.png");
            templates.addProperty("g", "/files/gift/$.png");
            out.add("t", templates);
            JsonArray records = new JsonArray();
            for (JsonElement e : ApiServer.array(coupons, "records")) {
                JsonObject record = e.getAsJsonObject();
                JsonObject from = s.mUsers.get(record.get("from").getAsLong());
                JsonObject item = new JsonObject();
                item.addProperty("a", String.valueOf(from.get("id").getAsLong()));
                item.add("c", record.get("coupon"));
                item.add("b", from.get("id"));
                item.add("s", from.get("origin"));
                item.add("p", from.get("origin_id"));
                item.add("r", record.get("rank"));
                records.add(item);
            }
            out.add("cr", records);
        }
        return out;
    }

    /** The user's videos, newest first. */
    List<Long> userVideos(long uid) {
        List<Long> ids = new ArrayList<>();
        for (Map.Entry<Long, JsonObject> entry : s.mVideos.entrySet()) {
            if (entry.getValue().get("author").getAsLong() == uid) {
                ids.add(entry.getKey());
            }
        }
        ids.sort((a, b) -> {
            long ta = createdAt(a);
            long tb = createdAt(b);
            return ta != tb ? Long.compare(tb, ta) : Long.compare(b, a);
        });
        return ids;
    }

    long createdAt(long videoId) {
        JsonObject video = s.mVideos.get(videoId);
        return video.has("created_at") ? video.get("created_at").getAsLong() : 0;
    }

    /** One page of the user's videos after the video last_id (0: from the start). */
    List<Long> page(long uid, long lastId) {
        List<Long> ids = userVideos(uid);
        int from = 0;
        if (lastId > 0) {
            int index = ids.indexOf(lastId);
            from = index < 0 ? ids.size() : index + 1;
        }
        return ids.subList(Math.min(from, ids.size()), Math.min(from + PAGE_SIZE, ids.size()));
    }

    JsonObject home(ApiServer.Req req) throws ApiServer.ApiError {
        long uid = existing(req.arg(0));
        Long viewer = req.userId();
        JsonObject out = ApiServer.ok();
        JsonArray streams = new JsonArray();
        JsonObject stream = s.mStreams.get(uid);
        if (stream != null) {
            JsonObject live = stream.deepCopy();
            live.remove("author");
            live.addProperty("id", stream.get("room_id").getAsLong());
            live.add("author", s.user(uid, viewer));
            streams.add(live);
        }
        out.add("stream", streams);
        out.add("feeds", s.videos(page(uid, 0), viewer));
        JsonObject user = s.user(uid, viewer);
        user.addProperty("pic_count", userVideos(uid).size());
        out.add("user", user);
        out.addProperty("page", 2);
        return out;
    }

    // ---- follow ----

    JsonObject follow(ApiServer.Req req) throws ApiServer.ApiError {
        long viewer = req.requireUser();
        long target = byOrigin(req, "f_source", "f_uid");
        if (target == viewer) {
            throw new ApiServer.ApiError(ApiServer.ERR_PARAM, "不能关注自己");
        }
        if (blocked(target).contains(viewer)) {
            throw new ApiServer.ApiError(ERR_BLOCKED, "对方已将你拉黑，无法关注");
        }
        if (blocked(viewer).contains(target)) {
            throw new ApiServer.ApiError(ERR_BLOCKED, "你已将对方拉黑，请先移出黑名单");
        }
        s.follows(viewer).add(target);
        JsonObject out = ApiServer.ok();
        out.add("user", s.user(target, viewer));
        return out;
    }

    JsonObject unfollow(ApiServer.Req req) throws ApiServer.ApiError {
        long viewer = req.requireUser();
        long target = byOrigin(req, "unf_source", "unf_uid");
        s.follows(viewer).remove(target);
        JsonObject out = ApiServer.ok();
        out.add("user", s.user(target, viewer));
        return out;
    }

    JsonObject followList(ApiServer.Req req) throws ApiServer.ApiError {
        long uid = existing(req.arg(0));
        return userPage(req, new ArrayList<>(s.follows(uid)), "data");
    }

    JsonObject fansList(ApiServer.Req req) throws ApiServer.ApiError {
        long uid = existing(req.arg(0));
        return userPage(req, s.fans(uid), "data");
    }

    /** Page "page" (from 1) of "count" users, each as the viewer sees them. */
    JsonObject userPage(ApiServer.Req req, List<Long> ids, String key) {
        int page = Math.max(1, intParam(req, "page", 1));
        int count = Math.max(1, intParam(req, "count", 20));
        int from = Math.min((page - 1) * count, ids.size());
        JsonArray list = new JsonArray();
        for (long id : ids.subList(from, Math.min(from + count, ids.size()))) {
            list.add(s.user(id, req.userId()));
        }
        JsonObject out = ApiServer.ok();
        out.add(key, list);
        out.addProperty("page", page);
        out.addProperty("has_more", from + count < ids.size());
        return out;
    }

    // ---- blacklist ----

    JsonObject blacklist(ApiServer.Req req) throws ApiServer.ApiError {
        long viewer = req.requireUser();
        List<Long> ids = new ArrayList<>(blocked(viewer));
        Collections.reverse(ids);
        return userPage(req, ids, "data");
    }

    /** Blocking drops the follows both ways. */
    JsonObject blacklistAdd(ApiServer.Req req) throws ApiServer.ApiError {
        long viewer = req.requireUser();
        long target = existing(req.arg(0));
        if (target == viewer) {
            throw new ApiServer.ApiError(ApiServer.ERR_PARAM, "不能拉黑自己");
        }
        blocked(viewer).add(target);
        s.follows(viewer).remove(target);
        s.follows(target).remove(viewer);
        return ApiServer.ok();
    }

    JsonObject blacklistDelete(ApiServer.Req req) throws ApiServer.ApiError {
        long viewer = req.requireUser();
        blocked(viewer).remove(existing(req.arg(0)));
        return ApiServer.ok();
    }

    // ---- search ----

    /**
     * Users whose name holds the keyword, or whose nick id is it. Avatars go out as a template key
     * "t" and the part that replaces "$" in that template.
     */
    JsonObject search(ApiServer.Req req) throws ApiServer.ApiError {
        String q = req.require("q").toLowerCase(Locale.ROOT);
        List<Long> ids = new ArrayList<>();
        for (Map.Entry<Long, JsonObject> entry : s.mUsers.entrySet()) {
            JsonObject user = entry.getValue();
            String name = user.get("name").getAsString().toLowerCase(Locale.ROOT);
            if ((!name.isEmpty() && name.contains(q)) || q.equals(user.get("nick_id").getAsString())) {
                ids.add(entry.getKey());
            }
        }
        JsonObject out = userPage(req, ids, "users");
        for (JsonElement e : out.getAsJsonArray("users")) {
            JsonObject user = e.getAsJsonObject();
            String headurl = user.get("headurl").getAsString();
            if (headurl.startsWith("/files/")) {
                user.addProperty("t", "f");
                user.addProperty("avatar", headurl.substring("/files/".length()));
            } else {
                user.addProperty("t", "u");
                user.addProperty("avatar", headurl);
            }
        }
        JsonObject template = new JsonObject();
        template.addProperty("f", "/files/$");
        template.addProperty("u", "$");
        out.add("template", template);
        return out;
    }
}
