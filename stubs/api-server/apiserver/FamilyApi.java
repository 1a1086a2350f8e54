// Stand-in for the API's families (live https domain): detail, the members' week fame rank, the
// anchors the family supports, its gatherings, apply, exit, expel, create and modify; a member's
// gifts in a live (LiveWidgetApi) add to these. Seed data: seed-family.json (times as seconds
// before the server starts). A member's user carries the
// family as "family_info", as the user page and the live room read it.
package apiserver;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

class FamilyApi {
    static final String SEED = "stubs/api-server/seed-family.json";
    static final int MAX_MEMBERS = 20;
    static final int ERR_NO_FAMILY = -1913;
    static final int ERR_FAMILY = -1900;
    static final String AVATAR_DIR = "/files/avatar/";

    /** One family; members and anchors keep their fame and coupons. */
    static class Family {
        long id;
        String name;
        String badge;
        String notice;
        String crest;
        long creator;
        final Map<Long, Long> fame = new LinkedHashMap<>();
        final Set<Long> applicants = new LinkedHashSet<>();
        final Map<Long, Long> anchors = new LinkedHashMap<>();
        final List<JsonObject> gathers = new ArrayList<>();
    }

    final ApiServer s;
    final Map<Long, Family> mFamilies = new LinkedHashMap<>();
    long mNextId = 1;

    FamilyApi(ApiServer s) {
        this.s = s;
        load(Paths.get(SEED));
        s.route("GET", "/v1/family/detail", this::detail);
        s.route("GET", "/v1/family/member/rank", this::memberRank);
        s.route("GET", "/v1/family/anchor/support", this::anchorSupport);
        s.route("GET", "/v1/family/gather", this::gathers);
        s.route("POST", "/v1/family/apply", this::apply);
        s.route("POST", "/v1/family/exit", this::exit);
        s.route("POST", "/v1/family/expel", this::expel);
        s.route("POST", "/v1/family/create", this::create);
        s.route("POST", "/v1/family/modify", this::modify);
    }

    void load(Path seed) {
        JsonObject root = ApiServer.readSeed(seed);
        long now = System.currentTimeMillis() / 1000;
        for (JsonElement e : ApiServer.array(root, "families")) {
            JsonObject o = e.getAsJsonObject();
            Family family = new Family();
            family.id = o.get("id").getAsLong();
            family.name = o.get("name").getAsString();
            family.badge = o.get("badge").getAsString();
            family.notice = o.get("notice").getAsString();
            family.crest = o.get("crest").getAsString();
            family.creator = o.get("creator").getAsLong();
            for (JsonElement m : ApiServer.array(o, "members")) {
                JsonObject member = m.getAsJsonObject();
                family.fame.put(member.get("uid").getAsLong(), member.get("fame").getAsLong());
            }
            for (JsonElement a : ApiServer.array(o, "applicants")) {
                family.applicants.add(a.getAsLong());
            }
            for (JsonElement a : ApiServer.array(o, "anchors")) {
                JsonObject anchor = a.getAsJsonObject();
                family.anchors.put(anchor.get("uid").getAsLong(), anchor.get("coupon").getAsLong());
            }
            for (JsonElement g : ApiServer.array(o, "gathers")) {
                JsonObject gather = g.getAsJsonObject().deepCopy();
                gather.addProperty("time", now - gather.remove("ago").getAsLong());
                family.gathers.add(gather);
            }
            mFamilies.put(family.id, family);
            mNextId = Math.max(mNextId, family.id + 1);
        }
    }

    // ---- state ----

    /** The user's family as "family_info", when the user is in one. */
    void addFamilyInfo(long uid, JsonObject user) {
        Family family = familyOf(uid);
        if (family == null) {
            user.remove("family_info");
            return;
        }
        JsonObject info = new JsonObject();
        info.addProperty("fid", family.id);
        info.addProperty("n", family.name);
        info.addProperty("b", family.badge);
        info.addProperty("c", family.creator == uid ? 1 : 0);
        user.add("family_info", info);
    }

    Family familyOf(long uid) {
        for (Family family : mFamilies.values()) {
            if (family.fame.containsKey(uid)) {
                return family;
            }
        }
        return null;
    }

