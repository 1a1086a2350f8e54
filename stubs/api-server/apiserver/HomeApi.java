// Stand-in for the app's API server, home part: the follow grid (lives and videos of followed users)
// and the live lists (list with banners, recommended lives, live state), over the server's videos
// and users and the lives and banners seeded from stubs/api-server/seed-home.json.
package apiserver;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Map;

class HomeApi {
    static final String SEED = "stubs/api-server/seed-home.json";
    static final int PAGE_SIZE = 10;
    static final int STREAM_PAGE_SIZE = 10;

    final ApiServer s;
    final JsonArray mBanners = new JsonArray();

    HomeApi(ApiServer s) {
        this.s = s;
        load(Paths.get(SEED));
        s.route("GET", "/v1/videos/follow_live", this::followLive);
        s.route("GET", "/v1/live/list", this::liveList);
        s.route("GET", "/v1/live/get", this::liveGet);
        s.route("GET", "/v1/live/recommend", this::liveRecommend);
    }

    void load(Path seed) {
        JsonObject root = ApiServer.readSeed(seed);
        for (JsonElement e : ApiServer.array(root, "lives")) {
            JsonObject live = e.getAsJsonObject().deepCopy();
            s.mStreams.putIfAbsent(live.get("author").getAsLong(), live);
        }
        for (JsonElement e : ApiServer.array(root, "banners")) {
            mBanners.add(e.getAsJsonObject().deepCopy());
        }
    }

    // ---- follow ----

    /** Newest first: the later created_at, then the larger id. */
    int newerFirst(Long a, Long b) {
        long ca = longField(s.mVideos.get(a), "created_at");
        long cb = longField(s.mVideos.get(b), "created_at");
        if (ca != cb) {
            return Long.compare(cb, ca);
        }
        return Long.compare(b, a);
    }

    /**
     * The page of ids that comes after the one with id last in this order; a last that is gone
     * from the list falls back to the smaller ids, which are the older ones.
     */
    JsonObject page(List<Long> ordered, long last, int count, Long viewer) {
        int start = 0;
        if (last > 0) {
            int at = ordered.indexOf(last);
            if (at >= 0) {
                start = at + 1;
            } else {
                start = ordered.size();
                for (int i = 0; i < ordered.size(); i++) {
                    if (ordered.get(i) < last) {
                        start = i;
                        break;
                    }
                }
            }
        }
        List<Long> page = ordered.subList(Math.min(start, ordered.size()), Math.min(start + count, ordered.size()));
        JsonObject out = ApiServer.ok();
        out.add("feeds", s.videos(page, viewer));
        out.addProperty("last", page.isEmpty() ? last : page.get(page.size() - 1));
        return out;
    }

    /**
     * What the viewer follows: the running lives of followed users, newest first, then their
     * videos, newest first. "score" pages the lives (the "score" of the last live seen; -1 once
     * they are done); videos come once a page of lives is not full, paged by "last".
     */
    JsonObject followLive(ApiServer.Req req) throws ApiServer.ApiError {
        long uid = req.requireUser();
        long score = longParam(req, "score", 0);
        JsonArray streams = new JsonArray();
        if (score >= 0) {
            List<JsonObject> lives = new ArrayList<>();
            for (JsonObject live : s.mStreams.values()) {
                long started = longField(live, "started_at");
                if (s.follows(uid).contains(longField(live, "author")) && (score == 0 || started < score)) {
                    lives.add(live);
                }
            }
            lives.sort(Comparator.comparingLong((JsonObject live) -> -longField(live, "started_at")));
            for (int i = 0; i < lives.size() && i < STREAM_PAGE_SIZE; i++) {
                streams.add(live(lives.get(i), uid));
            }
        }
        JsonObject out;
        if (streams.size() < STREAM_PAGE_SIZE) {
            out = page(followedVideos(uid), longParam(req, "last", 0), intParam(req, "count", PAGE_SIZE), uid);
        } else {
            out = ApiServer.ok();
            out.add("feeds", new JsonArray());
            out.addProperty("last", longParam(req, "last", 0));
        }
        out.add("stream", streams);
        return out;
    }

    List<Long> followedVideos(long uid) {
        List<Long> ids = new ArrayList<>();
        for (Map.Entry<Long, JsonObject> e : s.mVideos.entrySet()) {
            if (s.follows(uid).contains(longField(e.getValue(), "author"))) {
                ids.add(e.getKey());
            }
        }
        ids.sort(this::newerFirst);
        return ids;
    }

    // ---- lives ----

    /** A live as the app reads it: a video with a stream id, its author filled in. */
    JsonObject live(JsonObject stored, Long viewer) {
        JsonObject live = stored.deepCopy();
        live.add("author", s.user(longField(stored, "author"), viewer));
        live.addProperty("score", longField(stored, "started_at"));
        live.addProperty("id", longField(stored, "room_id"));
        return live;
    }

