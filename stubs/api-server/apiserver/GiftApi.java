// Stand-in for the API's gifts: the gift catalog (live domain) and the reward a viewer sends to a video, which takes
// the gift's price from the sender's diamonds (ApiServer's balances) and credits the video and its author.
// Seed data: seed-gift.json (the catalog).
package apiserver;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.LinkedHashMap;
import java.util.Map;

class GiftApi {
    static final String SEED = "stubs/api-server/seed-gift.json";
    static final int TYPE_LIVE = 1;
    static final int TYPE_VIDEO = 2;
    static final int ERR_BALANCE = -1505;

    /** The catalog by gift id: gd, gn, ig, pr, and the types (live room, video) it is offered in. */
    private static final Map<Long, JsonObject> GIFTS = new LinkedHashMap<>();

    final ApiServer s;

    GiftApi(ApiServer s) {
        this.s = s;
        load(Paths.get(SEED));
        s.route("GET", "/v1/live/gift/list", this::list);
        s.route("POST", "/v1/video/%s/reward", this::reward);
    }

    static synchronized void load(Path seed) {
        if (!GIFTS.isEmpty()) {
            return;
        }
        JsonObject root = ApiServer.readSeed(seed);
        for (JsonElement e : ApiServer.array(root, "gifts")) {
            JsonObject gift = e.getAsJsonObject();
            GIFTS.put(gift.get("gd").getAsLong(), gift);
        }
    }

    /**
     * A gift of the catalog as the app reads it (gd, gn, ig, pr), or null.
     */
    static JsonObject gift(long id) {
        load(Paths.get(SEED));
        JsonObject gift = GIFTS.get(id);
        if (gift == null) {
            return null;
        }
        JsonObject out = gift.deepCopy();
        out.remove("types");
        return out;
    }

    static boolean offeredIn(JsonObject gift, int type) {
        for (JsonElement t : ApiServer.array(gift, "types")) {
            if (t.getAsInt() == type) {
                return true;
            }
        }
        return false;
    }

    JsonObject list(ApiServer.Req req) throws ApiServer.ApiError {
        int type = UserApi.intParam(req, "type", TYPE_LIVE);
        JsonArray gifts = new JsonArray();
        for (JsonObject gift : GIFTS.values()) {
            if (offeredIn(gift, type)) {
                gifts.add(gift(gift.get("gd").getAsLong()));
            }
        }
        JsonObject out = ApiServer.ok();
        out.add("gifts", gifts);
        return out;
    }

    /**
     * The gift's price goes from the sender's balance to the video's coins and its author's received total;
     * the author gets a message of it.
     */
    JsonObject reward(ApiServer.Req req) throws ApiServer.ApiError {
        long uid = req.requireUser();
        long videoId = req.arg(0);
        JsonObject video = s.mVideos.get(videoId);
        if (video == null) {
            throw new ApiServer.ApiError(VideoApi.ERR_VIDEO_GONE, "视频已被删除");
        }
        JsonObject gift = GIFTS.get(HomeApi.longParam(req, "gift_id", 0));
        if (gift == null || !offeredIn(gift, TYPE_VIDEO)) {
            throw new ApiServer.ApiError(ApiServer.ERR_PARAM, "没有这个礼物");
        }
        long price = gift.get("pr").getAsLong();
        if (!s.debit(uid, price)) {
            throw new ApiServer.ApiError(ERR_BALANCE, "余额不足");
        }
        add(video, "coin_count", price);
        add(s.mUsers.get(video.get("author").getAsLong()), "coupon_receive", price);
        add(s.mUsers.get(uid), "coupon_send", price);
        s.message.add(MessageApi.REWARD, video.get("author").getAsLong(), uid, videoId, "cont", "赏了你的作品 1 个" + gift.get("gn").getAsString());
        JsonObject shown = s.video(videoId, uid);
        JsonObject out = ApiServer.ok();
        out.add("coin_count", shown.get("coin_count"));
        out.addProperty("balance", s.balance(uid));
        out.add("vote_count", shown.get("vote_count"));
        out.add("comment_count", shown.get("comment_count"));
        return out;
    }

    static void add(JsonObject item, String name, long amount) {
        long now = item.has(name) ? item.get(name).getAsLong() : 0;
        item.addProperty(name, now + amount);
    }
}