    /**
     * A member's gift in a live counts for his family: his fame, its support of the live's anchor,
     * and its gathering in that live, of the most members present there at a gift.
     */
    void addGift(long uid, long roomId, long coupon) {
        Family family = familyOf(uid);
        if (family == null) {
            return;
        }
        long anchor = HomeApi.longField(s.live.streamByRoom(roomId), "author");
        family.fame.merge(uid, coupon, Long::sum);
        family.anchors.merge(anchor, coupon, Long::sum);
        JsonObject gather = null;
        for (JsonObject g : family.gathers) {
            if (HomeApi.longField(g, "room") == roomId) {
                gather = g;
            }
        }
        if (gather == null) {
            gather = new JsonObject();
            gather.addProperty("anchor", anchor);
            gather.addProperty("room", roomId);
            gather.addProperty("time", System.currentTimeMillis() / 1000);
            family.gathers.add(gather);
        }
        int present = 0;
        for (long member : family.fame.keySet()) {
            if (member == uid || s.live.room(roomId).viewers.contains("u" + member)) {
                present++;
            }
        }
        gather.addProperty("members", Math.max(present, HomeApi.intField(gather, "members")));
        gather.addProperty("coupon", HomeApi.longField(gather, "coupon") + coupon);
    }

    Family family(ApiServer.Req req, String param) throws ApiServer.ApiError {
        Family family;
        try {
            family = mFamilies.get(Long.parseLong(req.require(param)));
        } catch (NumberFormatException e) {
            throw new ApiServer.ApiError(ApiServer.ERR_PARAM, "参数错误");
        }
        if (family == null) {
            throw new ApiServer.ApiError(ERR_NO_FAMILY, "家族不存在或已解散");
        }
        return family;
    }

    long totalFame(Family family) {
        long total = 0;
        for (long fame : family.fame.values()) {
            total += fame;
        }
        return total;
    }

    /** Place among the families by their members' fame; 0 when the family has none. */
    int rank(Family family) {
        long total = totalFame(family);
        if (total <= 0) {
            return 0;
        }
        int place = 1;
        for (Family other : mFamilies.values()) {
            if (other != family && totalFame(other) > total) {
                place++;
            }
        }
        return place;
    }

    /** Members, most fame first (the creator first among equals). */
    List<Long> members(Family family) {
        List<Long> uids = new ArrayList<>(family.fame.keySet());
        uids.sort((a, b) -> {
            int c = Long.compare(family.fame.get(b), family.fame.get(a));
            return c != 0 ? c : Boolean.compare(b == family.creator, a == family.creator);
        });
        return uids;
    }

    static int intParam(ApiServer.Req req, String name, int fallback) {
        try {
            int value = Integer.parseInt(req.param(name));
            return value > 0 ? value : fallback;
        } catch (NumberFormatException e) {
            return fallback;
        }
    }

    /** Avatar templates: a seeded avatar path is sent as its file name, others whole. */
    static JsonObject templates() {
        JsonObject t = new JsonObject();
        t.addProperty("a", AVATAR_DIR + "$.png");
        t.addProperty("u", "$");
        return t;
    }

    static void avatar(JsonObject out, String headurl) {
        if (headurl.startsWith(AVATAR_DIR) && headurl.endsWith(".png") && headurl.indexOf('/', AVATAR_DIR.length()) < 0) {
            out.addProperty("a", headurl.substring(AVATAR_DIR.length(), headurl.length() - 4));
            out.addProperty("t", "a");
        } else {
            out.addProperty("a", headurl);
            out.addProperty("t", "u");
        }
    }

    JsonObject member(Family family, long uid) {
        JsonObject user = s.mUsers.get(uid);
        JsonObject out = new JsonObject();
        avatar(out, user.get("headurl").getAsString());
        out.add("n", user.get("name"));
        out.add("l", user.get("level"));
        out.addProperty("f", family.fame.get(uid));
        out.add("u", user.get("origin_id"));
        out.add("s", user.get("origin"));
        out.add("p", user.get("id"));
        return out;
    }

    // ---- handlers ----

