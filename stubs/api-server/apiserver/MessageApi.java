// Stand-in for the app's message endpoints: the message list and its grouped lists (likes, follows, rewards, family notices), seeded from stubs/api-server/seed-messages.json;
// comments, replies, video rewards and family applications that other requests make become messages here.
package apiserver;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.IOException;
import java.io.Reader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Messages are events addressed to a user: seeded ones, the follows and likes that other
 * requests make (seen as changes of the server's follow and vote state when messages are read),
 * and the comments, replies, rewards and family applications that they add as they are made.
 * The list groups likes, follows, rewards and family notices into one row each, with an unread
 * count since that group was last opened. Times are in seconds.
 */
class MessageApi {
    static final String SEED = "stubs/api-server/seed-messages.json";
    static final String LIKE = "article_vote";
    static final String FOLLOW = "user_follow";
    static final String REWARD = "article_reward";
    static final String FAMILY = "family_notice";
    static final String COMMENT = "article_comment";
    static final String REPLY = "comment_reply";
    static final String[] GROUPS = {LIKE, FOLLOW, REWARD, FAMILY};

    final ApiServer s;
    final List<JsonObject> mEvents = new ArrayList<>();
    /** Per user: group type (or "list") to the time it was last read. */
    final Map<Long, Map<String, Long>> mReadTimes = new HashMap<>();
    final Set<String> mKnownFollows = new HashSet<>();
    final Set<String> mKnownVotes = new HashSet<>();
    int mPageSize = 20;

    MessageApi(ApiServer s) {
        this.s = s;
        load();
        s.route("GET", "/v1/message", this::list);
        s.route("GET", "/v1/message/votes", req -> group(req, LIKE));
        s.route("GET", "/v1/message/follows", req -> group(req, FOLLOW));
        s.route("GET", "/v1/message/rewards", req -> group(req, REWARD));
        s.route("GET", "/v1/message/family", req -> group(req, FAMILY));
    }

    void load() {
        long now = now();
        try (Reader reader = Files.newBufferedReader(Paths.get(SEED), StandardCharsets.UTF_8)) {
            JsonObject root = JsonParser.parseReader(reader).getAsJsonObject();
            if (root.has("page_size")) {
                mPageSize = root.get("page_size").getAsInt();
            }
            for (JsonElement e : ApiServer.array(root, "events")) {
                JsonObject event = e.getAsJsonObject().deepCopy();
                event.addProperty("time", now - event.remove("ago").getAsLong());
                mEvents.add(event);
            }
            if (root.has("pages")) {
                for (Map.Entry<String, JsonElement> page : root.getAsJsonObject("pages").entrySet()) {
                    s.mPages.put(page.getKey(), page.getValue().getAsString());
                }
            }
        } catch (IOException e) {
            throw new IllegalStateException("can not read " + SEED + ": " + e, e);
        }
        // The seeded follows are old news: only follows made while running become messages.
        try (Reader reader = Files.newBufferedReader(Paths.get(ApiServer.SEED), StandardCharsets.UTF_8)) {
            JsonObject root = JsonParser.parseReader(reader).getAsJsonObject();
            for (JsonElement e : ApiServer.array(root, "follows")) {
                JsonArray pair = e.getAsJsonArray();
                mKnownFollows.add(pair.get(0).getAsLong() + ">" + pair.get(1).getAsLong());
            }
        } catch (IOException e) {
            throw new IllegalStateException("can not read " + ApiServer.SEED + ": " + e, e);
        }
    }

    static long now() {
        return System.currentTimeMillis() / 1000;
    }

    /** Turns follows and likes made since the last look into messages to the followed user or the video's author. */
    void sync() {
        long now = now();
        Set<String> follows = new HashSet<>();
        for (Map.Entry<Long, Set<Long>> entry : s.mFollows.entrySet()) {
            for (long target : entry.getValue()) {
                String key = entry.getKey() + ">" + target;
                follows.add(key);
                if (mKnownFollows.add(key) && target != entry.getKey()) {
                    mEvents.add(event(FOLLOW, target, entry.getKey(), now));
                }
            }
        }
        mKnownFollows.retainAll(follows);
        Set<String> votes = new HashSet<>();
        for (Map.Entry<Long, Set<Long>> entry : s.mVotes.entrySet()) {
            JsonObject video = s.mVideos.get(entry.getKey());
            if (video == null) {
                continue;
            }
            long author = video.get("author").getAsLong();
            for (long voter : entry.getValue()) {
                String key = entry.getKey() + ">" + voter;
                votes.add(key);
                if (mKnownVotes.add(key) && voter != author) {
                    JsonObject event = event(LIKE, author, voter, now);
                    event.addProperty("video_id", entry.getKey());
                    mEvents.add(event);
                }
            }
        }
        mKnownVotes.retainAll(votes);
    }

    static JsonObject event(String type, long to, long from, long time) {
        JsonObject event = new JsonObject();
        event.addProperty("type", type);
        event.addProperty("to", to);
        event.addProperty("from", from);
        event.addProperty("time", time);
        return event;
    }

    /**
     * A message made now by one user's request to another (none to oneself), about a video when one
     * is given, with its text under key; it is also pushed to that user, titled with the sender's name.
     */
    JsonObject add(String type, long to, long from, long videoId, String key, String text) {
        JsonObject event = event(type, to, from, now());
        if (videoId > 0) {
            event.addProperty("video_id", videoId);
        }
        event.addProperty(key, text);
        if (to != from) {
            mEvents.add(event);
            JsonObject push = new JsonObject();
            push.addProperty("type", type);
            push.addProperty("title", s.mUsers.get(from).get("name").getAsString());
            push.addProperty("content", text);
            s.push.toUser(to, push);
        }
        return event;
    }

    /** The user's events, newest first, no newer than the anchor when one is given. */
    List<JsonObject> events(long uid, long anchor) {
        sync();
        List<JsonObject> out = new ArrayList<>();
        for (JsonObject event : mEvents) {
            long time = event.get("time").getAsLong();
            if (event.get("to").getAsLong() == uid && (anchor <= 0 || time <= anchor)) {
                out.add(event);
            }
        }
        // within one second the later event comes first
        java.util.Collections.reverse(out);
        out.sort((a, b) -> Long.compare(b.get("time").getAsLong(), a.get("time").getAsLong()));
        return out;
    }

    long readTime(long uid, String key) {
        Long time = mReadTimes.computeIfAbsent(uid, k -> new HashMap<>()).get(key);
        return time == null ? 0 : time;
    }

    void markRead(long uid, String key) {
        mReadTimes.computeIfAbsent(uid, k -> new HashMap<>()).put(key, now());
    }

    static boolean isGroup(String type) {
        for (String group : GROUPS) {
            if (group.equals(type)) {
                return true;
            }
        }
        return false;
    }

    /** A message row as the app reads it: the sender from the viewer's side and the video's cover. */
    JsonObject row(JsonObject event, long viewer) {
        JsonObject row = new JsonObject();
        for (String name : new String[]{"type", "time", "cont", "reply", "redirect_type", "redirect_id", "redirect_title", "family_id"}) {
            if (event.has(name)) {
                row.add(name, event.get(name));
            }
        }
        long from = event.get("from").getAsLong();
        if (s.mUsers.containsKey(from)) {
            row.add("user", s.user(from, viewer));
        }
        if (event.has("video_id")) {
            long videoId = event.get("video_id").getAsLong();
            row.addProperty("video_id", videoId);
            JsonObject video = s.mVideos.get(videoId);
            if (video != null && video.has("pic_url")) {
                row.add("icon", video.get("pic_url"));
            }
        }
        row.addProperty("unread", 0);
        return row;
    }

    long anchor(ApiServer.Req req) {
        try {
            return req.param("anchor").isEmpty() ? 0 : Long.parseLong(req.param("anchor"));
        } catch (NumberFormatException e) {
            return 0;
        }
    }

    int page(ApiServer.Req req) {
        try {
            return Math.max(1, Integer.parseInt(req.param("page")));
        } catch (NumberFormatException e) {
            return 1;
        }
    }

    JsonObject pageOut(List<JsonObject> rows, ApiServer.Req req, long anchor) {
        int from = (page(req) - 1) * mPageSize;
        JsonArray data = new JsonArray();
        for (int i = from; i < rows.size() && i < from + mPageSize; i++) {
            data.add(rows.get(i));
        }
        JsonObject out = ApiServer.ok();
        out.addProperty("anchor", anchor > 0 ? anchor : rows.isEmpty() ? 0 : rows.get(0).get("time").getAsLong());
        out.add("data", data);
        return out;
    }

    JsonObject list(ApiServer.Req req) throws ApiServer.ApiError {
        long uid = req.requireUser();
        long anchor = anchor(req);
        List<JsonObject> events = events(uid, anchor);
        Map<String, JsonObject> groups = new LinkedHashMap<>();
        List<JsonObject> rows = new ArrayList<>();
        long listRead = readTime(uid, "list");
        int unread = 0;
        for (JsonObject event : events) {
            String type = event.get("type").getAsString();
            long time = event.get("time").getAsLong();
            if (time > listRead) {
                unread++;
            }
            if (!isGroup(type)) {
                rows.add(row(event, uid));
                continue;
            }
            JsonObject group = groups.get(type);
            if (group == null) {
                // The newest event of the group stands for it.
                group = row(event, uid);
                if (FAMILY.equals(type) && event.has("cont")) {
                    group.add("reply", event.get("cont"));
                }
                groups.put(type, group);
                rows.add(group);
            }
            if (time > readTime(uid, type)) {
                group.addProperty("unread", group.get("unread").getAsInt() + 1);
            }
        }
        if (page(req) == 1) {
            markRead(uid, "list");
        }
        JsonObject out = pageOut(rows, req, anchor);
        out.addProperty("unread", unread);
        return out;
    }

    JsonObject group(ApiServer.Req req, String type) throws ApiServer.ApiError {
        long uid = req.requireUser();
        long anchor = anchor(req);
        List<JsonObject> rows = new ArrayList<>();
        for (JsonObject event : events(uid, anchor)) {
            if (type.equals(event.get("type").getAsString())) {
                rows.add(row(event, uid));
            }
        }
        if (page(req) == 1) {
            markRead(uid, type);
        }
        return pageOut(rows, req, anchor);
    }
}
