package qsbk.app.core.utils;

/**
 * Constants the core shares with the servers.
 */
public class AppConstants {
    /**
     * This app's id at the servers (the source AppController hands to CoreManager.init); web pages
     * of the app's own hosts get it in the "app" header.
     */
    public static final int SOURCE = 2;

    private AppConstants() {
    }
}