    JsonObject detail(ApiServer.Req req) throws ApiServer.ApiError {
        long uid = req.requireUser();
        Family family = family(req, "family_id");
        JsonObject out = ApiServer.ok();
        out.addProperty("family_name", family.name);
        out.addProperty("family_badge", family.badge);
        out.addProperty("family_notice", family.notice);
        out.addProperty("family_crest_url", family.crest);
        out.add("creator", s.user(family.creator, uid));
        int identity = uid == family.creator ? 1 : family.fame.containsKey(uid) ? 2 : 0;
        out.addProperty("identity", identity);
        int button;
        if (identity != 0 || familyOf(uid) != null) {
            button = 0;
        } else if (family.applicants.contains(uid)) {
            button = 1;
        } else if (family.fame.size() >= MAX_MEMBERS) {
            button = 3;
        } else {
            button = 2;
        }
        out.addProperty("button_type", button);
        out.addProperty("member_count", family.fame.size());
        out.addProperty("rank", rank(family));
        return out;
    }

    JsonObject memberRank(ApiServer.Req req) throws ApiServer.ApiError {
        Family family = family(req, "familyid");
        int page = intParam(req, "page", 1);
        int count = intParam(req, "count", 10);
        List<Long> uids = members(family);
        JsonArray m = new JsonArray();
        for (int i = (page - 1) * count; i < uids.size() && i < page * count; i++) {
            m.add(member(family, uids.get(i)));
        }
        JsonObject out = ApiServer.ok();
        out.add("m", m);
        out.add("l", member(family, family.creator));
        out.add("t", templates());
        return out;
    }

    JsonObject anchorSupport(ApiServer.Req req) throws ApiServer.ApiError {
        Family family = family(req, "familyid");
        int page = intParam(req, "page", 1);
        int count = intParam(req, "count", 10);
        List<Long> uids = new ArrayList<>(family.anchors.keySet());
        uids.sort((a, b) -> Long.compare(family.anchors.get(b), family.anchors.get(a)));
        JsonArray msg = new JsonArray();
        for (int i = (page - 1) * count; i < uids.size() && i < page * count; i++) {
            JsonObject user = s.mUsers.get(uids.get(i));
            JsonObject anchor = new JsonObject();
            avatar(anchor, user.get("headurl").getAsString());
            anchor.add("n", user.get("name"));
            anchor.addProperty("c", family.anchors.get(uids.get(i)));
            anchor.add("s", user.get("origin"));
            anchor.add("p", user.get("id"));
            anchor.add("i", user.get("origin_id"));
            msg.add(anchor);
        }
        JsonObject out = ApiServer.ok();
        out.add("msg", msg);
        out.add("t", templates());
        return out;
    }

    JsonObject gathers(ApiServer.Req req) throws ApiServer.ApiError {
        Family family = family(req, "familyid");
        List<JsonObject> records = new ArrayList<>(family.gathers);
        records.sort((a, b) -> Long.compare(b.get("time").getAsLong(), a.get("time").getAsLong()));
        JsonArray g = new JsonArray();
        for (JsonObject record : records) {
            JsonObject out = new JsonObject();
            JsonObject anchor = s.mUsers.get(record.get("anchor").getAsLong());
            out.add("n", anchor == null ? null : anchor.get("name"));
            out.add("m", record.get("members"));
            out.add("c", record.get("coupon"));
            out.add("time", record.get("time"));
            g.add(out);
        }
        JsonObject out = ApiServer.ok();
        out.add("g", g);
        return out;
    }

    JsonObject apply(ApiServer.Req req) throws ApiServer.ApiError {
        long uid = req.requireUser();
        Family family = family(req, "family_id");
        if (familyOf(uid) != null) {
            throw new ApiServer.ApiError(ERR_FAMILY, "你已经在一个家族里了");
        }
        if (family.applicants.contains(uid)) {
            throw new ApiServer.ApiError(ERR_FAMILY, "已经申请过了，请等待家族长同意");
        }
        if (family.fame.size() >= MAX_MEMBERS) {
            throw new ApiServer.ApiError(ERR_FAMILY, "家族已满员");
        }
        family.applicants.add(uid);
        s.message.add(MessageApi.FAMILY, family.creator, uid, 0, "cont", s.mUsers.get(uid).get("name").getAsString() + " 申请加入你的家族")
                .addProperty("family_id", family.id);
        return ApiServer.ok();
    }

