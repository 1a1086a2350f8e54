/*
 * Wraps the app's default SharedPreferences in one shared instance, and instance() rebuilds it
 * whenever CoreManager hands out a different context. Each getter traps ClassCastException, and
 * each setter writes one key through its own editor with apply().
 */
package qsbk.app.core.utils;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

/**
 * The default shared preferences of CoreManager's app context. A value stored under another type
 * reads as the default.
 */
public class SharedPrefs {
    private static SharedPrefs sInstance;

    /**
     * Kept only to notice when CoreManager's context changes.
     */
    private Context mContext;
    private SharedPreferences mPrefs;

    protected SharedPrefs() {
    }

    public static synchronized SharedPrefs instance() {
        Context context = CoreManager.getInstance().getAppContext();
        // The comparison is by identity, so a different context object gets a fresh wrapper, while
        // wrappers handed out earlier keep their old preferences object.
        if (sInstance == null || sInstance.mContext != context) {
            SharedPrefs prefs = new SharedPrefs();
            prefs.mContext = context;
            prefs.mPrefs = PreferenceManager.getDefaultSharedPreferences(context);
            sInstance = prefs;
        }
        return sInstance;
    }

    public String getString(String key, String defValue) {
        try {
            return mPrefs.getString(key, defValue);
        } catch (ClassCastException e) {
            return defValue;
        }
    }

    public void putString(String key, String value) {
        // apply() updates memory at once and writes to disk in the background, so a read right
        // after sees the new value, but a process death before the write may lose it.
        mPrefs.edit().putString(key, value).apply();
    }

    public int getInt(String key, int defValue) {
        try {
            return mPrefs.getInt(key, defValue);
        } catch (ClassCastException e) {
            return defValue;
        }
    }

    public void putInt(String key, int value) {
        mPrefs.edit().putInt(key, value).apply();
    }

    public long getLong(String key, long defValue) {
        try {
            return mPrefs.getLong(key, defValue);
        } catch (ClassCastException e) {
            return defValue;
        }
    }

    public void putLong(String key, long value) {
        mPrefs.edit().putLong(key, value).apply();
    }

    public boolean getBoolean(String key, boolean defValue) {
        try {
            return mPrefs.getBoolean(key, defValue);
        } catch (ClassCastException e) {
            return defValue;
        }
    }

    public void putBoolean(String key, boolean value) {
        mPrefs.edit().putBoolean(key, value).apply();
    }

    public void remove(String key) {
        mPrefs.edit().remove(key).apply();
    }
}
