// Stand-in for the app's API server, live room widgets part: a user's card in a room (the follow
// tips), a room's admins (listed and revoked by the anchor; admins belong to the anchor, so they
// stay across his lives), gifts sent in a room and red envelopes handed out in one. Seed data:
// seed-live-widgets.json.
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
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;

class LiveWidgetApi {
    static final String SEED = "stubs/api-server/seed-live-widgets.json";
    static final int ERR_NOT_ANCHOR = -521;
    static final int MAX_GIFT_COUNT = 99;
    /** Room message types (qsbk.app.live.model.LiveMessage). */
    static final int TYPE_GIFT = 10;
    static final int TYPE_LEVEL_UP = 11;
    static final int TYPE_RED_ENVELOPE = 12;

    final ApiServer s;
    /** Admins by anchor user id. */
    final Map<Long, Set<Long>> mAdmins = new HashMap<>();

    LiveWidgetApi(ApiServer s) {
        this.s = s;
        load(Paths.get(SEED));
        s.route("GET", "/v1/live/user", this::userInfo);
        s.route("GET", "/v1/live/admin/list", this::adminList);
        s.route("POST", "/v1/live/admin/cancel", this::adminCancel);
        s.route("POST", "/v1/live/gift/send", this::sendGift);
        s.route("POST", "/v1/live/red_envelope/send", this::sendRedEnvelope);
    }

    void load(Path seed) {
        if (!Files.isRegularFile(seed)) {
            return;
        }
        try (Reader reader = Files.newBufferedReader(seed, StandardCharsets.UTF_8)) {
            JsonObject root = JsonParser.parseReader(reader).getAsJsonObject();
            for (Map.Entry<String, JsonElement> entry : root.getAsJsonObject("admins").entrySet()) {
                Set<Long> admins = admins(Long.parseLong(entry.getKey()));
                for (JsonElement uid : entry.getValue().getAsJsonArray()) {
                    admins.add(uid.getAsLong());
                }
            }
        } catch (IOException e) {
            throw new IllegalStateException("can not read " + seed + ": " + e, e);
        }
    }

    synchronized Set<Long> admins(long anchor) {
        return mAdmins.computeIfAbsent(anchor, k -> new LinkedHashSet<>());
    }

    long user(ApiServer.Req req, String sourceParam, String idParam) throws ApiServer.ApiError {
        Long uid;
        try {
            uid = s.findByOrigin(Long.parseLong(req.require(sourceParam)), Long.parseLong(req.require(idParam)));
        } catch (NumberFormatException e) {
            throw new ApiServer.ApiError(ApiServer.ERR_PARAM, "参数错误");
        }
        if (uid == null) {
            throw new ApiServer.ApiError(ApiServer.ERR_NOT_FOUND, "用户不存在");
        }
        return uid;
    }

    /** The anchor of the running live with this room id. */
    long anchorOf(ApiServer.Req req) throws ApiServer.ApiError {
        JsonObject live = s.live.streamByRoom(HomeApi.longParam(req, "rid", 0));
        if (live == null) {
            throw new ApiServer.ApiError(LiveApi.ERR_LIVE_ENDED, "直播已结束");
        }
        return HomeApi.longField(live, "author");
    }

    JsonObject userInfo(ApiServer.Req req) throws ApiServer.ApiError {
        long uid = user(req, "query_source", "query_source_id");
        JsonObject user = s.user(uid, req.userId());
        JsonObject out = ApiServer.ok();
        out.addProperty("uid", uid);
        out.add("name", user.get("name"));
        out.add("avatar", user.get("headurl"));
        out.add("level", user.get("level"));
        out.add("is_follow", user.get("is_follow"));
        if (user.has("family_info")) {
            out.add("family_info", user.get("family_info"));
        }
        return out;
    }

