// Stand-in for the API's gift ranks and user experience (live domain) and for the pay domain's
// withdraw and exchange records. Seed data: seed-rank.json (gifts, experience, records; times as
// hours before the server starts).
package apiserver;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.math.BigDecimal;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

class RankApi {
    static final String SEED = "stubs/api-server/seed-rank.json";
    static final int TYPE_SEND = 1;
    static final int TYPE_RECEIVE = 2;
    static final int PERIOD_DAY = 1;
    static final int PERIOD_WEEK = 2;
    static final int PERIOD_ALL = 3;
    static final int RANK_SIZE = 50;
    static final int RECORD_PAGE_SIZE = 10;
    static final int STATUS_DONE = 1;
    static final long HOUR = 3600;

    final ApiServer s;
    /** Gifts sent: from, to, coupon, time (seconds). */
    final List<JsonObject> mGifts = new ArrayList<>();
    /** Experience gathered towards the next level, by user. */
    final Map<Long, Integer> mExp = new HashMap<>();
    /** Withdraw and exchange records by user, newest first. */
    final Map<Long, List<JsonObject>> mWithdraws = new HashMap<>();
    final Map<Long, List<JsonObject>> mExchanges = new HashMap<>();

    RankApi(ApiServer s) {
        this.s = s;
        load(Paths.get(SEED));
        s.route("GET", "/v1/live/gift/rank", this::giftRank);
        s.route("GET", "/v1/live/user/exp", this::userExp);
        s.route("GET", "/user/withdraw/record", req -> records(req, mWithdraws, true));
        s.route("GET", "/user/exchange/record", req -> records(req, mExchanges, false));
    }

    static long now() {
        return System.currentTimeMillis() / 1000;
    }

    void load(Path seed) {
        JsonObject root = ApiServer.readSeed(seed);
        long now = now();
        for (JsonElement e : ApiServer.array(root, "gifts")) {
            JsonObject gift = timed(e.getAsJsonObject(), now);
            mGifts.add(gift);
        }
        if (root.has("exp")) {
            for (Map.Entry<String, JsonElement> entry : root.getAsJsonObject("exp").entrySet()) {
                mExp.put(Long.parseLong(entry.getKey()), entry.getValue().getAsInt());
            }
        }
        loadRecords(root, "withdraws", mWithdraws, now);
        loadRecords(root, "exchanges", mExchanges, now);
    }

    static JsonObject timed(JsonObject item, long now) {
        JsonObject out = item.deepCopy();
        JsonElement hours = out.remove("hours_ago");
        out.addProperty("created_at", now - (hours == null ? 0 : hours.getAsLong()) * HOUR);
        return out;
    }

    static void loadRecords(JsonObject root, String name, Map<Long, List<JsonObject>> into, long now) {
        if (!root.has(name)) {
            return;
        }
        for (Map.Entry<String, JsonElement> entry : root.getAsJsonObject(name).entrySet()) {
            List<JsonObject> records = new ArrayList<>();
            for (JsonElement e : entry.getValue().getAsJsonArray()) {
                records.add(timed(e.getAsJsonObject(), now));
            }
            records.sort((a, b) -> Long.compare(b.get("created_at").getAsLong(), a.get("created_at").getAsLong()));
            into.put(Long.parseLong(entry.getKey()), records);
        }
    }

    // ---- gift rank ----

    /**
     * Who sent (type 1) or received (type 2) the most coupons' worth of gifts in the period; with
     * a query user, only the gifts that went to (type 1) or came from (type 2) that user count.
     */
    JsonObject giftRank(ApiServer.Req req) throws ApiServer.ApiError {
        int type = UserApi.intParam(req, "type", 0);
        if (type != TYPE_SEND && type != TYPE_RECEIVE) {
            throw new ApiServer.ApiError(ApiServer.ERR_PARAM, "参数错误");
        }
        long since = since(UserApi.intParam(req, "period", PERIOD_WEEK));
        Long scope = null;
        if (!req.param("query_source_id").isEmpty()) {
            scope = byOrigin(req, req.param("query_source"), req.param("query_source_id"));
        }
        Map<Long, Long> totals = new LinkedHashMap<>();
        for (JsonObject gift : mGifts) {
            if (gift.get("created_at").getAsLong() < since) {
                continue;
            }
            long from = gift.get("from").getAsLong();
            long to = gift.get("to").getAsLong();
            if (scope != null && (type == TYPE_SEND ? to : from) != scope) {
                continue;
            }
            long who = type == TYPE_SEND ? from : to;
            totals.merge(who, gift.get("coupon").getAsLong(), Long::sum);
        }
        List<Map.Entry<Long, Long>> ranked = new ArrayList<>(totals.entrySet());
        ranked.sort((a, b) -> !a.getValue().equals(b.getValue())
                ? Long.compare(b.getValue(), a.getValue()) : Long.compare(a.getKey(), b.getKey()));
        Long viewer = req.userId();
        JsonArray rank = new JsonArray();
        for (int i = 0; i < ranked.size() && i < RANK_SIZE; i++) {
            Map.Entry<Long, Long> entry = ranked.get(i);
            if (!s.mUsers.containsKey(entry.getKey())) {
                continue;
            }
            JsonObject item = new JsonObject();
            item.addProperty("rank", rank.size() + 1);
            item.addProperty("coupon", entry.getValue());
            item.add("user", s.user(entry.getKey(), viewer));
            rank.add(item);
        }
        JsonObject out = ApiServer.ok();
        out.add("rank", rank);
        return out;
    }

