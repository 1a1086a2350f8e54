// Stand-in for the API server's video part: one video, likes, and the video feeds the pagers page through (hot, recommend, newest, follow, a music's videos, a user's videos).
package apiserver;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

class VideoApi {
    static final int ERR_LIKED = -100;
    static final int ERR_NOT_LIKED = -101;
    static final int ERR_VIDEO_GONE = -303;
    static final int PAGE_SIZE = 10;

    final ApiServer s;

    VideoApi(ApiServer s) {
        this.s = s;
        s.route("GET", "/v1/video/%s", this::detail);
        s.route("POST", "/v1/video/%s/like", req -> vote(req, true));
        s.route("POST", "/v1/video/%s/unlike", req -> vote(req, false));
        s.route("GET", "/v1/videos/hot_beta", this::hot);
        s.route("GET", "/v1/videos/recommend", this::recommend);
        s.route("GET", "/v1/videos/newest", this::newest);
        s.route("GET", "/v1/videos/follow", this::followFeed);
        s.route("GET", "/v1/music/videos/hot", req -> musicVideos(req, true));
        s.route("GET", "/v1/music/videos/new", req -> musicVideos(req, false));
        s.route("GET", "/v1/user/%s/videos", this::userVideos);
    }

    /**
     * Every video has a music: one made without a song plays its own sound ("原声" by its author).
     */
    static void complete(JsonObject video) {
        if (!video.has("song_data")) {
            JsonObject sound = new JsonObject();
            sound.addProperty("id", "0");
            sound.addProperty("name", "原声");
            sound.add("author", video.getAsJsonObject("author").get("name"));
            video.add("song_data", sound);
        }
    }

    JsonObject stored(long id) throws ApiServer.ApiError {
        JsonObject video = s.mVideos.get(id);
        if (video == null) {
            throw new ApiServer.ApiError(ERR_VIDEO_GONE, "视频已被删除");
        }
        return video;
    }

    Set<Long> voters(long id) {
        return s.mVotes.computeIfAbsent(id, k -> new HashSet<>());
    }

    JsonObject detail(ApiServer.Req req) throws ApiServer.ApiError {
        long id = req.arg(0);
        stored(id);
        JsonObject out = ApiServer.ok();
        out.add("feed", s.video(id, req.userId()));
        return out;
    }

    JsonObject vote(ApiServer.Req req, boolean like) throws ApiServer.ApiError {
        long uid = req.requireUser();
        long id = req.arg(0);
        JsonObject video = stored(id);
        Set<Long> voters = voters(id);
        if (like && voters.contains(uid)) {
            throw new ApiServer.ApiError(ERR_LIKED, "已经赞过了");
        }
        if (!like && !voters.contains(uid)) {
            throw new ApiServer.ApiError(ERR_NOT_LIKED, "还没有赞过");
        }
        if (like) {
            voters.add(uid);
        } else {
            voters.remove(uid);
        }
        int count = Math.max(0, video.get("vote_count").getAsInt() + (like ? 1 : -1));
        video.addProperty("vote_count", count);
        JsonObject out = ApiServer.ok();
        out.addProperty("count", count);
        out.addProperty("comment_count", video.get("comment_count").getAsInt());
        return out;
    }

    /** Video ids from newest to oldest. */
    List<Long> newestIds() {
        List<Long> ids = new ArrayList<>(s.mVideos.keySet());
        ids.sort(Comparator.comparingLong((Long id) -> s.mVideos.get(id).get("created_at").getAsLong()).reversed()
                .thenComparing(Comparator.reverseOrder()));
        return ids;
    }

    /** Video ids from the most liked down; a video's hot score is its place here, from 1. */
    List<Long> hotIds() {
        List<Long> ids = new ArrayList<>(s.mVideos.keySet());
        ids.sort(Comparator.comparingInt((Long id) -> s.mVideos.get(id).get("vote_count").getAsInt()).reversed()
                .thenComparing(Comparator.naturalOrder()));
        return ids;
    }

    /**
     * The page after the video with id "last" when it is given (and in the list), else the
     * numbered page.
     */
    static List<Long> page(List<Long> ids, long last, int page, int count) {
        int from;
        int at = last > 0 ? ids.indexOf(last) : -1;
        if (at >= 0) {
            from = at + 1;
        } else {
            from = (Math.max(page, 1) - 1) * count;
        }
        if (from >= ids.size()) {
            return new ArrayList<>();
        }
        return new ArrayList<>(ids.subList(from, Math.min(ids.size(), from + count)));
    }