    JsonObject adminList(ApiServer.Req req) throws ApiServer.ApiError {
        long anchor = anchorOf(req);
        JsonArray list = new JsonArray();
        for (long uid : admins(anchor).toArray(new Long[0])) {
            JsonObject user = s.mUsers.get(uid);
            JsonObject item = new JsonObject();
            item.add("a", user.get("headurl"));
            item.add("n", user.get("name"));
            item.add("l", user.get("level"));
            item.add("s", user.get("origin"));
            item.add("s_id", user.get("origin_id"));
            list.add(item);
        }
        JsonObject out = ApiServer.ok();
        out.add("admins", list);
        return out;
    }

    JsonObject adminCancel(ApiServer.Req req) throws ApiServer.ApiError {
        long viewer = req.requireUser();
        long anchor = anchorOf(req);
        if (viewer != anchor) {
            throw new ApiServer.ApiError(ERR_NOT_ANCHOR, "只有主播可以取消管理员");
        }
        long uid = user(req, "cm_source", "cm_uid");
        synchronized (this) {
            if (!admins(anchor).remove(uid)) {
                throw new ApiServer.ApiError(ApiServer.ERR_NOT_FOUND, "TA不是管理员");
            }
        }
        return ApiServer.ok();
    }

    /**
     * A gift to the room's anchor: its price goes from the sender's balance to the anchor's
     * received total and the ranks; the room sees it, and a level the sender passes.
     */
    JsonObject sendGift(ApiServer.Req req) throws ApiServer.ApiError {
        long uid = req.requireUser();
        long roomId = HomeApi.longParam(req, "rid", 0);
        long anchor = anchorOf(req);
        JsonObject gift = GiftApi.gift(HomeApi.longParam(req, "gift_id", 0));
        long count = HomeApi.longParam(req, "count", 1);
        if (gift == null || count < 1 || count > MAX_GIFT_COUNT) {
            throw new ApiServer.ApiError(ApiServer.ERR_PARAM, "没有这个礼物");
        }
        long price = gift.get("pr").getAsLong() * count;
        if (!s.debit(uid, price)) {
            throw new ApiServer.ApiError(GiftApi.ERR_BALANCE, "余额不足");
        }
        GiftApi.add(s.mUsers.get(anchor), "coupon_receive", price);
        GiftApi.add(s.mUsers.get(uid), "coupon_send", price);
        int level = s.rank.addGift(uid, anchor, price);
        s.family.addGift(uid, roomId, price);

        JsonObject item = new JsonObject();
        item.add("i", gift.get("gd"));
        item.add("n", gift.get("gn"));
        item.add("m", gift.get("ig"));
        JsonObject msg = new JsonObject();
        msg.addProperty("t", TYPE_GIFT);
        msg.add("u", s.live.liveUser(uid));
        msg.add("g", item);
        msg.addProperty("c", count);
        msg.addProperty("m", "送了一个$");
        s.live.push(roomId, msg);
        if (level > 0) {
            JsonObject levelUp = new JsonObject();
            levelUp.addProperty("t", TYPE_LEVEL_UP);
            levelUp.add("u", s.live.liveUser(uid));
            s.live.push(roomId, levelUp);
        }
        JsonObject out = ApiServer.ok();
        out.addProperty("balance", s.balance(uid));
        return out;
    }

    /** A red envelope of some diamonds from the sender's balance, handed out in a running live: the room sees it. */
    JsonObject sendRedEnvelope(ApiServer.Req req) throws ApiServer.ApiError {
        long uid = req.requireUser();
        long roomId = HomeApi.longParam(req, "rid", 0);
        anchorOf(req);
        long diamonds = HomeApi.longParam(req, "diamonds", 0);
        if (diamonds < 1) {
            throw new ApiServer.ApiError(ApiServer.ERR_PARAM, "参数错误");
        }
        if (!s.debit(uid, diamonds)) {
            throw new ApiServer.ApiError(GiftApi.ERR_BALANCE, "余额不足");
        }
        JsonObject msg = new JsonObject();
        msg.addProperty("t", TYPE_RED_ENVELOPE);
        msg.add("u", s.live.liveUser(uid));
        msg.addProperty("c", diamonds);
        s.live.push(roomId, msg);
        JsonObject out = ApiServer.ok();
        out.addProperty("balance", s.balance(uid));
        return out;
    }
}
