package qsbk.app.core.utils;

import android.text.TextUtils;

import org.json.JSONException;
import org.json.JSONObject;

import qsbk.app.core.model.DecorateData;

/**
 * The server configuration fetched by {@link CoreManager#loadConfig()}, kept in SharedPrefs as
 * the JSON object the server sent:
 * <pre>
 * {"decorate_enable": true, "decorate": {DecorateData}, "game_explain": {"1": "2.5~2.9", "2": "4-18"}}
 * </pre>
 */
public class ConfigManager {
    private static final String TAG = ConfigManager.class.getSimpleName();
    private static final String PREF_CONFIG = "core_server_config";

    private static ConfigManager sInstance;

    private String mJson;
    private JSONObject mConfig;
    private DecorateData mDecorateData;
    private boolean mDecorateParsed;

    private ConfigManager() {
    }

    public static synchronized ConfigManager instance() {
        if (sInstance == null) {
            sInstance = new ConfigManager();
        }
        return sInstance;
    }

    /**
     * Stores the config unless it isn't a JSON object.
     */
    public void saveConfig(String json) {
        try {
            new JSONObject(json);
        } catch (JSONException e) {
            Logger.e(TAG, "bad config " + json, e);
            return;
        }
        SharedPrefs.instance().putString(PREF_CONFIG, json);
    }

    /**
     * Forgets the stored config and fetches it again, e.g. after the user changed.
     */
    public void deleteConfigAndUpdate() {
        SharedPrefs.instance().remove(PREF_CONFIG);
        CoreManager.getInstance().loadConfig();
    }

    /**
     * The stored config, parsed again only when the stored text changed.
     */
    private synchronized JSONObject getConfig() {
        String json = SharedPrefs.instance().getString(PREF_CONFIG, "");
        if (mConfig == null || !json.equals(mJson)) {
            JSONObject config = null;
            if (!TextUtils.isEmpty(json)) {
                try {
                    config = new JSONObject(json);
                } catch (JSONException e) {
                    Logger.e(TAG, "stored config is broken", e);
                }
            }
            mJson = json;
            mConfig = config != null ? config : new JSONObject();
            mDecorateData = null;
            mDecorateParsed = false;
        }
        return mConfig;
    }

    /**
     * True when the server turned the seasonal decoration on and sent its data.
     */
    public boolean isDecorateConfigurable() {
        Object flag = getConfig().opt("decorate_enable");
        boolean enabled = Boolean.TRUE.equals(flag)
                || (flag instanceof Number && ((Number) flag).intValue() != 0)
                || "true".equalsIgnoreCase(String.valueOf(flag)) || "1".equals(String.valueOf(flag));
        return enabled && getDecorateData() != null;
    }

    public synchronized DecorateData getDecorateData() {
        JSONObject config = getConfig();
        if (!mDecorateParsed) {
            JSONObject decorate = config.optJSONObject("decorate");
            mDecorateData = decorate != null ? CoreManager.fromJson(decorate.toString(), DecorateData.class) : null;
            mDecorateParsed = true;
        }
        return mDecorateData;
    }

    /**
     * The odds text the server gives for a live game, or "" when it gives none.
     */
    public String getGameExplainText(String gameId) {
        JSONObject explain = getConfig().optJSONObject("game_explain");
        return explain != null ? explain.optString(gameId, "") : "";
    }
}
