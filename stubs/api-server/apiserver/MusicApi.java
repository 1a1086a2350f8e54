// Stand-in for the API server's music part: the library's banners, libraries and their song lists, the "can this song be used" check and the music search; seeded from stubs/api-server/seed-music.json.
package apiserver;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

class MusicApi {
    static final String SEED = "stubs/api-server/seed-music.json";
    static final int ERR_MUSIC_OFFLINE = -310;
    static final int PAGE_SIZE = 10;

    final ApiServer s;
    /** Library id to the library: its name and the ids of its songs in order. */
    final Map<String, JsonObject> mLibs = new LinkedHashMap<>();
    final List<JsonObject> mBanners = new ArrayList<>();

    MusicApi(ApiServer s) {
        this.s = s;
        s.route("GET", "/v1/music/banner", this::banners);
        s.route("GET", "/v1/music/lib", this::libs);
        s.route("GET", "/v1/music/songs", this::songs);
        s.route("GET", "/v1/music/can_use", this::canUse);
        s.route("GET", "/v1/search/music", this::search);
        load(Paths.get(SEED));
    }

    void load(Path seed) {
        JsonObject root = ApiServer.readSeed(seed);
        for (JsonElement e : ApiServer.array(root, "musics")) {
            JsonObject music = e.getAsJsonObject();
            s.mMusics.put(music.get("id").getAsString(), music);
        }
        for (JsonElement e : ApiServer.array(root, "libs")) {
            JsonObject lib = e.getAsJsonObject();
            mLibs.put(lib.get("id").getAsString(), lib);
        }
        for (JsonElement e : ApiServer.array(root, "banners")) {
            mBanners.add(e.getAsJsonObject());
        }
        if (root.has("pages")) {
            for (Map.Entry<String, JsonElement> page : root.getAsJsonObject("pages").entrySet()) {
                s.mPages.put(page.getKey(), page.getValue().getAsString());
            }
        }
    }

    /** A song as the app reads it; the server's own flags stay behind. */
    JsonObject music(String id) {
        JsonObject music = s.mMusics.get(id).deepCopy();
        music.remove("offline");
        return music;
    }

    JsonObject banners(ApiServer.Req req) {
        String base = "http://" + req.exchange.getRequestHeaders().getFirst("Host");
        JsonArray data = new JsonArray();
        for (JsonObject banner : mBanners) {
            JsonObject shown = banner.deepCopy();
            String target = shown.get("redirect_id").getAsString();
            if ("web".equals(shown.get("redirect_type").getAsString()) && target.startsWith("/")) {
                shown.addProperty("redirect_id", base + target);
            }
            data.add(shown);
        }
        JsonObject out = ApiServer.ok();
        out.add("data", data);
        return out;
    }

    JsonObject libs(ApiServer.Req req) {
        List<String> ids = page(new ArrayList<>(mLibs.keySet()), VideoApi.parseInt(req.param("page"), 1), PAGE_SIZE);
        JsonArray list = new JsonArray();
        for (String id : ids) {
            JsonObject lib = new JsonObject();
            lib.addProperty("id", id);
            lib.addProperty("name", mLibs.get(id).get("name").getAsString());
            list.add(lib);
        }
        JsonObject out = ApiServer.ok();
        out.add("lib_list", list);
        return out;
    }

    JsonObject songs(ApiServer.Req req) throws ApiServer.ApiError {
        JsonObject lib = mLibs.get(req.require("lib_id"));
        if (lib == null) {
            throw new ApiServer.ApiError(ApiServer.ERR_NOT_FOUND, "歌单不存在");
        }
        List<String> ids = new ArrayList<>();
        for (JsonElement e : lib.getAsJsonArray("songs")) {
            ids.add(e.getAsString());
        }
        return songList(page(ids, VideoApi.parseInt(req.param("page"), 1), PAGE_SIZE));
    }

    JsonObject canUse(ApiServer.Req req) throws ApiServer.ApiError {
        JsonObject music = s.mMusics.get(req.require("song_id"));
        if (music == null) {
            throw new ApiServer.ApiError(ApiServer.ERR_NOT_FOUND, "音乐不存在");
        }
        if (music.has("offline") && music.get("offline").getAsBoolean()) {
            throw new ApiServer.ApiError(ERR_MUSIC_OFFLINE, "这首音乐已下架，换一首吧");
        }
        return ApiServer.ok();
    }

    /** Songs whose name or singer holds the words, by song id. */
    JsonObject search(ApiServer.Req req) throws ApiServer.ApiError {
        String q = req.require("q").toLowerCase(Locale.ROOT);
        List<String> ids = new ArrayList<>();
        for (Map.Entry<String, JsonObject> entry : s.mMusics.entrySet()) {
            JsonObject music = entry.getValue();
            if (music.get("name").getAsString().toLowerCase(Locale.ROOT).contains(q)
                    || music.get("author").getAsString().toLowerCase(Locale.ROOT).contains(q)) {
                ids.add(entry.getKey());
            }
        }
        ids.sort(null);
        return songList(page(ids, VideoApi.parseInt(req.param("page"), 1), VideoApi.count(req)));
    }

    JsonObject songList(List<String> ids) {
        JsonArray songs = new JsonArray();
        for (String id : ids) {
            songs.add(music(id));
        }
        JsonObject out = ApiServer.ok();
        out.add("songs", songs);
        return out;
    }

    static <T> List<T> page(List<T> items, int page, int count) {
        int from = (Math.max(page, 1) - 1) * count;
        if (from >= items.size()) {
            return new ArrayList<>();
        }
        return new ArrayList<>(items.subList(from, Math.min(items.size(), from + count)));
    }
}
