/*
 * Reads the active network from the system ConnectivityManager through CoreManager's app context.
 * It reports whether that network is connected and, from its type and mobile subtype, a coarse
 * generation label. The lazily created singleton holds no state, so every call queries the system
 * afresh.
 */
package qsbk.app.core.utils;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.telephony.TelephonyManager;

/**
 * The device's current network: whether there is one, and what kind it is.
 */
public class NetworkMonitor {
    public static final String TYPE_WIFI = "WiFi";
    public static final String TYPE_2G = "2G";
    public static final String TYPE_3G = "3G";
    public static final String TYPE_4G = "4G";
    public static final String TYPE_MOBILE = "Mobile";

    private static NetworkMonitor sInstance;

    private NetworkMonitor() {
    }

    /**
     * This is synchronized so that two threads racing on first use still share one instance.
     */
    public static synchronized NetworkMonitor getInstance() {
        if (sInstance == null) {
            sInstance = new NetworkMonitor();
        }
        return sInstance;
    }

    private NetworkInfo getActiveNetworkInfo() {
        Context context = CoreManager.getInstance().getAppContext();
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        // A missing ConnectivityManager is treated the same as having no network.
        return cm != null ? cm.getActiveNetworkInfo() : null;
    }

    public boolean isNetworkAvailable() {
        NetworkInfo info = getActiveNetworkInfo();
        // An active network that is still connecting, or is disconnected, counts as unavailable.
        return info != null && info.isConnected();
    }

    /**
     * "WiFi", "2G", "3G", "4G" or "Mobile" for the connected network, null when there is none.
     */
    public String getNetworkDetailType() {
        NetworkInfo info = getActiveNetworkInfo();
        if (info == null || !info.isConnected()) {
            return null;
        }
        // Every type other than WiFi goes on to the subtype switch, not only mobile networks.
        if (info.getType() == ConnectivityManager.TYPE_WIFI) {
            return TYPE_WIFI;
        }
        switch (info.getSubtype()) {
            case TelephonyManager.NETWORK_TYPE_GPRS:
            case TelephonyManager.NETWORK_TYPE_EDGE:
            case TelephonyManager.NETWORK_TYPE_CDMA:
            case TelephonyManager.NETWORK_TYPE_1xRTT:
            case TelephonyManager.NETWORK_TYPE_IDEN:
                return TYPE_2G;
            case TelephonyManager.NETWORK_TYPE_UMTS:
            case TelephonyManager.NETWORK_TYPE_EVDO_0:
            case TelephonyManager.NETWORK_TYPE_EVDO_A:
            case TelephonyManager.NETWORK_TYPE_EVDO_B:
            case TelephonyManager.NETWORK_TYPE_HSDPA:
            case TelephonyManager.NETWORK_TYPE_HSUPA:
            case TelephonyManager.NETWORK_TYPE_HSPA:
            case TelephonyManager.NETWORK_TYPE_HSPAP:
            case TelephonyManager.NETWORK_TYPE_EHRPD:
                return TYPE_3G;
            case TelephonyManager.NETWORK_TYPE_LTE:
                return TYPE_4G;
            // Subtypes not listed above fall back to the generic Mobile label; for example,
            // NETWORK_TYPE_TD_SCDMA and NETWORK_TYPE_NR both give Mobile.
            default:
                return TYPE_MOBILE;
        }
    }
}
