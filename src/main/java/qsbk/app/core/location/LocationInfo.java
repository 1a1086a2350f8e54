package qsbk.app.core.location;

import java.io.Serializable;

public class LocationInfo implements Serializable {
    /** Outside the valid latitude range: no location is known. */
    public static final double NON_LOCATION = -10000;

    public double latitude = NON_LOCATION;
    public double longitude = NON_LOCATION;
    public String province;
    public String city;
    public String district;
    /** The result type of the fix. */
    public int code;
    /** When the fix was taken, in milliseconds. */
    public long time;

    public LocationInfo() {
    }

    public boolean hasLocation() {
        return latitude != NON_LOCATION && longitude != NON_LOCATION;
    }
}