    JsonObject feeds(List<Long> ids, Long viewer) {
        JsonObject out = ApiServer.ok();
        out.add("feeds", s.videos(ids, viewer));
        out.addProperty("last", ids.isEmpty() ? 0 : ids.get(ids.size() - 1));
        return out;
    }

    JsonObject hot(ApiServer.Req req) {
        List<Long> ranked = hotIds();
        long score = parseLong(req.param("score"));
        int count = count(req);
        boolean inc = !"dec".equals(req.param("order"));
        JsonArray feeds = new JsonArray();
        List<Integer> places = new ArrayList<>();
        for (int place = 1; place <= ranked.size(); place++) {
            if (inc ? place > score : (score <= 0 || place < score)) {
                places.add(place);
            }
        }
        if (!inc) {
            places.sort(Comparator.reverseOrder());
        }
        for (int place : places.subList(0, Math.min(count, places.size()))) {
            JsonObject video = s.video(ranked.get(place - 1), req.userId());
            video.addProperty("score", place);
            feeds.add(video);
        }
        JsonObject out = ApiServer.ok();
        out.add("feeds", feeds);
        return out;
    }

    JsonObject recommend(ApiServer.Req req) {
        Long viewer = req.userId();
        List<Long> ids = new ArrayList<>();
        for (long id : hotIds()) {
            if (viewer == null || s.mVideos.get(id).get("author").getAsLong() != viewer) {
                ids.add(id);
            }
        }
        List<Long> page = page(ids, 0, parseInt(req.param("page"), 1), count(req));
        JsonObject out = feeds(page, viewer);
        // The discover page (recommend=1) also shows the covers of the videos that come next.
        if ("1".equals(req.param("recommend"))) {
            JsonArray cover = new JsonArray();
            int next = page.isEmpty() ? ids.size() : ids.indexOf(page.get(page.size() - 1)) + 1;
            for (int i = next; i < ids.size() && cover.size() < 4; i++) {
                cover.add(s.mVideos.get(ids.get(i)).get("pic_url"));
            }
            out.add("cover", cover);
        }
        return out;
    }

    JsonObject newest(ApiServer.Req req) {
        JsonObject out = feeds(page(newestIds(), parseLong(req.param("last")), parseInt(req.param("page"), 1), count(req)), req.userId());
        out.addProperty("title", "最新");
        return out;
    }

    JsonObject followFeed(ApiServer.Req req) throws ApiServer.ApiError {
        long uid = req.requireUser();
        List<Long> ids = new ArrayList<>();
        for (long id : newestIds()) {
            if (s.follows(uid).contains(s.mVideos.get(id).get("author").getAsLong())) {
                ids.add(id);
            }
        }
        return feeds(page(ids, parseLong(req.param("last")), parseInt(req.param("page"), 1), count(req)), uid);
    }

    JsonObject musicVideos(ApiServer.Req req, boolean hot) throws ApiServer.ApiError {
        String songId = req.require("song_id");
        List<Long> ids = new ArrayList<>();
        for (long id : hot ? hotIds() : newestIds()) {
            JsonObject video = s.mVideos.get(id);
            if (video.has("song") && songId.equals(video.get("song").getAsString())) {
                ids.add(id);
            }
        }
        return feeds(page(ids, parseLong(req.param("last")), parseInt(req.param("page"), 1), count(req)), req.userId());
    }

    /** A user's videos, newest first; "page" in the answer is the page to ask for next. */
    JsonObject userVideos(ApiServer.Req req) throws ApiServer.ApiError {
        long uid = req.arg(0);
        if (!s.mUsers.containsKey(uid)) {
            throw new ApiServer.ApiError(ApiServer.ERR_NOT_FOUND, "用户不存在");
        }
        List<Long> ids = new ArrayList<>();
        for (long id : newestIds()) {
            if (s.mVideos.get(id).get("author").getAsLong() == uid) {
                ids.add(id);
            }
        }
        int page = parseInt(req.param("page"), 1);
        JsonObject out = feeds(page(ids, parseLong(req.param("last_id")), page, count(req)), req.userId());
        out.addProperty("page", page + 1);
        return out;
    }

    static int count(ApiServer.Req req) {
        int count = parseInt(req.param("count"), PAGE_SIZE);
        return count > 0 ? count : PAGE_SIZE;
    }

    static long parseLong(String value) {
        try {
            return value.isEmpty() ? 0 : Long.parseLong(value);
        } catch (NumberFormatException e) {
            return 0;
        }
    }

    static int parseInt(String value, int fallback) {
        try {
            return value.isEmpty() ? fallback : Integer.parseInt(value);
        } catch (NumberFormatException e) {
            return fallback;
        }
    }
}
