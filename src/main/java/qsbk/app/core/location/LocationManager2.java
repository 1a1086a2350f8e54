package qsbk.app.core.location;

/**
 * Asks for the device location; each callback added is answered once.
 */
public interface LocationManager2 {
    /**
     * Returns the client's answer to the request: 0 when it started, 6 when asked again too soon.
     */
    int getLocation(LocationCallback callback);

    boolean remove(LocationCallback callback);
}
