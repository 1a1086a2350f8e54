/*
 * Feeds the system location service through Robolectric's shadow and checks what the last-location
 * manager from LocationUtils answers to LocationCallback instances. It also checks the provider
 * test and the age rule on a saved fix. Each test first stops the shared LocationManager instance
 * and turns on location and both providers.
 */
package qsbk.app.core.location;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.location.Location;
import android.os.Bundle;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;

import qsbk.app.remix.AppTestCase;

public class LocationManagerTest extends AppTestCase {

    /**
     * Records each callback's arguments in call order, so a test can count answers and compare
     * them whole.
     */
    static class Answers implements LocationCallback {
        final List<Object[]> answers = new ArrayList<>();

        @Override
        public void onLocation(int type, double latitude, double longitude, String province, String district, String city) {
            answers.add(new Object[]{type, latitude, longitude, province, district, city});
        }
    }

    private android.location.LocationManager mSystem;

    @Before
    public void freshClient() {
        // Stops the shared instance, so each test starts from a stopped client.
        LocationManager.instance().stop();
        mSystem = (android.location.LocationManager) RuntimeEnvironment.getApplication().getSystemService(Context.LOCATION_SERVICE);
        shadowOf(mSystem).setLocationEnabled(true);
        shadowOf(mSystem).setProviderEnabled(android.location.LocationManager.GPS_PROVIDER, true);
        shadowOf(mSystem).setProviderEnabled(android.location.LocationManager.NETWORK_PROVIDER, true);
    }

    @Test
    public void theDevicesFixReachesEachWaitingCallbackOnce() {
        Location fix = new Location(android.location.LocationManager.GPS_PROVIDER);
        fix.setLatitude(30.27);
        fix.setLongitude(120.15);
        Bundle extras = new Bundle();
        extras.putString("province", "浙江省");
        extras.putString("city", "杭州市");
        extras.putString("district", "西湖区");
        // The place names travel in the fix's extras, which is where the answer below reads them
        // from.
        fix.setExtras(extras);
        shadowOf(mSystem).setLastKnownLocation(android.location.LocationManager.GPS_PROVIDER, fix);

        Answers first = new Answers();
        Answers second = new Answers();
        LocationManager2 manager = LocationUtils.instance().getLastLocationManager();
        // The first request returns 0, and the answer arrives later, once the looper runs.
        assertEquals(0, manager.getLocation(first));
        manager.getLocation(second);
        idle(100);
        assertEquals(1, first.answers.size());
        // The order follows the callback's parameters: type, latitude, longitude, province,
        // district, city.
        assertArrayEquals(new Object[]{61, 30.27, 120.15, "浙江省", "西湖区", "杭州市"}, first.answers.get(0));
        assertEquals(1, second.answers.size());
        // After more than a second, a new request from first is answered again, while second,
        // which does not ask again, gets nothing more.
        idle(1100);
        manager.getLocation(first);
        idle(100);
        assertEquals(2, first.answers.size());
        assertEquals(1, second.answers.size());
    }

    @Test
    public void withoutAFixTheAnswerIsAFailure() {
        Answers answers = new Answers();
        LocationUtils.instance().getLastLocationManager().getLocation(answers);
        idle(100);
        assertEquals(1, answers.answers.size());
        // With no last-known fix, the single answer has type 62 instead of 61.
        assertEquals(62, answers.answers.get(0)[0]);
    }

    @Test
    public void withTheServiceOffThereIsNoLocationService() {
        shadowOf(mSystem).setProviderEnabled(android.location.LocationManager.GPS_PROVIDER, false);
        shadowOf(mSystem).setProviderEnabled(android.location.LocationManager.NETWORK_PROVIDER, false);
        // Location stays enabled but both providers are off, and that is enough for false.
        assertFalse(LocationUtils.instance().isLocationServiceEnabled(RuntimeEnvironment.getApplication()));
    }

    @Test
    public void aSavedFixOlderThanADayIsNotRecent() {
        LocationInfo old = new LocationInfo();
        old.latitude = 39.9;
        old.longitude = 116.4;
        old.city = "北京市";
        // One second past LAST_LOCATION_VALID_TIME.
        old.time = System.currentTimeMillis() - LocationUtils.LAST_LOCATION_VALID_TIME - 1000;
        LocationUtils.saveLastLocationToLocal(old);
        // true asks for a recent fix only, so the old one is dropped. false returns it as saved.
        assertNull(LocationUtils.getLastSavedLocation(true));
        LocationInfo saved = LocationUtils.getLastSavedLocation(false);
        assertEquals("北京市", saved.city);
        assertEquals(39.9, saved.latitude, 1e-9);
    }
}
