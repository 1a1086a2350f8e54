// Stand-in for the API's settings side: feedback (with the staff's debug answers), the version
// check with its APK files under files/apk/, and the app's own pages (FAQ, real-name notice).
// Extra seed data: seed-settings.json.
package apiserver;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class SettingsApi {
    static final String SEED = "stubs/api-server/seed-settings.json";
    static final int MAX_FEEDBACK = 500;

    final ApiServer s;
    /** Who may send the staff commands (feedback starting with "#"). */
    final Set<Long> mStaff = new HashSet<>();
    final List<JsonObject> mReleases = new ArrayList<>();
    final List<JsonObject> mFeedbacks = new ArrayList<>();

    SettingsApi(ApiServer s) {
        this.s = s;
        load(Paths.get(SEED));
        s.route("POST", "/v1/feedback", this::feedback);
        s.route("GET", "/v1/version/check", this::version);
    }

    void load(Path seed) {
        JsonObject root = ApiServer.readSeed(seed);
        for (JsonElement e : ApiServer.array(root, "staff")) {
            mStaff.add(e.getAsLong());
        }
        for (JsonElement e : ApiServer.array(root, "releases")) {
            mReleases.add(e.getAsJsonObject());
        }
        if (root.has("pages")) {
            for (Map.Entry<String, JsonElement> page : root.getAsJsonObject("pages").entrySet()) {
                s.mPages.put(page.getKey(), page.getValue().getAsString());
            }
        }
    }

    /**
     * Stores the feedback. A staff member's "#inspect on|off" and "#server URL|off" are answered
     * with the debug codes the app obeys instead: code 1 (status 1 on, 0 off) and code 2 (switch
     * the API to data; status 0 means back to this server).
     */
    JsonObject feedback(ApiServer.Req req) throws ApiServer.ApiError {
        String content = req.require("content");
        if (content.length() > MAX_FEEDBACK) {
            throw new ApiServer.ApiError(ApiServer.ERR_PARAM, "反馈内容不能超过" + MAX_FEEDBACK + "字");
        }
        Long uid = req.userId();
        if (content.startsWith("#") && uid != null && mStaff.contains(uid)) {
            JsonObject command = staffCommand(req, content.substring(1).trim());
            if (command != null) {
                return command;
            }
        }
        JsonObject entry = new JsonObject();
        entry.addProperty("uid", uid == null ? 0 : uid);
        entry.addProperty("content", content);
        entry.addProperty("contact", req.param("contact"));
        entry.addProperty("time", System.currentTimeMillis());
        mFeedbacks.add(entry);
        JsonObject out = ApiServer.ok();
        out.addProperty("msg", "感谢你的反馈，我们会认真处理");
        return out;
    }

    JsonObject staffCommand(ApiServer.Req req, String command) {
        String[] parts = command.split("\\s+", 2);
        String arg = parts.length > 1 ? parts[1].trim() : "";
        JsonObject out = ApiServer.ok();
        if ("inspect".equals(parts[0]) && ("on".equals(arg) || "off".equals(arg))) {
            out.addProperty("code", 1);
            out.addProperty("status", "on".equals(arg) ? 1 : 0);
            return out;
        }
        if ("server".equals(parts[0]) && !arg.isEmpty()) {
            boolean off = "off".equals(arg);
            out.addProperty("code", 2);
            out.addProperty("status", off ? 0 : 1);
            out.addProperty("data", off ? "http://" + req.exchange.getRequestHeaders().getFirst("Host") : arg);
            return out;
        }
        return null;
    }

    /** The newest release: the app compares its version code and downloads apk_url. */
    JsonObject version(ApiServer.Req req) throws ApiServer.ApiError {
        JsonObject newest = null;
        for (JsonObject release : mReleases) {
            if (newest == null || release.get("version_code").getAsInt() > newest.get("version_code").getAsInt()) {
                newest = release;
            }
        }
        if (newest == null) {
            throw new ApiServer.ApiError(ApiServer.ERR_NOT_FOUND, "没有可用的版本");
        }
        JsonObject out = ApiServer.ok();
        out.add("version_code", newest.get("version_code"));
        out.add("version_name", newest.get("version_name"));
        out.add("desc", newest.get("desc"));
        out.add("apk_url", newest.get("apk"));
        return out;
    }

    // ---- for the tests, who play the staff ----

    /** The stored feedback, oldest first: content, contact and sender (0 when signed out). */
    public List<String[]> feedbacks() {
        synchronized (s) {
            List<String[]> list = new ArrayList<>();
            for (JsonObject entry : mFeedbacks) {
                list.add(new String[]{entry.get("content").getAsString(), entry.get("contact").getAsString(),
                        entry.get("uid").getAsString()});
            }
            return list;
        }
    }

    /** The result of the staff's real-name review: the user's code and manual state. */
    public void setVerifyState(long uid, int code, int manual) {
        synchronized (s) {
            JsonObject user = s.mUsers.get(uid);
            user.addProperty("code", code);
            user.addProperty("manual", manual);
        }
    }
}
