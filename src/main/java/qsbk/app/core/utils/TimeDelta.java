package qsbk.app.core.utils;

import android.os.SystemClock;

/**
 * Measures how long something took: the milliseconds since it was created.
 */
public class TimeDelta {
    private final long mStart;

    public TimeDelta() {
        mStart = SystemClock.elapsedRealtime();
    }

    public long getDelta() {
        return SystemClock.elapsedRealtime() - mStart;
    }
}
