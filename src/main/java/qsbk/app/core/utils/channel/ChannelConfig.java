package qsbk.app.core.utils.channel;

import qsbk.app.core.utils.CoreManager;

/**
 * What the distribution channel decides: builds from the test-only channels turn on debugging
 * aids (such as web contents debugging).
 */
public class ChannelConfig {
    private static final String[] TEST_ONLY_CHANNELS = {"dev", "test"};

    private static String sChannel;

    private ChannelConfig() {
    }

    public static void init(String channel) {
        sChannel = channel;
    }

    /**
     * Judges the channel given to init, or CoreManager's when init has not run in this process.
     */
    public static boolean isTestOnly() {
        String channel = sChannel != null ? sChannel : CoreManager.getInstance().getChannel();
        for (String testChannel : TEST_ONLY_CHANNELS) {
            if (testChannel.equalsIgnoreCase(channel)) {
                return true;
            }
        }
        return false;
    }
}
