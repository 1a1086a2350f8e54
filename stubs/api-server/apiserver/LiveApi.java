// Stand-in for the app's API server, live room part: entering and leaving a running live (its
// audience count), the stream's play address (what the player stand-in livesdk.LivePlayer asks),
// starting and stopping the user's own live (livesdk.LivePusher), and the live rooms' message
// service (livesdk.ImClient: sign-in with the user sig, long-polled room messages, sending).
// The lives are the server's mStreams (seeded by HomeApi and UserApi).
package apiserver;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

public class LiveApi {
    static final int ERR_LIVE_ENDED = -501;
    static final int ERR_IM_SIG = -502;
    static final int ERR_MESSAGE = -503;

    /** Message types, as qsbk.app.live.model.LiveMessage names them. */
    static final int TYPE_CHAT = 1;
    static final int TYPE_ENTER = 2;
    static final int TYPE_LEAVE = 3;
    static final int TYPE_FOLLOW = 4;
    static final int TYPE_LOVE = 5;
    static final int TYPE_SHARE = 7;
    static final int TYPE_LIVE_END = 9;
    /** What a viewer may send himself; the rest come from the server. */
    static final Set<Integer> CLIENT_TYPES = new HashSet<>(Arrays.asList(TYPE_CHAT, TYPE_FOLLOW, TYPE_LOVE, TYPE_SHARE));
    static final int MAX_TEXT = 100;
    static final int KEEP = 200;
    static final long MAX_WAIT = 10000;

    static class Room {
        final List<JsonObject> messages = new ArrayList<>();
        final Set<String> viewers = new HashSet<>();
        long seq;
    }

    final ApiServer s;
    final Map<Long, Room> mRooms = new HashMap<>();
    /** Message service tickets: ticket → user id. */
    final Map<String, Long> mTickets = new HashMap<>();

    LiveApi(ApiServer s) {
        this.s = s;
        s.route("POST", "/v1/live/enter", this::enter);
        s.route("POST", "/v1/live/leave", this::leave);
        s.route("GET", "/v1/live/play/%s", this::play);
        s.route("POST", "/v1/live/start", this::start);
        s.route("POST", "/v1/live/stop", this::stop);
        s.route("POST", "/v1/im/login", this::imLogin);
        s.route("POST", "/v1/im/join", this::imJoin);
        s.route("GET", "/v1/im/poll", this::imPoll);
        s.route("POST", "/v1/im/send", this::imSend);
    }

    // ---- lives ----

    JsonObject streamByRoom(long roomId) {
        for (JsonObject live : s.mStreams.values()) {
            if (HomeApi.longField(live, "room_id") == roomId) {
                return live;
            }
        }
        return null;
    }

    /** The live of room_id, or of the anchor creator_id at creator_source; null once it ended. */
    JsonObject findLive(ApiServer.Req req) throws ApiServer.ApiError {
        long roomId = HomeApi.longParam(req, "room_id", 0);
        if (roomId > 0) {
            return streamByRoom(roomId);
        }
        Long uid = s.findByOrigin(HomeApi.longParam(req, "creator_source", 0), HomeApi.longParam(req, "creator_id", 0));
        return uid == null ? null : s.mStreams.get(uid);
    }

    /** A viewer: the signed-in user, else the device. */
    static String viewerKey(ApiServer.Req req) {
        Long uid = req.userId();
        return uid != null ? "u" + uid : "d" + req.exchange.getRequestHeaders().getFirst("device_id");
    }

    /**
     * Joins the audience of a running live: status 1 with the live (its author seen by the viewer),
     * its play address and the audience count, or status 0 when it has ended.
     */
    JsonObject enter(ApiServer.Req req) throws ApiServer.ApiError {
        JsonObject live = findLive(req);
        JsonObject out = ApiServer.ok();
        if (live == null) {
            out.addProperty("status", 0);
            return out;
        }
        long roomId = HomeApi.longField(live, "room_id");
        Room room = room(roomId);
        if (room.viewers.add(viewerKey(req))) {
            live.addProperty("visitors_count", HomeApi.longField(live, "visitors_count") + 1);
            JsonObject msg = new JsonObject();
            msg.addProperty("t", TYPE_ENTER);
            if (req.userId() != null) {
                msg.add("u", liveUser(req.userId()));
            }
            msg.addProperty("c", HomeApi.longField(live, "visitors_count"));
            push(roomId, msg);
        }
        s.game.onEnter(roomId);
        out.addProperty("status", 1);
        out.add("live", liveOut(live, req));
        return out;
    }