    static long since(int period) throws ApiServer.ApiError {
        switch (period) {
            case PERIOD_DAY:
                return now() - 24 * HOUR;
            case PERIOD_WEEK:
                return now() - 7 * 24 * HOUR;
            case PERIOD_ALL:
                return Long.MIN_VALUE;
            default:
                throw new ApiServer.ApiError(ApiServer.ERR_PARAM, "参数错误");
        }
    }

    /** The user with this id at the origin; without an origin, the first user with the id. */
    long byOrigin(ApiServer.Req req, String origin, String originId) throws ApiServer.ApiError {
        try {
            long id = Long.parseLong(originId);
            Long uid = null;
            if (!origin.isEmpty()) {
                uid = s.findByOrigin(Long.parseLong(origin), id);
            } else {
                for (Map.Entry<Long, JsonObject> entry : s.mUsers.entrySet()) {
                    if (entry.getValue().get("origin_id").getAsLong() == id) {
                        uid = entry.getKey();
                        break;
                    }
                }
            }
            if (uid == null) {
                throw new ApiServer.ApiError(ApiServer.ERR_NOT_FOUND, "用户不存在");
            }
            return uid;
        } catch (NumberFormatException e) {
            throw new ApiServer.ApiError(ApiServer.ERR_PARAM, "参数错误");
        }
    }

    // ---- experience ----

    /** Experience needed to pass a level. */
    static int levelExp(int level) {
        int l = Math.max(1, level);
        return 100 * l * l;
    }

    /**
     * A gift sent now: it counts in the ranks, and its coupons are the sender's experience, which
     * passes levels. The sender's new level, or 0 when it stayed.
     */
    int addGift(long from, long to, long coupon) {
        JsonObject gift = new JsonObject();
        gift.addProperty("from", from);
        gift.addProperty("to", to);
        gift.addProperty("coupon", coupon);
        gift.addProperty("created_at", now());
        mGifts.add(gift);
        JsonObject user = s.mUsers.get(from);
        int start = user.has("level") ? user.get("level").getAsInt() : 0;
        int level = start;
        long exp = mExp.getOrDefault(from, 0) + coupon;
        while (exp >= levelExp(level)) {
            exp -= levelExp(level);
            level = Math.max(1, level) + 1;
        }
        mExp.put(from, (int) exp);
        if (level == start) {
            return 0;
        }
        user.addProperty("level", level);
        return level;
    }

    /** The user's level (l), the experience gathered in it (e) and the experience it takes (a). */
    JsonObject userExp(ApiServer.Req req) throws ApiServer.ApiError {
        String origin = req.exchange.getRequestHeaders().getFirst("source");
        long uid = byOrigin(req, origin == null ? "" : origin.trim(), req.require("user_id"));
        int level = s.mUsers.get(uid).has("level") ? s.mUsers.get(uid).get("level").getAsInt() : 0;
        JsonObject out = ApiServer.ok();
        out.addProperty("l", level);
        out.addProperty("e", mExp.getOrDefault(uid, 0));
        out.addProperty("a", levelExp(level));
        return out;
    }

    // ---- withdraw and exchange records ----

    /**
     * One page (from 1) of the signed-in user's records, newest first, with the total money of
     * those done (withdraws) or of all (exchanges).
     */
    JsonObject records(ApiServer.Req req, Map<Long, List<JsonObject>> all, boolean onlyDone) throws ApiServer.ApiError {
        long uid = req.requireUser();
        int page = Math.max(1, UserApi.intParam(req, "page", 1));
        List<JsonObject> records = all.getOrDefault(uid, new ArrayList<>());
        BigDecimal total = BigDecimal.ZERO;
        for (JsonObject record : records) {
            if (!onlyDone || record.get("status").getAsInt() == STATUS_DONE) {
                total = total.add(new BigDecimal(record.get("money").getAsString()));
            }
        }
        JsonArray list = new JsonArray();
        int from = (page - 1) * RECORD_PAGE_SIZE;
        for (int i = from; i < records.size() && i < from + RECORD_PAGE_SIZE; i++) {
            list.add(records.get(i).deepCopy());
        }
        JsonObject out = ApiServer.ok();
        out.addProperty("total_money", total.setScale(2).toPlainString());
        out.add("record", list);
        return out;
    }
}