    /** A member leaves; a creator hands the family to the member with most fame, or the last one dismisses it. */
    JsonObject exit(ApiServer.Req req) throws ApiServer.ApiError {
        long uid = req.requireUser();
        Family family = family(req, "family_id");
        if (!family.fame.containsKey(uid)) {
            throw new ApiServer.ApiError(ERR_FAMILY, "你不是这个家族的成员");
        }
        family.fame.remove(uid);
        if (family.fame.isEmpty()) {
            mFamilies.remove(family.id);
        } else if (family.creator == uid) {
            family.creator = members(family).get(0);
        }
        return ApiServer.ok();
    }

    JsonObject expel(ApiServer.Req req) throws ApiServer.ApiError {
        long uid = req.requireUser();
        Family family = family(req, "family_id");
        if (family.creator != uid) {
            throw new ApiServer.ApiError(ERR_FAMILY, "只有家族长可以踢人");
        }
        Long target;
        try {
            target = s.findByOrigin(Long.parseLong(req.require("user_source")), Long.parseLong(req.require("user_id")));
        } catch (NumberFormatException e) {
            throw new ApiServer.ApiError(ApiServer.ERR_PARAM, "参数错误");
        }
        if (target == null || !family.fame.containsKey(target)) {
            throw new ApiServer.ApiError(ERR_FAMILY, "他不是这个家族的成员");
        }
        if (target == uid) {
            throw new ApiServer.ApiError(ERR_FAMILY, "不能踢出自己");
        }
        family.fame.remove(target);
        return ApiServer.ok();
    }

    static void checkForm(String name, String badge, String notice) throws ApiServer.ApiError {
        if (name.isEmpty() || name.length() > 10) {
            throw new ApiServer.ApiError(ApiServer.ERR_PARAM, "家族名需要1到10个字");
        }
        if (badge.isEmpty() || badge.length() > 3) {
            throw new ApiServer.ApiError(ApiServer.ERR_PARAM, "家族徽章需要1到3个字");
        }
        if (notice.length() > 200) {
            throw new ApiServer.ApiError(ApiServer.ERR_PARAM, "家族公告最多200个字");
        }
    }

    boolean nameTaken(String name, Family except) {
        for (Family family : mFamilies.values()) {
            if (family != except && family.name.equals(name)) {
                return true;
            }
        }
        return false;
    }

    JsonObject create(ApiServer.Req req) throws ApiServer.ApiError {
        long uid = req.requireUser();
        String name = req.param("family_name");
        String badge = req.param("family_badge");
        String notice = req.param("family_notice");
        checkForm(name, badge, notice);
        if (familyOf(uid) != null) {
            throw new ApiServer.ApiError(ERR_FAMILY, "你已经在一个家族里了");
        }
        if (nameTaken(name, null)) {
            throw new ApiServer.ApiError(ERR_FAMILY, "这个家族名已经有人用了");
        }
        Family family = new Family();
        family.id = mNextId++;
        family.name = name;
        family.badge = badge;
        family.notice = notice;
        family.crest = s.mUsers.get(uid).get("headurl").getAsString();
        family.creator = uid;
        family.fame.put(uid, 0L);
        mFamilies.put(family.id, family);
        for (Family other : mFamilies.values()) {
            other.applicants.remove(uid);
        }
        JsonObject out = ApiServer.ok();
        out.addProperty("family_id", family.id);
        return out;
    }

    JsonObject modify(ApiServer.Req req) throws ApiServer.ApiError {
        long uid = req.requireUser();
        Family family = family(req, "family_id");
        if (family.creator != uid) {
            throw new ApiServer.ApiError(ERR_FAMILY, "只有家族长可以修改家族信息");
        }
        String name = req.param("family_name");
        String badge = req.param("family_badge");
        String notice = req.param("family_notice");
        checkForm(name, badge, notice);
        if (nameTaken(name, family)) {
            throw new ApiServer.ApiError(ERR_FAMILY, "这个家族名已经有人用了");
        }
        family.name = name;
        family.badge = badge;
        family.notice = notice;
        return ApiServer.ok();
    }
}
