// Stand-in for the app's push binding endpoint, and for the server's side of pushing: which devices
// (push channel and id) a message for a user goes to, and what the server pushed to a user (a followed
// user's new video or live, a new message). The push clouds themselves (MiPush, ixintui) are played by tests, which
// deliver to those devices.
package apiserver;

import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * A device's push id is bound to the signed-in user who sends it; binding it again (another user on
 * the same phone) moves it, so a push id reaches one user only.
 */
public class PushApi {
    static final String[] CHANNELS = {"mipush", "ixintui"};

    final ApiServer s;
    /** "channel:pushId" -> user id */
    final Map<String, Long> mBindings = new LinkedHashMap<>();
    /** user id -> messages pushed to him that the push cloud has not taken yet */
    final Map<Long, List<String>> mSent = new HashMap<>();

    PushApi(ApiServer s) {
        this.s = s;
        s.route("POST", "/v1/push/bind", this::bind);
    }

    JsonObject bind(ApiServer.Req req) throws ApiServer.ApiError {
        long uid = req.requireUser();
        String pushId = req.require("push_id");
        String channel = req.require("channel");
        boolean known = false;
        for (String c : CHANNELS) {
            known |= c.equals(channel);
        }
        if (!known) {
            throw new ApiServer.ApiError(ApiServer.ERR_PARAM, "不支持的推送通道 " + channel);
        }
        synchronized (mBindings) {
            mBindings.put(channel + ":" + pushId, uid);
        }
        JsonObject out = ApiServer.ok();
        out.addProperty("user_id", uid);
        return out;
    }

    /** Pushes to each fan of a user that he has something new: {"type", key: value}. */
    void toFans(long uid, String type, String key, long value) {
        JsonObject msg = new JsonObject();
        msg.addProperty("type", type);
        msg.addProperty(key, value);
        for (long fan : s.fans(uid)) {
            toUser(fan, msg);
        }
    }

    /** Pushes a message to a user: {"type", ...}. */
    void toUser(long uid, JsonObject msg) {
        mSent.computeIfAbsent(uid, k -> new ArrayList<>()).add(msg.toString());
    }

    /** Takes the messages pushed to this user so far, for the push cloud to deliver. */
    public List<String> takeSent(long uid) {
        synchronized (s) {
            List<String> sent = mSent.remove(uid);
            return sent != null ? sent : new ArrayList<>();
        }
    }

    /** The devices a push to this user goes to, each as {channel, pushId}. */
    public List<String[]> devicesOf(long uid) {
        List<String[]> devices = new ArrayList<>();
        synchronized (mBindings) {
            for (Map.Entry<String, Long> binding : mBindings.entrySet()) {
                if (binding.getValue() == uid) {
                    devices.add(binding.getKey().split(":", 2));
                }
            }
        }
        return devices;
    }
}
