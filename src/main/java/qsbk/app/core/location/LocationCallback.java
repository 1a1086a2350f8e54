package qsbk.app.core.location;

/**
 * Receives one location result. type is the location client's result type (61 GPS, 161 network,
 * 0 a fix from the system, -1 or others a failure).
 */
public interface LocationCallback {
    void onLocation(int type, double latitude, double longitude, String province, String district, String city);
}
