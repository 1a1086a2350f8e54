package qsbk.app.core.web;

import java.util.LinkedHashMap;
import java.util.Map;

import qsbk.app.core.web.plugin.JsPlugin;
import qsbk.app.core.web.plugin.UiPlugin;
import qsbk.app.core.web.plugin.UserPlugin;

/**
 * The plugin classes a page may call, by model name. Each page gets its own instances (see
 * PluginManager), so a class needs a public no-argument constructor.
 */
public class WebPluginManager {
    private static WebPluginManager sInstance;

    private final Map<String, Class<? extends JsPlugin>> mPluginMap = new LinkedHashMap<String, Class<? extends JsPlugin>>();

    private WebPluginManager() {
        register(UserPlugin.MODEL, UserPlugin.class);
        register(UiPlugin.MODEL, UiPlugin.class);
    }

    public static synchronized WebPluginManager getInstance() {
        if (sInstance == null) {
            sInstance = new WebPluginManager();
        }
        return sInstance;
    }

    public synchronized void register(String model, Class<? extends JsPlugin> plugin) {
        mPluginMap.put(model, plugin);
    }

    public synchronized Map<String, Class<? extends JsPlugin>> getPluginMap() {
        return new LinkedHashMap<String, Class<? extends JsPlugin>>(mPluginMap);
    }
}
