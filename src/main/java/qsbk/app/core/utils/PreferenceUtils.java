package qsbk.app.core.utils;

/**
 * Older name of {@link SharedPrefs}; {@code PreferenceUtils.instance()} is the same store.
 */
public final class PreferenceUtils extends SharedPrefs {
    private PreferenceUtils() {
    }
}
