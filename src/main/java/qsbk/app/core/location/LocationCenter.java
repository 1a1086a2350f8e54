package qsbk.app.core.location;

/**
 * The latest location the app got, kept in memory for every screen.
 */
public class LocationCenter {
    private static LocationCenter sInstance;

    private LocationInfo mLocation;

    private LocationCenter() {
    }

    public static synchronized LocationCenter getInstance() {
        if (sInstance == null) {
            sInstance = new LocationCenter();
        }
        return sInstance;
    }

    public synchronized void setLocation(LocationInfo location) {
        mLocation = location;
    }

    public synchronized LocationInfo getLocation() {
        return mLocation;
    }
}
