/*
 * Caches two Typefaces in static fields, each made on its first request through load. Both getters
 * are synchronized on the class, so concurrent first calls build a font only once. A failed load
 * caches Typeface.DEFAULT, so a missing asset is not retried.
 */
package qsbk.app.live.message;

import android.graphics.Typeface;

import qsbk.app.core.utils.CoreManager;
import qsbk.app.core.utils.Logger;

/**
 * The live screens' own fonts, read once from the app's assets; the system font stands in when
 * an asset can't be read.
 */
public class FontManager {
    private static final String TAG = "FontManager";

    private static final String BLOGGER_SANS = "fonts/BloggerSans.ttf";
    private static final String BLOGGER_SANS_LIGHT = "fonts/BloggerSans-Light.ttf";

    private static Typeface sBloggerSans;
    private static Typeface sBloggerSansLight;

    public static synchronized Typeface getBloggerSansFont() {
        if (sBloggerSans == null) {
            sBloggerSans = load(BLOGGER_SANS);
        }
        return sBloggerSans;
    }

    public static synchronized Typeface getBloggerSansFontLight() {
        if (sBloggerSansLight == null) {
            sBloggerSansLight = load(BLOGGER_SANS_LIGHT);
        }
        return sBloggerSansLight;
    }

    private static Typeface load(String asset) {
        try {
            // Uses the application context from CoreManager, so callers need no Context;
            // createFromAsset throws a RuntimeException when the asset is missing, which the catch
            // turns into the default font.
            return Typeface.createFromAsset(CoreManager.getInstance().getAppContext().getAssets(), asset);
        } catch (RuntimeException e) {
            Logger.e(TAG, "can not load font " + asset, e);
            return Typeface.DEFAULT;
        }
    }
}