    /**
     * The running lives, the most watched first, page by page; the first page also has the
     * banners.
     */
    JsonObject liveList(ApiServer.Req req) throws ApiServer.ApiError {
        int page = Math.max(1, intParam(req, "page", 1));
        int count = intParam(req, "count", PAGE_SIZE);
        List<JsonObject> lives = new ArrayList<>(s.mStreams.values());
        lives.sort(Comparator.comparingLong((JsonObject live) -> -longField(live, "visitors_count")));
        JsonObject out = ApiServer.ok();
        out.add("feeds", livePage(lives, page, count, req.userId()));
        if (page == 1) {
            out.add("banners", mBanners.deepCopy());
        }
        return out;
    }

    /**
     * Lives to recommend: the nearest first when lat and lon are given, else the most watched.
     */
    JsonObject liveRecommend(ApiServer.Req req) throws ApiServer.ApiError {
        int page = Math.max(1, intParam(req, "page", 1));
        int count = intParam(req, "count", PAGE_SIZE);
        List<JsonObject> lives = new ArrayList<>(s.mStreams.values());
        Double lat = doubleParam(req, "lat");
        Double lon = doubleParam(req, "lon");
        if (lat != null && lon != null) {
            lives.sort(Comparator.comparingDouble((JsonObject live) -> distance(lat, lon, live)));
        } else {
            lives.sort(Comparator.comparingLong((JsonObject live) -> -longField(live, "visitors_count")));
        }
        JsonObject out = ApiServer.ok();
        out.add("feeds", livePage(lives, page, count, req.userId()));
        return out;
    }

    JsonArray livePage(List<JsonObject> lives, int page, int count, Long viewer) {
        JsonArray feeds = new JsonArray();
        for (int i = (page - 1) * count; i < lives.size() && i < page * count; i++) {
            feeds.add(live(lives.get(i), viewer));
        }
        return feeds;
    }

    /**
     * Whether the user with this id at this account origin is live now: status 1 with the live,
     * or 0.
     */
    JsonObject liveGet(ApiServer.Req req) throws ApiServer.ApiError {
        Long uid = s.findByOrigin(longParam(req, "creator_source", 0), longParam(req, "creator_id", 0));
        JsonObject out = ApiServer.ok();
        out.addProperty("status", 0);
        if (uid != null) {
            for (JsonObject live : s.mStreams.values()) {
                if (longField(live, "author") == uid) {
                    out.addProperty("status", 1);
                    out.add("live", live(live, req.userId()));
                    break;
                }
            }
        }
        return out;
    }

    /** Kilometres between the point and the live, on a sphere; lives without a place go last. */
    static double distance(double lat, double lon, JsonObject live) {
        if (!live.has("lat") || !live.has("lon")) {
            return Double.MAX_VALUE;
        }
        double la1 = Math.toRadians(lat);
        double la2 = Math.toRadians(live.get("lat").getAsDouble());
        double dla = la2 - la1;
        double dlo = Math.toRadians(live.get("lon").getAsDouble() - lon);
        double a = Math.sin(dla / 2) * Math.sin(dla / 2) + Math.cos(la1) * Math.cos(la2) * Math.sin(dlo / 2) * Math.sin(dlo / 2);
        return 6371 * 2 * Math.atan2(Math.sqrt(a), Math.sqrt(1 - a));
    }

    // ---- params ----

    static long longField(JsonObject o, String name) {
        return o != null && o.has(name) && !o.get(name).isJsonNull() ? o.get(name).getAsLong() : 0;
    }

    static int intField(JsonObject o, String name) {
        return (int) longField(o, name);
    }

    static long longParam(ApiServer.Req req, String name, long fallback) throws ApiServer.ApiError {
        String value = req.param(name);
        if (value.isEmpty()) {
            return fallback;
        }
        try {
            return Long.parseLong(value);
        } catch (NumberFormatException e) {
            throw new ApiServer.ApiError(ApiServer.ERR_PARAM, "参数错误: " + name);
        }
    }

    static int intParam(ApiServer.Req req, String name, int fallback) throws ApiServer.ApiError {
        long value = longParam(req, name, fallback);
        return value > 0 ? (int) Math.min(value, 100) : fallback;
    }

    static Double doubleParam(ApiServer.Req req, String name) throws ApiServer.ApiError {
        String value = req.param(name);
        if (value.isEmpty()) {
            return null;
        }
        try {
            return Double.parseDouble(value);
        } catch (NumberFormatException e) {
            throw new ApiServer.ApiError(ApiServer.ERR_PARAM, "参数错误: " + name);
        }
    }
}
