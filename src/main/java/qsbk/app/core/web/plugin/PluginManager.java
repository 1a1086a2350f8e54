/*
 * Routes calls from page script to named plugins. The constructor builds one instance per entry of
 * the class map up front. exec looks up the plugin by name, gives it the host, and wraps the
 * WebView and call id in a JsCallback. An unknown name or a JSONException is reported back through
 * that callback with code 1. onDestroy passes teardown on to each plugin that was created.
 */
package qsbk.app.core.web.plugin;

import android.webkit.WebView;

import java.util.Collection;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;

import org.json.JSONException;

import qsbk.app.core.web.ui.PluginHost;

public class PluginManager {

    private Map<String, JsPlugin> mPluginMap = new HashMap<String, JsPlugin>();
    private PluginHost            mContext;
    private WebView               mWebView;
    private Map<String, Class<? extends JsPlugin>> mClassMap;

    public PluginManager(PluginHost ctx, WebView webview, Map<String, Class<? extends JsPlugin>> classMap) {
        mContext = ctx;
        mWebView = webview;
        mClassMap = classMap;
        init();
    }

    private void addModel(String name, JsPlugin plugin) {
        // A name that is already present keeps its existing plugin.
        if (!mPluginMap.containsKey(name)) {
            mPluginMap.put(name, plugin);
        }
    }

    // Instantiates one plugin per registered class.
    private void init() {
        JsPlugin plugin = null;
        Set<String> names = mClassMap.keySet();
        // The try wraps the whole loop, so one class that fails to instantiate stops registration
        // of every name after it in iteration order.
        try {
            for (String name : names) {
                plugin = mClassMap.get(name).newInstance();
                addModel(name, plugin);
            }
        } catch (InstantiationException e) {
            e.printStackTrace();
        } catch (IllegalAccessException e) {
            e.printStackTrace();
        }
    }

    public void exec(String model, String action, String callId, String argsJSON) {
        JsPlugin plugin = mPluginMap.get(model);
        JsCallback callback = new JsCallback(mWebView, callId);
        if (plugin == null) {
            callback.sendResult(1, "model:" + model + " is not exist...", "");
        } else {
            // The host is set again on each call, just before exec runs.
            plugin.setContext(mContext);
            try {
                plugin.exec(action, argsJSON, callback);
            } catch (JSONException e) {
                callback.sendResult(1, e.getMessage(), "");
                e.printStackTrace();
            }
        }
    }
    
    public void onDestroy() {
        Collection<JsPlugin> plugins = mPluginMap.values();
        for (JsPlugin plugin : plugins) {
            plugin.onDestroy();
        }
    }
}
