/*
 * Provides location helpers through a lazily created singleton: a check of the system location
 * providers, the location manager for callers, and saving and reading the last fix as JSON text in
 * SharedPrefs. The static save and read methods share one key and the same field names, so what
 * one writes the other reads back.
 */
package qsbk.app.core.location;

import android.content.Context;
import android.text.TextUtils;

import org.json.JSONException;
import org.json.JSONObject;

import qsbk.app.core.utils.Logger;
import qsbk.app.core.utils.SharedPrefs;

/**
 * Location helpers: whether the device has location on, the manager to ask, and the last fix
 * saved on the device.
 */
public class LocationUtils {
    private static final String TAG = LocationUtils.class.getSimpleName();
    /**
     * Preference key that holds the saved fix as JSON text.
     */
    private static final String KEY_LAST_LOCATION = "last_location";
    /** A saved fix older than this is not used when a recent one is asked for. */
    public static final long LAST_LOCATION_VALID_TIME = 24 * 60 * 60 * 1000L;

    private static LocationUtils sInstance;

    private LocationUtils() {
    }

    /**
     * Synchronized so that two threads can't each create an instance.
     */
    public static synchronized LocationUtils instance() {
        if (sInstance == null) {
            sInstance = new LocationUtils();
        }
        return sInstance;
    }

    /**
     * True when the GPS or the network location provider is switched on.
     */
    public boolean isLocationServiceEnabled(Context context) {
        // A null context or a missing system service both read as location off instead of failing.
        if (context == null) {
            return false;
        }
        android.location.LocationManager lm = (android.location.LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
        if (lm == null) {
            return false;
        }
        // Any runtime error from the provider query is logged and treated as off.
        try {
            return lm.isProviderEnabled(android.location.LocationManager.GPS_PROVIDER)
                    || lm.isProviderEnabled(android.location.LocationManager.NETWORK_PROVIDER);
        } catch (RuntimeException e) {
            Logger.e(TAG, "can not read the location providers", e);
            return false;
        }
    }

    /**
     * Returns what LocationManager.instance() gives, typed as the LocationManager2 interface.
     */
    public LocationManager2 getLastLocationManager() {
        return LocationManager.instance();
    }

    public static void saveLastLocationToLocal(LocationInfo location) {
        // Fixes without coordinates are skipped, so an unknown location never overwrites a saved
        // one.
        if (location == null || !location.hasLocation()) {
            return;
        }
        try {
            JSONObject json = new JSONObject();
            json.put("latitude", location.latitude);
            json.put("longitude", location.longitude);
            json.put("province", location.province);
            json.put("city", location.city);
            json.put("district", location.district);
            json.put("code", location.code);
            // A time of 0 or less is replaced by now, so the saved fix has a time the one-day
            // check can use.
            json.put("time", location.time > 0 ? location.time : System.currentTimeMillis());
            // Replaces any earlier saved fix; only the last one is kept.
            SharedPrefs.instance().putString(KEY_LAST_LOCATION, json.toString());
        } catch (JSONException e) {
            Logger.e(TAG, "can not save the location", e);
        }
    }

    /**
     * The fix saved last, or null. With onlyRecent a fix older than a day counts as none.
     */
    public static LocationInfo getLastSavedLocation(boolean onlyRecent) {
        String saved = SharedPrefs.instance().getString(KEY_LAST_LOCATION, null);
        if (TextUtils.isEmpty(saved)) {
            return null;
        }
        try {
            JSONObject json = new JSONObject(saved);
            LocationInfo location = new LocationInfo();
            // Coordinates use getDouble, so a record missing either one throws JSONException and
            // reads as null; the text fields fall back to null, and code and time fall back to 0.
            location.latitude = json.getDouble("latitude");
            location.longitude = json.getDouble("longitude");
            location.province = json.optString("province", null);
            location.city = json.optString("city", null);
            location.district = json.optString("district", null);
            location.code = json.optInt("code");
            location.time = json.optLong("time");
            // Example: a fix saved 25 hours ago is 90,000,000 ms old, which is over the 86,400,000
            // ms limit, so it is dropped. A record with time 0 always counts as too old here.
            if (onlyRecent && System.currentTimeMillis() - location.time > LAST_LOCATION_VALID_TIME) {
                return null;
            }
            return location;
        } catch (JSONException e) {
            Logger.e(TAG, "can not read the saved location", e);
            return null;
        }
    }
}
