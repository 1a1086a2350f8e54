package qsbk.app.core.utils;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;
import android.text.TextUtils;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.UUID;

/**
 * Facts about this install: channel, version, build time and a stable device id.
 */
public class DeviceInfo {
    /**
     * The application meta-data that names the distribution channel.
     */
    public static final String META_CHANNEL = "channel";
    public static final String DEFAULT_CHANNEL = "qsbk";

    private static final String PREF_DEVICE_ID = "device_uuid";
    // The id many devices of one old Android release share, so it identifies nothing.
    private static final String BROKEN_ANDROID_ID = "9774d56d682e549c";

    private static String sChannel;
    private static String sDeviceId;

    private DeviceInfo() {
    }

    public static String getChannel() {
        return getChannel(CoreManager.getInstance().getAppContext());
    }

    public static synchronized String getChannel(Context context) {
        if (sChannel == null) {
            String channel = null;
            try {
                ApplicationInfo info = context.getPackageManager()
                        .getApplicationInfo(context.getPackageName(), PackageManager.GET_META_DATA);
                Bundle meta = info.metaData;
                if (meta != null) {
                    Object value = meta.get(META_CHANNEL);
                    channel = value != null ? String.valueOf(value).trim() : null;
                }
            } catch (PackageManager.NameNotFoundException e) {
                Logger.e("DeviceInfo", "no package info", e);
            }
            sChannel = TextUtils.isEmpty(channel) ? DEFAULT_CHANNEL : channel;
        }
        return sChannel;
    }

    public static String getAppVersion() {
        PackageInfo info = getPackageInfo();
        return info != null && info.versionName != null ? info.versionName : "";
    }

    public static int getAPPVersionCode() {
        PackageInfo info = getPackageInfo();
        return info != null ? info.versionCode : 0;
    }

    /**
     * When this APK was built (its file time, or the install time when the file can't be read),
     * as "yyyyMMddHHmm_", ready to have more text appended.
     */
    public static String getBuildTime() {
        Context context = CoreManager.getInstance().getAppContext();
        long time = 0;
        ApplicationInfo appInfo = context.getApplicationInfo();
        if (appInfo != null && appInfo.sourceDir != null) {
            time = new File(appInfo.sourceDir).lastModified();
        }
        if (time <= 0) {
            PackageInfo info = getPackageInfo();
            time = info != null ? info.lastUpdateTime : 0;
        }
        if (time <= 0) {
            return "";
        }
        return new SimpleDateFormat("yyyyMMddHHmm", Locale.US).format(new Date(time)) + "_";
    }

    public static String getSystemVersion() {
        return Build.VERSION.RELEASE;
    }

    /**
     * ANDROID_ID when the device has a usable one, otherwise a random id made once and kept.
     */
    public static synchronized String getDeviceId() {
        if (sDeviceId == null) {
            Context context = CoreManager.getInstance().getAppContext();
            String id = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
            if (TextUtils.isEmpty(id) || BROKEN_ANDROID_ID.equals(id)) {
                id = SharedPrefs.instance().getString(PREF_DEVICE_ID, null);
                if (TextUtils.isEmpty(id)) {
                    id = UUID.randomUUID().toString().replace("-", "");
                    SharedPrefs.instance().putString(PREF_DEVICE_ID, id);
                }
            }
            sDeviceId = id;
        }
        return sDeviceId;
    }

    /**
     * "deviceId|manufacturer|model|android release", for servers that log the device.
     */
    public static String getDeviceIdInfo() {
        return getDeviceId() + "|" + Build.MANUFACTURER + "|" + Build.MODEL + "|" + Build.VERSION.RELEASE;
    }

    private static PackageInfo getPackageInfo() {
        Context context = CoreManager.getInstance().getAppContext();
        try {
            return context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
        } catch (PackageManager.NameNotFoundException e) {
            Logger.e("DeviceInfo", "no package info", e);
            return null;
        }
    }
}
