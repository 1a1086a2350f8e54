/*
 * Lazily makes one instance around the application context's AudioManager and reads stream volumes
 * from it; streamType is one of the AudioManager STREAM_ constants.
 */
package qsbk.app.core.utils;

import android.content.Context;
import android.media.AudioManager;

/**
 * The device's audio volumes, read and set through the system AudioManager.
 */
public class VolumeManager {
    private static VolumeManager sInstance;
    private final AudioManager mAudioManager;

    private VolumeManager(Context context) {
        mAudioManager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
    }

    /**
     * Synchronized so concurrent first calls build only one instance. CoreManager must already
     * hold the app context when this first runs.
     */
    public static synchronized VolumeManager getInstance() {
        if (sInstance == null) {
            sInstance = new VolumeManager(CoreManager.getInstance().getAppContext());
        }
        return sInstance;
    }

    public AudioManager getAudioManager() {
        return mAudioManager;
    }

    public int getCurrentVolume(int streamType) {
        return mAudioManager.getStreamVolume(streamType);
    }

    public int getMaxVolume(int streamType) {
        return mAudioManager.getStreamMaxVolume(streamType);
    }
}
