package qsbk.app.core.utils;

import android.graphics.Color;

import com.r0adkll.slidr.model.SlidrConfig;
import com.r0adkll.slidr.model.SlidrPosition;

/**
 * Swipe-to-close settings for Slidr: from anywhere on the screen, or only from the left edge
 * (for screens whose content scrolls sideways).
 */
public class SlidrConfigUtils {
    private static final float EDGE_SIZE = 0.18f;

    private SlidrConfigUtils() {
    }

    public static SlidrConfig.Builder getSlidrConfigBuilder() {
        return new SlidrConfig.Builder()
                .position(SlidrPosition.LEFT)
                .sensitivity(1f)
                .scrimColor(Color.BLACK)
                .scrimStartAlpha(0.8f)
                .scrimEndAlpha(0f)
                .velocityThreshold(2400)
                .distanceThreshold(0.25f);
    }

    public static SlidrConfig getSlidrConfig() {
        return getSlidrConfigBuilder().edge(false).build();
    }

    public static SlidrConfig getEdgeSlidrConfig() {
        return getSlidrConfigBuilder().edge(true).edgeSize(EDGE_SIZE).build();
    }
}
