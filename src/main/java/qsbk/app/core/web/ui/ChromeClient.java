package qsbk.app.core.web.ui;

import android.webkit.ConsoleMessage;
import android.webkit.WebChromeClient;

import qsbk.app.core.utils.Logger;

/**
 * The app pages' chrome client; the page's console goes to the log.
 */
public class ChromeClient extends WebChromeClient {
    @Override
    public boolean onConsoleMessage(ConsoleMessage message) {
        Logger.d("WebConsole", message.sourceId() + ":" + message.lineNumber() + " " + message.message());
        return true;
    }
}
