package qsbk.app.core.web.ui;

import android.app.Activity;
import android.content.Intent;

import qsbk.app.core.web.plugin.JsPlugin;

/**
 * The screen that holds a web page and its JS plugins: plugins open screens through it, and the
 * results come back to the plugin that has the focus.
 */
public interface PluginHost {
    Activity getCurActivity();

    /**
     * The plugin that gets the next activity result.
     */
    void setFocusPlugin(JsPlugin plugin);

    void startActivityForResult(JsPlugin plugin, Intent intent, int requestCode);
}
