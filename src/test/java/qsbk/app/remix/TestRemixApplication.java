package qsbk.app.remix;

import com.facebook.soloader.SoLoader;

/**
 * The app under Robolectric: the host has no native libraries, so SoLoader runs in its own test mode.
 * Robolectric picks this class for the manifest's RemixApplication by its name.
 */
public class TestRemixApplication extends RemixApplication {
    public TestRemixApplication() {
        SoLoader.setInTestMode();
    }
}
