// Stand-in for com.baidu.location.LocationClient of the Baidu location SDK, a closed binary that no
// registry serves. It plays the device: a request is answered from the system's last known
// location (GPS first, then network; the place names come from that Location's extras "province",
// "city" and "district" when the address is asked for), as type 61 or 161, or as 62 when the
// device has none. As the SDK does, a request less than a second after the last one is refused
// with 6, and requests on a client that is not started return 1.
package com.baidu.location;

import android.content.Context;
import android.location.Location;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;

import java.util.ArrayList;
import java.util.List;

public class LocationClient {
    public static final int REQUEST_STARTED = 0;
    public static final int REQUEST_NOT_STARTED = 1;
    public static final int REQUEST_TOO_OFTEN = 6;
    private static final long MIN_INTERVAL = 1000;

    private final Context mContext;
    private final Handler mHandler = new Handler(Looper.getMainLooper());
    private final List<b_2> mListeners = new ArrayList<>();
    private LocationClientOption mOption = new LocationClientOption();
    private boolean mStarted;
    private long mLastRequest = -MIN_INTERVAL;

    public LocationClient(Context context) {
        mContext = context.getApplicationContext() != null ? context.getApplicationContext() : context;
    }

    public void setLocOption(LocationClientOption option) {
        mOption = option != null ? option : new LocationClientOption();
    }

    public synchronized void registerLocationListener(b_2 listener) {
        if (listener != null && !mListeners.contains(listener)) {
            mListeners.add(listener);
        }
    }

    public synchronized void unRegisterLocationListener(b_2 listener) {
        mListeners.remove(listener);
    }

    public synchronized void start() {
        mStarted = true;
    }

    public synchronized void stop() {
        mStarted = false;
    }

    public synchronized boolean isStarted() {
        return mStarted;
    }

    public synchronized int requestLocation() {
        if (!mStarted) {
            return REQUEST_NOT_STARTED;
        }
        long now = SystemClock.elapsedRealtime();
        if (now - mLastRequest < MIN_INTERVAL) {
            return REQUEST_TOO_OFTEN;
        }
        mLastRequest = now;
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                deliver(locate());
            }
        });
        return REQUEST_STARTED;
    }

    private void deliver(BDLocation location) {
        List<b_2> listeners;
        synchronized (this) {
            if (!mStarted) {
                return;
            }
            listeners = new ArrayList<>(mListeners);
        }
        for (b_2 listener : listeners) {
            listener.onReceiveLocation(location);
        }
    }

    private BDLocation locate() {
        BDLocation result = new BDLocation();
        LocationManager lm = (LocationManager) mContext.getSystemService(Context.LOCATION_SERVICE);
        Location fix = null;
        int type = BDLocation.TypeCriteriaException;
        try {
            if (lm != null && lm.isProviderEnabled(LocationManager.GPS_PROVIDER)) {
                fix = lm.getLastKnownLocation(LocationManager.GPS_PROVIDER);
                type = BDLocation.TypeGpsLocation;
            }
            if (fix == null && lm != null && lm.isProviderEnabled(LocationManager.NETWORK_PROVIDER)) {
                fix = lm.getLastKnownLocation(LocationManager.NETWORK_PROVIDER);
                type = BDLocation.TypeNetWorkLocation;
            }
        } catch (SecurityException e) {
            fix = null;
        }
        if (fix == null) {
            result.setLocType(BDLocation.TypeCriteriaException);
            return result;
        }
        result.setLocType(type);
        result.setLatitude(fix.getLatitude());
        result.setLongitude(fix.getLongitude());
        Bundle extras = fix.getExtras();
        if (mOption.mIsNeedAddress && extras != null) {
            result.setAddress(extras.getString("province"), extras.getString("city"), extras.getString("district"));
        }
        return result;
    }
}