    JsonObject liveOut(JsonObject live, ApiServer.Req req) {
        JsonObject out = live.deepCopy();
        out.add("author", s.user(HomeApi.longField(live, "author"), req.userId()));
        String name = out.getAsJsonObject("author").get("name").getAsString();
        JsonObject share = new JsonObject();
        share.addProperty("title", name + "的Remix直播");
        share.addProperty("caption", live.has("content") ? live.get("content").getAsString() : "");
        share.addProperty("wb_info", "来Remix看" + name + "的直播");
        share.addProperty("url", ShareApi.SHARE_HOST + "/share/live/" + HomeApi.longField(live, "room_id"));
        share.addProperty("imageUrl", live.has("pic_url") ? live.get("pic_url").getAsString() : "");
        out.add("share", share);
        out.addProperty("play_url", "http://" + req.exchange.getRequestHeaders().getFirst("Host")
                + "/v1/live/play/" + live.get("stream_id").getAsString());
        return out;
    }

    /** Leaves the audience; the others see the new count. */
    JsonObject leave(ApiServer.Req req) throws ApiServer.ApiError {
        long roomId = Long.parseLong(req.require("room_id"));
        JsonObject live = streamByRoom(roomId);
        if (live != null && room(roomId).viewers.remove(viewerKey(req))) {
            live.addProperty("visitors_count", Math.max(0, HomeApi.longField(live, "visitors_count") - 1));
            JsonObject msg = new JsonObject();
            msg.addProperty("t", TYPE_LEAVE);
            msg.addProperty("c", HomeApi.longField(live, "visitors_count"));
            push(roomId, msg);
        }
        return ApiServer.ok();
    }

    /** The stream's play address: answers while the stream runs. */
    JsonObject play(ApiServer.Req req) throws ApiServer.ApiError {
        for (JsonObject live : s.mStreams.values()) {
            if (live.get("stream_id").getAsString().equals(req.args.get(0))) {
                return ApiServer.ok();
            }
        }
        throw new ApiServer.ApiError(ERR_LIVE_ENDED, "直播已结束");
    }

    /** Starts the user's own live: it joins the live list; a running one is kept. */
    JsonObject start(ApiServer.Req req) throws ApiServer.ApiError {
        long uid = req.requireUser();
        JsonObject live = s.mStreams.get(uid);
        if (live == null) {
            long now = System.currentTimeMillis();
            live = new JsonObject();
            live.addProperty("stream_id", "live_" + uid + "_" + now);
            live.addProperty("author", uid);
            live.addProperty("room_id", s.mNextId++);
            live.addProperty("content", req.param("content"));
            live.addProperty("visitors_count", 0);
            live.addProperty("started_at", now / 1000);
            live.addProperty("game_id", 0);
            live.addProperty("mic_status", 0);
            s.mStreams.put(uid, live);
            s.push.toFans(uid, "follow_live", "score", now / 1000);
        }
        JsonObject out = ApiServer.ok();
        out.add("live", liveOut(live, req));
        out.addProperty("push_url", "http://" + req.exchange.getRequestHeaders().getFirst("Host")
                + "/v1/live/play/" + live.get("stream_id").getAsString());
        return out;
    }

    /** Ends the user's own live: it leaves the list and its room hears that it ended. */
    JsonObject stop(ApiServer.Req req) throws ApiServer.ApiError {
        long uid = req.requireUser();
        JsonObject live = s.mStreams.remove(uid);
        if (live != null) {
            JsonObject msg = new JsonObject();
            msg.addProperty("t", TYPE_LIVE_END);
            push(HomeApi.longField(live, "room_id"), msg);
        }
        return ApiServer.ok();
    }

    // ---- message service ----

    Room room(long roomId) {
        return mRooms.computeIfAbsent(roomId, k -> new Room());
    }

    /** A user as the messages carry him: origin, id at the origin, avatar, name, level. */
    JsonObject liveUser(long uid) {
        JsonObject user = s.mUsers.get(uid);
        JsonObject u = new JsonObject();
        u.addProperty("or", user.get("origin").getAsLong());
        u.addProperty("i", user.get("origin_id").getAsLong());
        u.add("av", user.get("headurl"));
        u.add("n", user.get("name"));
        u.add("l", user.get("level"));
        return u;
    }

