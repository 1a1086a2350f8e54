package qsbk.app.core.location;

/**
 * A location manager whose client can be restarted and stopped.
 */
public interface ILocationManager extends LocationManager2 {
    void reinit();

    void stop();
}