    /**
     * Puts a message into a room; every viewer's long poll hears it. Other parts of the server
     * (games, gifts) call this with their own types and fields; it sets "id" and "r".
     */
    public void push(long roomId, JsonObject msg) {
        synchronized (s) {
            Room room = room(roomId);
            msg.addProperty("id", ++room.seq);
            msg.addProperty("r", roomId);
            room.messages.add(msg);
            if (room.messages.size() > KEEP) {
                room.messages.remove(0);
            }
            s.notifyAll();
        }
    }

    /** Signs in to the message service with the user sig handed out at login. */
    JsonObject imLogin(ApiServer.Req req) throws ApiServer.ApiError {
        Long uid = s.findByOrigin(HomeApi.longParam(req, "source", 0), HomeApi.longParam(req, "identifier", 0));
        String sig = req.param("usersig");
        boolean valid = false;
        if (uid != null && !sig.isEmpty()) {
            for (Map.Entry<String, Long> token : s.mTokens.entrySet()) {
                if (token.getValue().equals(uid) && sig.equals("sig_" + ApiServer.md5(token.getKey()).substring(0, 16))) {
                    valid = true;
                    break;
                }
            }
        }
        if (!valid) {
            throw new ApiServer.ApiError(ERR_IM_SIG, "签名无效");
        }
        String ticket = "im_" + UUID.randomUUID().toString().replace("-", "");
        mTickets.put(ticket, uid);
        JsonObject out = ApiServer.ok();
        out.addProperty("ticket", ticket);
        return out;
    }

    /** Where a room's message stream stands now: polls after it get what comes next. */
    JsonObject imJoin(ApiServer.Req req) throws ApiServer.ApiError {
        JsonObject out = ApiServer.ok();
        out.addProperty("seq", room(Long.parseLong(req.require("room"))).seq);
        return out;
    }

    /** The room's messages after "after", waiting up to "wait" ms for one to come. */
    JsonObject imPoll(ApiServer.Req req) throws ApiServer.ApiError {
        Room room = room(Long.parseLong(req.require("room")));
        long after = HomeApi.longParam(req, "after", 0);
        long deadline = System.currentTimeMillis() + Math.min(HomeApi.longParam(req, "wait", 0), MAX_WAIT);
        while (room.seq <= after && System.currentTimeMillis() < deadline) {
            try {
                s.wait(Math.max(1, deadline - System.currentTimeMillis()));
            } catch (InterruptedException e) {
                break;
            }
        }
        JsonArray msgs = new JsonArray();
        for (JsonObject msg : room.messages) {
            if (HomeApi.longField(msg, "id") > after) {
                msgs.add(msg.deepCopy());
            }
        }
        JsonObject out = ApiServer.ok();
        out.add("msgs", msgs);
        out.addProperty("seq", room.seq);
        return out;
    }

    /** A signed-in viewer's message to the room; the sender is who the ticket belongs to. */
    JsonObject imSend(ApiServer.Req req) throws ApiServer.ApiError {
        Long uid = mTickets.get(req.param("ticket"));
        if (uid == null || !s.mUsers.containsKey(uid)) {
            throw new ApiServer.ApiError(ERR_IM_SIG, "请先登录");
        }
        long roomId = Long.parseLong(req.require("room"));
        JsonObject msg;
        try {
            JsonElement parsed = JsonParser.parseString(req.require("msg"));
            msg = parsed.getAsJsonObject();
        } catch (RuntimeException e) {
            throw new ApiServer.ApiError(ApiServer.ERR_PARAM, "参数错误");
        }
        int type = HomeApi.intField(msg, "t");
        if (!CLIENT_TYPES.contains(type)) {
            throw new ApiServer.ApiError(ERR_MESSAGE, "消息类型错误");
        }
        if (type == TYPE_CHAT) {
            String text = msg.has("m") ? msg.get("m").getAsString().trim() : "";
            if (text.isEmpty() || text.length() > MAX_TEXT) {
                throw new ApiServer.ApiError(ERR_MESSAGE, text.isEmpty() ? "消息不能为空" : "消息太长了");
            }
            msg.addProperty("m", text);
        }
        if (streamByRoom(roomId) == null) {
            throw new ApiServer.ApiError(ERR_LIVE_ENDED, "直播已结束");
        }
        msg.add("u", liveUser(uid));
        push(roomId, msg);
        JsonObject out = ApiServer.ok();
        out.addProperty("id", HomeApi.longField(msg, "id"));
        return out;
    }
}
